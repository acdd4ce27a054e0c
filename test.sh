#!/usr/bin/env bash
# Builds Turbo Carretera and runs every test: installs Debian's aapt and framework-res when missing,
# runs Maven on JDK 17.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v mvn >/dev/null || ! ls -d /usr/lib/jvm/java-17-openjdk-* >/dev/null 2>&1; then
    apt-get update
    apt-get install -y --no-install-recommends aapt android-framework-res openjdk-17-jdk-headless maven
fi
export JAVA_HOME="$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -n 1)"
mvn -B test "$@"
