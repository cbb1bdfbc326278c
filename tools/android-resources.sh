#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (the build's R classes and resources.ap_) and puts
# each AAR's classes on the class path (target/classes). Run by Maven in generate-sources, after
# maven-dependency-plugin has copied the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
app=src/main
out=target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="..."/> form that newer AARs use in their values.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$app/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" -A "$app/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

# Robolectric reads the linked app from here.
top=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/$app/AndroidManifest.xml
android_merged_assets=$top/$app/assets
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.dalnevel.refitcam
PROPS
