#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path, and links the app's resources with theirs with
# Debian's aapt into target/app.ap_ and the libraries' R classes (the app's own R.java is committed).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/generated-sources/r $t/r-app
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/r-app $t/ids/values
# Dependents before their dependencies, so that a library's value wins over the ones it builds on.
order="material appcompat appcompat-resources fragment activity recyclerview viewpager2 coordinatorlayout
constraintlayout transition drawerlayout viewpager customview cardview dynamicanimation loader cursoradapter
vectordrawable-animated vectordrawable lifecycle-viewmodel-savedstate savedstate lifecycle-livedata
lifecycle-livedata-core lifecycle-viewmodel lifecycle-runtime core-runtime core versionedparcelable
interpolator tracing annotation-experimental viewbinding library"
res=(-S src/main/res -S $t/ids)
packages=()
for name in $order; do
  aar=$(ls $t/aar/$name-[0-9]*.aar)
  d=$t/aar-x/$name
  unzip -q -o "$aar" -d $d -x "jni/*" 2>/dev/null
  # library is youtubedl-android: its res/raw/ytdlp only, stubs/ stands in for its classes.
  [ $name = library ] || for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $t/classes -x "META-INF/*" 2>/dev/null
  done
  if [ -d $d/res ]; then
    # aapt2-only constructs that aapt v1 rejects.
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' {} +
    res+=(-S $d/res)
    [ $name = library ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
  fi
done
# androidx.test's AARs, which Robolectric brings, go on the test class path.
for aar in $t/aar/monitor-*.aar $t/aar/espresso-idling-resource-*.aar; do
  [ -f "$aar" ] && unzip -q -o -p "$aar" classes.jar > $t/aar-x/test.jar && unzip -q -o $t/aar-x/test.jar -d $t/test-classes -x "META-INF/*" 2>/dev/null
done
# Every @+id of every res dir declared as a value: aapt v1 then takes forward references, and
# public.xml can pin the app's ids.
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $t/aar-x/*/res | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > $t/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_
mv $t/generated-sources/r/com/bridelio/videosaver/R.java $t/r-app/
