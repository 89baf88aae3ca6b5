#!/usr/bin/env python3
"""Build step for the Android libraries: usage prepare_android.py DEPS_DIR TARGET_DIR.

Unzips the classes of every jar and AAR in DEPS_DIR into TARGET_DIR/classes, writes each AAR's
R class from its R.txt (one id per type and name across all libraries, in the 0x7e range that
View.setTag accepts) and runs Debian's aapt for the app's own R class and resource table."""
import io, os, re, subprocess, sys, zipfile

deps, target = sys.argv[1], sys.argv[2]
classes, gen = os.path.join(target, "classes"), os.path.join(target, "generated-sources", "r")
ids, counts, rclasses = {}, {}, {}


def unzip_classes(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.startswith("META-INF/") and (name.endswith(".MF") or name.endswith((".SF", ".RSA", ".DSA"))):
                continue
            if not name.endswith("/"):
                jar.extract(name, classes)


def resource_id(rtype, name):
    if (rtype, name) not in ids:
        counts.setdefault(rtype, 0)
        ids[rtype, name] = 0x7E000000 | list(counts).index(rtype) + 1 << 16 | counts[rtype]
        counts[rtype] += 1
    return ids[rtype, name]


for file in sorted(os.listdir(deps)):
    with open(os.path.join(deps, file), "rb") as f:
        data = f.read()
    if file.endswith(".jar"):
        unzip_classes(data)
        continue
    with zipfile.ZipFile(io.BytesIO(data)) as aar:
        names = aar.namelist()
        if "classes.jar" in names:
            unzip_classes(aar.read("classes.jar"))
        package = re.search(rb'package="([^"]+)"', aar.read("AndroidManifest.xml")).group(1).decode()
        rtxt = aar.read("R.txt").decode() if "R.txt" in names else ""
    fields = rclasses.setdefault(package, {})
    for line in rtxt.splitlines():
        kind, rtype, name, value = line.split(" ", 3)
        if kind == "int[]":
            decl = "int[] %s = { %s }" % (name, ", ".join(["0"] * value.count("0x")))
        elif rtype == "styleable":
            decl = "int %s = %s" % (name, value)
        else:
            decl = "int %s = 0x%08x" % (name, resource_id(rtype, name))
        fields.setdefault(rtype, []).append(decl)

for package, fields in rclasses.items():
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as out:
        out.write("package %s;\n\npublic final class R {\n" % package)
        for rtype, decls in fields.items():
            out.write("  public static final class %s {\n" % rtype)
            out.writelines("    public static %s;\n" % d for d in decls)
            out.write("  }\n")
        out.write("}\n")

subprocess.run(["aapt", "package", "-f", "-m", "-J", gen, "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", os.path.join(target, "app.ap_")],
               check=True)
