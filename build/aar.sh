#!/bin/bash
# Run by Maven (exec-maven-plugin) in generate-sources. Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied into target/aar/<scope>/: their classes go
# into target/classes (test-scoped ones into target/test-classes), and Debian's aapt links their
# resources with the app's own into target/resources.ap_, which Robolectric loads, writing each
# library's R class into target/generated-sources/r. The committed com.cyvobex.live.R and
# androidx.fragment.R keep their fixed ids, so their generated copies are dropped.
set -e
shopt -s nullglob
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar-unpacked" "$gen"
mkdir -p "$gen" "$out/aar-unpacked" "$out/classes" "$out/test-classes"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*/*.aar; do
	dir=$out/aar-unpacked/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	classes=$out/classes
	[[ $aar == */test/* ]] && classes=$out/test-classes
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
	done
	[[ $aar == */test/* ]] && continue
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
	if [ -d "$dir/res" ]; then
		# aapt v1 reads an id declared in values only in the <item type="id"> form
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res+=(-S "$dir/res")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
rm -f "$gen/com/cyvobex/live/R.java" "$gen/androidx/fragment/R.java"
