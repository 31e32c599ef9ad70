#!/usr/bin/env bash
# Unpacks the classes of each AAR in $1 into the class folder $2 (Maven puts no AAR on a class path).
# With a third argument, the project's root, it also makes R with Debian's aapt from the app's and
# the AARs' resources.
set -euo pipefail
mkdir -p "$2"
res=() pkgs=()
for aar in "$1"/*.aar; do
  [ -e "$aar" ] || continue
  dir="$1/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name="x"/>, aapt2's short form
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ $# -ge 3 ] || exit 0
root=$3 out=$(dirname "$2")
mkdir -p "$out/generated-sources/r" "$out/android"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$out/generated-sources/r" -F "$out/android/resources.ap_"
