#!/usr/bin/env bash
# Starts the plugin in its host: builds it, then builds the example app with Debian's Gradle 4.4.1 and
# Android Gradle plugin 2.2.2, whose assembleDebug runs the plugin's Transform over the stand-in SDK jars.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=$root/example/build
cd "$root"

if ! command -v gradle >/dev/null || [ ! -d /usr/share/maven-repo/com/android/tools/build/gradle/debian ]; then
    apt-get update
    apt-get install -y gradle libgradle-android-plugin-java android-sdk libjaxb-java
fi

# The plugin jar, and the stand-in jars compiled with javac --release 7 (pom.xml) into target/stubs.
mvn -B -q install -DskipTests
bash stubs/android-sdk.sh "$build/android-sdk"
echo "sdk.dir=$build/android-sdk" > example/local.properties

# A fresh copy of the stand-in SDK jars each run, as the app's dependencies: the Transform rewrites them in place.
mkdir -p "$build/libs"
cp target/stubs/*.jar "$build/libs/"
status=0
GRADLE_USER_HOME=$build/gradle-home ANDROID_SDK_HOME=$build/android-home \
    gradle --offline --no-daemon --info -p example assembleDebug "$@" > "$build/gradle.log" 2>&1 || status=$?
# The plugin's own lines, then Gradle's verdict.
grep -E "adTransparency - |InjectionException|BUILD (SUCCESSFUL|FAILED)" "$build/gradle.log" || true
if [ $status -ne 0 ]; then
    tail -40 "$build/gradle.log"
fi
exit $status
