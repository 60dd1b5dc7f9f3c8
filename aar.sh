#!/bin/sh
# Run by the pom at generate-sources: unpacks the AARs that copy-dependencies left in target/dependency
# (Maven puts no AAR on a class path), then makes R and target/resources.ap_ with Debian's aapt.
set -e
cd target
mkdir -p aar classes generated-sources/r
res="-S ../src/main/res" packages=""
for aar in dependency/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt rejects the short form <id name=…/> that the libraries' values use.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
