#!/usr/bin/env bash
# Called by the pom (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR
# to target/aar-files/.  Does what the Android Gradle plugin would do, minimally:
#  1. classes.jar (+ libs/*.jar) of every AAR -> target/classes (so they are on compile and test class path)
#  2. aapt (Debian, v1) links app res + all AAR res against framework-res.apk (API 29):
#     R.java for the app and every library package with resources, and target/android/resources.apk
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
set -euo pipefail
BASE=$(cd "$(dirname "$0")" && pwd)
T=${1:-$BASE/target}
AARS=$T/aars OUT=$T/android GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.quadara.ai
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
# 0. unzip the AARs copied by maven-dependency-plugin (target/aar-files/*.aar -> target/aars/<name>/)
mkdir -p "$AARS"
for f in "$T"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; unzip -qq -o "$f" -d "$d"; }
done
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/libres" "$OUT/assets" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. classes (-n: first file wins; checked: no META-INF/services clash in this set)
for d in "$AARS"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqn "$j" -d "$T/classes"
  done
done

# 2. resources
RES_ARGS=() PKGS=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  cp -r "$d/res" "$OUT/libres/$name"
  RES_ARGS+=(-S "$OUT/libres/$name")
  PKGS+=("$pkg")
done
# aapt v1 does not know some AAPT2-era syntax used by current AARs; normalise the copied library res:
#  - <id name="x"/> (AAPT2 shorthand)        -> <item type="id" name="x"/>
#  - attributes newer than framework-res.apk (API 29), e.g. android:lStar (API 31): drop them (the
#    <attr name="android:lStar"/> line of a declare-styleable and any android:lStar="..." attribute)
grep -rlE '<id name=' "$OUT/libres" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
NEWER_ATTRS='lStar'
grep -rlE "android:($NEWER_ATTRS)\b" "$OUT/libres" | xargs -r sed -i -E \
  -e "/<attr name=\"android:($NEWER_ATTRS)\"[^>]*\/>/d" -e "s/[[:space:]]android:($NEWER_ATTRS)=\"[^\"]*\"//g" || true

# merged manifest: the app's manifest plus the <activity> and <service> entries of the AARs (e.g. ui-test-manifest,
# camera-core's service that names camera-camera2 as the CameraX implementation)
python3 - "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" "$AARS" <<'PY'
import sys, glob, re
app = open(sys.argv[1]).read()
acts = []
for m in sorted(glob.glob(sys.argv[3] + '/*/AndroidManifest.xml')):
    for a in re.findall(r'<(?:activity|service)\b(?:[^>]*/>|[^>]*[^/]>.*?</(?:activity|service)>)', open(m).read(), re.S):
        name = re.search(r'android:name="([^"]+)"', a).group(1)
        if name not in app and name not in ''.join(acts): acts.append(re.sub(r'\s+tools:\w+="[^"]*"', '', a))
app = app.replace('</application>', '\n'.join(acts) + '\n    </application>')
open(sys.argv[2], 'w').write(app)
PY

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.apk" \
  --extra-packages "$EXTRA" --min-sdk-version 24 --target-sdk-version 35

# 3. Robolectric binary resources
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.apk
android_custom_package=$APP_PKG
PROPS
echo "build-android.sh: $(ls "$AARS" | grep -vc '^\.') AARs, R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | grep -c .) library packages"
