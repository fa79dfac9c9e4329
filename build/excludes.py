#!/usr/bin/env python3
"""Finds the source files that don't compile yet and writes them into pom.xml's excludes.

Compiles src/main/java and stubs/ with javac, drops the files that javac names in an
error, and repeats until what is left compiles; the dropped files go between the pom's
BEGIN/END EXCLUDES markers. Run from the project's root: python3 build/excludes.py
"""
import glob, os, re, subprocess, sys, tempfile

ALWAYS = {'LivePlayer$1.java', 'LiveReceiver$1.java'}
ROOTS = ['src/main/java', 'stubs/src/main/java']

def classpath():
    out = os.path.join(tempfile.gettempdir(), 'lanteza-cp.txt')
    subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + out],
                   check=True)
    return open(out).read().strip()

def sources():
    files = {}
    for root in ROOTS:
        for path in glob.glob(root + '/**/*.java', recursive=True):
            files[os.path.normpath(path)] = os.path.relpath(path, root)
    return files

def main():
    cp = classpath()
    files = sources()
    left = set(p for p in files if os.path.basename(p) not in ALWAYS)
    out = tempfile.mkdtemp()
    while True:
        with open(os.path.join(out, 'files.txt'), 'w') as f:
            f.write('\n'.join(sorted(left)))
        r = subprocess.run(['javac', '-nowarn', '-proc:none', '-encoding', 'UTF-8', '-Xmaxerrs', '1000000',
                            '-sourcepath', os.path.join(out, 'none'), '-cp', cp, '-d', os.path.join(out, 'classes'),
                            '@' + os.path.join(out, 'files.txt')], capture_output=True, text=True)
        if r.returncode == 0:
            break
        bad = set(os.path.normpath(m) for m in re.findall(r'^(\S+\.java):\d+: error:', r.stderr, re.M)) & left
        if not bad:
            sys.exit(r.stderr[-3000:])
        left -= bad
        print('%d files compile, %d left out' % (len(left), len(files) - len(left)), file=sys.stderr)
    excluded = sorted(set(files[p] for p in files if p not in left))
    pom = open('pom.xml').read()
    lines = ''.join('\t\t\t\t\t\t<exclude>%s</exclude>\n' % e for e in excluded)
    pom = re.sub(r'(<!-- BEGIN EXCLUDES -->\n).*?(\t*<!-- END EXCLUDES -->)', lambda m: m.group(1) + lines + m.group(2), pom, flags=re.S)
    open('pom.xml', 'w').write(pom)
    print('%d files compile, %d left out' % (len(left), len(excluded)))

if __name__ == '__main__':
    main()
