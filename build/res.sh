#!/bin/sh
# Run by Maven in generate-sources. Unpacks the AARs that the dependency plugin copied to
# target/aar/<scope> (classes into target/classes, test-scope ones into target/test-classes),
# then links the app's resources with theirs by Debian's aapt into target/app.ap_, which
# Robolectric loads, and writes the libraries' R sources to target/r.
set -e
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
if [ ! -f $fw ] || ! command -v aapt >/dev/null || ! command -v unzip >/dev/null; then
    [ "$(id -u)" = 0 ] || { echo "needs: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
    apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
rm -rf target/aar-x target/r
mkdir -p target/r target/aar-x target/classes target/test-classes
res="-S src/main/res"
pkgs=""
for aar in target/aar/*/*.aar; do
    x=target/aar-x/$(basename "$aar" .aar)
    dest=target/classes
    case $aar in target/aar/test/*) dest=target/test-classes ;; esac
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $dest; fi
    done
    if [ -d "$x/res" ]; then
        # aapt 1 rejects <id name=".."/> and a format on an android: attr in a declare-styleable.
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr format="[^"]*" (name="android:)|<attr \1|g' \
            -e 's|(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"|\1|g' {} +
        res="$res -S $x/res"
    fi
    if [ -s "$x/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I $fw \
    -J target/r --extra-packages "${pkgs#:}" -F target/app.ap_
# The committed R.java, with its fixed ids, is the app's own R.
rm target/r/com/sytefen/mymonitor/R.java
