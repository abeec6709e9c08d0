#!/bin/bash
# The start: opens the app under Robolectric (its host), with the backend stand-in running.
#   bash start.sh                          the launcher
#   bash start.sh home.HomeActivity k=v    any Activity (under com.ralvalix.pegasus.ui, or a full name) with string extras
set -euo pipefail
cd "$(dirname "$0")"
extras=$(IFS=,; echo "${*:2}")
bash build.sh -Pstart -Dstart.activity="${1:-}" -Dstart.extras="$extras" -Dsurefire.failIfNoSpecifiedTests=false
