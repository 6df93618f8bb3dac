#!/usr/bin/env bash
# AAR-ları açır, resursları aapt ilə target/resources.ap_-ə yığır, kitabxana R siniflərini yaradır
# və AAR siniflərini classpath-ə (target/classes, sınaq üçün target/test-classes) qoyur.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/all/*.aar; do
    n=$(basename "$aar" .aar); d=$t/aar/x/$n
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    to=$t/test-classes
    if [ -f "$t/aar/main/$n.aar" ]; then
        to=$t/classes
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$d/res")
        fi
        [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$to"; done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# Tətbiqin öz R.java-sı ilk commit-dəkidir (src/main/java), yaradılan nüsxə atılır.
rm -f $t/generated-sources/r/com/brilelin/fizika/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brilelin.fizika
P
