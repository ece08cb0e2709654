#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): extracts the AARs' classes, makes R and the
# resource apk with aapt, and builds the native frame store. $1 is the JDK home.
set -euo pipefail
JAVA_HOME=$1
T=target
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r
extra=""
overlays=()
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar-res/$n
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -q -o "../../$d/classes.jar")
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    extra="$extra${extra:+:}$pkg"
  fi
  [ -d "$d/res" ] && overlays+=(-S "$d/res")
done
for aar in $T/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-res/test-$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" classes.jar -d "$d" || continue
  (cd $T/test-classes && unzip -q -o "../../$d/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --custom-package com.dravania.fastburstcamera --extra-packages "$extra"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" src/main/c/nativearrays.c -o $T/libnativearrays.so
