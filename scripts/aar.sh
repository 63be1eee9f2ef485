#!/usr/bin/env bash
# Run by Maven in generate-sources with the target folder. Maven puts no AAR on a class path, so this
# unpacks the AARs that copy-dependencies left in target/aar: the app's go into target/classes, the
# test-only ones (those Robolectric brings) into target/test-classes. aapt then builds the resource
# apk from the app's res and theirs, and R.java for their packages; Robolectric reads both from
# com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/aapt
rm -rf "$target/aar/x" "$gen"
mkdir -p "$target/aar/x" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/x/$name
  python3 -m zipfile -e "$aar" "$dir"
  if [ ! -f "$target/aar/main/$name.aar" ]; then
    python3 -m zipfile -e "$dir/classes.jar" "$target/test-classes"
    continue
  fi
  python3 -m zipfile -e "$dir/classes.jar" "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id> element in values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ "$pkg" != androidx.viewpager ]; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/aar/resources.ap_"
# The committed R.java files of these two packages stay, with their ids.
rm -rf "$gen/top/belretix/ajhir" "$gen/androidx/viewpager"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=top.belretix.ajhir\n' \
  "$base/src/main/AndroidManifest.xml" "$target/aar/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
