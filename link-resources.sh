#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the classpath and links the
# app's resources with Capacitor's (at $1, the pom's ${capacitor}) and theirs into the resource APK
# and R classes for Robolectric.
set -e
cap=$1
[ -d $cap ] || npm install
cd target
res="-S ../src/main/res -S $cap/res" packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  case $aar in */monitor-*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo $dir/classes.jar -d $out
  [ -d $dir/res ] && res="$res -S $dir/res"
  [ -s $dir/R.txt ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
# Debian's aapt takes no <id name=…/> shorthand, and its framework-res (API 29) has no android:lStar.
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' aar/*/res/values/values.xml
rm -rf assets gen && mkdir -p assets gen && cp -r ../src/main/assets/. $cap/assets/. assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -F resources.apk -J gen \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.getcapacitor.android --extra-packages ${packages#:}
