#!/usr/bin/env bash
# Makes the files of the update server stand-in (stubs/UpdateServer.kt) and the settings of the test run.
#   usage: update-server.sh <build directory (target)>
# Outputs in <target>/update-server/: hosts (both update host names -> this machine, read through
# -Djdk.net.hosts.file), tls.p12 (the server's key, also the run's trust store), app.p12 (the app's signing
# key) and downloads/messages/<version code>/messages-<version name>.apk (the update, signed with app.p12).
set -euo pipefail
out=$1/update-server
[ -f "$out/app.p12" ] && exit 0
apk=$out/downloads/messages/22/messages-0.13.0.apk
rm -rf "$out"; mkdir -p "$(dirname "$apk")"
echo "127.0.0.1 updates.example downloads.example" > "$out/hosts"
key=(-genkeypair -keyalg RSA -validity 3650 -storepass changeit -storetype PKCS12)
keytool "${key[@]}" -keystore "$out/tls.p12" -alias tls -dname CN=updates.example \
    -ext SAN=dns:updates.example,dns:downloads.example 2>/dev/null
# Target SDK 29: from 30 on Android also wants an APK signature scheme v2 that jarsigner does not write.
cat > "$out/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.jalrabex.messages"
    android:versionCode="22" android:versionName="0.13.0">
    <uses-sdk android:minSdkVersion="29" android:targetSdkVersion="29" />
    <application android:hasCode="false" />
</manifest>
XML
"${AAPT:-aapt}" package -f -M "$out/AndroidManifest.xml" \
    -I "${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" -F "$apk"
keytool "${key[@]}" -keystore "$out/app.p12" -alias app -dname CN=Jalrabex 2>/dev/null
jarsigner -keystore "$out/app.p12" -storepass changeit "$apk" app >/dev/null
