#!/usr/bin/env bash
# Stand-in for the Android SDK that the Android Gradle plugin builds the example against. Debian 12
# packages no SDK platform, so this assembles one in the folder given as $1: Debian's build-tools,
# and as platform android-16 Maven Central's android.jar (from the local Maven repository, where the
# build put it) with the org.json that its pom names, and the JDK's own java/javax/org.xml/org.w3c
# classes, without which javac finds no java.lang.
set -euo pipefail
sdk=$1
platform=$sdk/platforms/android-16
[ -f "$platform/android.jar" ] && exit 0

mkdir -p "$sdk/build-tools" "$platform"
cp -rL /usr/lib/android-sdk/build-tools/debian "$sdk/build-tools/29.0.3"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
modules=$(mktemp -d)
"$java_home/bin/jimage" extract --dir "$modules" --include 'regex:/java\.(base|xml)/.*' "$java_home/lib/modules"
cp "$HOME/.m2/repository/com/google/android/android/4.1.1.4/android-4.1.1.4.jar" "$platform/android.jar.tmp"
(cd "$modules" && jar xf "$HOME/.m2/repository/org/json/json/20080701/json-20080701.jar" org/json)
(cd "$modules" && jar uf "$platform/android.jar.tmp" org/json)
(cd "$modules/java.base" && jar uf "$platform/android.jar.tmp" java javax)
(cd "$modules/java.xml" && jar uf "$platform/android.jar.tmp" org/xml org/w3c javax/xml)
rm -rf "$modules"

printf '%s\n' 'Pkg.Desc=Android SDK Platform 4.1.2' 'Pkg.UserSrc=false' 'Platform.Version=4.1.2' \
    'Platform.CodeName=Jelly Bean' 'Pkg.Revision=5' 'AndroidVersion.ApiLevel=16' 'Layoutlib.Api=10' \
    'Layoutlib.Revision=1' 'Platform.MinToolsRev=21' > "$platform/source.properties"
printf '%s\n' 'ro.build.version.sdk=16' 'ro.build.version.codename=REL' 'ro.build.version.release=4.1.2' \
    > "$platform/build.prop"
mv "$platform/android.jar.tmp" "$platform/android.jar"
