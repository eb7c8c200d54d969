#!/usr/bin/env bash
# Makes the stub services' TLS certificate (for every host name in stubs/hosts) and a trust store
# that holds it, in the folder given; keeps them once made.
set -eu
out=$1
[ -f "$out/stubs-trust.jks" ] && exit 0
mkdir -p "$out"
san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$(dirname "$0")/hosts")
keytool -genkeypair -keystore "$out/stubs.jks" -storepass changeit -keypass changeit -alias stubs -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=stub services" -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -keystore "$out/stubs.jks" -storepass changeit -alias stubs -file "$out/stubs.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$out/stubs-trust.jks" -storepass changeit -alias stubs -file "$out/stubs.cer" >/dev/null 2>&1
