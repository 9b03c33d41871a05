#!/bin/sh
# Builds the app's resource table with aapt: src/main/res plus the res/ of every AAR on the class path.
# Writes R.java for the app and library packages, the resource apk, and Robolectric's test_config.properties.
set -e
base="$1"; target="$base/target"; aars="$target/aar"; lib="$target/libres"
rm -rf "$lib" && mkdir -p "$lib" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
S=""; P=""
for d in "$aars"/*/; do
  n=$(basename "$d")
  (cd "$d" && unzip -qo ./*.aar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f)" ] || continue
  cp -r "$d/res" "$lib/$n"
  # aapt 1 knows neither the <id/> tag nor attributes newer than the framework it links against.
  find "$lib/$n" -name '*.xml' -path '*values*' | xargs -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
  S="$S -S $lib/$n"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "com.calranor.orion.pushnotifications$P"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.calranor.orion
PROPS
