#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes), and links the app's, Capacitor's and every AAR's
# res in one aapt run: R classes for each library package and a resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" "*.class"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
# androidx.core declares android:lStar (API 31), which the API 29 framework-res.apk lacks.
sed -i '/name="android:lStar"/d' "$T/aar/core-1.15.0/res/values/values.xml"
# aapt v1 knows ids only in the long form <item type="id" name=".."/>.
sed -i 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#' "$T"/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$CAP/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
# The committed src/main/java/com/torralio/lulus/R.java stays the app's R.
rm "$T/generated-sources/r/com/torralio/lulus/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torralio.lulus
CONF
