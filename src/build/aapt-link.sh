#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).
#
# 1. Extracts every AAR listed by dependency:build-classpath (in Maven's resolution order) into
#    <aar-dir>/main/<group>/<artifact>/<version>/ (classes.jar, libs/, res/, AndroidManifest.xml,
#    R.txt) and the test-only AARs into <aar-dir>/test/... (classes.jar, libs/).
#    maven-dependency-plugin cannot unpack AARs itself (plexus-archiver has no 'aar' unarchiver).
# 2. Rewrites AAPT2-only syntax in the libraries' resources that aapt v1 rejects (normalize_res).
# 3. Links app + library resources with Debian's aapt (v1) against the API-29 framework-res.apk
#    (plus the optional framework extension, see src/build/framework-ext/README):
#      <out-dir>/r/<app package>/R.java   all merged ids (aapt -J)
#      <out-dir>/r/<lib package>/R.java   per library, only the symbols of its R.txt, with the
#                                         merged ids (gen-lib-r.awk, as the Android Gradle plugin)
#      <out-dir>/resources.ap_            binary manifest + resources.arsc + res/, loaded by
#                                         Robolectric (android_resource_apk in test_config.properties)
#
# Usage: aapt-link.sh <local-repo> <manifest> <app-res-dir> <aar-dir> <out-dir>
#   <aar-dir>/main-aars.txt  main-scope AARs, ':'-separated; first = highest resource priority
#                            (aapt: "the first match found (left to right) will take precedence")
#   <aar-dir>/test-aars.txt  all AARs incl. test scope (only those not in main-aars.txt are used)
# Environment: AAPT (/usr/bin/aapt), ANDROID_FRAMEWORK_RES
#   (/usr/share/android-framework-res/framework-res.apk), JAR (jar tool of the JDK).
set -euo pipefail

local_repo=$1 manifest=$2 app_res=$3 aar_dir=$4 out_dir=$5
here=$(cd "$(dirname "$0")" && pwd)
AAPT=${AAPT:-/usr/bin/aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR=${JAR:-jar}
FRAMEWORK_EXT_DIR=${FRAMEWORK_EXT_DIR:-$here/framework-ext}

for f in "$AAPT" "$FRAMEWORK_RES"; do
  if [ ! -e "$f" ]; then
    echo "aapt-link: $f not found; run: apt-get install -y aapt android-framework-res" >&2
    exit 1
  fi
done

# AAPT2-only syntax in AAR resources that aapt v1 rejects, rewritten to aapt v1 equivalents:
#  - qualifiers for API 30+ (values-v31, color-v31, ...) reference framework resources missing
#    from the API-29 framework-res.apk (@android:color/system_neutral1_1000, ...): those
#    directories are dropped, so the lower-API fallbacks are used (also on Robolectric's SDK 35)
#  - <id name="x"/>  ->  <item type="id" name="x"/>          ("Found tag id where item is expected")
#  - <attr format="dimension" name="android:translationX"/> in a <declare-styleable>  ->
#    <attr name="android:translationX"/>   ("Attribute "android:translationX" has already been defined")
#  - <dimen name="x">30%</dimen>  ->  <item name="x" type="dimen" format="fraction">30%</item>
#                                                             ("Fraction types not allowed")
#  - <macro name="m">v</macro> (material >= 1.9): every @macro/m replaced by v, definitions
#    dropped                                                  ("Found tag macro where item is expected")
#  - "@id/x" -> "@+id/x" in layout/menu/xml/... files: forward references to ids declared later
#    in the same file       ("No resource found that matches the given name (at ... '@id/x')")
normalize_res() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
    -regex '.*-v(3[0-9]|[4-9][0-9]|[1-9][0-9][0-9])' -exec rm -rf {} +
  find "$res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id([[:space:]]+name="[^"]*")[[:space:]]*/>#<item type="id"\1/>#g' \
    -e '/<attr[[:space:]][^>]*name="android:/s#[[:space:]]format="[^"]*"##' \
    -e 's#<dimen name="([^"]*)">[[:space:]]*([-+0-9.]+%p?)[[:space:]]*</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  if grep -rqs '<macro ' "$res"; then
    local macros="$res/../macros.tsv"
    find "$res" -name '*.xml' -type f -print0 | xargs -0 perl -0777 -ne \
      'while (/<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/gs) { print "$1\t$2\n" }' > "$macros"
    find "$res" -name '*.xml' -type f -print0 | MACROS="$macros" xargs -0 -r perl -0777 -i -pe '
      BEGIN { local $/ = "\n"; open(my $f, "<", $ENV{MACROS}) or die $!;
              while (<$f>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
      s/[ \t]*<macro\s+name="[^"]+"\s*>.*?<\/macro>[ \t]*\n?//gs;
      s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge;'
  fi
  find "$res" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \
    -o -path '*/transition*/*.xml' -o -path '*/navigation*/*.xml' \) -type f -print0 \
    | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# read_list <file>: the ':'-separated paths written by dependency:build-classpath, one per line
read_list() {
  [ -f "$1" ] || return 0
  { tr -d '\n' < "$1"; echo; } | tr ':' '\n' | sed '/^$/d'
}

# extract <list-file> <skip-list-file|""> <dest-root> <entries...>
# Extracts each listed AAR (unless also in the skip list); appends its directory to $extracted.
extract() {
  local list=$1 skip=$2 root=$3; shift 3
  local aar rel dir
  local -A skipped=()
  extracted=()
  while IFS= read -r aar; do skipped[$aar]=1; done < <(read_list "$skip")
  local aars
  mapfile -t aars < <(read_list "$list")
  for aar in "${aars[@]}"; do
    [ -z "${skipped[$aar]-}" ] || continue
    rel=${aar#"$local_repo"/}
    dir="$root/$(dirname "$rel")"
    if [ ! -f "$dir/.extracted" ] || [ "$aar" -nt "$dir/.extracted" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      (cd "$dir" && "$JAR" xf "$aar" "$@")
      normalize_res "$dir/res"
      touch "$dir/.extracted"
    fi
    extracted+=("$dir")
  done
}

extract "$aar_dir/main-aars.txt" "" "$aar_dir/main" classes.jar libs res AndroidManifest.xml R.txt
main_dirs=("${extracted[@]}")
extract "$aar_dir/test-aars.txt" "$aar_dir/main-aars.txt" "$aar_dir/test" classes.jar libs

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
s_args=()
[ -d "$app_res" ] && s_args+=(-S "$app_res")
app_assets=$(dirname "$app_res")/assets   # src/main/assets, packed into the apk (AssetManager)
[ -d "$app_assets" ] && s_args+=(-A "$app_assets")
extra=()   # AARs with resources but without R.txt: aapt writes their full R (--extra-packages)
lib_r=()   # "<package>=<R.txt>": trimmed R generated from R.txt
for dir in "${main_dirs[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    s_args+=(-S "$dir/res")
  fi
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  { [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; } || continue
  if [ -s "$dir/R.txt" ]; then
    lib_r+=("$pkg=$dir/R.txt")
  elif [ -d "$dir/res" ] && [ ! -f "$dir/R.txt" ] && [[ " ${extra[*]-} " != *" $pkg "* ]]; then
    extra+=("$pkg")
  fi
done

apk="$out_dir/resources.ap_"
inputs=("$manifest" "$aar_dir/main-aars.txt" "$here")
[ -d "$app_res" ] && inputs+=("$app_res")
[ -d "$app_assets" ] && inputs+=("$app_assets")
if [ -f "$apk" ] && [ -z "$(find "${inputs[@]}" -newer "$apk" -print -quit)" ]; then
  echo "aapt-link: $apk is up to date"
  exit 0
fi

rm -rf "$out_dir"
mkdir -p "$out_dir/r"

# Optional framework extension: public framework resources of API 30+ (e.g. android:lStar,
# needed by androidx.core >= 1.7.0) at their real ids, as a second -I next to framework-res.apk.
includes=(-I "$FRAMEWORK_RES")
if [ -f "$FRAMEWORK_EXT_DIR/AndroidManifest.xml" ]; then
  "$AAPT" package -f -x -M "$FRAMEWORK_EXT_DIR/AndroidManifest.xml" -S "$FRAMEWORK_EXT_DIR/res" \
    -F "$out_dir/framework-ext.apk"
  includes+=(-I "$out_dir/framework-ext.apk")
fi

extra_csv=$(IFS=':'; echo "${extra[*]-}")
echo "aapt-link: $(( ${#s_args[@]} / 2 )) resource and asset dirs, ${#lib_r[@]} library R classes from R.txt, ${#extra[@]} full"
"$AAPT" package -f -m \
  --auto-add-overlay \
  -M "$manifest" \
  "${s_args[@]}" \
  "${includes[@]}" \
  ${extra_csv:+--extra-packages "$extra_csv"} \
  --output-text-symbols "$out_dir" \
  -J "$out_dir/r" \
  -F "$apk.tmp" \
  2> >(grep -v -E '^ResourceType W .*(entry count inconsistent|is beyond type entryCount)' >&2)

# Library R classes (androidx.appcompat.R, com.google.android.material.R, ...) with the merged
# ids; a package shared by several AARs gets the union of their R.txt symbols.
declare -A lib_txt=()
for entry in "${lib_r[@]}"; do
  lib_txt[${entry%%=*}]+=" ${entry#*=}"
done
for pkg in "${!lib_txt[@]}"; do
  pkg_dir="$out_dir/r/${pkg//.//}"
  mkdir -p "$pkg_dir"
  # shellcheck disable=SC2086
  cat ${lib_txt[$pkg]} | awk -v pkg="$pkg" -f "$here/gen-lib-r.awk" "$out_dir/R.txt" - > "$pkg_dir/R.java"
done
mv "$apk.tmp" "$apk"
echo "aapt-link: wrote $apk and $(find "$out_dir/r" -name R.java | wc -l) R.java files"
