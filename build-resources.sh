#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to target/aars.
# Opens each AAR: its classes go to target/classes, its res is linked by Debian's aapt
# with the app's and Capacitor's into target/resources.ap_, which Robolectric loads.
# The R classes go to target/generated-sources/r; cash.deviant.wallet.R is the committed one.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
    done
    [ -d "$d/res" ] || continue
    # aapt1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r"
# androidx.core's classes read the dropped attribute's index: give it the one of app:lStar.
sed -i -E 's/^( *public static final int ColorStateListItem_)lStar( *=.*)$/&\n\1android_lStar\2/' \
    "$t/generated-sources/r/androidx/core/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.getcapacitor.android
PROPS
