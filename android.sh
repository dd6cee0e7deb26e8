#!/bin/bash
# The Android build steps that Maven has no plugin for, run in generate-sources: unzip the AARs'
# classes into target/classes (test-only AARs into target/test-classes), then link the app's and
# the AARs' resources with Debian's aapt into target/resources.ap_ and compile each package's R.
set -e
T=target
rm -rf $T/aar-res $T/gen
mkdir -p $T/aar-res $T/gen $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */aar-test/*) out=$T/test-classes ;; *) out=$T/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ ! -d "$d/res" ] || res+=(-S "$d/res") ;;
  esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $out; done
done
# aapt 1 reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
find $T/aar-res -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/resources.ap_
# androidx.core still reads the dropped attribute's index: give it the index of core's own lStar.
find $T/gen -name R.java -exec sed -i \
  's/\( *public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' {} +
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
