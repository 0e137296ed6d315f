#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR in target/aars, puts its classes in target/classes,
# and has Debian's aapt make every R class from src/main/res and the AARs' res in one run.
set -euo pipefail
target=target
classes=$target/classes
aars=$target/aar
gen=$target/generated-sources/r
assets=$target/assets
mkdir -p "$classes" "$aars" "$gen" "$assets"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done

# The stub back end's self-signed certificate, for every host the stubs answer, and a trust store
# that holds it (the tests' and the start command's javax.net.ssl.trustStore).
keys=$target/stub
if [ ! -f "$keys/truststore.p12" ] || [ stubs/hosts -nt "$keys/truststore.p12" ]; then
  rm -rf "$keys" && mkdir -p "$keys"
  hosts=$(awk '$1 == "127.0.0.1" { printf ",dns:%s", $2 }' stubs/hosts)
  keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=ip:127.0.0.1$hosts" -storetype PKCS12 -storepass changeit -keystore "$keys/keystore.p12"
  keytool -exportcert -alias stub -storepass changeit -keystore "$keys/keystore.p12" -file "$keys/stub.cer"
  keytool -importcert -noprompt -alias stub -storepass changeit -storetype PKCS12 \
    -keystore "$keys/truststore.p12" -file "$keys/stub.cer"
fi

# The app's assets, with the stub back end's certificate as the Tectonic SDK's pinned one.
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets"/
cp "$keys/stub.cer" "$assets/tectonic.cer"

extra=$(IFS=:; echo "${packages[*]}"):co.evrato.mercury:co.evrato.mercuryreact:co.evrato.itv.videoplayer
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

# Where Robolectric finds the app's manifest, resources and assets.
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/$assets
EOF
