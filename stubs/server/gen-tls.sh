#!/usr/bin/env bash
# Self-signed key store for the stand-in server (SAN: every host name and address of ../hosts) and a trust
# store holding its certificate, for the app's JVM (-Djavax.net.ssl.trustStore=.../truststore.p12, changeit).
# Usage: gen-tls.sh <out dir> [keytool]
set -euo pipefail
out=$1 keytool=${2:-keytool}
hosts=$(dirname "$0")/../hosts
mkdir -p "$out"
san=$(awk '!/^#/ && NF {print "ip:"$1; for (i=2;i<=NF;i++) print "dns:"$i}' "$hosts" | sort -u | paste -sd,)
[ -f "$out/truststore.p12" ] && [ "$(cat "$out/san.txt" 2>/dev/null)" = "$san" ] && exit 0
rm -f "$out"/*.p12
"$keytool" -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server -ext "SAN=$san" >/dev/null
"$keytool" -exportcert -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -alias stub -rfc \
  -file "$out/server.pem" >/dev/null 2>&1
"$keytool" -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -file "$out/server.pem" >/dev/null 2>&1
echo "$san" > "$out/san.txt"
echo "gen-tls: $out/server.p12 + $out/truststore.p12"
