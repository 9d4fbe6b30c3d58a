"""Writes res/values/public.xml: every resource defined under the given res folders that the committed
R.java names gets R.java's id, so that aapt assigns the same ids. Usage: pin-resources.py R.java res...
"""
import os, re, sys

rjava, resdirs = sys.argv[1], sys.argv[2:]
ids, kind = {}, None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"static final int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
               "string-array": "array", "integer-array": "array", "array": "array", "bool": "bool",
               "integer": "integer", "drawable": "drawable"}
defined = {}
for top in resdirs:
    if not os.path.isdir(top):
        continue
    for sub in sorted(os.listdir(top)):
        folder_kind = sub.split("-")[0]
        folder = os.path.join(top, sub)
        for f in sorted(os.listdir(folder)):
            if folder_kind != "values":
                defined[(folder_kind, f.split(".")[0])] = f.split(".")[0]
            elif f != "public.xml":
                text = open(os.path.join(folder, f), encoding="utf-8").read()
                for tag, attrs in re.findall(r"<([\w-]+)\s([^>]*?name=\"[^\"]+\"[^>]*)>", text):
                    name = re.search(r"\bname=\"([^\"]+)\"", attrs).group(1)
                    if tag == "item":
                        t = re.search(r"\btype=\"(\w+)\"", attrs)
                        if not t:
                            continue
                        kind = t.group(1)
                    elif tag in VALUE_TYPES:
                        kind = VALUE_TYPES[tag]
                    else:
                        continue
                    if name.startswith("android:"):
                        continue
                    defined[(kind, name.replace(".", "_"))] = name

print('<?xml version="1.0" encoding="utf-8"?>')
print("<!-- Written by tools/pin-resources.py from R.java at each build: keeps R.java's ids. -->")
print("<resources>")
for (kind, rname), value in sorted(ids.items(), key=lambda e: e[1]):
    if (kind, rname) in defined:
        print('    <public type="%s" name="%s" id="%s" />' % (kind, defined[(kind, rname)], value))
# Attrs that R.java lacks (a library's newer ones) follow R.java's last attr in the order they are declared:
# a styleable lists its attrs by id, and the library's compiled code reads them by its own index order.
last = max(int(v, 16) for (k, _), v in ids.items() if k == "attr")
for (kind, rname), name in defined.items():
    if kind == "attr" and (kind, rname) not in ids:
        last += 1
        print('    <public type="attr" name="%s" id="0x%08x" />' % (name, last))
print("</resources>")
