#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory,
# after maven-dependency-plugin has copied every AAR (transitive ones too) to target/aars.
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes, which is
#     on the class path of kotlinc, javac and surefire;
#  2. runs Debian's aapt on src/main/res + every AAR's res/ (+ src/main/assets) -> R.java
#     for the app and for each library package (target/generated-sources/r), and the
#     resource apk target/resources.ap_ that Robolectric loads;
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -eu
T=${1:-target}                  # the build folder
APP_EXTRA=${2:-}                # R packages the code imports besides the manifest package
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29, package android-framework-res
command -v aapt >/dev/null && [ -f $FRAMEWORK ] ||
  { echo "need Debian packages: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

res="-S src/main/res"   # the app's own resources first: on a clash the first -S wins
pkgs=""
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither the <id name=".."/> shorthand nor a format= on an android: attr
    # (values), nor an @id/ that points forward in the same file (layouts): rewrite them
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
  fi
  case "$aar" in *com.yalantis.ucrop-*)   # uCrop 2.2.0 is built on the support library: move it to AndroidX
    find $T/classes/com/yalantis/ucrop -name '*.class' -exec python3 scripts/jetify.py {} +
    find "$d/res" -name '*.xml' -exec sed -i 's/android\.support\.v7\.widget\.Toolbar/androidx.appcompat.widget.Toolbar/g' {} + ;;
  esac
  if [ -s "$d/R.txt" ]; then   # the library's code reads its own R class
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done

assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml $res $assets -I $FRAMEWORK \
  -J $T/generated-sources/r --extra-packages "$APP_EXTRA$pkgs" \
  -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
PROPS
