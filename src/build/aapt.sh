#!/usr/bin/env bash
# Makes R (and the resource package Robolectric loads) from src/main/res and the AARs' resources
# with Debian's aapt, and puts the AARs' classes where javac and the tests find them.
# Usage: bash src/build/aapt.sh <framework-res.apk>
set -euo pipefail
framework=$1
base=$(pwd)
pkg=com.ralverio.phoneleashfree
t=$base/target
res_args=()
extra=()

for f in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  [ -e "$f" ] || continue
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    # aapt v1 rejects <id name=.../>
    for x in "$d"/res/values*/*.xml; do
      [ -e "$x" ] && sed -i 's/<id name=/<item type="id" name=/g' "$x"
    done
  fi
  case $f in
    */aar/main/*) out=$t/classes ;;
    *) out=$t/test-classes ;;
  esac
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip cautions when a jar has no META-INF to leave out
    [ -e "$j" ] && { unzip -q -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || true; }
  done
  if [ "$out" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
  fi
done

mkdir -p "$t/generated-sources/r"
extra_joined=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" ${extra_joined:+--extra-packages "$extra_joined"} \
  -I "$framework" -F "$t/resources.ap_"
# The project keeps its own Manifest.java.
find "$t/generated-sources/r" -name Manifest.java -delete

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOF
