/*
 * Lists export quality tiers, each with a label, a downsampling factor and a maximum long edge,
 * and picks a default tier from the source image size.
 */
package com.syrelix.personcutout

/**
 * 质量档位 = (显示名, 降采样比例, 导出最大长边)
 */
enum class QualityPreset(val label: String, val downsample: Float, val exportLongEdge: Int) {
    SMART("智能", 0.25f, 1920),
    P720 ("720p", 0.375f, 1280),
    P1080("1080p", 0.25f, 1920),
    P2K  ("2K", 0.25f, 2560);

    companion object {
        /** 根据原图最长边推荐默认档位 */
        fun recommend(width: Int, height: Int): QualityPreset {
            // For example, a 1600x900 image gives a long edge of 1600, which falls in the 1080p
            // band.
            val long = maxOf(width, height)
            return when {
                long <= 1280 -> P720
                long <= 1920 -> P1080
                else -> P2K
            }
        }
    }
}
