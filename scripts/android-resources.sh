#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and
# links the app's and the libraries' resources with Debian's aapt (R classes and resource apk).
set -euo pipefail
base=$1
target=$base/target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/tmp" \
    "$target/test-config/com/android/tools"
res_args=()
packages=()
for scope in main test; do
    [ -d "$target/aar/$scope" ] || continue
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for dir in "$target/aar/$scope"/*/; do
        aar=$(ls "$dir"*.aar)
        rm -rf "$dir/x" && mkdir "$dir/x" && unzip -qo "$aar" -d "$dir/x"
        for jar in "$dir/x/classes.jar" "$dir"x/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/x/res" ]; then
            # aapt v1 does not know the <id name="x"/> shorthand
            find "$dir/x/res" -name '*.xml' -path '*values*' \
                -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/x/res")
        fi
        if [ -s "$dir/x/R.txt" ]; then
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/x/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    -S "$base/src/main/res" "${res_args[@]}" ${extra:+--extra-packages "$extra"}
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
