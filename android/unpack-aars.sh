#!/usr/bin/env bash
# Unzips each AAR's classes (with META-INF, for Kotlin's module files) into target/classes, and runs
# Debian's aapt over the app's resources and every AAR's, writing R.java for each package and the
# resource table that Robolectric reads (target/resources.ap_).
set -euo pipefail
here=$(pwd)
app=$(cd .. && pwd)/src/main
out=$here/target
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p "$classes" "$gen" "$out/aar-x"
stamp=$out/aar-x/.done
packages=()
res_args=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-x/$name
  if [ ! -f "$stamp" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'; done
    if [ -d "$dir/res" ]; then
      # this aapt predates two forms that newer AARs use
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g'
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
touch "$stamp"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.syvitra.oa.ai' | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$app/res" "${res_args[@]}" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.syvitra.oa.ai
PROPS
