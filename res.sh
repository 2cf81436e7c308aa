#!/bin/bash
# Unzips the AARs (classes into target/classes); aapt makes the libraries' R classes and target/app.apk.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
C=../node_modules/@capacitor/android/capacitor/src/main
S= P=com.getcapacitor.android
for f in deps/*.aar; do
  d=aar/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || S="$S -S $d/res"
  [ ! -s $d/R.txt ] || P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
# aapt1 reads neither the <id/> shorthand nor android:lStar (API 31)
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $C/res $S -A ../src/main/assets -A $C/assets -J gen --extra-packages $P -F app.apk
rm gen/com/dorlerix/scanner/R.java
