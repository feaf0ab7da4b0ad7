#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the aars' classes where javac and Surefire read them,
# makes R with Debian's aapt, and builds the native library ZenmetraAndroidWebPlugin with gcc.
# Arguments: the target folder, aapt's framework-res.apk, the JDK's home.
set -euo pipefail
target=$1
framework=$2
java_home=$3
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"

for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar" classes.jar)
  if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
done
rm -rf "$target/classes/META-INF"
# Only play-services-basement's resources are needed, for com.google.android.gms.common.R.
(cd "$target/aars/play-services-basement" && jar xf ../play-services-basement.aar res)

aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$target/aars/play-services-basement/res" --auto-add-overlay \
  --extra-packages com.google.android.gms.common -I "$framework" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libZenmetraAndroidWebPlugin.so" src/main/c/ZenmetraAndroidWebPlugin.c
