#!/usr/bin/env bash
# Unpacks the androidx AARs' classes into target/classes (test-aar: test-classes) and builds
# target/resources.apk, with the libraries' R classes, using Debian's aapt.
set -e
cd target && mkdir -p lib classes test-classes gen
for aar in aar/*.aar test-aar/*.aar; do
    lib=lib/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$lib"
    out=classes && [[ $aar == test-* ]] && out=test-classes
    if [ -f "$lib/classes.jar" ]; then unzip -qo "$lib/classes.jar" -d $out -x 'META-INF/*'; fi
done
# aapt v1 takes neither <id name=…/> nor API 31's android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' lib/*/res/values/values.xml
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res $(printf -- '-S %s ' lib/*/res) \
    --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J gen \
    --custom-package androidx.core --extra-packages androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
javac -d classes $(find gen -name R.java)
