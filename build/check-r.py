"""Fails the build when aapt gave an id of the app's R.java another value than R.java holds."""
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
ours, made = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{c}.{n}: R.java {v:#x}, aapt {made.get((c, n), 0):#x}" for (c, n), v in ours.items() if made.get((c, n)) != v]
if bad:
    sys.exit("R ids moved:\n" + "\n".join(bad))
