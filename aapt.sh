#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR of the
# dependency tree to target/aar/<scope>/<groupId>.<artifactId>-<version>.aar.  Args: <basedir> <build dir>
set -euo pipefail
BASE=$1 T=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
# unzip is ~30x faster than 66 `jar xf` JVM starts; jar (always there with the JDK) is the fallback
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
      rm -f "$2/META-INF/MANIFEST.MF"; }

pkg() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p'; }  # manifest package attr

res=(-S "$BASE/src/main/res") pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && x "$aar" "$d"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  # AAR classes (+ bundled libs/*.jar) go straight into the compile / test class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$out"; done
  [ "$scope" = test ] && continue
  [ -d "$d"/res ] && res+=(-S "$d"/res)
  # library package = package attribute of the AAR's manifest -> gets its own R class
  p=$(pkg "$d"/AndroidManifest.xml)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "$extra" | tr : '\n' > "$T/aar/packages.txt"

# ONE aapt run: R.java (constant ids) for the app and every library package + the resource apk
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg "$BASE/src/main/AndroidManifest.xml")
PROPS
