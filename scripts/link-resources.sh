#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class paths and
# links the app's, Capacitor's and the AARs' res and assets with Debian's aapt into
# target/resources.ap_, writing R for com.calteria.auth and every library package that reads its R.
set -euo pipefail
target=target
cap=node_modules/@capacitor/android/capacitor/src/main
# androidx res needs android:lStar, which Debian's framework-res.apk (API 29) lacks: Maven copies
# android-all 14 here for aapt (the 15 jar that the code compiles against fails in aapt).
android_jar=$target/aapt-android.jar

res_args=(-S src/main/res -S "$cap/res")
packages=(com.getcapacitor.android)
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/assets"

for aar in "$target"/test-aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-x/$name
  classes=$target/test-aar-classes
  [ -f "$target/aar/$name.aar" ] && classes=$target/classes
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not read AAPT2's <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

cp -r src/main/assets/. "$cap/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I "$android_jar" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --custom-package com.calteria.auth --extra-packages "$(IFS=:; echo "${packages[*]}")"
