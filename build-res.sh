#!/bin/bash
# Runs in generate-sources (via exec-maven-plugin), after maven-dependency-plugin has
# copied the AARs to target/aars/{main,test}/<artifactId>.aar.
#  0. unzips each AAR to target/aars/{main,test}/<artifactId>/;
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by extracting it into
#     target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor);
#  2. compiles app + AAR resources with aapt into target/<name>.ap_ and writes R.java for the
#     app package and every AAR package (--extra-packages) into target/generated-sources/r.
set -euo pipefail
basedir=$1 target=$2 framework=$3 apk=$4

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes"

extract() {  # extract AAR class jars of $1 into $2
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

for aar in "$target"/aars/*/*.aar; do
  [ -f "$aar" ] || continue
  rm -rf "${aar%.aar}"
  unzip -qo "$aar" -d "${aar%.aar}"
done

# androidx AARs (brought by easypermissions) declare attrs that clash with the support library's:
# they get a second aapt run of their own, which only writes their R classes.
res_args=(-S "$basedir/src/main/res")
packages=()
ax_res_args=()
ax_packages=()
for aar in "$target"/aars/main/*/; do
  aar=${aar%/}
  extract "$aar" "$target/classes"
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  res=()
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res=(-S "$aar/res")
  fi
  case $(basename "$aar") in
    androidx.*) ax_packages+=("$pkg"); ax_res_args+=("${res[@]}") ;;
    *) packages+=("$pkg"); res_args+=("${res[@]}") ;;
  esac
done
if [ -d "$target/aars/test" ]; then
  for aar in "$target"/aars/test/*/; do extract "${aar%/}" "$target/test-classes"; done
fi

asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args=(-A "$basedir/src/main/assets")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$apk"

ax_manifest=$target/aars/main/androidx.core.core/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$ax_manifest" "${ax_res_args[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${ax_packages[*]}")" -J "$gen" -F "$target/androidx-res.ap_"
