#!/usr/bin/env bash
# Maven puts no AAR on a class path and has no Android resource step. This unpacks each AAR that
# copy-dependencies left in <build dir>/aars, puts its classes where compile and tests see them,
# and links the app's resources over the AARs' with Debian's aapt into R classes and a resources
# apk for Robolectric.
# Usage: aapt.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res=()
packages=hu.sydator.commons.widgets.exowrapper
for aar in "$out"/aars/*.aar; do
	dir="$out/aar/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
	done
	if [ -d "$dir/res" ]; then
		# aapt 1 takes <item type="id"> only, and no format on re-declared android: attributes.
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
			-e 's/<id name=/<item type="id" name=/g' \
			-e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' {} +
		res+=(-S "$dir/res")
	fi
	packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res[@]}" \
	-I "$framework" \
	--extra-packages "$packages" \
	-J "$out/generated-sources/r" \
	-F "$out/resources.apk"
