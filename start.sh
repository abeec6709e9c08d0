#!/bin/bash
# The start: runs the backend stand-in, then opens the app under Robolectric (its host).
#   bash start.sh                          the launcher
#   bash start.sh home.HomeActivity k=v    any Activity (under com.ralvalix.pegasus.ui, or a full name) with string extras
set -euo pipefail
cd "$(dirname "$0")"
(cd stubs && npm ci --silent)
node stubs/server.js & STUB=$!
trap 'kill $STUB' EXIT
extras=$(IFS=,; echo "${*:2}")
bash build.sh -Pstart -Dstart.activity="${1:-}" -Dstart.extras="$extras" -Dsurefire.failIfNoSpecifiedTests=false
