#!/usr/bin/env bash
# Compiles Android resources with Debian's aapt (v1) for a Maven + Robolectric build.
#   usage: android-res.sh <project basedir> <build directory (target)> <android-all jar>
# Inputs : src/main/AndroidManifest.xml, src/main/res, and the AARs that maven-dependency-plugin copied
#          to <target>/aar-files/ (unpacked here into <target>/aars/<name>/: classes.jar, res/, R.txt, manifest).
# Outputs: <target>/generated-sources/aapt/**/R.java  (app R + one R per library package, same ids)
#          <target>/resources.ap_                     (compiled resources + binary manifest)
#          <target>/test-classes/com/android/tools/test_config.properties (tells Robolectric where they are)
set -euo pipefail
base=$(cd "$1" && pwd); target=$(cd "$2" && pwd); android_all=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
gen=$target/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"

# unpack each AAR once into <target>/aars/<file name without .aar>/
mkdir -p "$target/aars"
for f in "$target"/aar-files/*.aar; do
  d=$target/aars/$(basename "$f" .aar)
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    if command -v unzip >/dev/null; then unzip -q -o "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
    # aapt v1 predates some aapt2-only syntax used in modern AARs: rewrite it
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    fi
    # the MMS codec AAR carries old copies of framework classes: drop them so the platform's own win
    case "$d" in *android-smsmms*) python3 - "$d/classes.jar" <<'PY'
import sys, zipfile, os
src = sys.argv[1]; tmp = src + '.tmp'
drop = ('android/', 'com/android/internal/', 'com/android/i18n/', 'com/google/android/collect/')
with zipfile.ZipFile(src) as zin, zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as zout:
    for item in zin.infolist():
        if not item.filename.startswith(drop): zout.writestr(item, zin.read(item.filename))
os.replace(tmp, src)
PY
    ;; esac
    touch "$d/.unpacked"
  fi
done

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "${d%/}/res"); fi
  # a library needs an R class when its R.txt lists symbols
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# framework-res.apk from Debian is API 29 and lacks the @android:color/system_* colours (API 31+) that
# Material3's values-v31/-v34 name: a second -I, a package "android" that pins each to the id that
# android.R$color in the android-all jar gives (its values do not matter: Robolectric's framework
# supplies the colours at run time)
sys=$target/system-colors
rm -rf "$sys"; mkdir -p "$sys/res/values"
echo '<manifest package="android"/>' > "$sys/AndroidManifest.xml"
javap -cp "$android_all" -constants 'android.R$color' | sed -n 's/.* int \(system_[A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | {
  echo '<resources>'
  while read -r name id; do
    printf '  <color name="%s">#ff000000</color>\n  <public type="color" name="%s" id="0x%08x"/>\n' "$name" "$name" "$id"
  done
  echo '</resources>'
} > "$sys/res/values/public.xml"
"$AAPT" package -f -x -M "$sys/AndroidManifest.xml" -S "$sys/res" -F "$sys/system-colors.apk"

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${res_args[@]}" -I "$FRAMEWORK_RES" -I "$sys/system-colors.apk" \
  -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg" "$target/empty-assets"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_resources=$base/src/main/res
android_merged_assets=$target/empty-assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "aapt: R for $app_pkg + $(echo "$extra" | tr ':' '\n' | grep -c . || true) library packages"
