#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, test-scope ones
# into target/test-classes) and makes R and the resource APK from src/main/res and theirs with aapt.
set -e
cd "$(dirname "$0")"
T=target
res=()
packages=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    mkdir -p $out
    for aar in $T/aar/$scope/*.aar; do
        [ $scope = test ] && [ -f $T/aar/main/$(basename $aar) ] && continue
        dir=$T/aar/unpacked/$(basename $aar .aar)
        mkdir -p $dir
        unzip -qo $aar -d $dir
        for jar in $dir/classes.jar $dir/libs/*.jar; do
            [ -f $jar ] && unzip -qo $jar -d $out -x 'META-INF/*' 2>/dev/null || true
        done
        [ $scope = test ] && continue
        [ -d $dir/res ] && res+=(-S $dir/res)
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
        if unzip -p $dir/classes.jar 2>/dev/null | grep -qa "${package//.//}/R\\$"; then
            packages+=($package)
        fi
    done
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.apk
echo "android_resource_apk=$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
