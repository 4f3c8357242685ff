#!/usr/bin/env bash
# Run by the Maven build: the AARs unpacked, their classes where javac and surefire see them, then one call of
# Debian's aapt makes the resource package target/app.ap_ and every R class.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/generated-sources/r $t/assets $t/attrs/res/values
for f in $t/aar/*.aar; do
  a=${f%.aar}
  unzip -qo $f -d $a
  [ -f $a/classes.jar ] && unzip -qo $a/classes.jar -d $t/classes
  [ -d $a/res ] && res="$res -S $a/res"
  pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' $a/AndroidManifest.xml)"
done
# aapt 1 reads no <id name="x"/> in values files.
find $t/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
# framework-res.apk is API 29: lStar and the microphone service type come from SDK 35's ids.
echo '<manifest package="android"/>' > $t/attrs/AndroidManifest.xml
cat > $t/attrs/res/values/attrs.xml <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="microphone" value="0x80"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
X
aapt package -f -x -M $t/attrs/AndroidManifest.xml -S $t/attrs/res -F $t/attrs.apk
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $res -S $cap/res --auto-add-overlay \
  -I $t/attrs.apk -I /usr/share/android-framework-res/framework-res.apk -A $t/assets \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/app.ap_ \
  2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
