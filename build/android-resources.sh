#!/usr/bin/env bash
# Maven has no AAR support: unpack each AAR that maven-dependency-plugin copied to target/aar,
# put its classes on the class path, and let Debian's aapt build R and the resource APK that
# Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-unpacked"
res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  unzip -qq -o "$aar" -d "$dir"
  case "$name" in
    androidx.test*|*espresso-idling-resource*) dest="$t/test-classes" ;;
    *) dest="$t/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.fenvara.intellitrack
PROPS
