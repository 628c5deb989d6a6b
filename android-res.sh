#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources), after maven-dependency-plugin has
# copied every AAR into target/aar-files/. It:
#  1. unzips each AAR to target/aar/<artifact>/ (classes.jar goes on the class paths), copies its
#     res/ and strips android: attributes that the API 29 framework-res.apk
#     does not know (aapt would refuse them),
#  2. writes values/public.xml from the checked-in R.java, so aapt gives the app's resources the
#     same ids as that R.java,
#  3. links app res + all library res into one resource apk with aapt (for Robolectric) and
#     generates R.java for every library package (--extra-packages, non-final ids); the app keeps
#     its checked-in R.java (aapt's one for the app package is only compared, then dropped),
#  4. writes com/android/tools/test_config.properties for Robolectric.
# Needs Debian packages: aapt, android-framework-res, unzip.
set -euo pipefail
BASE=$1 OUT=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APPRES=$BASE/src/main/res
AARS=$OUT/aar
WORK=$OUT/android-res
GEN=$OUT/generated-sources/aapt
APK=$OUT/app-resources.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$WORK" "$GEN"
for f in "$OUT"/aar-files/*.aar; do          # unzip only what changed
  d=$AARS/$(basename "$f" .aar)
  [ "$d/.stamp" -nt "$f" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.stamp"; }
done
for d in "$AARS"/*/; do [ -f "$OUT/aar-files/$(basename "$d").aar" ] || rm -rf "$d"; done
mkdir -p "$WORK/lib" "$WORK/app/values" "$WORK/appR" "$GEN"
if [ ! -f "$MANIFEST" ]; then   # no manifest yet: stub one, package taken from the checked-in R.java
  r=$(find "$BASE/src/main" -name R.java | head -1)
  [ -n "$r" ] || { echo "android-res: no src/main/AndroidManifest.xml and no R.java" >&2; exit 1; }
  MANIFEST=$WORK/AndroidManifest.xml
  echo "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$(sed -n 's/^package \([^;]*\);.*/\1/p' "$r")\"/>" > "$MANIFEST"
  echo "android-res: warning: src/main/AndroidManifest.xml missing, using a stub" >&2
fi
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# 1. library resources ------------------------------------------------------------------------
aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$WORK/fw-attrs"
res_args=() extra=()
for d in "$AARS"/*/; do
  n=$(basename "$d")
  [ -s "$d/R.txt" ] || continue                       # no resources: code has no R to look up
  extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then cp -r "$d/res" "$WORK/lib/$n"; res_args+=(-S "$WORK/lib/$n"); fi
done
# aapt2-only syntax <id name="x"/> -> aapt <item type="id" name="x"/>
{ grep -rlE '<id name=' "$WORK/lib" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g'
# android: attributes the API 29 framework does not define (e.g. lStar, API 31) are dropped
{ grep -rhoE '(android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+")' "$WORK/lib" || true; } \
  | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - "$WORK/fw-attrs" > "$WORK/stripped-attrs"
while read -r a; do
  echo "android-res: stripping android:$a (newer than framework-res.apk)"
  grep -rlE "android:$a\b" "$WORK/lib" | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$a\"[^>]*/>##g" \
    -e "s#<item name=\"android:$a\">[^<]*</item>##g" \
    -e "s# android:$a=\"[^\"]*\"##g"
done < "$WORK/stripped-attrs"

# 2. app resources with ids pinned by the checked-in R.java -------------------------------------
[ -d "$APPRES" ] && cp -r "$APPRES"/. "$WORK/app/"
rfields() { # "type name 0xid" for every resource field of an R.java (styleables are not ids)
  awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
       t != "styleable" && t != "" && /int [A-Za-z0-9_]+ *= *0x/ {
         match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
         match($0, /0x[0-9a-fA-F]+/); print t, n, tolower(substr($0, RSTART, RLENGTH)) }' "$1"
}
RJAVA=$BASE/src/main/java/${pkg//.//}/R.java
[ -f "$RJAVA" ] || RJAVA=$BASE/src/main/kotlin/${pkg//.//}/R.java
{
  echo '<resources>'
  if [ -f "$RJAVA" ]; then
    names=$( { grep -rhoE ' name="[^"]+"' "$WORK/app"/values* 2>/dev/null | cut -d'"' -f2
               find "$WORK/app" -type f ! -path '*/values*' -printf '%f\n' | cut -d. -f1; } | sort -u)
    rfields "$RJAVA" | while read -r t n id; do
      real=$(printf '%s\n' "$names" | awk -v n="$n" '{ k = $0; gsub(/\./, "_", k) } k == n { print; exit }')
      if [ -n "$real" ]; then echo "  <public type=\"$t\" name=\"$real\" id=\"$id\" />"
      else echo "android-res: warning: R.java has $t/$n but src/main/res does not define it" >&2; fi
    done
  fi
  echo '</resources>'
} > "$WORK/app/values/zz-public-from-R.xml"

# 3. link ----------------------------------------------------------------------------------------
# foregroundServiceType "microphone" is API 30: aapt's API 29 framework refuses it, Robolectric reads $MANIFEST
sed 's/ android:foregroundServiceType="microphone"//' "$MANIFEST" > "$WORK/AndroidManifest.xml"
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$WORK/AndroidManifest.xml" -I "$FW" -S "$WORK/app" "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$APK"
APPR=$GEN/${pkg//.//}/R.java
if [ -f "$RJAVA" ]; then   # keep the checked-in R; report any id aapt did not honour
  rfields "$RJAVA" | sort > "$WORK/R.given"; rfields "$APPR" | sort > "$WORK/R.aapt"
  comm -23 "$WORK/R.given" "$WORK/R.aapt" | sed 's/^/android-res: warning: id not in apk: /' >&2
  mv "$APPR" "$WORK/appR/"
fi

# 4. Robolectric build-system properties ---------------------------------------------------------
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$pkg
EOF
echo "android-res: $APK, R classes for ${#extra[@]} library packages"
