#!/usr/bin/env bash
# Build step, run by Maven at generate-sources (target folder as $1): jetifies the AARs built on the old support
# library, unpacks every AAR's classes (Maven puts no AAR on a class path), runs aapt for com.bravebex.main.R and
# the resource apk, and writes the test config through which Robolectric reads them.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
for a in com.afollestad.material-dialogs.core me.zhanghai.android.materialprogressbar.library; do
    aar=$T/aars/main/$a.aar
    if [ ! -e "$aar.jetified" ] || [ "$aar" -nt "$aar.jetified" ]; then
        java -cp "$T/jetifier/*" build/Jetify.java "$aar" "$aar.tmp"
        mv "$aar.tmp" "$aar"
        touch "$aar.jetified"
    fi
done
res=(-S src/main/res)
packages=()
unpack() { # $1 folder of AARs, $2 classes folder
    mkdir -p "$T/aar"
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
        if [ "$2" = "$T/classes" ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
            [ "$package" != androidx.core ] && [ -s "$dir/R.txt" ] && packages+=("$package")
        fi
    done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"
mkdir -p "$T/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    --custom-package com.bravebex.main --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.apk"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.apk
android_custom_package=com.bravebex.main
PROPERTIES
