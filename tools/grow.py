#!/usr/bin/env python3
"""Finds the files under src/main/java that compile together: starts from every file (or those given in a
file as the first argument), compiles them with stubs/ in target/grow, drops each file that has an error and
each file that names a class or function of a dropped one, and again, until the rest compiles. Prints the
files that compile, a line each (for build-list.txt)."""
import os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(root, "src/main/java")
build = os.path.join(root, "target/grow")
excluded = {l.strip() for l in open(os.path.join(root, "tools/excluded.txt")) if l.strip() and not l.startswith("#")}
if len(sys.argv) > 1:
    files = {l.strip() for l in open(sys.argv[1]) if l.strip()}
else:
    files = {os.path.relpath(os.path.join(d, f), src) for d, _, fs in os.walk(src) for f in fs
             if f.endswith((".kt", ".java"))}
files = {f for f in files - excluded if os.path.exists(os.path.join(src, f))}

PKG = re.compile(r"^\s*package\s+([\w.]+)", re.M)
IMPORT = re.compile(r"^\s*import\s+(?:static\s+)?([\w.]+)", re.M)
KT_DECL = re.compile(r"^(?:@\S+\s+)*(?:(?:public|internal|data|sealed|abstract|open|enum|annotation|inline|value|"
                     r"fun|const|inner|final|operator|infix|suspend|tailrec|expect|actual)\s+)*"
                     r"(?:class|interface|object|fun|val|var|typealias)\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?(\w+)", re.M)
WORD = re.compile(r"\b\w+\b")
info = {}
for f in files:
    text = open(os.path.join(src, f), encoding="utf-8", errors="replace").read()
    m = PKG.search(text)
    pkg = m.group(1) if m else ""
    names = {os.path.basename(f).split(".")[0]}
    if f.endswith(".kt"):
        names |= set(KT_DECL.findall(text))
    info[f] = (pkg, names, set(IMPORT.findall(text)), set(WORD.findall(text)))


def dependents(dropped, left):
    """Files of left that name a declaration of a dropped file, found again for the files they bring."""
    out, todo = set(), set(dropped)
    while todo:
        fqns, local = set(), {}
        for d in todo:
            pkg, names, _, _ = info[d]
            fqns |= {f"{pkg}.{n}" for n in names}
            local.setdefault(pkg, set()).update(names)
        todo = set()
        for f in left - out:
            pkg, _, imports, words = info[f]
            if imports & fqns or (local.get(pkg, set()) & words):
                out.add(f)
                todo.add(f)
    return out


err = re.compile(r"^\[ERROR\] (?:file://)?\S*?/cand-src/(\S+?):(?:\d+:\d+|\[\d+,\d+\]) ")
stub_err = re.compile(r"^\[ERROR\] (?:file://)?\S*?/stubs/")
os.makedirs(build, exist_ok=True)
listing = os.path.join(build, "list.txt")
env = dict(os.environ, MAVEN_OPTS="-Xmx3g")
while True:
    with open(listing, "w") as f:
        f.write("\n".join(sorted(files)) + "\n")
    run = subprocess.run(["mvn", "-B", f"-Dbuild.dir={build}", f"-Dbuild.list={listing}",
                          f"-Dsrc.copy={build}/cand-src", "-Dkotlin.compiler.daemon=false", "compile"],
                         cwd=root, env=env, capture_output=True, text=True)
    if run.returncode == 0:
        break
    bad = {m.group(1) for m in map(err.match, run.stdout.splitlines()) if m} & files
    if any(stub_err.match(l) for l in run.stdout.splitlines()) or not bad:
        sys.stderr.write(run.stdout[-5000:])
        sys.exit("grow: the build fails outside the files tried")
    files -= bad
    more = dependents(bad, files)
    files -= more
    sys.stderr.write(f"grow: dropped {len(bad)} with errors and {len(more)} that use them, {len(files)} left\n")
print("\n".join(sorted(files)))
