#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, makes R and the compiled resources with Debian's aapt, writes Robolectric's resource
# config, and prepares the stand-in server of stubs/server (key store, hosts file, classes).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

# AARs: classes.jar and libs/*.jar into target/classes, res kept for aapt
res_args=() packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ "$pkg" != "androidx.cardview" ] && packages+=("$pkg")   # cardview's R is in src/
done
for aar in "$t"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$t/test-aar-classes.jar" && unzip -qo "$t/test-aar-classes.jar" -d "$t/test-aar-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=dsv.microtransportDelivery
EOF

# stand-in server: TLS key for the four backend names, hosts file, compiled classes
s="$t/stub-server"
names="service.example transport-api.example sync.example delivery.example"
mkdir -p "$s/classes"
if [ ! -f "$s/keystore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext "SAN=$(echo $names | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')" \
    -storetype PKCS12 -keystore "$s/keystore.p12" -storepass stubpass -keypass stubpass >/dev/null 2>&1
fi
for n in $names; do echo "127.0.0.1 $n"; done > "$s/hosts"
if [ -d "$base/stubs/server" ]; then javac -nowarn -d "$s/classes" -cp "$s/json.jar" "$base"/stubs/server/*.java; fi
