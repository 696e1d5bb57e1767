#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches Capacitor from npm, puts each AAR's classes on the
# classpath (target/classes, test-only AARs into target/test-classes) and makes R and
# resources.ap_ with Debian's aapt from the app's, the AARs' and Capacitor's resources.
# Usage: tools/android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
work=$target/aar
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android" "$target/npm"

cp package.json package-lock.json "$target/npm/"
(cd "$target/npm" && npm ci --omit=peer --ignore-scripts --no-audit --no-fund --loglevel=error)
capacitor=$target/npm/node_modules/@capacitor/android/capacitor/src/main

res_args=(-S src/main/res)
packages=(com.getcapacitor.android)
unpack() { # $1 aar, $2 classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aar-files/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-files/test/*.aar; do
  [ -f "$target/aar-files/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=$target/android/assets
rm -rf "$assets" && mkdir -p "$assets"
cp -r "$capacitor/assets/." "$assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" -S "$capacitor/res" -A "$assets" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
