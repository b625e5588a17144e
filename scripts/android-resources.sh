#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path), links the app's and the
# libraries' resources with Debian's aapt into R classes and a resource package, and writes the
# config through which Robolectric finds them.
set -euo pipefail
android_jar=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
res_dirs=()
packages=()

unpack() { # $1 folder of AARs, $2 where their classes go, $3 "link" to link their resources
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    if [ "${3:-}" = link ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}

unpack "$target/aars/main" "$target/classes" link
unpack "$target/aars/test" "$target/test-classes"

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_dirs[@]}" ${extra:+--extra-packages "$extra"} \
  -I "$android_jar" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talvovex.notificationlightled
PROPS
