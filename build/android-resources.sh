#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
# target/classes (androidx.test's into target/test-classes), their res/ is linked with the app's
# by Debian's aapt, which writes R (final ids) for the app and each library package, and the
# resource package target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/aar-ids
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/aar-ids/values

res_dirs=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    classes=$T/classes
    case $name in androidx.test.*) classes=$T/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt 10 rejects <id name="x"/> in values and a format re-declared on an android: attr
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]*\(name="android:[^"]*"\)#<attr \1#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Every id the libraries declare, so a forward @id in their layouts resolves
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat $T/aar/*/R.txt 2>/dev/null | awk '$2 == "id" { print "    <item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > $T/aar-ids/values/aar_ids.xml

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_dirs[@]}" -S $T/aar-ids \
    -A src/main/assets -J $T/generated-sources/r \
    --extra-packages "$extra" -F $T/resources.ap_
