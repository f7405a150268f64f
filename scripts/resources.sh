#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root. Puts the AARs' classes where javac and
# surefire look, links src/main/res with Capacitor's and the AARs' res and the assets into
# target/res.apk with Debian's aapt, and makes the libraries' R classes.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aars $t/assets $t/generated-sources/r
mkdir -p $t/aars $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for f in $t/aar/*.aar; do
  d=$t/aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case $f in */monitor-*|*/espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -qo "$d/classes.jar" -d $out
  if [ -s "$d/R.txt" ]; then pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); fi
  if [ -d "$d/res" ]; then
    # aapt 10 knows neither <id name=...> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/ android:lStar="[^"]*"//g; /<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
# aapt 10 links against API 29, which has no microphone or camera service type.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/res.apk -J $t/generated-sources/r --extra-packages $pkgs
# The app's R is the one in src/main/java.
rm $t/generated-sources/r/ru/lornerix/app/R.java
# Put android:lStar back where androidx.core reads it: index 2 of ColorStateListItem.
find $t/generated-sources/r -name R.java -exec sed -i -E \
  -e '/ColorStateListItem = \{/{n;s/0x0101031f,/0x0101031f, 0x01010647,/}' \
  -e 's/(ColorStateListItem_alpha) = 2;/\1 = 3;/' \
  -e 's/(ColorStateListItem_lStar) = 3;/\1 = 4; public static final int ColorStateListItem_android_lStar = 2;/' {} +
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ru.lornerix.app\n' \
  "$PWD/$t/res.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
