#!/bin/bash
# Starts the program in Robolectric (its host): MainActivity through its lifecycle, the voice hub
# and the Launcher it starts, on a TV with the apps of stubs/tv-apps.txt; then hands each sentence
# given here to the running program as a recognised sentence (an Intent to AsrRecogService with
# "asr.Result"; an empty one too), or, written "voice:...", says it into the microphone after the
# remote's voice key, and prints what it did.
#   ./start.sh "打开电视直播" "voice:今天天气怎么样"
set -o pipefail
cd "$(dirname "$0")"
mkdir -p target
if [ $# -gt 0 ]; then printf '%s\n' "$@"; fi > target/start-sentences.txt
mvn -B -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.sentences="$PWD/target/start-sentences.txt" 2>&1 | grep -v '^\[Robolectric\] WARN'
status=$?
if [ ! -f target/test-classes/com/sellator/quavador/StartRun.class ]; then
    echo "The start run is not built yet: StartRun and the classes it starts are still left out of the build (pom.xml excludes)."
    exit 1
fi
exit $status
