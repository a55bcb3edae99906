#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in target/aars,
# puts their classes on the class path, and links the app's and their res with Debian's aapt into
# target/personcutout.ap_ (assets included), which Robolectric reads. $1: framework-res.apk to link against.
set -e
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes
res=
pkgs=
for a in $T/aars/main/*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  [ -d $d/res ] || continue
  # Library res that aapt1 can't read as it comes
  find $d/res -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#; s#(<attr) format="[a-z|]*"( name="android:)#\1\2#g; s#="@id/#="@+id/#g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
for a in $T/aars/test/*.aar; do
  unzip -qo $a classes.jar -d $T/aar/test
  unzip -qo $T/aar/test/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res $res -A src/main/assets -J $T/gen --extra-packages ${pkgs#:} -F $T/personcutout.ap_
# The committed R.java stays the app's R; only the library R classes are compiled from here.
rm -rf $T/gen/com/syrelix
