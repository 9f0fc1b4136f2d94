#!/usr/bin/env bash
# Puts the Android libraries on the Maven build's class path and makes the app's resources.
# Google's POMs name AARs without <type>aar</type>, so Maven alone can't resolve them: this reads
# the tree of tools/android-libs/pom.xml, keeps one version per library (the highest asked for),
# copies each with its real type, merges the classes of every jar and AAR into
# target/android-libs/{main,test}.jar, and runs Debian's aapt over the app's and the AARs'
# resources to give target/android-libs/resources.ap_ and the libraries' R classes (r.jar).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target/android-libs
mkdir -p "$out"
cd "$root"

if [ ! -f "$out/resolved" ] || [ tools/android-libs/pom.xml -nt "$out/resolved" ]; then
  rm -rf "$out/files" && mkdir -p "$out/files"
  mvn -B -q -f tools/android-libs/pom.xml \
    org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dverbose -DoutputFile="$out/tree.txt"
  python3 - "$out" <<'EOF'
import os, re, sys
out = sys.argv[1]
tree = open(f"{out}/tree.txt").read()
def key(v):
    return [(0, int(p), "") if p.isdigit() else (-1, 0, p) for p in re.split(r"[.-]", v)]
best = {}
for g, a, v in re.findall(r"([\w.-]+):([\w.-]+):(?:jar|aar):\[?([\w.-]+?)\]?:(?:compile|runtime)", tree):
    # Kotlin's stdlib and coroutines come from the main pom; JUnit from the test scope there.
    if v == "unspecified" or g == "org.jetbrains.kotlin" or a.startswith("kotlinx-coroutines") or g in ("junit", "org.hamcrest"):
        continue
    if (g, a) not in best or key(v) > key(best[(g, a)]):
        best[(g, a)] = v
m2 = os.path.expanduser("~/.m2/repository")
deps = []
for (g, a), v in sorted(best.items()):
    pom = f"{m2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
    found = re.search(r"<packaging>(\w+)", open(pom).read()) if os.path.exists(pom) else None
    kind = found.group(1) if found else "jar"
    if kind == "pom":
        continue
    deps.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                f"<type>{kind}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                f"</exclusion></exclusions></dependency>")
open(f"{out}/copy-pom.xml", "w").write(
    '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    "<groupId>local</groupId><artifactId>android-libs-copy</artifactId><version>1</version>"
    "<packaging>pom</packaging><dependencies>" + "".join(deps) + "</dependencies></project>")
EOF
  mvn -B -q -f "$out/copy-pom.xml" \
    org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$out/files" -Dmdep.prependGroupId=true
  python3 - "$out" <<'EOF'
import io, os, re, shutil, sys, zipfile
out = sys.argv[1]
test_only = re.compile(r"^(androidx\.test|androidx\.compose\.ui\.ui-test|androidx\.work\.work-testing)")
shutil.rmtree(f"{out}/aars", ignore_errors=True)
jars = {"main": {}, "test": {}}
packages = []
for name in sorted(os.listdir(f"{out}/files")):
    path = f"{out}/files/{name}"
    side = "test" if test_only.match(name) else "main"
    if name.endswith(".jar"):
        jars[side][name] = open(path, "rb").read()
        continue
    with zipfile.ZipFile(path) as aar:
        base = f"{out}/aars/{name[:-4]}"
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jars[side][f"{name}/{entry}"] = aar.read(entry)
            elif entry.startswith("res/") and not entry.endswith("/") or entry in ("AndroidManifest.xml",):
                target = f"{base}/{entry}"
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = aar.read(entry)
                if entry.startswith("res/values") and entry.endswith(".xml"):
                    # aapt v1 knows neither <id name=…/> nor android:lStar.
                    text = data.decode("utf-8")
                    text = re.sub(r"<id name=", '<item type="id" name=', text)
                    text = re.sub(r"\s*<item name=\"android:lStar\">[^<]*</item>", "", text)
                    text = re.sub(r"\s*android:lStar=\"[^\"]*\"", "", text)
                    text = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)
                    data = text.encode("utf-8")
                elif entry.startswith("res/color") and entry.endswith(".xml"):
                    data = re.sub(rb"\s*android:lStar=\"[^\"]*\"", b"", data)
                open(target, "wb").write(data)
        if "AndroidManifest.xml" in aar.namelist():
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([\w.]+)"', manifest).group(1)
            if os.path.isdir(f"{base}/res"):
                packages.append((package, f"{base}/res"))
for side, parts in jars.items():
    seen = set()
    with zipfile.ZipFile(f"{out}/{side}.jar", "w", zipfile.ZIP_DEFLATED) as merged:
        for part in parts.values():
            with zipfile.ZipFile(io.BytesIO(part)) as inner:
                for entry in inner.infolist():
                    if entry.filename in seen or entry.is_dir() or entry.filename.upper().startswith("META-INF/") and entry.filename.upper().endswith((".SF", ".RSA", ".DSA")):
                        continue
                    seen.add(entry.filename)
                    merged.writestr(entry.filename, inner.read(entry))
with open(f"{out}/packages.txt", "w") as listing:
    for package, res in packages:
        listing.write(f"{package} {res}\n")
EOF
  touch "$out/resolved"
fi

# Resources: the app's first, then each AAR's, into one package whose ids the app's R.java pins.
rm -rf "$out/gen" && mkdir -p "$out/gen" "$out/r-classes"
res_args=(-S src/main/res)
extra=""
while read -r package res; do
  res_args+=(-S "$res")
  extra="$extra${extra:+:}$package"
done < "$out/packages.txt"
# Debian's framework-res is API 29: the two newer manifest attributes come from a small overlay
# that declares them under their platform ids.
mkdir -p "$out/platform-attrs/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$out/platform-attrs/AndroidManifest.xml"
cat > "$out/platform-attrs/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="dataExtractionRules" format="reference"/>
  <attr name="localeConfig" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
</resources>
XML
aapt package -f -x -M "$out/platform-attrs/AndroidManifest.xml" -S "$out/platform-attrs/res" \
  -F "$out/platform-attrs.apk" 2>/dev/null
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk \
  -I "$out/platform-attrs.apk" \
  --extra-packages "$extra" -F "$out/resources.ap_" -J "$out/gen"
# The app's R and androidx.viewpager's R are given in src/main/java with their fixed ids.
rm -f "$out/gen/com/telberel/mydasma/R.java" "$out/gen/androidx/viewpager/R.java"
find "$out/gen" -name R.java > "$out/r-sources.txt"
javac -nowarn -d "$out/r-classes" @"$out/r-sources.txt"
(cd "$out/r-classes" && jar cf "$out/r.jar" .)

# The sources that compile: src/main/java less pom.xml's excluded.sources, linked into one tree.
rm -rf target/main-sources && mkdir -p target/main-sources
python3 - <<'EOF2'
import os, re
pom = open("pom.xml").read()
excluded = set(re.search(r"<excluded.sources>(.*?)</excluded.sources>", pom, re.S).group(1).split())
app = "com/telberel/mydasma/"
for folder, _, names in os.walk("src/main/java"):
    for name in names:
        source = os.path.join(folder, name)
        relative = os.path.relpath(source, "src/main/java")
        if relative.startswith(app) and relative[len(app):] in excluded:
            continue
        target = os.path.join("target/main-sources", relative)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        os.symlink(os.path.abspath(source), target)
EOF2

# The app's placeholder host names resolve to this machine in tests (see the README).
address=${MYDASMA_STUB_ADDRESS:-127.0.0.1}
printf '127.0.0.1 localhost %s\n%s portal.example app.example citizen-portal.example releases.example\n' \
  "$(hostname)" "$address" > "$out/hosts"
