#!/usr/bin/env bash
# Android part of the Maven build (called by the exec plugin in generate-sources, with target/):
# puts the classes of the AARs on the class path, lets Debian's aapt make R and the resource APK,
# and names that APK for Robolectric in com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
overlays=()
while IFS= read -r aar; do
	dir="$target/aar-unpacked/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
	fi
	# androidx.test (brought by Robolectric) belongs to the tests, the support library to the app.
	case "$aar" in
		*/androidx/test/*) out="$target/test-classes" ;;
		*) out="$target/classes" ;;
	esac
	if [ -f "$dir/classes.jar" ]; then
		unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: nothing but META-INF
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$aar" != */androidx/test/* ]]; then
		overlays+=(-S "$dir/res")
	fi
done < <(find "$target/aars" -name '*.aar' | sort)
aapt package -f -m --auto-add-overlay \
	--extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
	-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${overlays[@]}" \
	-A "$base/src/main/assets" -I "$framework" \
	-J "$target/generated-sources/r" -F "$target/app.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=com.garriria.imaphotos
PROPS
