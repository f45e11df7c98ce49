#!/bin/sh
# Read-aloud's native part, for this machine's architecture, from Debian's packages: compiles the
# phonemizer's JNI glue against libespeak-ng-dev into target/native/ (with a link to the
# machine's libespeak-ng.so beside it, so both load by name from java.library.path), and copies
# the espeak-ng data Persian needs from espeak-ng-data into target/espeak-assets/, which
# build/resources.py packages as the app's assets/espeak-ng-data.
# Usage: native.sh <project dir> <JDK home>
set -eu
base=$1
jdk=$2
arch=$(gcc -print-multiarch 2>/dev/null || true)
[ -n "$arch" ] || arch=$(dpkg-architecture -qDEB_HOST_MULTIARCH)
lib=/usr/lib/$arch

out=$base/target/native
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libphonemizer_jni.so" "$base/src/main/cpp/phonemizer_jni.c" -lespeak-ng
ln -sf "$lib/libespeak-ng.so" "$out/libespeak-ng.so"

# Phoneme tables, Persian's dictionary and voice, and English's dictionary for Latin-script words.
data=$base/target/espeak-assets/espeak-ng-data
rm -rf "$data"
mkdir -p "$data/lang/ira"
for f in phondata phonindex phontab phondata-manifest intonations fa_dict en_dict lang/ira/fa lang/ira/fa-Latn; do
    cp "$lib/espeak-ng-data/$f" "$data/$f"
done
