#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): unpacks the AAR libraries that Maven
# resolved, makes R and the resource apk with Debian's aapt, and writes Robolectric's test config.
# Arguments: the runtime AAR list and the test-only AAR list (class paths written by
# dependency:build-classpath).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
runtime_list=$1
test_list=$2
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/test-aar-classes"

res_args=()
packages=()

# Unzips one AAR; its classes go to the given folder; its res/ and package are collected.
unpack() {
    local aar=$1 classes=$2 collect=$3
    local name dir
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # The old aapt rejects some newer syntax: patch the unpacked copies.
            find "$dir/res" -path '*/values*' -name '*.xml' -print0 |
                xargs -0 -r sed -i -E \
                    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
            find "$dir/res" -name '*.xml' -not -path '*/values*' -print0 |
                xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$dir/classes"
            # A library built against the old support library is pointed at AndroidX.
            python3 "$root/tools/jetify.py" "$dir/classes"
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/classes" ]; then
        cp -r "$dir/classes/." "$classes/"
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$collect" = yes ]; then
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        local pkg
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
    return 0
}

for aar in $(tr ':' ' ' < "$runtime_list"); do
    unpack "$aar" "$target/classes" yes
done
for aar in $(tr ':' ' ' < "$test_list"); do
    unpack "$aar" "$target/test-aar-classes" no
done

# R sources go to a fresh folder and replace the old ones only when they differ, so an unchanged
# build does not recompile them.
fresh="$target/r-fresh"
rm -rf "$fresh"
mkdir -p "$fresh" "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -J "$fresh" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
if ! diff -rq "$fresh" "$target/generated-sources/r" > /dev/null 2>&1; then
    rm -rf "$target/generated-sources/r"
    mv "$fresh" "$target/generated-sources/r"
fi

# Robolectric reads the manifest, the resource apk and the package from this file.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivedor.quinceanera
EOF
