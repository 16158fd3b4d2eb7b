#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into $1
# (their classes go to target/classes, where the compiler and the tests see them), then links the
# app's resources with theirs through aapt, writing the R classes into $2 and target/resources.ap_,
# and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")"
aars=$1 rdir=$2
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$rdir"

res_args=() packages=(com.pelvalia.menulib com.pelvalia.loginlib com.pelvalia.gameslib com.pelvalia.gallerylib
    com.pelvalia.eventslib com.pelvalia.lightshowlib com.pelvalia.photolib com.pelvalia.shareViewLib
    com.pelvalia.mobileapilib)
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.torritor.circusapp
EOF
