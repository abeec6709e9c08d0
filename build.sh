#!/bin/bash
# Installs what the build needs (Debian's aapt2 + framework-res, the AAR jars), then runs Maven.
#   bash build.sh            builds and runs every test
#   bash build.sh -Pstart    starts the app (see README)
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
MVN=(mvn -B -q)
[ -n "${MAVEN_REPO_LOCAL:-}" ] && MVN+=("-Dmaven.repo.local=$MAVEN_REPO_LOCAL")
"${MVN[@]}" -f src/build/seed-pom.xml initialize
"${MVN[@]}" test "$@"
