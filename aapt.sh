#!/usr/bin/env bash
# Links the Android libraries (AARs) that Maven copied to target/aar/<scope>/ and builds R and the
# resource table with Debian's aapt. Maven's compiler can't read an AAR, so its classes.jar and
# libs/*.jar are unpacked into target/classes (test-scope AARs into target/test-classes), as an
# APK would hold them.
set -eu
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=(-S ../src/main/res) packages=()
for aar in aar/*/*.aar; do
	dir=${aar%.aar}
	out=classes
	[[ $aar == aar/test/* ]] && out=test-classes
	mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
	for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[[ -f $lib ]] && (cd "$out" && jar xf "../$lib")
	done
	if [[ $out == classes && -n $(ls -A "$dir/res" 2>/dev/null) ]]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
	--extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	-J generated-sources/r -F resources.ap_
