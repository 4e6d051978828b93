#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars: its classes go into target/classes (this module's jar),
# its resources, with the app's, are linked by Debian's aapt into target/app.ap_, which Robolectric loads.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt (API 29) reads neither <id name=".."/> nor the attribute android:lStar
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
app=$(cd .. && pwd)/src/main
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$t/gen" -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_"
rm -f "$t/gen/com/telnelix/tv/R.java"   # the app's R class is src/main/java/com/telnelix/tv/R.java
cat > "$t/classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$(pwd)/$t/app.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_custom_package=com.telnelix.tv
EOT
