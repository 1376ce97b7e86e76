#!/usr/bin/env bash
# Fails the build when an R.<type>.<name> that src/main/java uses (android.R aside), or a face_* drawable
# that the code looks up by name, is missing from the generated app R.
set -euo pipefail
basedir=$1
r=$basedir/target/generated-sources/aapt/jp/ne/gallenor/got/R.java
missing=$(
  { grep -rhoE '(^|[^.A-Za-z0-9_])R\.[a-z]+\.`?[A-Za-z_][A-Za-z0-9_]*' "$basedir/src/main/java" | sed 's/.*R\./R./; s/`//g' || true
    grep -rhoE '"face_[a-z0-9_]+"' "$basedir/src/main/java" --include=ProfileFragment.kt | tr -d '"' | sed 's/^/R.drawable./' || true
  } | sort -u |
  while IFS=. read -r _ type name; do
    awk -v c="$type" -v n="$name" '
      $0 ~ "public static final class " c " " { in_c = 1; next }
      in_c && /public static final class / { in_c = 0 }
      in_c && $0 ~ ("int(\\[\\])? " n " ?=") { found = 1; exit }
      END { exit !found }' "$r" || echo "R.$type.$name"
  done
)
if [ -n "$missing" ]; then echo "check-r: missing from $r:" >&2; echo "$missing" >&2; exit 1; fi
echo "check-r: every R name used under src/main/java exists"
