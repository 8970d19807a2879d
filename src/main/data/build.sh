#!/usr/bin/env bash
# Builds the reference assets from the SQL beside this script: bash build.sh <outdir>
# Needs only bash, coreutils and sqlite3; the same SQL gives the same bytes.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: build.sh <outdir>}
mkdir -p "$out"
rm -f "$out/reference.sqlite" "$out/key-catalog.sqlite" "$out/chinese-instacode.sqlite"

sqlite3 -bail "$out/reference.sqlite" < "$here/reference.sql"
# Catalogues built against the reference carry its SHA-256; the app ignores them on a mismatch.
sha=$(sha256sum "$out/reference.sqlite" | cut -d' ' -f1)

sqlite3 -bail -cmd ".parameter set @reference_sha256 \"'$sha'\"" "$out/key-catalog.sqlite" < "$here/key-catalog.sql"

sqlite3 -bail -cmd ".parameter set @reference_sha256 \"'$sha'\"" "$out/chinese-instacode.sqlite" < "$here/chinese.sql"
