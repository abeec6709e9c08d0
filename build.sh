#!/bin/bash
# Installs what the build needs (Debian's aapt2 + framework-res, the AAR jars, the stand-in's npm
# packages), starts the backend stand-in unless one answers already, then runs Maven.
#   bash build.sh            builds and runs every test
#   bash build.sh -Pstart    starts the app (see README)
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
if ! (echo > /dev/tcp/127.0.0.1/3000) 2>/dev/null; then
  (cd stubs && npm ci --silent)
  log=$(mktemp)
  node stubs/server.js > "$log" 2>&1 & STUB=$!
  trap 'kill $STUB 2>/dev/null || true' EXIT
  for _ in $(seq 100); do grep -q '^PORT' "$log" && break; sleep 0.1; done
fi
MVN=(mvn -B -q)
[ -n "${MAVEN_REPO_LOCAL:-}" ] && MVN+=("-Dmaven.repo.local=$MAVEN_REPO_LOCAL")
"${MVN[@]}" -f src/build/seed-pom.xml initialize
"${MVN[@]/-q/--no-transfer-progress}" test "$@"
