#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes beside the app's and makes R with aapt; makes
# the stand-in server's self-signed TLS key (stub-tls.p12) and a trust store of its certificate
# (stub-trust.p12) once, for app-backend.example and node.app-backend.example.
set -e
t=${1:-target}
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}:com.talnotix.conceptlib")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
rm -f "$t/generated-sources/r/com/ralnomex/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath "$t")/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralnomex
P
if [ ! -f "$t/stub-trust.p12" ]; then
  rm -f "$t/stub-tls.p12"
  keytool -genkeypair -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-backend.example \
    -ext SAN=dns:app-backend.example,dns:node.app-backend.example
  keytool -exportcert -keystore "$t/stub-tls.p12" -storepass changeit -alias backend -file "$t/stub-tls.cer"
  keytool -importcert -noprompt -keystore "$t/stub-trust.p12" -storetype PKCS12 -storepass changeit \
    -alias backend -file "$t/stub-tls.cer"
fi
