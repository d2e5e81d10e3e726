#!/usr/bin/env bash
# Android resources for the Maven build, run in target/: unpacks the support AARs that Maven copied to aar/
# (their classes beside the library's own classes, which the jar leaves out; the test host's AARs into
# test-classes), then makes R.java and, with -F, the resource apk with Debian's aapt, as an app build would:
# each AAR's res/ as an overlay and each AAR's package as an extra R package.
# Usage: aapt.sh MANIFEST RES_DIR R_OUTPUT_DIR [more aapt arguments, such as more -S overlays]
set -euo pipefail
manifest=$1 res=$2 out=$3
shift 3

mkdir -p unpacked classes test-classes "$out"
overlays=() packages=()
for aar in aar/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    case $dir in
        unpacked/androidx.*) classes=test-classes ;;
        *) classes=classes ;;
    esac
    if [ ! -d "$dir" ]; then # unpacked once a build: the second run, for the example, finds it done
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]; } # 11: nothing but META-INF
        done
    fi
    [ $classes = classes ] || continue
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && overlays+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
packages+=(com.mitavik.mobile.uicomponents) # the library's own R, which an app's build makes too

aapt package -f -m --auto-add-overlay -M "$manifest" -S "$res" "$@" "${overlays[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out"
