#!/usr/bin/env bash
# Developer check, apart from Maven's target: runs aapt into a temporary folder and javac over every
# source file (app, stubs/play-services, R), printing javac's errors. Needs one `mvn test-compile` first
# (for target/aar and target/cp.txt). Usage: bash build/check.sh [extra javac source files...]
set -uo pipefail
cd "$(dirname "$0")/.."
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
RES_ARGS=(); PACKAGES=()
for dir in target/aar/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
mkdir -p "$TMP/r" "$TMP/out"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$TMP/r" -F "$TMP/res.ap_" || { echo "aapt failed"; exit 1; }
find src/main/java stubs/play-services "$TMP/r" -name '*.java' 2>/dev/null > "$TMP/files"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$TMP/out" -cp "target/classes:$(cat target/cp.txt)" @"$TMP/files" "$@" 2>&1 | grep -v '^Note:'
