#!/usr/bin/env bash
# Gets the build ready for Maven: installs Debian's aapt and framework resources if missing,
# unpacks the AndroidX / Play services AARs into build/ (classes onto the class path, resources
# for aapt) and runs aapt, which makes R and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

rm -rf build && mkdir -p build/aars build/aar build/classes build/test-classes build/generated
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=build/aars

res_args=() packages=()
for aar in build/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=build/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    target=build/classes
    [[ $name == monitor-* ]] && target=build/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt (v1) does not read <id name="x"/>; it reads the long form.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
(cd build/classes && jar cf ../aar-classes.jar .)
(cd build/test-classes && jar cf ../aar-test-classes.jar .)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J build/generated --extra-packages "$extra" -F build/resources.apk
