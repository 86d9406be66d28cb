#!/usr/bin/env bash
# Chamado pelo pom (generate-sources): traz o Capacitor do npm, abre os AARs e gera o R com o aapt.
set -e
cd target
cap=npm/package/capacitor/src/main
if [ ! -d $cap ]; then
  mkdir -p npm && (cd npm && npm pack --silent @capacitor/android@6.2.2 >/dev/null && tar xzf capacitor-android-6.2.2.tgz)
fi
pacotes=com.getcapacitor.android
for d in aar/*/; do
  [ -f $d/classes.jar ] || unzip -qo $d*.aar -d $d
  sed -i 's/<id name=/<item type="id" name=/g' $d/res/values*/*.xml 2>/dev/null || true
  case $d in aar/monitor-aar/) destino=test-classes ;; *) destino=classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qn $j -d $destino; done
  [ -d $d/res ] && res="$res -S $d/res"
  pacotes=$pacotes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p ativos r && cp -r $cap/assets/. ../src/main/assets/. ativos/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S $cap/res $res -A ativos \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ --extra-packages $pacotes
