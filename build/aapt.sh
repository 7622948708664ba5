#!/bin/bash
# Compiles the app's and the AARs' resources with aapt into R.java and a resource apk for Robolectric.
set -e
cd "$(dirname "$0")/.."
out=target; aar=$out/aar
mkdir -p $out/generated-sources/r $out/test-config/com/android/tools
for f in $aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*' || [ $? = 11 ]; }
  # Kotlin finds an AAR's top-level functions (e.g. lifecycleScope) through its .kotlin_module
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" 'META-INF/*.kotlin_module' -d target/classes || [ $? = 11 ]; }
  # aapt (v1) reads <item type="id"/> only
  [ -d "$d/res/values" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
done
for f in $out/aar-test/*.aar; do
  [ -f "$f" ] && unzip -q -o -j "$f" classes.jar -d $out/x$$ && unzip -q -o $out/x$$/classes.jar -d $out/test-classes -x 'META-INF/*' && rm -rf $out/x$$
done
res=(-S src/main/res); pkgs=()
# the app's assets (fonts/) go into the resource apk too
[ -d src/main/assets ] && res+=(-A src/main/assets)
for d in $aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  ${extra:+--extra-packages $extra} -F $out/resources.ap_
cat > $out/test-config/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.raltalor.purple.android.app.purple
P
