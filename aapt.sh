#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aar and $1/aar-test, puts their classes in the class
# folders, merges the assets, and makes the resource package and every R class with Debian's aapt.
# Maven runs it in generate-sources; $1 is the build directory.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1: folder of .aar files; $2: class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# the app's assets and every library's, merged
rm -rf "$target/assets" && cp -r src/main/assets "$target/assets"
args=() packages=com.soldeza.totaltransit
for lib in "$target"/aar/*/; do
  if [ -d "$lib/assets" ]; then cp -r "$lib/assets/." "$target/assets"; fi
  if [ -d "$lib/res" ]; then args+=(-S "$lib/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  if [ -n "$package" ]; then packages="$packages:$package"; fi
done
mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" -A "$target/assets" -I "$framework" -F "$target/resources.ap_" \
  --extra-packages "$packages"
# Robolectric reads the app's resources, manifest and assets from here.
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.soldeza.europe.uk
PROPS
