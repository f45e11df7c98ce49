#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt (v1) for Robolectric's binary resources mode.

The committed R.java files hold the ids the code was built with, so a public.xml made from them
pins every resource that exists to its id. AAR resources are packaged in the app's package, as a
Gradle build merges them, and each library package gets its R class from aapt.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
work = os.path.join(target, "aapt")
framework = "/usr/share/android-framework-res/framework-res.apk"
committed_r = {
    "ir.callarex.app": "src/main/java/ir/callarex/app/R.java",
    "androidx.viewpager": "src/main/java/androidx/viewpager/R.java",
    "org.readium.r2.lcp": "src/main/java/org/readium/r2/lcp/R.java",
    "org.readium.adapter.pdfium.navigator": "src/main/java/org/readium/adapter/pdfium/navigator/R.java",
}
VALUE_TYPES = {"string-array": "array", "integer-array": "array", "declare-styleable": None, "eat-comment": None}

shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)


def new_qualifier(folder):
    # framework-res.apk is API 29: folders for later APIs use attributes it does not know.
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) > 29


def clean_library_res(src, dst):
    """Copies an AAR's res/ without what aapt v1 cannot read (android:lStar, <macro>)."""
    for folder in os.listdir(src):
        if new_qualifier(folder):
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dst, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if path.endswith(".xml"):
                text = open(path, encoding="utf-8").read()
                text = re.sub(r'\s(android|app):lStar="[^"]*"|<attr name="android:lStar"\s*/>', "", text)
                text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
                # aapt2's short form of an id; a format on a framework attr reads as a new attr.
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                open(out, "w", encoding="utf-8").write(text)
            else:
                shutil.copyfile(path, out)


library_dirs, library_packages = [], []
for aar in sorted(glob.glob(os.path.join(aars, "*"))):
    res = os.path.join(aar, "res")
    rtxt = os.path.join(aar, "R.txt")
    if os.path.isdir(res) and os.listdir(res):
        dst = os.path.join(work, "lib-res", os.path.basename(aar))
        clean_library_res(res, dst)
        library_dirs.append(dst)
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        pkg = ET.parse(os.path.join(aar, "AndroidManifest.xml")).getroot().get("package")
        if pkg and pkg not in committed_r and pkg not in library_packages:
            library_packages.append(pkg)


# The Readium navigator stand-in's own resources (its CBZ page layout), with their R in its package.
navigator_res = os.path.join(base, "stubs/readium/res")
if os.path.isdir(navigator_res):
    library_dirs.append(navigator_res)
    library_packages.append("org.readium.r2.navigator")


def defined_resources(dirs):
    """(type, name) of every resource the folders define, with the name as written."""
    found = {}
    for d in dirs:
        for folder in os.listdir(d):
            rtype = folder.split("-")[0]
            for path in glob.glob(os.path.join(d, folder, "*")):
                name = os.path.basename(path).split(".")[0]
                if rtype == "values":
                    root = ET.parse(path).getroot()
                    for el in root:
                        kind = el.get("type") if el.tag == "item" else VALUE_TYPES.get(el.tag, el.tag)
                        if kind and el.get("name"):
                            found.setdefault((kind, el.get("name").replace(".", "_")), el.get("name"))
                        if el.tag == "declare-styleable":
                            for attr in el.iter("attr"):
                                found.setdefault(("attr", attr.get("name")), attr.get("name"))
                    continue
                found.setdefault((rtype, name), name)
                if path.endswith(".xml"):
                    for new_id in re.findall(r'"@\+id/([\w.]+)"', open(path, encoding="utf-8").read()):
                        found.setdefault(("id", new_id.replace(".", "_")), new_id)
    return found


app_res = os.path.join(base, "src/main/res")
res_dirs = [app_res] if os.path.isdir(app_res) else []
defined = defined_resources(res_dirs + library_dirs)

public = {}
for path in committed_r.values():
    rtype = None
    for line in open(os.path.join(base, path), encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            rtype = m.group(1)
            continue
        m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
        # aapt v1 makes attr the first type, so attr ids are its own.
        if m and rtype not in ("styleable", "attr"):
            key = (rtype, m.group(1))
            if key in defined:
                public[key] = int(m.group(2), 0)

# The app's values come first so that aapt finds the public.xml beside them.
public_dir = os.path.join(work, "public-res")
os.makedirs(os.path.join(public_dir, "values"))
with open(os.path.join(public_dir, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for (rtype, field), rid in sorted(public.items(), key=lambda item: item[1]):
        out.write('  <public type="%s" name="%s" id="0x%08x" />\n' % (rtype, defined[(rtype, field)], rid))
    # aapt v1 does not see the ids that overlays' layouts create in time for public.xml and
    # for references from other files, so every id is declared here.
    for (rtype, field), name in sorted(defined.items()):
        if rtype == "id":
            out.write('  <item type="id" name="%s" />\n' % name)
    out.write("</resources>\n")

generated = os.path.join(work, "r")
os.makedirs(generated)
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", framework,
           "-F", apk, "-m", "-J", generated, "-S", public_dir]
for d in res_dirs + library_dirs:
    command += ["-S", d]
assets = os.path.join(base, "src/main/assets")
# The espeak-ng data build/native.sh gathers from Debian's package joins the app's own assets.
for d in (assets, os.path.join(target, "espeak-assets")):
    if os.path.isdir(d):
        command += ["-A", d]
if library_packages:
    command += ["--extra-packages", ":".join(library_packages)]
if subprocess.run(command).returncode:
    sys.exit("aapt failed: see its messages above")

# Committed R classes keep their own files; the others go to the build.
out_dir = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(out_dir, ignore_errors=True)
for path in glob.glob(os.path.join(generated, "**", "R.java"), recursive=True):
    pkg = os.path.relpath(os.path.dirname(path), generated).replace(os.sep, ".")
    if pkg in committed_r:
        continue
    dst = os.path.join(out_dir, os.path.relpath(path, generated))
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    text = open(path, encoding="utf-8").read()
    # androidx.core reads ColorStateListItem_android_lStar, which aapt v1 cannot declare; the
    # app's own lStar index stands in for it (no resource here sets either).
    text = re.sub(r"(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)",
                  r"public static final int ColorStateListItem_android_lStar = \2;\n        \1", text)
    open(dst, "w", encoding="utf-8").write(text)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_resource_apk=%s\n" % apk)
    out.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
    out.write("android_merged_assets=%s\n" % assets)
    out.write("android_custom_package=ir.callarex.app\n")
print("aapt: %d pinned ids, %d library packages" % (len(public), len(library_packages)))
