#!/usr/bin/env bash
# Run by Maven in generate-sources, with target/ as its argument. Unpacks the AARs that
# copy-dependencies put in target/aar (classes of aar/main into target/classes, of aar/test into
# target/test-classes) and links the app's resources with theirs through Debian's aapt into
# target/app.ap_, writing the libraries' R classes to target/generated-sources/aapt.
set -euo pipefail
target=$1
app=$(dirname "$0")/../src/main
gen=$target/generated-sources/aapt
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=() packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  dir=$target/aar/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$target/classes
  case $aar in */aar/test/*) out=$target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'; fi
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read <id name="x"/>; it takes the same id as <item type="id" name="x"/>.
    { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ "$package" = androidx.appcompat ] || packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" \
  -A "$app/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --custom-package androidx.appcompat --extra-packages "$extra" -F "$target/app.ap_"
