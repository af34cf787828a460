#!/bin/bash
# Unpacks every AAR that Maven copied to target/aars, puts its classes on the class path
# (target/classes) and runs Debian's aapt once over the app's and the libraries' resources,
# writing R for every package and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
res_args=()
packages=()
mkdir -p target/aar target/classes target/generated-sources/r
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*' >/dev/null 2>&1
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" --extra-packages "$extra" \
  -J target/generated-sources/r -F target/resources.ap_
