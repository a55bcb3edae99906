#!/usr/bin/env python3
"""Stand-in for the real matting weights, which can't be had here: writes a tiny ONNX model with the
interface RvmEngine feeds and reads, to src/main/assets/models/rvm_mobilenetv3_fp16.onnx.

Inputs: src float16 [1,3,H,W], r1i..r4i float16 4-D (dynamic), downsample_ratio float32 [1].
Outputs: fgr = src, pha = mean of src over the channels (bright pixels are foreground), rNo = rNi.
Run with Debian's python3-onnx: python3 stubs/make_stand_in_model.py
"""
import os
from onnx import TensorProto, checker, helper, save

F16 = TensorProto.FLOAT16
inputs = [helper.make_tensor_value_info("src", F16, [1, 3, "H", "W"])]
inputs += [helper.make_tensor_value_info(f"r{i}i", F16, [f"r{i}a", f"r{i}b", f"r{i}c", f"r{i}d"]) for i in range(1, 5)]
inputs += [helper.make_tensor_value_info("downsample_ratio", TensorProto.FLOAT, [1])]
outputs = [helper.make_tensor_value_info("fgr", F16, [1, 3, "H", "W"]),
           helper.make_tensor_value_info("pha", F16, [1, 1, "H", "W"])]
outputs += [helper.make_tensor_value_info(f"r{i}o", F16, [f"r{i}a", f"r{i}b", f"r{i}c", f"r{i}d"]) for i in range(1, 5)]
nodes = [helper.make_node("Identity", ["src"], ["fgr"]),
         helper.make_node("Cast", ["src"], ["src32"], to=TensorProto.FLOAT),
         helper.make_node("ReduceMean", ["src32"], ["pha32"], axes=[1], keepdims=1),
         helper.make_node("Cast", ["pha32"], ["pha"], to=F16)]
nodes += [helper.make_node("Identity", [f"r{i}i"], [f"r{i}o"]) for i in range(1, 5)]
model = helper.make_model(helper.make_graph(nodes, "stand_in_matting", inputs, outputs),
                          opset_imports=[helper.make_opsetid("", 13)], producer_name="stand-in")
model.ir_version = 7
checker.check_model(model)
out = os.path.join(os.path.dirname(__file__), "..", "src/main/assets/models/rvm_mobilenetv3_fp16.onnx")
save(model, out)
print("wrote", os.path.normpath(out))
