#!/usr/bin/env bash
# Build step run by Maven (generate-sources): opens the AndroidX AARs that Maven copied to
# target/aars, puts their classes into target/classes, compiles the app's and the libraries'
# resources with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=${1:-$ROOT/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/libres" "$T/generated-sources/aapt" "$T/test-config/com/android/tools"

# 1. AARs: classes into target/classes, resources staged for aapt.
packages=()
resdirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  if [ ! -f "$x/.done" ]; then
    rm -rf "$x"; mkdir -p "$x"
    (cd "$x" && jar xf "$aar")
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
    done
    touch "$x/.done"
  fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    staged=$T/libres/$name
    if [ ! -d "$staged" ]; then
      cp -r "$x/res" "$staged"
      # Debian's aapt reads neither <id name=".."/> in values nor core's android:lStar attribute.
      find "$staged" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#"android:lStar"#"android_lStar"#g' {} +
      find "$staged" -name '*.xml' ! -path '*values*' -exec sed -i -E 's#android:lStar=#app_lStar_unused=#g' {} +
    fi
    resdirs+=(-S "$staged")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

# 2. aapt: the app's resources over the libraries', one R class per library package.
gen=$T/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# framework-res is API 29, which has no android:localeConfig (API 33): aapt reads a copy without it.
mkdir -p "$T/aapt-manifest"
sed 's#android:localeConfig="[^"]*"##' src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$T/aapt-manifest/AndroidManifest.xml" -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$gen" -F "$T/resources.ap_"

# 3. The app's own R stays the one in src/main/java: check that every id there kept its value.
python3 build/check-r.py src/main/java/com/calrelix/zandatsu/R.java "$gen/com/calrelix/zandatsu/R.java"
rm "$gen/com/calrelix/zandatsu/R.java"

cat > "$T/test-config/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.calrelix.zandatsu
CFG
