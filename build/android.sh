#!/usr/bin/env bash
# Android parts of the Maven build (called by the pom in generate-sources, with the target folder):
# unpacks the AARs Maven fetched (classes onto the class path, resources for aapt), makes R for
# com.evvotec.android and every AAR package with Debian's aapt, and the resource APK Robolectric reads.
# Second argument: the android-all jar Robolectric runs on; third: the port of the back-end
# stand-in that the app's URL resources name.
set -euo pipefail
target=$1
android_all=$2
port=${3:-8443}
root=$(cd "$(dirname "$0")/.." && pwd)
app=$root/001_com/src/main
framework=/usr/share/android-framework-res/framework-res.apk
x=$target/aar-x
rm -rf "$x" "$target/generated-sources/r"
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=(com.zenvetra.nixsensor_lib)
for aar in $(find "$target/aar" -name '*.aar' | sort); do
  scope=$(basename "$(dirname "$(dirname "$aar")")")
  name=$(basename "$aar" .aar)
  dir=$x/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x "META-INF/*" 2>/dev/null || true
  done
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ]; then
    # aapt 1 reads <id name="x"/> in values files as an error
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done

# framework-res.apk (API 29) lacks android:lStar, which androidx.core resources use: a one-attribute
# "android" package gives it its real id.
lstar=$x/lstar
mkdir -p "$lstar/res/values"
cat > "$lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk" 2> >(grep -v "entry index(1607)" >&2)

# The app's URL resources point at this machine on the port the build is given.
urls=$x/urls/res/values
mkdir -p "$urls"
{ echo '<resources>'; grep 'localhost:8443' "$app/res/values/strings.xml" | sed "s|localhost:8443|localhost:$port|"; echo '</resources>'; } > "$urls/urls.xml"

extra=$(IFS=:; echo "${packages[*]}")
apk=$target/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -S "$x/urls/res" -S "$app/res" "${res_args[@]}" -A "$app/assets" \
  -I "$framework" -I "$lstar/lstar.apk" \
  --custom-package com.evvotec.android --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$apk" 2> >(grep -v "entry index(1607)" >&2)

# android-all carries a few old org.apache.http classes that would shadow httpclient's under
# Robolectric: Robolectric runs on a copy without them.
copy=$target/android-all/$(basename "$android_all")
if [ ! -f "$copy" ]; then
  mkdir -p "$(dirname "$copy")"
  cp "$android_all" "$copy.tmp"
  zip -q -d "$copy.tmp" 'org/apache/http/*'
  mv "$copy.tmp" "$copy"
fi

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$apk" > "$target/test-classes/com/android/tools/test_config.properties"
