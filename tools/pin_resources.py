#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml from R.java.

R.java is the project's own file and is compiled as it is, so every resource that res/ defines
must get R.java's id: ids.xml declares every id of R.java, public.xml pins each resource of R.java
that res/ defines (aapt refuses a pin for an undefined resource).
Run after adding or removing resources:  python3 tools/pin_resources.py
"""
import os, re, glob

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/torlelor/android/tablet/R.java")

ids = {}
kind = None
for line in open(R_JAVA):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (0x7f[0-9a-f]{6});", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

defined = set()
for d in os.listdir(RES):
    kind = d.split("-")[0]
    if kind == "values":
        continue
    for f in os.listdir(os.path.join(RES, d)):
        defined.add((kind, f.split(".")[0]))
for f in glob.glob(os.path.join(RES, "values*/*.xml")):
    if os.path.basename(f) in ("public.xml", "ids.xml"):
        continue
    text = open(f, encoding="utf-8").read()
    for tag, typ, name in re.findall(r'<(string|color|style|attr|item)\b([^>]*?)\bname="([\w.]+)"', text):
        if tag == "item":
            m = re.search(r'type="(\w+)"', typ)
            if not m:
                continue
            tag = m.group(1)
        defined.add((tag, name.replace(".", "_")))

all_ids = sorted(n for (k, n) in ids if k == "id")
with open(os.path.join(RES, "values/ids.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in all_ids)
    out.write("</resources>\n")
defined.update(("id", n) for n in all_ids)

styles = {}
for f in glob.glob(os.path.join(RES, "values*/*.xml")):
    for name in re.findall(r'<style\b[^>]*\bname="([\w.]+)"', open(f, encoding="utf-8").read()):
        styles[name.replace(".", "_")] = name
with open(os.path.join(RES, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
        if (kind, name) in defined:
            out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, styles.get(name, name) if kind == "style" else name, value))
    out.write("</resources>\n")
