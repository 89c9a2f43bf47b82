#!/usr/bin/env bash
# Android resource step for a plain-Maven build (no Gradle, no SDK). Run by exec-maven-plugin in generate-sources.
#   android-res.sh <basedir> <build dir> <framework-res.apk>
# Inputs : <build>/aars/*.aar       (compile/runtime AARs, copied by maven-dependency-plugin)
#          <build>/aars-test/*.aar  (test-only AARs: androidx.test:monitor, espresso-idling-resource)
# Outputs: <build>/aar/<name>/...                 exploded AARs (res/ normalised for aapt1)
#          <build>/classes/                       classes.jar (+ libs/*.jar) of every AAR -> compile + test class path
#          <build>/aar-test-classes/              classes of the test-only AARs (surefire additionalClasspathElements)
#          <build>/generated-sources/aapt/        R.java for the app package and every library package (same IDs)
#          <build>/loratester-res.apk                  binary resource APK loaded by Robolectric (test_config.properties)
set -euo pipefail
BASE=$1; OUT=$2; FW=$3
EXPLODED=$OUT/aar; GEN=$OUT/generated-sources/aapt; APK=$OUT/loratester-res.apk
rm -rf "$EXPLODED" "$GEN" "$OUT/aar-test-classes"
mkdir -p "$EXPLODED" "$GEN" "$OUT/classes" "$OUT/aar-test-classes"

explode() { # $1 aar, $2 where the classes go
  local aar=$1 classes=$2 d
  d=$EXPLODED/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}
for aar in "$OUT"/aars/*.aar;      do explode "$aar" "$OUT/classes"; done
for aar in "$OUT"/aars-test/*.aar; do explode "$aar" "$OUT/aar-test-classes"; done

# aapt1 cannot read a few aapt2-era constructs found in these AARs; normalise the exploded copies:
#  - <id name="x"/>                          (lifecycle 2.3, savedstate 1.1)  -> <item type="id" name="x"/>
#  - <attr name="android:x" format="..."/>   (constraintlayout 2.x styleables) -> drop format (framework attr)
#  - @id/x used before its @+id/x            (material 1.4 layouts)            -> predeclare the id in values/
# -S order = overlay priority (leftmost wins): app res first, then libraries (alphabetical; in this set the 82
# resources defined by more than one library are identical, so the library order does not matter)
S_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$EXPLODED"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  case "$(basename "$d")" in monitor|espresso-idling-resource) continue;; esac
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
    refs=$(grep -rhoE '@id/[A-Za-z0-9_.:]+' "$d/res" --include='*.xml' | grep -v ':' | sed 's#@id/##' | sort -u || true)
    decl=$(grep -rhoE '(type="id" name="[^"]+"|name="[^"]+" type="id")' "$d"/res/values* 2>/dev/null \
             | grep -oE 'name="[^"]+"' | sed 's/name="//;s/"$//' | sort -u || true)
    missing=$(comm -23 <(printf '%s\n' "$refs" | sed '/^$/d') <(printf '%s\n' "$decl" | sed '/^$/d'))
    if [ -n "$missing" ]; then
      mkdir -p "$d/res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        for i in $missing; do echo "  <item type=\"id\" name=\"$i\"/>"; done
        echo '</resources>'; } > "$d/res/values/aapt1_forward_ids.xml"
    fi
    S_ARGS+=(-S "$d/res")
  fi
  # a library whose R.txt is non-empty has code that reads <its package>.R -> generate that R too
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${S_ARGS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$APK"
