#!/usr/bin/env bash
# Links the app's and the AARs' resources with Debian's aapt (v1) and hands them to Robolectric.
# Run by Maven in generate-sources, after the AARs are copied to target/aar/{main,test}.
set -euo pipefail
T=target; X=$T/aar/x; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" $T/aapt $T/libr $T/resources.ap_; mkdir -p "$X" $T/aapt $T/libr $T/classes $T/test-classes/com/android/tools

# Unpack each AAR; its classes go to the class folder of its scope.
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    d=$X/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
  done
done

# aapt v1 lacks three aapt2-only forms these AARs use.
find $X -path '*/res/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[a-z|]+" name="android:/<attr name="android:/g' {} +
find $X -path '*/res/layout*/*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +

# framework-res is API 29; core's resources use android:lStar (API 31), declared here at its real id.
L=$T/aapt/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/attrs.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk

libs=(); for d in $X/*/; do [ -d "$d/res" ] && libs+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  -A src/main/assets -I $FW -I $L/lstar.apk -J $T/aapt --output-text-symbols $T/aapt -F $T/resources.ap_ 2>&1 \
  | grep -v 'entry count inconsistent' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed"; exit 1; }

# The handwritten R.java must agree with aapt's numbers for every resource that res/ defines.
awk '/class [a-z]+ \{/{t=$5} /public static int/{gsub(/;/,""); print t, $4, sprintf("0x%x", $6)}' src/main/java/com/tallavio/zhiji/R.java \
  | awk 'NR==FNR{v[$2" "$3]=$4; next} ($1" "$2) in v && v[$1" "$2]!=$3{print "R.java drift:", $0, "aapt:", v[$1" "$2]; bad=1} END{exit bad}' $T/aapt/R.txt -

# Each library's R class, with only its own symbols, valued from the app's R.txt.
for d in $X/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  f=$T/libr/${pkg//.//}/R.java; mkdir -p "$(dirname "$f")"
  awk -v pkg="$pkg" 'NR==FNR{k=$2" "$3; $1=$2=$3=""; v[k]=substr($0,4); next}
    FNR==1{print "package " pkg "; public final class R {"}
    {k=$2" "$3; if(!(k in v)) next; if($2!=t){if(t!="")print "}"; t=$2; print "public static final class " t " {"}
     print "public static " ($1=="int[]"?"int[] ":"int ") $3 " = " v[k] ";"}
    END{if(t!="")print "}"; print "}"}' $T/aapt/R.txt "$d/R.txt" > "$f"
done
javac -nowarn -d $T/classes $(find $T/libr -name R.java)

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
