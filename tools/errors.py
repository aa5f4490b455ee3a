#!/usr/bin/env python3
"""Reads Maven's output (Kotlin and javac errors) on stdin; prints the errors a file, paths under src/main/java.
With --counts, a line a file: its error count."""
import collections, re, sys

KT = re.compile(r"^\[ERROR\] file://\S*?/(?:src-main|whole-src|stubs|cand-src)/(\S+?):(\d+):(\d+) (.*)$")
JV = re.compile(r"^\[ERROR\] \S*?/(?:src-main|whole-src|stubs|cand-src)/(\S+?):\[(\d+),(\d+)\] (.*)$")
errors = collections.OrderedDict()
for line in sys.stdin:
    line = line.rstrip("\n")
    m = KT.match(line) or JV.match(line)
    if m:
        errors.setdefault(m.group(1), []).append(f"{m.group(2)}:{m.group(3)} {m.group(4)}")
for path, errs in sorted(errors.items()):
    if "--counts" in sys.argv:
        print(f"{path}: {len(errs)}")
    else:
        for e in errs:
            print(f"{path}:{e}")
