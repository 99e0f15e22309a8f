#!/bin/bash
# Called by pom.xml (generate-sources): unpacks the AARs, makes R and resources.ap_ with aapt,
# puts the AARs' classes into the build's classes and tells Robolectric where the resources are.
set -e
build="$1"
cd "$(dirname "$0")"
rm -rf "$build/aar" "$build/generated-sources/r"
mkdir -p "$build/aar" "$build/generated-sources/r" "$build/classes" "$build/test-classes/com/android/tools"
res=()
packages=""
for f in "$build"/aars/*.aar
do
	d="$build/aar/$(basename "$f" .aar)"
	mkdir -p "$d"
	(cd "$d" && jar xf "$f")
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
	if [ -f "$d/classes.jar" ]; then (cd "$build/classes" && jar xf "$d/classes.jar"); fi
done
aapt package -f -m -J "$build/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
	--extra-packages "${packages#:}" -F "$build/resources.ap_"
# Robolectric's own AARs (androidx.test): their classes beside the tests
for f in "$build"/test-aars/*.aar
do
	(cd "$build/test-classes" && jar xf "$f" classes.jar && jar xf classes.jar && rm classes.jar)
done
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$build/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=info.dataset.apollomobile
EOT
