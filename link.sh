#!/usr/bin/env bash
# Run by Maven before compiling. Maven puts no AAR on a class path, so this unpacks the AARs that it
# copied to target/aars and puts their classes into target/classes. Then Debian's aapt links the app's,
# Capacitor's and the AARs' resources and assets into target/app.apk, which Robolectric reads, and
# writes the R classes of Capacitor and of the AARs whose code reads one.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $capacitor/res)
mkdir -p target/aar target/classes target/generated-sources/r
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 knows neither the short id form nor API 31's android:lStar, and androidx.core still
        # reads R.styleable.ColorStateListItem_android_lStar.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            's#<id name=("[^"]+")\s*/>#<item type="id" name=\1/>#g; s#"android:lStar"#"android_lStar" format="float"#' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $capacitor/assets -F target/app.apk \
    -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages \
    androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
