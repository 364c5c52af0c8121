#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aars-*.txt), puts their classes on the class
# paths and generates R and the resource APK with Debian's aapt.
set -eu
cd "$(dirname "$0")"
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
res=() pkgs=()
unpack() { # $1 list file, $2 where the classes go
  tr ':' '\n' < "$1" | while read -r aar; do
    [ -n "$aar" ] || continue
    grep -qxF "$aar" $T/aar/done && continue
    echo "$aar" >> $T/aar/done
    d=$T/aar/$(wc -l < $T/aar/done)-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -d "$d/res" ]; then echo "$d" >> $T/aar/res; fi
  done
}
touch $T/aar/res $T/aar/done
unpack $T/aars-compile.txt $T/classes
unpack $T/aars-test.txt $T/test-classes
while read -r d; do
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < $T/aar/res
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package drarinix.freereminder.recall --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=drarinix.freereminder.recall
PROPS
