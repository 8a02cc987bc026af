#!/bin/sh
# Run by Maven (generate-sources) after the AAR dependencies are copied to target/aar/:
# unzips each AAR and its classes.jar into target/classes, then Debian's aapt makes R.java and
# target/res.apk (resources and assets), which Robolectric loads.
set -e
cd target
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../${aar#aar/}")
  (cd classes && jar xf "../$d/classes.jar")
done
cd ..
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -A src/main/assets \
  -S src/main/res -S target/aar/com.android.support.appcompat-v7/res -S target/aar/com.android.support.support-compat/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat \
  -J target/generated-sources/r -F target/res.apk
