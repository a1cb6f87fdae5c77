#!/bin/sh
# Compiles src/main/res with the resources of the unpacked AARs into target/resources.ap_ and the R classes,
# puts the AARs' classes on the class path (target/classes) and makes the replacement server's TLS key.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_resources=$(pwd)/src/main/res
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=cn.evralin.qianbaikuai
P
[ -f $T/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=api.lender.example \
  -ext SAN=dns:api.lender.example,dns:api.lending.example,dns:api.app.example,dns:api.lending-app.example,dns:api.weixin.qq.com,dns:api.weibo.com,dns:openapi.tencentyun.com,dns:localhost \
  -validity 3650 -keystore $T/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit
