#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and generates R with aapt (see ../shared/BUILD.md).
# $1: the framework-res.apk to link against. Run by exec-maven-plugin from the project's root.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/tmp $t/aapt $t/generated-sources/aapt $t/assets
res=(); pkgs=com.just.agentweb
for aar in $t/aar/all/*.aar; do
	name=$(basename "$aar" .aar); dir=$t/aar/x/$name
	rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
	if [ -f "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
	done
	if [ "$out" = $t/classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
	-A $t/assets -J $t/generated-sources/aapt --extra-packages "$pkgs" -F $t/aapt/resources.ap_
