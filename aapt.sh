#!/bin/sh
# Run by exec-maven-plugin (generate-sources) from the project dir, after
# maven-dependency-plugin copied every AAR of the dependency tree to target/aar.
#  1) unzip each AAR to target/aar-x/<name>/
#  2) extract its classes.jar into target/classes (javac and surefire both see that dir)
#  3) compile app + library resources with aapt v1 -> target/resources.ap_ (read by
#     Robolectric, see test_config.properties) and R.java for app.res2 and every library
#     package that has resources (library code references its own R class).
set -e
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S= P=
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
# AAR resources are written for aapt2; make them palatable to aapt v1:
#  <id name="x"/> -> <item type="id" name="x"/>   (lifecycle, savedstate)
#  drop format= on android: attrs in styleables    (constraintlayout 2.x)
#  forward @id/ references -> @+id/                (material layouts)
sed -i -E -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's#"@id/#"@+id/#g' $T/aar-x/*/res/*/*.xml
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -J $T/generated-sources/r -F $T/resources.ap_
