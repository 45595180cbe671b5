#!/bin/bash
# Called by the pom (generate-sources), after maven-dependency-plugin copied the AARs to target/aar.
# Unpacks each AAR's classes into target/classes, runs aapt (v1) over src/main/res + the AARs' res
# to make R.java (app and library packages) in target/generated-sources/r and the resources apk
# target/resources.ap_, and writes com/android/tools/test_config.properties for Robolectric.
# $1: the android-all jar.
set -euo pipefail
androidall=$1
cd "$(dirname "$0")/.."
base=$PWD t=$PWD/target
app=com.nordemex.mobile.isai.appbabyschool
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  # the old support/arch res clash with androidx's attrs: keep their R package, not their res
  case $name in com.android.support.*|android.arch.*) continue ;; esac
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g' {} +
    res+=(-S "$d/res")
  fi
done

assets=$base/src/main/assets
[ -d "$assets" ] || { assets=$t/android-assets; mkdir -p "$assets"; }
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app" | sort -u | paste -sd:)

# no --non-constant-id: the app uses R.id values as switch case labels
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

# android-all keeps hidden APIs public: its Context.getUser() (returns UserHandle) would clash with
# BaseActivity's User getUser(). For javac only, put copies of Context/ContextWrapper with that method
# renamed (same-length name in the constant pool) first on the class path; the pom removes them
# again right after compiling, so tests run on the real classes.
mkdir -p "$t/classes/android/content"
for c in Context ContextWrapper; do
  unzip -p "$androidall" "android/content/$c.class" |
    perl -0777 -pe 's/\x01\x00\x07getUser/\x01\x00\x07getUse\$/g' > "$t/classes/android/content/$c.class"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$t/resources.ap_
android_custom_package=$app
PROPS
