#!/usr/bin/env bash
# Unpacks the AARs, compiles the resources with Debian's aapt v1 into target/resources.ap_ and the
# R classes, and makes the stand-in servers' TLS key and trust stores. Run by Maven (generate-sources).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res_args=() pkgs=()
for aar in $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        abs=$(realpath "$aar")
        mkdir -p "$dir" && (cd "$dir" && jar xf "$abs")
        if [ -d "$dir/res" ]; then
            # Fix-ups aapt v1 needs (see README): newer resource folders and syntax it can't read.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v[34][0-9].*' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        # Main AARs' classes go with the app's classes, test-only ones (Robolectric's) with the tests.
        out=$T/test-classes
        [ -f "$T/aars/main/$name.aar" ] && out=$T/classes
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && abs=$(realpath "$j") && (cd $out && jar xf "$abs")
        done
        rm -rf $T/classes/META-INF $T/test-classes/META-INF
    fi
    if [ -f "$T/aars/main/$name.aar" ] && [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"

if [ ! -f $T/stubs-trust.p12 ]; then
    rm -f $T/stubs-key.p12 $T/stubs.crt
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=tracker-server.example \
        -ext SAN=dns:tracker-server.example -storetype PKCS12 -keystore $T/stubs-key.p12 -storepass changeit
    keytool -exportcert -alias stubs -keystore $T/stubs-key.p12 -storepass changeit -file $T/stubs.crt
    keytool -importcert -noprompt -alias stubs -file $T/stubs.crt -storetype PKCS12 \
        -keystore $T/stubs-trust.p12 -storepass changeit
fi
