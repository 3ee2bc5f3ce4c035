#!/usr/bin/env bash
# Starts the app: the stub backend (stubs/backend) on 127.0.0.1, then MainActivity under Robolectric
# (src/test/.../AppLauncher.kt), which prints the screen's texts and saves a screenshot PNG.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
python3 -u stubs/backend/server.py --port 0 > target/backend.out 2> target/backend.log &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q listening target/backend.out && break; sleep 0.1; done
url=$(sed -n 's/^listening on //p' target/backend.out)
echo "stub backend: $url"
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dbackend.url="$url" \
    -Dsurefire.printSummary=false -DtrimStackTrace=true
