#!/bin/bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources):
# unpacks the classes of the AAR dependencies, makes R and the compiled resources with aapt,
# and tells Robolectric where they are.  $1 = framework-res.apk to link against.
set -euo pipefail
framework="$1"
target=target
aars="$target/aars"
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=com.jalnolix.mobiletogether
resdirs=()
unpack() { # aar, classes folder
	local dir="$aars/$(basename "$1" .aar)"
	mkdir -p "$dir"
	unzip -qo "$1" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$2"
	done
	echo "$dir"
}

main=$(tr ':' '\n' < "$target/aars-main.txt")
for aar in $main; do
	dir=$(unpack "$aar" "$target/classes")
	if [ -d "$dir/res" ]; then
		# aapt of this Debian release wants ids declared as items
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
		resdirs+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
	fi
done
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
	grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
	-M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
	-I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.jalnolix.surveymaker
EOF
