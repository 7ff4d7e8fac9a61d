#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for, with Debian's aapt 1.
#   main: unpacks the compile-scope AARs (classes into target/classes), makes R.java for the app and
#         for each library from the app's ids, and packs the resources into target/resources.ap_.
#   test: unpacks the test-only AARs into target/test-classes and writes Robolectric's test_config.
# Usage: android-build.sh main|test <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1
framework=$2
app_package=phone.cloner.nearby.share.discovery
out=target

# Unpacks each AAR in $1 (skipping names found in $3) into target/aar/<name>, its classes into $2.
unpack() {
  local from=$1 classes=$2 skip=${3:-}
  mkdir -p "$classes"
  for aar in "$from"/*.aar; do
    local name
    name=$(basename "$aar" .aar)
    if [ -n "$skip" ] && [ -f "$skip/$name.aar" ]; then continue; fi
    rm -rf "$out/aar/$name"
    mkdir -p "$out/aar/$name"
    unzip -qo "$aar" -d "$out/aar/$name"
    for jar in "$out/aar/$name/classes.jar" "$out/aar/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  done
}

if [ "$mode" = test ]; then
  unpack "$out/aars/test" "$out/test-classes" "$out/aars/main"
  config="$out/test-classes/com/android/tools"
  mkdir -p "$config"
  {
    echo "android_merged_manifest=$PWD/$out/AndroidManifest.xml"
    echo "android_resource_apk=$PWD/$out/resources.ap_"
    echo "android_custom_package=$app_package"
  } > "$config/test_config.properties"
  exit 0
fi

unpack "$out/aars/main" "$out/classes"

# aapt 1 reads older resource XML: rewrite a copy of each library's res where it differs.
res_args=(-S src/main/res)
for dir in "$out"/aar/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  copy="$out/aar-res/$name"
  rm -rf "$copy"
  mkdir -p "$(dirname "$copy")"
  cp -r "$dir/res" "$copy"
  find "$copy" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+name="android:#<attr name="android:#g' {} +
  find "$copy" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$copy")
done

# The manifest as a merge would give it: placeholders filled in.
sed "s/\${applicationId}/$app_package/g" src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"

gen="$out/generated-sources/r"
rm -rf "$gen" "$out/r-txt"
mkdir -p "$gen" "$out/r-txt"
aapt package -f -m --auto-add-overlay --non-constant-id -I "$framework" -M "$out/AndroidManifest.xml" \
  "${res_args[@]}" -J "$gen" --output-text-symbols "$out/r-txt" -F "$out/resources.ap_"

# Each library's R class holds its own names with the ids aapt gave the app.
for dir in "$out"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  target="$gen/${package//.//}/R.java"
  if [ -z "$package" ] || [ "$package" = "$app_package" ] || [ -f "$target" ]; then continue; fi
  mkdir -p "$(dirname "$target")"
  awk -v package="$package" '
    FNR == NR { key = $2 " " $3; $1 = $2 = $3 = ""; app[key] = substr($0, 4); next }
    { key = $2 " " $3; if (key in app) { types[$2] = 1; entries[$2] = entries[$2] "    public static " $1 " " $3 " = " app[key] ";\n" } }
    END {
      print "package " package ";\n\npublic final class R {"
      for (t in types) print "  public static final class " t " {\n" entries[t] "  }"
      print "}"
    }' "$out/r-txt/R.txt" "$dir/R.txt" > "$target"
done
