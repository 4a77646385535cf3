#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aar-files (classes into target/classes, or
# target/test-classes for the test ones; res/ for aapt), compiles the app's resources with theirs
# into target/app.ap_ (the resource package Robolectric loads), and writes R for the app, for the
# app's packages that import their own R, and for each AAR's package: all share one table.
set -euo pipefail
base=$1
out=$base/target
gen=$out/generated-sources/r
rm -rf "$gen" "$out/r-tmp" "$out/aar"
mkdir -p "$gen" "$out/r-tmp" "$out/classes" "$out/test-classes"
libs=()
pkgs="com.lordavia.commonui com.lordavia.core com.lordavia.opensdk.core com.lordavia.opensdk.ali
      com.lordavia.userdatacollection.core com.lordavia.adcmcc android.support.v7.appcompat"
for file in "$out"/aar-files/*.aar "$out"/aar-files/test/*.aar "$out"/aar-files/classes-only/*.aar; do
  aar=$out/aar/$(basename "$file" .aar)
  mkdir -p "$aar"
  unzip -qo "$file" 'classes.jar' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
  classes=$out/classes
  case $file in */test/*) classes=$out/test-classes ;; esac
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$classes" 2>/dev/null; fi
  # The support library keeps part of its classes in libs/*.jar.
  if [[ $file == */classes-only/* ]]; then
    unzip -qo "$file" 'libs/*.jar' -d "$aar" 2>/dev/null || true
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"; done
  fi
  if [ -d "$aar/res" ] && [[ $file != */classes-only/* ]]; then
    # aapt 1 takes ids only in the <item type="id"> form.
    { grep -rl '<id name=' "$aar/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    libs+=(-S "$aar/res")
    pkgs="$pkgs $(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  elif [ -d "$aar/res" ]; then
    # The support library's res share many names with androidx's, and its layouts name its own
    # classes. aapt takes its layouts under a prefix, which its R drops below, and the files and
    # values whose names neither androidx nor the app has (the top-level items of values files).
    for dir in "$base/src/main/res" "${libs[@]}"; do
      if [ -d "$dir" ]; then
        find "$dir" -type f -not -path '*/values*' -printf '%f\n' | sed 's/\..*//'
        find "$dir" -type f -path '*/values*' -exec sed -n -E 's/^    <[^>]* name="([^"]+)".*/\1/p' {} +
      fi
    done > "$aar/taken"
    for res in "$aar"/res/*/*; do
      dir=$(basename "$(dirname "$res")") name=$(basename "$res")
      [ -f "$res" ] || continue
      mkdir -p "$aar/added/$dir"
      case $dir in
        layout*) sed 's#@layout/#@layout/appcompat_v7_#g' "$res" > "$aar/added/$dir/appcompat_v7_$name" ;;
        values*) awk 'NR == FNR { taken[$0]; next } /^    <[a-z]/ { match($0, / name="[^"]+"/);
                   keep = !(substr($0, RSTART + 7, RLENGTH - 8) in taken) } /^[^ ]/ || keep' \
                   "$aar/taken" "$res" > "$aar/added/$dir/$name" ;;
        *) grep -qxF "${name%%.*}" "$aar/taken" || cp "$res" "$aar/added/$dir/" ;;
      esac
    done
    if [ -d "$aar/added" ]; then libs+=(-S "$aar/added"); fi
  fi
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libs[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/r-tmp" -F "$out/app.ap_"
r=$(find "$out/r-tmp" -name R.java | head -1)
for pkg in com.lordavia.metaldetector.cn $pkgs; do
  mkdir -p "$gen/${pkg//.//}"
  sed -E "s/^package [^;]+;/package $pkg;/" "$r" > "$gen/${pkg//.//}/R.java"
done
sed -i -E '/class layout \{/,/^    \}/{/ int /{/ int appcompat_v7_/!d;s/ int appcompat_v7_/ int /}}' \
  "$gen/android/support/v7/appcompat/R.java"
