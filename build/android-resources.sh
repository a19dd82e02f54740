#!/usr/bin/env bash
# Maven's initialize step for the Android parts: unpacks each AAR that maven-dependency-plugin
# copied to target/aars (classes into target/classes), compiles its resources and the app's with
# Debian's aapt2, links them into target/resources.ap_ with R classes in target/generated-sources/r,
# and writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/res-zips $T/generated-sources/r
[ -f $T/resources.ap_ ] && [ $T/resources.ap_ -nt pom.xml ] \
  && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $T/resources.ap_)" ] && exit 0
libs=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
    aapt2 compile --dir "$dir/res" -o $T/res-zips/$name.zip
    libs+=(-R $T/res-zips/$name.zip)
  fi
done
aapt2 compile --dir src/main/res -o $T/res-zips/app.zip
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml -A src/main/assets \
  --auto-add-overlay --warn-manifest-validation "${libs[@]}" -R $T/res-zips/app.zip \
  --java $T/generated-sources/r --extra-packages "$extra"
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.jalmeno.yar.cycleadvisor
PROPS
