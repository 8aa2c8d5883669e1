#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support-library AARs that Maven copied to
# target/aar (their classes into target/classes), then makes R.java for the app and for every
# library package with Debian's aapt, and packs the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
aars=target/aar
unpacked=target/aar-unpacked
mkdir -p target/classes target/generated-sources/r "$unpacked"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  dir="$unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
