#!/usr/bin/env bash
# Build step for the AARs: puts each AAR's classes on the class path (unzipped into target/classes), compiles the
# app's res/ with every AAR's res/ through Debian's aapt (R.java for the app and each library package), and tells
# Robolectric where the resource package is (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}; aars=$t/aars; gen=$t/generated-sources/r; res=$t/aar-res
mkdir -p "$t/classes" "$gen" "$res" "$t/test-classes/com/android/tools"
resdirs=(); pkgs=()
for a in "$aars"/*.aar; do
  name=$(basename "$a" .aar); d=$aars/$name
  if [ ! -f "$d/AndroidManifest.xml" ] || [ "$a" -nt "$d/AndroidManifest.xml" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; touch "$d/AndroidManifest.xml"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x "META-INF/*" > /dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x "META-INF/*" > /dev/null; done
  pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf "${res:?}/$name"; cp -r "$d/res" "$res/$name"
    # aapt 10 reads <id name="x"/> in values only as <item type="id" name="x"/>.
    find "$res/$name" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$res/$name")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
root=$(pwd)
case "$t" in /*) ;; *) t=$root/$t;; esac
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.caltelor.assets
PROPS
