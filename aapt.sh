#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied into target/aar, puts their
# classes on the class paths, makes R for the app and the libraries with Debian's aapt, and writes
# the resources and manifest that Robolectric reads.
set -e
cd "$(dirname "$0")"
top=$PWD
res=()
pkgs=()
for aar in target/aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */test/*) out=target/test-classes ;;
        *) out=target/classes ;;
    esac
    mkdir -p $out
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
    done
    if [ $out = target/classes ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$extra" -m -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.velnonex.userapp
END
