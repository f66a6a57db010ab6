#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into the main output, androidx.test's AARs
# beside them for surefire) and makes R and the resource package with Debian's aapt.
set -euo pipefail
aars=$1 gen=$2 classes=$3 target=$4
mkdir -p "$gen" "$classes"
res_args=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$(basename "$dir")" in
        androidx.test.*) ;;
        *) [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' ;;
    esac
done
for lib in com.android.support.appcompat-v7 com.android.support.coordinatorlayout com.android.support.support-compat; do
    res_args+=(-S "$aars/$lib/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
