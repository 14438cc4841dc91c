#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into
# target/classes, androidx.test's monitor into target/test-classes), links src/main/res with their
# resources through Debian's aapt into target/resources.ap_, and checks that every id aapt gives
# a resource of the app equals the one in the given R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/aapt
mkdir -p $t/classes $t/test-classes $gen
res=() pakketten=()
for aar in $t/aar/*.aar; do
  naam=$(basename "$aar" .aar)
  map=$t/aar/$naam
  doel=$t/classes; [ "$naam" = monitor ] && doel=$t/test-classes
  if [ ! -f "$doel/.$naam.klaar" ] || [ "$aar" -nt "$doel/.$naam.klaar" ]; then
    rm -rf "$map"; mkdir -p "$map"
    (cd "$map" && jar xf "../$naam.aar")
    (cd "$doel" && jar xf "../aar/$naam/classes.jar")
    # aapt 10 knows neither the <id/> shorthand nor API 29's android:lStar.
    [ -f "$map/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' "$map/res/values/values.xml"
    touch "$doel/.$naam.klaar"
  fi
  if [ -d "$map/res" ] && [ -n "$(find "$map/res" -type f | head -1)" ]; then
    res+=(-S "$map/res")
    pakketten+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$map/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pakketten[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F $t/resources.ap_
python3 - "$gen" <<'PY'
import re, sys, os
gen = sys.argv[1]
def ids(pad):
    uit, soort = {}, None
    for regel in open(pad):
        m = re.search(r'class (\w+)', regel)
        if m: soort = m.group(1)
        m = re.search(r'int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);', regel)
        if m and soort != 'styleable': uit[(soort, m.group(1))] = int(m.group(2), 0)
    return uit
gegeven, gemaakt = ids('src/main/java/nl/brimevo/launcher/R.java'), ids(gen + '/nl/brimevo/launcher/R.java')
fout = [f'{s}/{n}: aapt 0x{gemaakt[s, n]:08x}, R.java 0x{gegeven[s, n]:08x}'
        for (s, n) in gegeven if (s, n) in gemaakt and gemaakt[s, n] != gegeven[s, n]]
if fout:
    sys.exit('ids that differ from R.java:\n' + '\n'.join(fout))
for r in ('nl/brimevo/launcher/R.java', 'androidx/recyclerview/R.java'):
    os.remove(os.path.join(gen, r))
PY
