#!/usr/bin/env python3
"""Finds the files under src/main/java that compile together: starts from every file (or those given in a
file as the first argument), compiles them with stubs/ in target/grow, drops each file that has an error, and
again, until the rest compiles. Prints the files that compile, a line each (for build-list.txt)."""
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
files -= excluded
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
    bad = {m.group(1) for m in map(err.match, run.stdout.splitlines()) if m}
    if any(stub_err.match(l) for l in run.stdout.splitlines()) or not bad & files:
        sys.stderr.write(run.stdout[-5000:])
        sys.exit("grow: the build fails outside the files tried")
    files -= bad
    sys.stderr.write(f"grow: dropped {len(bad)}, {len(files)} left\n")
print("\n".join(sorted(files)))
