#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks the AARs that Maven resolved, compiles the
# app's and the libraries' resources with aapt into target/resources.apk, writes the libraries' R
# classes, tells Robolectric where the resources are, and makes the stand-in server's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/test-lib"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# unpack AAR $1; its classes go to $2; prints its res folder and package when it has resources
unpack() {
    local dir="$T/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt (Android 10) rejects some library XML as shipped
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        echo "$dir/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
}

resources=() packages=()
for aar in $(tr ':' ' ' < "$T/aars-main.txt"); do
    read -r res pkg < <(unpack "$aar" "$T/classes"; echo) || true
    if [ -n "${res:-}" ]; then
        resources+=(-S "$res")
        # androidx.recyclerview.R is committed in src/main/java
        [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
    fi
done
for aar in $(tr ':' ' ' < "$T/aars-test.txt"); do unpack "$aar" "$T/test-lib" > /dev/null; done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.apk" \
    --custom-package "${packages[0]}" --extra-packages "$extra" -S src/main/res "${resources[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.jallarex.tdown
EOF

# The stand-in server's certificate, trusted by the JVM that runs the app, and the host names that
# this machine answers for (see stubs/server).
echo "127.0.0.1 localhost app-server.example media-api.example ipinfo.io" > "$T/hosts"
if [ ! -f "$T/stub-server.p12" ]; then
    keytool -genkeypair -keystore "$T/stub-server.p12" -storetype PKCS12 -storepass changeit \
        -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-server.example \
        -ext SAN=dns:app-server.example,dns:media-api.example,dns:ipinfo.io,dns:localhost > /dev/null 2>&1
fi
