#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt, as the Android build would: unpacks the AARs
# that Maven copied (their classes into target/classes, their resources beside the app's), gives
# every resource the id that src/main/java/com/rennolia/senior/R.java names (public.xml), writes
# the libraries' R classes and tells Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/res-app" "$T/generated-sources/aapt" "$T/aar-test-classes"
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/aar-test-classes" "$T/test-classes/com/android/tools"

libs=()
packages=()
for aar in "$T"/aar/main/*.aar; do
  dir="$T/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt predates the short <id name="…"/> form that some AndroidX libraries use.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml 2>/dev/null || true
    libs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  dir="$T/aar-unpacked/test-$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$T/aar-test-classes" -x 'META-INF/*' 2>/dev/null || true
done

# public.xml: the id R.java gives each resource that the app defines; ids.xml declares the view
# ids that the layouts name, which aapt wants before it takes a public id.
cp -r src/main/res "$T/res-app"
: > "$T/ids.tmp"
public="$T/res-app/values/public.xml"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '/static final class [a-z]+ /{t=$5} /public static int/{sub(/;/,""); print t, $4, $6}' \
    src/main/java/com/rennolia/senior/R.java |
  while read -r type name id; do
    case "$type" in
      string|color) grep -qs "<$type name=\"$name\"" "$T"/res-app/values/*.xml || continue ;;
      style) name=${name//_/.}; grep -qs "<style name=\"$name\"" "$T"/res-app/values/*.xml || continue ;;
      id) grep -qs "@+id/$name\"" "$T"/res-app/layout/*.xml || continue
          echo "  <item type=\"id\" name=\"$name\" />" >> "$T/ids.tmp" ;;
      *) compgen -G "$T/res-app/$type*/$name.*" > /dev/null || continue ;;
    esac
    printf '  <public type="%s" name="%s" id="0x%08x" />\n' "$type" "$name" "$id"
  done
  echo '</resources>'
} > "$public"
{ echo '<resources>'; cat "$T/ids.tmp"; echo '</resources>'; } > "$T/res-app/values/ids.xml"
rm "$T/ids.tmp"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/res-app" "${libs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/resources.ap_"
# The app's own R is the one in src/main/java.
rm -f "$T/generated-sources/aapt/com/rennolia/senior/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.rennolia.senior
PROPS
