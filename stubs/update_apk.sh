#!/usr/bin/env bash
# Stands in for a release of the app on its update server: the app's manifest at version code 7 (0.7), packaged
# by aapt with the resources that build.sh prepared, signed by apksigner with a test key, and the same APK signed
# by another key (v1 and v3 signatures). Usage: stubs/update_apk.sh [dir=target/stubs]; writes update/moto-pluie-0.7.apk and
# other/moto-pluie-0.7.apk there, and the keystores update.p12 and other.p12 (password changeit).
set -euo pipefail
dir=${1:-target/stubs}
T=target/android
# Made again when missing or older than the app's manifest or this script.
[ "$dir/other/moto-pluie-0.7.apk" -nt "$0" ] && [ "$dir/other/moto-pluie-0.7.apk" -nt src/main/AndroidManifest.xml ] && exit 0
mkdir -p "$dir/update" "$dir/other" "$dir/manifest"
for key in update other; do
  [ -f "$dir/$key.p12" ] || keytool -genkeypair -alias $key -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Moto-Pluie $key" -storetype PKCS12 -keystore "$dir/$key.p12" -storepass changeit -keypass changeit
done
sed -e 's/android:versionCode="[0-9]*"/android:versionCode="7"/' -e 's/android:versionName="[^"]*"/android:versionName="0.7"/' \
  src/main/AndroidManifest.xml > "$dir/manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$dir/manifest/AndroidManifest.xml" -S $T/res \
  -S $T/libres/com.journeyapps.zxing-android-embedded/res -I /usr/share/android-framework-res/framework-res.apk \
  -F "$dir/manifest/unsigned.apk"
for key in update other; do
  apksigner sign --ks "$dir/$key.p12" --ks-pass pass:changeit --v1-signing-enabled true --v4-signing-enabled false \
    --in "$dir/manifest/unsigned.apk" --out "$dir/$key/moto-pluie-0.7.apk"
done
