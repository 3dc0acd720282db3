#!/usr/bin/env bash
# Packages the app's, Capacitor's and the AARs' resources and assets with aapt into target/app.ap_,
# makes the libraries' R classes, and puts the AARs' classes into target/classes.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/aar
rm -rf "$out" target/assets target/generated-sources/r
mkdir -p "$out" target/classes target/assets target/generated-sources/r
resources=() packages=()
for aar in target/aars/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows neither <id name=.../> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
java -Djava.awt.headless=true build/BuiltinEmojiSet.java target/assets/builtin-emoji
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$capacitor/res" "${resources[@]}" -A target/assets \
    -F target/app.ap_ -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
# The stand-in servers' key pair, trusted by the JVM that runs the app (see pom.xml's argLine).
[ -f target/standin.jks ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=standin -keystore target/standin.jks -storepass changeit \
    -keypass changeit -ext "SAN=$(sed 's/^[0-9.]* //; s/ /,dns:/g; s/^/dns:/' stubs/hosts)"
