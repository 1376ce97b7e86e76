#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every AAR dependency to target/aar/<scope>/<artifact>-<version>.aar. It
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path by extracting it into
#     target/classes (compile/runtime AARs) or target/test-classes (test AARs);
#  2. runs Debian's aapt once over the app's res + every AAR's res: R.java for the app and
#     (--extra-packages) for every library package, all with the same ids, plus
#     target/resources.ap_ (binary resources for Robolectric);
#  3. trims each library R.java to the symbols of its R.txt (build/r-filter.awk);
#  4. writes com/android/tools/test_config.properties for Robolectric;
#  5. checks that every R name src/main/java uses exists in the app R (build/check-r.sh).
# Needs: bash, unzip, sed, awk, Debian packages aapt + android-framework-res.
set -euo pipefail
basedir=$(cd "$1" && pwd)
# $2 (optional): more packages of the app's own sources that use an unqualified R
# (colon-separated); they get a full R with the app's ids, like the app package.
app_extra=${2:-}
target=$basedir/target
aar=$target/aar
gen=$target/generated-sources/aapt
fwres=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$basedir/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fwres" ] || { echo "$fwres missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
rtxt=$aar/rtxt; rm -rf "$rtxt"; mkdir -p "$rtxt"

extract() { # $1 = unpacked aar dir, $2 = destination class dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

res_args=()
for scope in compile runtime test; do
  [ -d "$aar/$scope" ] || continue
  for f in "$aar/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"; unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    if [ "$scope" = test ]; then extract "$d" "$target/test-classes"; continue; fi
    extract "$d" "$target/classes"
    if [ -d "$d/res" ]; then
      # AARs are built with aapt2; make their resources readable for aapt1:
      #   <id name="x"/>                      -> <item type="id" name="x"/>
      #   <attr format="f" name="android:x"/> -> <attr name="android:x"/> (framework attr re-declared)
      #   "@id/x" (forward reference)         -> "@+id/x"
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"[[:space:]]*/>#<attr name="\1"/>#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -n1)
    # a library needs an R class only if its R.txt lists symbols
    if [ -n "$p" ] && [ -s "$d/R.txt" ]; then cat "$d/R.txt" >> "$rtxt/$p"; fi
  done
done

pkg=${APP_PACKAGE:-$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)}
assets=(); [ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")
extra=$(cd "$rtxt" && ls | paste -sd: -)
[ -n "$app_extra" ] && extra=${extra:+$extra:}$app_extra

rm -rf "$gen" "$target/aapt-raw"; mkdir -p "$gen" "$target/aapt-raw"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -S "$basedir/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fwres" -J "$target/aapt-raw" ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

# app R: everything (minus javadoc); library R: only the library's own symbols
here=$(dirname "$0")
( cd "$target/aapt-raw" && find . -name R.java ) | while read -r r; do
  p=${r#./}; p=${p%/R.java}; p=${p//\//.}
  mkdir -p "$gen/$(dirname "$r")"
  if [ "$p" = "$pkg" ] || [[ ":$app_extra:" == *":$p:"* ]]; then awk -f "$here/r-filter.awk" "$target/aapt-raw/$r" > "$gen/$r"
  else awk -v keep="$rtxt/$p" -f "$here/r-filter.awk" "$target/aapt-raw/$r" > "$gen/$r"; fi
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS

bash "$here/check-r.sh" "$basedir"
echo "android-prepare: app $pkg + $(ls "$rtxt" | wc -l) library R classes, $(du -sh "$gen" | cut -f1) of R.java, $(du -h "$target/resources.ap_" | cut -f1) resources.ap_"
