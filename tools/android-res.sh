#!/bin/sh
# Android resources and AAR class path for a Maven build without the Android SDK.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath has
# written the resolved AAR files, in Maven's dependency order, to
#   target/aars-main.txt (compile + runtime scope) and target/aars-test.txt (test scope).
#  1. unzips every AAR to target/aar/{main,test}/NNN-<artifactId>-<version>/ and rewrites the
#     few AAPT2-only constructs in its res/ that aapt v1 rejects (same for a copy of src/main/res);
#  2. puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into
#     target/classes (main AARs) or target/test-classes (test-only AARs);
#  3. compiles src/main/res + every main AAR's res/ with aapt v1 against Debian's framework-res.apk,
#     writing R.java for the app package and for every AAR package (same ids) to
#     target/generated-sources/r and the binary resource apk target/resources.ap_ that Robolectric loads;
#  4. writes Robolectric's target/generated-test-resources/robolectric/com/android/tools/test_config.properties.
# usage: android-res.sh <project.basedir> <project.build.directory>
set -eu
BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_
PROPS_DIR=$TARGET/generated-test-resources/robolectric/com/android/tools

command -v aapt >/dev/null 2>&1 || { echo "android-res.sh: no aapt: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: no $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

# package attribute of an AndroidManifest.xml
pkg_of() { sed -n 's/^\(.*[[:space:]]\)\{0,1\}package="\([^"]*\)".*/\2/p' "$1" | head -n 1; }

# AAPT2-only syntax in AAR res/ that aapt v1 rejects:
#  <id name="x"/>                       -> <item type="id" name="x"/>   (Found tag id where item is expected)
#  <attr format="f" name="android:x"/>  -> <attr name="android:x"/>     (Attribute "android:x" has already been defined)
#  "@id/x" before its "@+id/x" (layouts) -> "@+id/x"                     (No resource found that matches the given name)
fix_res() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
}

# unzip classes.jar and libs/*.jar of an unzipped AAR into a class directory
unpack_classes() { # <aar dir> <class dir>
  mkdir -p "$2"
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

rm -rf "$TARGET/aar" && mkdir -p "$TARGET/aar"
cp -r "$BASEDIR/src/main/res" "$TARGET/aar/app-res" && fix_res "$TARGET/aar/app-res"
# aapt arguments are collected in "$@": -S directories, first one wins, so the app comes first and
# then the AARs in Maven's dependency order (an AAR before its own dependencies).
set -- -S "$TARGET/aar/app-res"
pkgs="galvinex.com.ads.common"   # the app's own library package that has resources
n=0
for scope in main test; do
  list=$TARGET/aars-$scope.txt
  [ -s "$list" ] || continue
  { tr ":" "\n" < "$list"; echo; } > "$list.lines"   # the file has no final newline
  while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    n=$((n + 1))
    d=$TARGET/aar/$scope/$(printf %03d $n)-$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ $scope = test ]; then unpack_classes "$d" "$TARGET/test-classes"; continue; fi
    unpack_classes "$d" "$TARGET/classes"
    fix_res "$d/res"
    [ -d "$d/res" ] && set -- "$@" -S "$d/res"
    p=$(pkg_of "$d/AndroidManifest.xml")
    case ":$pkgs:" in *":$p:"*) ;; *) [ -z "$p" ] || pkgs="$pkgs${pkgs:+:}$p" ;; esac
  done < "$list.lines"
done
[ -d "$BASEDIR/src/main/assets" ] && set -- "$@" -A "$BASEDIR/src/main/assets"

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "$@" \
  --extra-packages "$pkgs" -J "$GEN" -F "$APK"

mkdir -p "$PROPS_DIR"
cat > "$PROPS_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
echo "android-res.sh: $n AARs, R classes for $(pkg_of "$MANIFEST"):$pkgs"
