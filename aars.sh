#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path, so the androidx AARs below
# (not transitive) are fetched in one Maven run, their jars unpacked into target/classes (test ones
# into target/test-classes), and aapt makes R and target/resources.ap_ from their res and ours.
set -eu
cd "$(dirname "$0")"
T=target
AARS="
androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 androidx.activity:activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1 androidx.appcompat:appcompat:1.2.0
androidx.appcompat:appcompat-resources:1.2.0 androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
androidx.biometric:biometric:1.1.0 androidx.compose.animation:animation-android:1.7.6
androidx.compose.animation:animation-core-android:1.7.6 androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6 androidx.compose.material:material-icons-core-android:1.7.6
androidx.compose.material:material-icons-extended-android:1.7.6 androidx.compose.material:material-ripple-android:1.7.6
androidx.compose.runtime:runtime-android:1.7.6 androidx.compose.runtime:runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android:1.7.6 androidx.compose.ui:ui-geometry-android:1.7.6 androidx.compose.ui:ui-graphics-android:1.7.6
androidx.compose.ui:ui-text-android:1.7.6 androidx.compose.ui:ui-unit-android:1.7.6 androidx.compose.ui:ui-util-android:1.7.6
androidx.compose.material3:material3-android:1.3.1 androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0
androidx.customview:customview-poolingcontainer:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0 androidx.emoji2:emoji2:1.3.0
androidx.fragment:fragment:1.8.5 androidx.graphics:graphics-path:1.0.1 androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata:2.8.7 androidx.lifecycle:lifecycle-livedata-core:2.8.7
androidx.lifecycle:lifecycle-livedata-core-ktx:2.8.7 androidx.lifecycle:lifecycle-process:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7 androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7 androidx.loader:loader:1.0.0
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1 androidx.savedstate:savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0 androidx.vectordrawable:vectordrawable:1.1.0
androidx.vectordrawable:vectordrawable-animated:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.viewpager:viewpager:1.0.0"
TEST_AARS="
androidx.compose.ui:ui-test-android:1.7.6 androidx.compose.ui:ui-test-junit4-android:1.7.6 androidx.test:core:1.7.0
androidx.test:monitor:1.8.0 androidx.test:runner:1.7.0 androidx.test.ext:junit:1.3.0 androidx.test.services:storage:1.6.0
androidx.test.espresso:espresso-core:3.7.0 androidx.test.espresso:espresso-idling-resource:3.7.0"
FW=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/aars.done ] || [ aars.sh -nt $T/aars.done ]; then
  rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
    echo "<configuration><outputDirectory>\${basedir}/aar</outputDirectory><artifactItems>"
    for a in $AARS $TEST_AARS; do
      IFS=: read -r g n v <<< "$a"
      echo "<artifactItem><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type></artifactItem>"
    done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > $T/aars-pom.xml
  mvn -q -B -f $T/aars-pom.xml dependency:copy
  for a in $AARS $TEST_AARS; do
    IFS=: read -r g n v <<< "$a"
    out=$T/classes; case " $TEST_AARS " in *" $a "*) out=$T/test-classes;; esac
    d=$T/aar/$g-$n; mkdir -p $d && unzip -qo $T/aar/$n-$v.aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    # aapt1 does not know aapt2's <id name="x"/> shorthand
    [ -d $d/res ] && find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
  done
  touch $T/aars.done
fi

if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/AndroidManifest.xml src/main/res aars.sh -newer $T/resources.ap_ 2>/dev/null)" ]; then
  # Debian's framework-res (API 29) lacks android:lStar (API 31), which androidx.core uses.
  mkdir -p $T/lstar/res/values $T/gen
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
  echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' > $T/lstar/res/values/attrs.xml
  aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FW -F $T/lstar.apk > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
  res=() pkgs=()
  [ -d src/main/res ] && res+=(-S src/main/res)
  for a in $AARS; do
    IFS=: read -r g n v <<< "$a"; d=$T/aar/$g-$n
    [ -d $d/res ] && res+=(-S $d/res)
    [ -s $d/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  done
  rm -rf $T/gen/*
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FW -I $T/lstar.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
  javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
fi
