#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml):
#  1. copies the compile set (the globs in build/compile-set/*.list) into target/compile-src;
#  2. unpacks the AAR libraries that maven-dependency-plugin put in target/aars: their classes onto
#     the class path, their res/ rewritten so that Debian's aapt (AAPT1) takes it;
#  3. links the project's res/ with every library's res/ in one aapt call, which writes every R class
#     and target/resources.ap_, then generates the view bindings;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s globstar nullglob

root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
src=$target/compile-src
gen=$target/generated-sources/aapt
rgen=$target/generated-sources/r
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$root"

# 1. the compile set
rm -rf "$src"
mkdir -p "$src"
includes=() excludes=()
for list in build/compile-set/*.list; do
    while IFS= read -r line || [ -n "$line" ]; do
        line=${line%%#*}
        line=$(echo "$line" | xargs)
        [ -z "$line" ] && continue
        if [[ $line == !* ]]; then excludes+=("${line#!}"); else includes+=("$line"); fi
    done < "$list"
done
declare -A skip=()
for pattern in "${excludes[@]}"; do
    for f in $pattern; do skip[$f]=1; done
done
for pattern in "${includes[@]}"; do
    for f in $pattern; do
        [ -f "$f" ] && [ -z "${skip[$f]:-}" ] || continue
        rel=${f#src/main/java/}
        rel=${rel#stubs/}
        mkdir -p "$src/$(dirname "$rel")"
        cp "$f" "$src/$rel"
    done
done

# 2. the AAR libraries
mkdir -p "$target/aar" "$target/classes/META-INF/aar-unpacked" "$target/test-classes"
packages=()
res_dirs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # AAPT1 rewrites: <id name=".."/> in values, no format on android: attrs, @+id in layouts
            for f in "$dir"/res/values*/*.xml; do
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*(/>|></id>)#<item type="id" name="\1"/>#g' "$f"
                perl -pi -e 's#<attr\b[^>]*name="android:[^>]*>#$& =~ s/\s+format="[^"]*"//r#ge' "$f"
            done
            for f in "$dir"/res/layout*/*.xml; do
                sed -i 's#"@id/#"@+id/#g' "$f"
            done
        fi
        touch "$dir/.unpacked"
    fi
    dest=$target/classes
    [[ $name == monitor-* ]] && dest=$target/test-classes
    if [ ! -f "$target/classes/META-INF/aar-unpacked/$name" ]; then
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
        done
        touch "$target/classes/META-INF/aar-unpacked/$name"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        res_dirs+=(-S "$dir/res")
        [ -n "$pkg" ] && [ "$pkg" != com.vk.api.sdk ] && packages+=("$pkg")
    fi
done

# 3. resources (R classes and target/resources.ap_; view bindings into the generated sources)
if ! command -v aapt > /dev/null || [ ! -f "$framework" ]; then
    echo "prepare.sh: aapt and $framework are needed (apt-get install aapt android-framework-res)" >&2
    exit 1
fi
rm -rf "$gen" "$rgen"
mkdir -p "$gen" "$rgen"
packages+=(com.oasis.sdk com.games.googlebilling)
extra=$(IFS=:; echo "${packages[*]}")
project_res=()
[ -d src/main/res ] && project_res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${project_res[@]}" "${res_dirs[@]}" "${assets[@]}" \
    -I "$framework" -J "$rgen" -F "$target/resources.ap_" --extra-packages "$extra"
# The R classes are large and change only with the resources: compile them here, once per change,
# straight into target/classes (the compilers of the sources find them there).
stamp=$(cat $(find "$rgen" -name R.java | sort) | md5sum | cut -d' ' -f1)
if [ "$(cat "$target/classes/META-INF/r.stamp" 2>/dev/null)" != "$stamp" ] || [ ! -f "$target/classes/com/oasis/sdk/R.class" ]; then
    javac -J-Xmx2g -nowarn -encoding UTF-8 -d "$target/classes" $(find "$rgen" -name R.java)
    echo "$stamp" > "$target/classes/META-INF/r.stamp"
fi
if [ -f build/gen-bindings.py ]; then
    python3 build/gen-bindings.py src/main/res "$gen"
fi

# 4. Robolectric's view of the app
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelrilia.mbsaen.android
android_merged_manifest=$root/src/main/AndroidManifest.xml
EOF
