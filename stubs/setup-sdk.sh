#!/bin/bash
# Setup script (run once, as root): publishes the IMQA SDK stand-in to the local Maven repository and
# completes Debian's Android SDK in /usr/lib/android-sdk with the pieces Debian 12 lacks, fetched from
# Maven Central by their coordinates with the set-up build beside this script (see HOST.md):
#  - platform android-16: com.google.android:android:4.1.1.4 merged with the JDK's Java 7 API (lib/ct.sym)
#  - dx: com.jakewharton.android.repackaged:dalvik-dx:11.0.0_r3 as build-tools/29.0.3/lib/dx.jar + a `dx` launcher
# Idempotent: work already done is skipped.
set -e
SDK=/usr/lib/android-sdk
PLAT=$SDK/platforms/android-16
BT=$SDK/build-tools/29.0.3            # a link to .../debian; we write into it
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT

# 0. the two artifacts, checked against Maven Central's sha1, and the IMQA SDK stand-in
gradle --no-daemon -q -p "$(dirname "$(readlink -f "$0")")" fetch publishToMavenLocal -PfetchInto="$TMP"
echo "3fb039385e71e9aa2ba547ea9ea8caa34a4ffac7  $TMP/android-4.1.1.4.jar
0cf0d893347c53711d997fdbb73d3c2684e23ce7  $TMP/dalvik-dx-11.0.0_r3.jar" | sha1sum -c --quiet -

# 1. platform android-16
mkdir -p "$PLAT"
if [ ! -f "$PLAT/android.jar" ]; then
  cat > "$TMP/Merge.java" <<'EOF'
import java.io.*; import java.util.*; import java.util.zip.*;
// args: android.jar ct.sym out.jar -- copies android.jar, then adds the Java 7 API from ct.sym
public class Merge { public static void main(String[] a) throws Exception {
  String[] pre = {"java/", "javax/crypto/", "javax/net/", "javax/security/auth/", "javax/security/cert/",
                  "javax/sql/", "javax/xml/", "org/w3c/dom/", "org/xml/sax/"};
  Set<String> seen = new HashSet<>();
  try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[2]));
       ZipFile in = new ZipFile(a[0]); ZipFile ct = new ZipFile(a[1])) {
    for (ZipEntry e : Collections.list(in.entries())) {
      if (!seen.add(e.getName())) continue;
      out.putNextEntry(new ZipEntry(e.getName())); in.getInputStream(e).transferTo(out);
    }
    for (ZipEntry e : Collections.list(ct.entries())) {   // <releases>/<module>/<path>.sig
      String[] p = e.getName().split("/", 3);
      if (p.length < 3 || !p[0].contains("7") || !p[2].endsWith(".sig")) continue;
      String n = p[2].substring(0, p[2].length() - 4) + ".class";
      if (Arrays.stream(pre).noneMatch(n::startsWith) || !seen.add(n)) continue;
      byte[] b = ct.getInputStream(e).readAllBytes();
      b[6] = 0; b[7] = 51;                                // class-file major version 51 (Java 7)
      out.putNextEntry(new ZipEntry(n)); out.write(b);
    }
  }
}}
EOF
  "$JDK/bin/java" "$TMP/Merge.java" "$TMP/android-4.1.1.4.jar" "$JDK/lib/ct.sym" "$TMP/merged.jar"
  unzip -l "$TMP/merged.jar" | grep -q ' java/lang/Object.class$' \
    || { echo "no Java 7 API in $JDK/lib/ct.sym (need a JDK <= 19, e.g. 17)" >&2; exit 1; }
  mv "$TMP/merged.jar" "$PLAT/android.jar"
fi
printf '%s\n' ro.build.version.sdk=16 ro.build.version.codename=REL ro.build.version.release=4.1.2 > "$PLAT/build.prop"
printf '%s\n' 'Pkg.Desc=Android SDK Platform 4.1.2' Pkg.Revision=1 Platform.Version=4.1.2 \
  AndroidVersion.ApiLevel=16 Layoutlib.Api=9 Layoutlib.Revision=1 Platform.MinToolsRev=20 > "$PLAT/source.properties"

# 2. dx
mkdir -p "$BT/lib"
[ -f "$BT/lib/dx.jar" ] || mv "$TMP/dalvik-dx-11.0.0_r3.jar" "$BT/lib/dx.jar"
cat > "$BT/dx" <<'EOF'
#!/bin/bash
# dx launcher (dalvik-dx from Maven Central, lib/dx.jar beside it); -J<opt> args become JVM options -<opt>
jvm=(); args=()
for a in "$@"; do case "$a" in -J*) jvm+=("-${a#-J}") ;; *) args+=("$a") ;; esac; done
exec java "${jvm[@]}" -cp "$(dirname "$(readlink -f "$0")")/lib/dx.jar" com.android.dx.command.Main "${args[@]}"
EOF
chmod 755 "$BT/dx"
echo "IMQA SDK stand-in published; Android SDK completed: $PLAT, $BT/dx"
