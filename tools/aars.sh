#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs' classes into target/classes (compile scope) or
# target/test-classes (test scope), runs aapt over the app's and the AARs' resources to make the
# library R classes and target/resources.ap_, and tells Robolectric where the manifest is.
set -eu
target=$1; gen=$2
base=$(cd "$target/.." && pwd)
rm -rf "$gen" "$target/aar-res"; mkdir -p "$gen" "$target/aar-res" "$target/classes" "$target/test-classes"

list() { tr ':' '\n' < "$1"; echo; }
unpack() { # aar, classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -qo "$1" -d "$tmp"
  if [ -f "$tmp/classes.jar" ]; then unzip -qo "$tmp/classes.jar" -d "$2"; fi
  for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -f "$tmp/R.txt" ] && [ -d "$tmp/res" ]; then
    local pkg; pkg=$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    local dir="$target/aar-res/$pkg"
    if [ ! -d "$dir" ]; then
      cp -r "$tmp/res" "$dir"
      # aapt 1 knows neither <id name=…/> nor android:lStar (framework-res is API 29).
      find "$dir" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
      echo "$pkg" >> "$target/aar-res/packages.txt"
    fi
  fi
  rm -rf "$tmp"
}
set +u
ok() { case "$1" in *.aar) [ -f "$1" ];; *) false;; esac; }
while IFS= read -r a; do ok "$a" && unpack "$a" "$target/classes"; done < <(list "$target/aars-main.txt")
main_aars=$(list "$target/aars-main.txt")
while IFS= read -r a; do
  ok "$a" || continue
  grep -qxF "$a" <<< "$main_aars" && continue
  unpack "$a" "$target/test-classes"
done < <(list "$target/aars-test.txt")
set -u

# framework-res is API 29, which knows no foregroundServiceType="specialUse": aapt gets a copy
# without it (aapt reads the manifest only for the package; Robolectric reads the real one).
mkdir -p "$target/aapt"
sed 's/android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
args=()
for d in "$target"/aar-res/*/; do args+=(-S "$d"); done
pkgs=$(paste -sd: "$target/aar-res/packages.txt")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$gen" -F "$target/resources.ap_"
# The app keeps its own hand-written R.java.
rm -f "$gen/com/oblatro/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.oblatro.app
PROPS
