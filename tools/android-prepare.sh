#!/usr/bin/env bash
# Prepares the Android inputs of the Maven build: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, runs Debian's aapt for R and the resource apk that Robolectric
# reads, and builds the stand-in native libraries of stubs/native with gcc.
# Called as: android-prepare.sh <basedir> <manifest> <res dir> <framework-res.apk> [<assets dir>]
set -euo pipefail

base=$1 manifest=$2 res=$3 framework=$4 assets=${5:-}
target=$base/target
aapt=${AAPT:-aapt}

for tool in "$aapt" unzip gcc; do
    command -v "$tool" >/dev/null || { echo "missing $tool: apt-get install -y aapt android-framework-res unzip gcc" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$target/android/aars" "$target/generated-sources/r"
mkdir -p "$target/android/aars" "$target/generated-sources/r" "$target/classes" "$target/test-classes" "$target/tmp" "$target/native"

# Extracts a jar's classes into a class directory, skipping META-INF.
extract_jar() {
    local jar=$1 dest=$2 listing
    listing=$(unzip -Z1 "$jar")
    if ! grep -qv '^META-INF/' <<<"$listing"; then return 0; fi
    if grep -q '^META-INF/' <<<"$listing"; then
        unzip -qq -o "$jar" -x 'META-INF/*' -d "$dest"
    else
        unzip -qq -o "$jar" -d "$dest"
    fi
}

resdirs=() packages=() count=0
for kind in aar:classes aar-test:test-classes; do
    src=${kind%%:*} dest=$target/${kind##*:}
    [ -d "$target/android/$src" ] || continue
    for aar in "$target/android/$src"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$target/android/aars/$name
        unzip -qq -o "$aar" -d "$dir"
        count=$((count + 1))
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && extract_jar "$jar" "$dest"
        done
        [ "$src" = aar ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ] && [[ " ${packages[*]:-} " != *" $pkg "* ]]; then packages+=("$pkg"); fi
    done
done

cmd=("$aapt" package -f -m --auto-add-overlay -M "$manifest" -S "$res" "${resdirs[@]}")
[ -n "$assets" ] && [ -d "$assets" ] && cmd+=(-A "$assets")
extra=$(IFS=:; echo "${packages[*]}")
cmd+=(-I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/android/resources.ap_")
"${cmd[@]}" || { echo "aapt failed: ${cmd[*]}" >&2; exit 1; }

# Stand-in native libraries: stubs/native/<name>.c becomes target/native/lib<name>.so.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$base"/stubs/native/*.c; do
    [ -e "$c" ] || continue
    gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$(basename "$c" .c).so" "$c"
done

echo "android-prepare: $count AARs, $(( ${#resdirs[@]} / 2 )) library res dirs, ${#packages[@]} library packages"
