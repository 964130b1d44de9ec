#!/bin/sh
# Called by pom.xml in generate-sources: puts each AAR's classes on the class path and links the
# libraries' resources and the app's with Debian's aapt2 into target/resources.apk, the apk that
# Robolectric reads. The app's committed R.java is not regenerated; the libraries get theirs.
# Arguments: framework-res.apk, the runtime AARs, the test AARs (both path lists).
set -e
framework=$1
work=target/aar
rm -rf "$work" target/generated-sources/r
mkdir -p "$work" target/classes target/test-classes target/generated-sources/r

overlays=""
packages=""
for aar in $(echo "$2" | tr ':' ' '); do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.flat.zip"
        overlays="$overlays -R $dir.flat.zip"
        packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

# Test-only AARs (androidx.test:monitor, brought by Robolectric) go on the test class path.
for aar in $(echo "$3" | tr ':' ' '); do
    case ":$2:" in *":$aar:"*) continue ;; esac
    dir=$work/test-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/test-classes
done

aapt2 compile --dir src/main/res -o "$work/app.flat.zip"
first=$(echo $packages | cut -d' ' -f1)
extra=$(echo $packages | cut -d' ' -f2- | tr ' ' ':')
aapt2 link -I "$framework" $overlays -R "$work/app.flat.zip" --auto-add-overlay --non-final-ids \
    --manifest src/main/AndroidManifest.xml -o target/resources.apk \
    --java target/generated-sources/r --custom-package "$first" --extra-packages "$extra"
