#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class path and links the app's and
# every AAR's resources with Debian's aapt, writing R for the app and each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-res"
res_args=(-S src/main/res)
packages=()
unpack() { # aar, classes dir
  local aar=$1 out=$t/aar-res/$(basename "$1" .aar)
  if [[ ! -d $out ]]; then
    mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    [[ -f $out/classes.jar ]] && unzip -qo "$out/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$out"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
    # aapt1 rejects the aapt2 form <id name="x"/>
    [[ -d $out/res ]] && find "$out/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  if [[ -d $out/res ]] && [[ -n $(ls -A "$out/res") ]]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do unpack "$aar" "$t/test-classes"; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
