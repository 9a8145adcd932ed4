#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for; pom.xml runs this in generate-sources,
# after copying the AARs to target/dependency/{compile,test}. Needs Debian's aapt,
# android-framework-res and unzip (see README).
# 1. Unpacks each AAR and puts its classes on the class path (test AARs on the test one).
# 2. Makes the R classes of the app's libraries and target/resources.ap_ with aapt; the app's own
#    R.java is committed, and res/values/public.xml keeps aapt's ids equal to it.
# 3. Tells Robolectric where the manifest and resources are.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt
res=() pkgs=()
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in $t/dependency/$scope/*.aar; do
    d=$t/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ $scope = compile ] && [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name="x"/> in values nor the attribute android:lStar (API 31).
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"/d' -e 's/ *<item name="android:lStar">[^<]*<\/item>//' {} +
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $t/resources.ap_
rm $t/generated-sources/aapt/org/welvino/app/R.java
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.welvino.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
