#!/usr/bin/env bash
# Builds everything and runs every test on a new machine: bash build.sh [maven arguments]
# Installs what the machine lacks, prepares the Android side (AAR classes, resources
# through aapt) in target/android, then runs `mvn test` with the given arguments.
set -euo pipefail
cd "$(dirname "$0")"
T=target/android
REPO=$HOME/.m2/repository
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
FONTS=/usr/share/fonts/truetype/dejavu

need=()
command -v mvn >/dev/null || need+=(maven)
command -v javac >/dev/null || need+=(default-jdk-headless)
command -v aapt >/dev/null || need+=(aapt)
[ -f $FRAMEWORK ] || need+=(android-framework-res)
command -v apksigner >/dev/null || need+=(apksigner)
command -v sox >/dev/null || need+=(sox)
command -v unzip >/dev/null || need+=(unzip)
command -v curl >/dev/null || need+=(curl)
command -v ss >/dev/null || need+=(iproute2)
[ -f $FONTS/DejaVuSans.ttf ] || need+=(fonts-dejavu-core)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

# The AARs are the pom's <artifactId>-classes dependencies: fetch them in one Maven run.
rm -rf $T && mkdir -p $T/aar $T/libres $T/gen $T/res/font $T/res/raw $T/test-resources/com/android/tools
aars=$(tr -d ' \t\r\n' < pom.xml | grep -o '<groupId>[^<]*</groupId><artifactId>[^<]*-classes</artifactId><version>[^<]*</version>' \
  | sed 's|<groupId>\(.*\)</groupId><artifactId>\(.*\)-classes</artifactId><version>\(.*\)</version>|\1:\2:\3|')
items=$(for c in $aars; do IFS=: read -r g a v <<<"$c"
  echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"; done)
cat > $T/fetch.xml <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>fetch</artifactId><version>1</version>
<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId>
<version>3.8.1</version><configuration><prependGroupId>true</prependGroupId><outputDirectory>$PWD/$T/aar</outputDirectory><artifactItems>$items</artifactItems>
</configuration></plugin></plugins></build></project>
EOF
mvn -B -q -f $T/fetch.xml dependency:copy

# classes.jar of each AAR into the local repository as <artifactId>-classes, with no dependencies;
# res/ into target/android/libres, with aapt v1's two quirks mended.
packages=()
for c in $aars; do
  IFS=: read -r g a v <<<"$c"
  aar=$T/aar/$g.$a-$v.aar dir=$REPO/${g//.//}/$a-classes/$v
  if [ ! -f $dir/$a-classes-$v.jar ]; then
    mkdir -p $dir
    unzip -p $aar classes.jar > $dir/tmp.jar && mv $dir/tmp.jar $dir/$a-classes-$v.jar
    echo "<project><modelVersion>4.0.0</modelVersion><groupId>$g</groupId><artifactId>$a-classes</artifactId><version>$v</version></project>" > $dir/$a-classes-$v.pom
  fi
  if unzip -l $aar 'res/*' >/dev/null 2>&1; then
    unzip -q $aar 'res/*' -d $T/libres/$g.$a
    find $T/libres/$g.$a/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    packages+=("$(unzip -p $aar AndroidManifest.xml | tr '\n' ' ' | sed 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/')")
  fi
done

# The app's resources: src/main/res, the Barlow fonts as DejaVu copies, a short beep.
cp -r src/main/res/. $T/res/
for f in barlow_regular:DejaVuSans barlow_medium:DejaVuSans barlow_semibold:DejaVuSans-Bold \
         barlow_condensed_semibold:DejaVuSansCondensed-Bold barlow_condensed_bold:DejaVuSansCondensed-Bold; do
  cp $FONTS/${f#*:}.ttf $T/res/font/${f%%:*}.ttf
done
sox -q -n -r 8000 -c 1 -b 16 $T/res/raw/alert.wav synth 0.3 sine 880

# One resource table: the app's ids kept by res/values/public.xml, the libraries' R classes generated.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S $T/res \
  $(for d in $T/libres/*/res; do echo "-S $d"; done) -I $FRAMEWORK \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/gen -F $T/app.ap_
[ -f $T/app.ap_ ]
rm -f $T/gen/fr/jalbenor/R.java
# android_merged_manifest: Robolectric takes targetSdkVersion and the receivers from it.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=fr.jalbenor.app\n' \
  "$PWD/$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-resources/com/android/tools/test_config.properties

# The stand-ins' certificate and hosts file, and GraphHopper for the backend stand-in (stopped at the end
# when this run started it).
stubs/tls.sh >/dev/null 2>&1
stubs/update_apk.sh >/dev/null 2>&1
curl -s -o /dev/null http://127.0.0.1:8989/health || trap 'stubs/graphhopper.sh stop' EXIT
stubs/graphhopper.sh start
mvn -B "$@" test
