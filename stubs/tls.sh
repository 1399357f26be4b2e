#!/usr/bin/env bash
# Stands in for the public certificates and DNS of data.geopf.fr and maj.company.example: a self-signed
# certificate (keystore for the stand-ins, trust store for the client JVM) and a hosts file to 127.0.0.1.
# Usage: stubs/tls.sh [dir=target/stubs]; prints the JVM flags a client needs. Password: $STUB_PASS or changeit.
set -euo pipefail
dir=${1:-target/stubs}
pass=${STUB_PASS:-changeit}
names="data.geopf.fr maj.company.example localhost"
mkdir -p "$dir" && dir=$(cd "$dir" && pwd)
# Made again when missing or when this script changed (e.g. a name added); restart the stand-ins then.
if [ "$0" -nt "$dir/stubs.p12" ] || [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/stubs.p12" "$dir/truststore.p12"
  san=$(printf 'dns:%s,' $names)ip:127.0.0.1
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=data.geopf.fr" \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/stubs.p12" -storepass "$pass" -keypass "$pass"
  keytool -exportcert -rfc -alias stubs -keystore "$dir/stubs.p12" -storepass "$pass" -file "$dir/stubs.crt"
  keytool -importcert -noprompt -alias stubs -file "$dir/stubs.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass "$pass"
fi
# With jdk.net.hosts.file the JVM resolves only these names. $STUB_IP (127.0.0.1) lets two work trees
# run their stand-ins side by side on other loopback addresses.
printf '%s data.geopf.fr maj.company.example\n127.0.0.1 localhost\n' "${STUB_IP:-127.0.0.1}" > "$dir/hosts"
echo "-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/truststore.p12" \
  "-Djavax.net.ssl.trustStorePassword=$pass"
