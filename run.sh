#!/usr/bin/env bash
# Start command: the stand-in server (stubs/server) and the app in its host, Robolectric, from the launcher
# screen, following the steps of the script given (see src/test/java/.../AppRunner.java for the steps).
set -euo pipefail
cd "$(dirname "$0")"
script=$(realpath "${1:?usage: ./run.sh SCRIPT}")
mvn -B -q test -Dtest=AppRunner -Dscript="$script" -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
  | grep -vE '^\[(main|Thread|pool|AsyncTask|.*Robolectric\] WARN)' || true
