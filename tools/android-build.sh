#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs that target/aar holds (their classes into the
# class path), compiles the resources of the app, Capacitor and the AARs with Debian's aapt, and
# turns the project's AIDL into Java with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/generated-sources/aidl"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/generated-sources/aidl" \
    "$target/classes" "$target/test-classes"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in compile test; do
    [ -d "$target/aar/$scope" ] || continue
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for aar in "$target/aar/$scope"/*.aar; do
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        [ "$scope" = compile ] || continue
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
            resources+=(-S "$dir/res")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A "$capacitor/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
# The given src/main/java/ir/alvito/app/R.java stands for the app's own R; res/values/public.xml pins its ids.
rm "$target/generated-sources/r/ir/alvito/app/R.java"

echo 'parcelable android.os.Bundle;' > "$target/framework.aidl"
aidl -p"$target/framework.aidl" -Isrc/main/aidl -o"$target/generated-sources/aidl" \
    src/main/aidl/com/android/vending/billing/IInAppBillingService.aidl
