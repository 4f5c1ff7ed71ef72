#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies' classes where javac
# and the tests see them, packs the resources with Debian's aapt 1 and writes Robolectric's
# test_config.properties. Usage: build/android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res predates android:lStar (API 31), which androidx.core's ColorStateListItem
# names: that styleable is packed without it, and its index reads core's own lStar instead.
sed -i '/<attr name="android:lStar"\/>/d' "$T"/aar/core-*/res/values/values.xml
# Debian's framework-res predates foregroundServiceType="specialUse" (API 34): the packed copy
# of the manifest leaves that attribute out.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$1" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
find "$T/generated-sources/r" -name R.java -exec sed -i \
    's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
# The packages that have an R mirror in src/main/java compile that mirror instead.
for r in $(cd "$T/generated-sources/r" && find . -name R.java); do
    [ -f "src/main/java/$r" ] && rm "$T/generated-sources/r/$r"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.galtatia.pill.reminder.routine.tracker
PROPS
