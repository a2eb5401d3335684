#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes where the compiler and Robolectric see them, makes R and the
# resources apk with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
t=target
manifest=$PWD/src/main/AndroidManifest.xml
apk=$PWD/$t/resources.ap_
stamp=$t/android.stamp
if [ -f "$stamp" ] && [ -z "$(find pom.xml scripts "$manifest" src/main/res -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
res_args=() packages=()
for scope in main test; do
  classes=$t/classes; [ "$scope" = test ] && classes=$t/test-classes
  mkdir -p "$classes"
  for aar in $t/aar/$scope/*/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
    done
    values=$dir/res/values/values.xml
    if [ -f "$values" ]; then
      sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' "$values"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F "$apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$apk" \
  > $t/test-classes/com/android/tools/test_config.properties
touch "$stamp"
