#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for: unpack the AARs onto the class paths,
# merge the manifests, compile the resources with Debian's aapt, write the R classes and
# Robolectric's test config. Called by maven-antrun-plugin: android-prep.sh BASEDIR TARGET
set -euo pipefail
base=$1
target=$2
pkg=media.obscured.android
fw=/usr/share/android-framework-res/framework-res.apk
javabin="${JAVA_HOME:+$JAVA_HOME/bin/}"
work=$target/android
rm -rf "$work"
mkdir -p "$work/aar" "$work/res" "$work/gen" "$target/classes" "$target/test-classes"

unzipto() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class'
  else (cd "$2" && "${javabin}jar" xf "$(realpath "$1")"); rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"; fi
}

# 0. Unpack every AAR; its classes go onto the main or test class path.
manifests=()
packages=()
resdirs=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    mkdir -p "$dir"
    if command -v unzip >/dev/null; then unzip -qo "$aar" -d "$dir"; else (cd "$dir" && "${javabin}jar" xf "$(realpath "$aar")"); fi
    [ -f "$dir/classes.jar" ] && unzipto "$dir/classes.jar" "$out"
    for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzipto "$lib" "$out"; done
    [ $scope = test ] && continue
    manifests+=("$dir/AndroidManifest.xml")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/res" ]; then
      # aapt1 does not know the <id name="x"/> shorthand.
      cp -r "$dir/res" "$work/res/$name"
      find "$work/res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
      resdirs+=(-S "$work/res/$name")
    fi
  done
done

# 0b. Merge the app manifest with the libraries'.
libs=$(IFS=:; echo "${manifests[*]}")
"${javabin}java" -cp "$MERGER_CP" com.android.manifmerger.Merger --main "$base/src/main/AndroidManifest.xml" \
  --libs "$libs" --property PACKAGE=$pkg --remove-tools-declarations --out "$target/AndroidManifest.xml" >"$work/merger.log" 2>&1 \
  || { cat "$work/merger.log"; exit 1; }

# 1. Framework attributes newer than Debian's API 29 framework-res, at their real ids.
mkdir -p "$work/fwx/res/values"
cat >"$work/fwx/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat >"$work/fwx/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="preserveLegacyExternalStorage" format="boolean"/>
  <attr name="dataExtractionRules" format="reference"/>
  <attr name="lStar" format="float"/>
  <attr name="localeConfig" format="reference"/>
  <attr name="enableOnBackInvokedCallback" format="boolean"/>
  <attr name="windowOptOutEdgeToEdgeEnforcement" format="boolean"/>
  <public type="attr" name="preserveLegacyExternalStorage" id="0x01010614"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
  <public type="attr" name="enableOnBackInvokedCallback" id="0x0101066c"/>
  <public type="attr" name="windowOptOutEdgeToEdgeEnforcement" id="0x0101069a"/>
</resources>
XML
aapt package -f -x -M "$work/fwx/AndroidManifest.xml" -S "$work/fwx/res" -F "$work/fwx.apk" >"$work/fwx.log" 2>&1 \
  || { cat "$work/fwx.log"; exit 1; }

# 3. One aapt run over the app's and the libraries' resources.
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$pkg" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$fw" -I "$work/fwx.apk" -J "$work/gen" --extra-packages "$extra" \
  --output-text-symbols "$work" -F "$target/resources.ap_" >"$work/aapt.log" 2>&1 \
  || { grep -vE 'entry count inconsistent|beyond type entryCount|Package not found for resource #01|larger than entry count' "$work/aapt.log"; exit 1; }

# 4. The checked-in app R.java must hold aapt's ids; the library R classes are compiled here.
appR=$work/gen/${pkg//.//}/R.java
checked=$base/src/main/java/${pkg//.//}/R.java
ids() { tr -d '\r' <"$1" | sed -n 's/.*[^A-Za-z0-9_]\([A-Za-z_][A-Za-z0-9_]*\) *= *\(0x7f[0-9a-f]\{6\}\);.*/\1=\2/p' | sort; }
missing=$(comm -23 <(ids "$checked") <(ids "$appR"))
if [ -n "$missing" ]; then echo "R.java ids differ from aapt's:"; echo "$missing"; exit 1; fi
rm -f "$appR"
find "$work/gen" -name R.java >"$work/rsources"
"${javabin}javac" --release 8 -nowarn -d "$target/classes" @"$work/rsources" >"$work/javac.log" 2>&1 \
  || { cat "$work/javac.log"; exit 1; }

# 5. Robolectric reads the merged manifest and resources from here.
mkdir -p "$target/test-classes/com/android/tools"
cat >"$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
