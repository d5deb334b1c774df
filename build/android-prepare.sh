#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (see pom.xml). Maven puts no AAR on a class path,
# so this unpacks each AAR (support-library ones jetified to androidx first), puts its classes in
# target/classes (test-only AARs in target/test-classes), links the app's resources with Debian's
# aapt against framework-res.apk, writes the R classes of the app and of each library, BuildConfig,
# and the test_config.properties from which Robolectric reads the manifest and resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
gen=$t/generated-sources/android
pkg=com.synera.cards.merchant
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$t/classes" "$t/test-classes" "$t/aar" "$t/jetified" "$t/r-txt"

# 1. Jetify the AARs that name android/support/ and never androidx/.
pairs=()
for aar in "$t"/aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  [ -e "$t/aar/$name" ] && continue
  unzip -p "$aar" classes.jar > "$t/jetified/classes.tmp" || continue
  if unzip -p "$t/jetified/classes.tmp" | grep -a 'android/support/' >/dev/null \
      && ! unzip -p "$t/jetified/classes.tmp" | grep -a 'androidx/' >/dev/null; then
    pairs+=("$aar" "$t/jetified/$name.aar")
  fi
done
rm -f "$t/jetified/classes.tmp"
if [ ${#pairs[@]} -gt 0 ]; then
  java -cp "$t/jetifier/*" "$base/build/Jetify.java" "${pairs[@]}"
fi

# 2. Unpack each AAR, rewrite the aapt2-only forms in its resources, put its classes on the class path.
for aar in "$t"/aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  [ -e "$dir" ] && continue
  src=$aar
  [ -f "$t/jetified/$name.aar" ] && src=$t/jetified/$name.aar
  unzip -q -o "$src" -d "$dir"
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]*name="android:#<attr name="android:#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  out=$t/classes
  [[ $aar == */aars/test/* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
done

# 3. Link the app's resources (app first, then each AAR's) and write the app's R classes.
res=(-S "$base/src/main/res")
for dir in "$t"/aar/*/; do
  [[ $dir == *"androidx.test"* ]] && continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$framework" \
  -J "$gen" --output-text-symbols "$t/r-txt" \
  --extra-packages com.synera.imagepickercropper:com.synera.endlessrecyclerview \
  -F "$t/resources.ap_"

# 4. Each library's R class, from its own R.txt with the values that the app's R.txt gives.
declare -A libtxt=()
for dir in "$t"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$p" = "$pkg" ] && continue
  libtxt[$p]+=" $dir/R.txt"
done
for p in "${!libtxt[@]}"; do
  mkdir -p "$gen/${p//.//}"
  # shellcheck disable=SC2086
  sort -u ${libtxt[$p]} | awk -v pkg="$p" -v app="$t/r-txt/R.txt" '
    BEGIN {
      while ((getline line < app) > 0) {
        split(line, f, " "); key = f[2] " " f[3]
        v = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; kind[key] = f[1]
      }
    }
    { key = $2 " " $3; if (key in val) { byType[$2] = byType[$2] key "\n" } }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (ty in byType) {
        print "    public static final class " ty " {"
        n = split(byType[ty], keys, "\n")
        for (i = 1; i <= n; i++) {
          if (keys[i] == "") continue
          split(keys[i], k, " ")
          print "        public static final " kind[keys[i]] " " k[2] " = " val[keys[i]] ";"
        }
        print "    }"
      }
      print "}"
    }' > "$gen/${p//.//}/R.java"
done

# 5. BuildConfig, and where Robolectric finds the manifest and the linked resources.
cat > "$gen/${pkg//.//}/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
JAVA
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
