#!/bin/sh
# Run by Maven (generate-sources) in a module folder, after maven-dependency-plugin copied every AAR of the
# tree into target/aar/. Puts the AARs' classes into target/classes (the jar plugin leaves them out of the
# jar), compiles the module's and the libraries' resources with aapt into target/resources.ap_ and R.java
# (one R per package: the module's, those named as arguments, and each library's), and tells Robolectric
# where they are. $1: the module's extra packages, colon-separated (may be empty).
set -e
T=$PWD/target; RES=""; PKGS="$1"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(echo $PKGS | tr ' :' '\n\n' | sed '/^$/d' | sort -u | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$PKG" \
  > "$T/test-classes/com/android/tools/test_config.properties"
