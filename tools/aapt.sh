#!/usr/bin/env bash
# Packages AndroidManifest.xml, res/ and assets/ with Debian's aapt into the apk that Robolectric loads.
# First it rewrites res/values/public.xml so that each resource the project defines keeps its id from
# the committed R.java. aapt's own com/qt/qtmc/R.java is not compiled; the MenuDrawer library's R is.
# Usage: aapt.sh <target-dir> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1; framework=$2
res=src/main/res; lib=$target/aar/menudrawer/res
for aar in menudrawer monitor; do  # unpack the AARs that the dependency plugin copied
  [ -f "$target/aar/$aar/classes.jar" ] || (mkdir -p "$target/aar/$aar" && cd "$target/aar/$aar" && jar xf "../$aar.aar")
done
python3 tools/pin-resources.py src/main/java/com/qt/qtmc/R.java "$res" "$lib" > "$res/values/public.xml.new"
mv "$res/values/public.xml.new" "$res/values/public.xml"
rm -rf "$target/aapt-r" "$target/generated-sources/menudrawer-r"
mkdir -p "$target/aapt-r" "$target/generated-sources/menudrawer-r/net/simonvt/menudrawer"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$res" -S "$lib" "${assets[@]}" \
  -I "$framework" --extra-packages net.simonvt.menudrawer -J "$target/aapt-r" -F "$target/qtmc.apk"
# Debian's aapt writes each package's R.java to the same file, the extra package's last.
grep -q '^package net.simonvt.menudrawer;' "$target/aapt-r/R.java"
cp "$target/aapt-r/R.java" "$target/generated-sources/menudrawer-r/net/simonvt/menudrawer/R.java"
# The library's compiled classes go beside the app's, so that javac and the tests see them.
mkdir -p "$target/classes" && (cd "$target/classes" && jar xf "$target/aar/menudrawer/classes.jar" net)
