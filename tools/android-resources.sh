#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/<main|test>: each one's
# classes.jar into the class folder; for main, each one's res/ beside the app's, linked by Debian's
# aapt into target/resources.ap_ and the R classes under target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
kind=$1
target=target
classes=$target/classes
[ "$kind" = test ] && classes=$target/test-classes
mkdir -p "$classes"
res_args=() packages=()
for aar in "$target/aar/$kind"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  # The test AARs are the ones that main has not unpacked already.
  [ "$kind" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
  out=$target/aar/unpacked/$name
  rm -rf "$out" && mkdir -p "$out"
  unzip -q -o "$aar" -d "$out"
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$classes"
  if [ "$kind" = main ] && [ -d "$out/res" ]; then
    # aapt v1 rejects <id name="x"/>; it takes <item type="id" name="x"/>.
    find "$out/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"/<item type="id" name="\1"/g' {} +
    res_args+=(-S "$out/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
[ "$kind" = main ] || exit 0
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/aapt" \
  -F "$target/resources.ap_" --custom-package com.pelnenix.bearing ${extra:+--extra-packages "$extra"}
