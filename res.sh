#!/bin/sh
# generate-sources helper: unzip AARs, put their classes in target/classes,
# run aapt over app + AAR res -> R.java (all packages) + target/resources.apk
set -eu
cd "$(dirname "$0")"
T=target; CLS=$T/classes
mkdir -p $CLS $T/generated-sources/r
RES=""; PKGS="org.selbevik.easydroid"
for aar in $T/aars/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $CLS
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  [ -d "$d/assets" ] && RES="$RES -A $d/assets"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# android.arch.* 1.1.1 is not served: use androidx lifecycle/arch-core 2.0.0 renamed back
printf 'rule androidx.lifecycle.** android.arch.lifecycle.@1\nrule androidx.arch.core.** android.arch.core.@1\nrule androidx.annotation.** android.support.annotation.@1\nrule androidx.exifinterface.media.** android.support.media.@1\n' > $T/arch/rules.txt
for f in $T/arch/*.jar $T/arch/*.aar; do
  case $f in *.aar) unzip -qo "$f" classes.jar -d $T/arch/x; f=$T/arch/x/classes.jar;; esac
  java -cp /usr/share/java/jarjar.jar:/usr/share/java/asm.jar:/usr/share/java/asm-commons.jar \
    com.tonicsystems.jarjar.Main process $T/arch/rules.txt "$f" $T/arch/out.jar
  unzip -qo $T/arch/out.jar -d $CLS
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -A src/main/assets $RES \
  --extra-packages "$PKGS" \
  -J $T/generated-sources/r \
  -F $T/resources.apk
