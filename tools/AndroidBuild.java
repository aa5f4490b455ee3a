/*
 * Prepares the Android side of the build on disk so that the Java compile and Robolectric tests
 * can run. main runs its steps in a fixed order: unpack fills target/classes and writes each AAR's
 * classes.txt, dropStaleClasses needs those lists, linkResources uses the unpacked res and
 * manifests, and writeTestConfig points at the resources.ap_ that linking wrote. Marker files
 * (.unpacked, classes.txt and .aar-<name>) are kept between runs, so a rerun skips AARs it has
 * already unpacked. Any aapt2 step that exits with an error stops the whole build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run by antrun with the JDK's source launcher:
 * java tools/AndroidBuild.java <project dir> <target dir>
 *
 * 1. Unzips each AAR that Maven copied to target/aar/{main,test}: its classes.jar and libs/*.jar into
 *    target/classes (test AARs: target/test-classes) without overwriting, and its res/, R.txt and
 *    AndroidManifest.xml into target/aars/<name>/.
 * 2. aapt2 compiles every AAR's res and src/main/res, then links them with src/main/AndroidManifest.xml
 *    into target/resources.ap_ and the R classes of every package (target/generated-sources/r). The ids
 *    that src/main/java/ai/ellalin/lumaq/R.java gives keep their values (--stable-ids); that file is
 *    the app's R class, so the generated copy of it is dropped.
 * 3. Writes com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidBuild {
    /**
     * Used to pick the app's lines out of aapt2's id list, to keep the app out of
     * --extra-packages, to find the generated R.java, and as Robolectric's custom package.
     */
    static final String APP_PACKAGE = "ai.ellalin.lumaq";

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Path aars = target.resolve("aars");
        List<Path> libraries = new ArrayList<>();
        // Only the main AARs' folders are kept; the test AARs' list is thrown away, so their
        // resources are not linked and their classes.txt do not count when stale classes are
        // dropped.
        libraries.addAll(unpack(target.resolve("aar/main"), target.resolve("classes"), aars));
        unpack(target.resolve("aar/test"), target.resolve("test-classes"), aars);
        dropStaleClasses(target.resolve("classes"), libraries);
        linkResources(project, target, libraries);
        writeTestConfig(project, target);
    }

    /** Unpacks each AAR once; returns the folders of those unpacked from {@code from}. */
    static List<Path> unpack(Path from, Path classes, Path aars) throws IOException {
        List<Path> out = new ArrayList<>();
        // A missing folder unpacks nothing and gives an empty list.
        if (!Files.isDirectory(from)) return out;
        Files.createDirectories(classes);
        try (Stream<Path> files = Files.list(from)) {
            // Sorting fixes which AAR wins when two ship the same class file, since unzipClasses
            // never overwrites: the first name in order keeps its copy.
            for (Path aar : files.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = aars.resolve(name);
                // The folder is listed even when the AAR is skipped below, so its resources are
                // still linked.
                out.add(dir);
                Path stamp = dir.resolve(".unpacked");
                // All three markers must exist; if target/classes was cleaned, its .aar- marker is
                // gone and the AAR is unpacked again to restore its classes.
                if (Files.exists(stamp) && Files.exists(dir.resolve("classes.txt")) && Files.exists(classes.resolve(".aar-" + name))) continue;
                Files.createDirectories(dir);
                List<String> entries = new ArrayList<>();
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // The nested jar is read straight from the outer stream's current entry,
                        // without extracting it to a file first.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzipClasses(zip, classes, entries);
                        } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                            Path to = dir.resolve(n);
                            Files.createDirectories(to.getParent());
                            Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                // The list holds every class entry the AAR ships, including ones skipped because
                // another AAR wrote them first, so dropStaleClasses keeps shared files.
                Files.write(dir.resolve("classes.txt"), entries);
                Files.writeString(classes.resolve(".aar-" + name), "");
                // The stamp is written last, so an unpack cut short is redone on the next run.
                Files.writeString(stamp, "");
            }
        }
        return out;
    }

    static void unzipClasses(InputStream jar, Path classes, List<String> entries) throws IOException {
        // The inner stream is not closed, because closing a ZipInputStream closes the outer AAR
        // stream it reads from.
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String n = e.getName();
            // Skips module descriptors, multi-release copies and all META-INF files except
            // .kotlin_module ones.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                    || (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module"))) continue;
            entries.add(n);
            Path to = classes.resolve(n);
            // The first writer of a path keeps it.
            if (Files.exists(to)) continue;
            Files.createDirectories(to.getParent());
            Files.copy(zip, to);
        }
    }

    /** Deletes what an earlier compile left in target/classes, so that only the AARs' classes are there before it. */
    static void dropStaleClasses(Path classes, List<Path> libraries) throws IOException {
        // The union of every main AAR's class list: any other file in target/classes counts as
        // stale.
        java.util.Set<String> keep = new java.util.HashSet<>();
        for (Path lib : libraries) keep.addAll(Files.readAllLines(lib.resolve("classes.txt")));
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path p : files.filter(Files::isRegularFile).toList()) {
                // Separators are turned to '/' so paths built on Windows match the zip entry names
                // in classes.txt.
                String n = classes.relativize(p).toString().replace('\\', '/');
                // The .aar- markers are kept, or every AAR would be unpacked again on the next
                // run.
                if (!keep.contains(n) && !n.startsWith(".aar-")) Files.delete(p);
            }
        }
    }

    static void linkResources(Path project, Path target, List<Path> libraries) throws Exception {
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path res = target.resolve("res");
        Files.createDirectories(res);
        // Base command shared by both links; --auto-add-overlay lets a later -R input add
        // resources that earlier ones do not define.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay", "--no-version-vectors",
                "-I", target.resolve("tools/android-all.jar").toString(), "--manifest", manifest.toString()));
        List<String> packages = new ArrayList<>();
        for (Path lib : libraries) {
            Path libRes = lib.resolve("res");
            if (!Files.isDirectory(libRes)) continue;
            Path zip = lib.resolve("res.zip");
            // res.zip caches an AAR's compiled resources; macros are inlined into the unpacked res
            // in place, once, just before that compile.
            if (!Files.exists(zip)) {
                inlineMacros(libRes);
                run(List.of("aapt2", "compile", "--dir", libRes.toString(), "-o", zip.toString()));
            }
            link.add("-R");
            link.add(zip.toString());
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            // Each library package is listed once; aapt2 writes an R class for each through
            // --extra-packages.
            if (pkg != null && !packages.contains(pkg) && !pkg.equals(APP_PACKAGE)) packages.add(pkg);
        }
        Path appRes = project.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            Path zip = res.resolve("app.zip");
            // The app's resources are compiled afresh on every run.
            Files.deleteIfExists(zip);
            run(List.of("aapt2", "compile", "--dir", appRes.toString(), "-o", zip.toString()));
            link.add("-R");
            link.add(zip.toString());
        }
        if (!packages.isEmpty()) {
            link.add("--extra-packages");
            link.add(String.join(":", packages));
        }
        // First link: the names aapt2 gives (styles keep their dots); then the ids R.java holds are fixed.
        Path ids = res.resolve("ids.txt");
        // A copy, so the first link's -o and --emit-ids do not carry into the final link.
        List<String> first = new ArrayList<>(link);
        first.addAll(List.of("-o", res.resolve("first.ap_").toString(), "--emit-ids", ids.toString()));
        run(first);
        Map<String, String> given = rJavaIds(project.resolve("src/main/java/ai/ellalin/lumaq/R.java"));
        StringBuilder stable = new StringBuilder();
        for (String line : Files.readAllLines(ids)) {
            // For example "ai.ellalin.lumaq:style/Theme.App = 0x7f100001" gives type "style" and
            // name "Theme.App"; the name is looked up as style/Theme_App, the form R.java uses,
            // but written with its dot.
            Matcher m = Pattern.compile("^" + Pattern.quote(APP_PACKAGE) + ":(\\w+)/(\\S+) = (0x[0-9a-f]+)$").matcher(line);
            if (!m.matches()) continue;
            String id = given.get(m.group(1) + "/" + m.group(2).replace('.', '_'));
            // Only resources R.java names are pinned; all others keep the ids aapt2 picks.
            if (id != null) stable.append(APP_PACKAGE).append(':').append(m.group(1)).append('/').append(m.group(2))
                    .append(" = ").append(id).append('\n');
        }
        Path stableIds = res.resolve("stable-ids.txt");
        Files.writeString(stableIds, stable);
        Path gen = target.resolve("generated-sources/r");
        // Emptied first, so R classes of packages no longer linked do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path assets = project.resolve("src/main/assets");
        // Assets are added only to the final link, whose output the tests read.
        if (Files.isDirectory(assets)) link.addAll(List.of("-A", assets.toString()));
        link.addAll(List.of("-o", target.resolve("resources.ap_").toString(), "--stable-ids", stableIds.toString(),
                "--java", gen.toString(), "--output-text-symbols", res.resolve("R.txt").toString()));
        run(link);
        // The app's R class is the project's own R.java; check that every id it gives for a resource the
        // project defines was kept (R.java also names resources that no job uses and none defines).
        Path generated = gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java");
        // A resource R.java names but the project does not define has no linked id and is not
        // checked.
        Map<String, String> linked = rJavaIds(generated);
        for (Map.Entry<String, String> e : given.entrySet()) {
            String got = linked.get(e.getKey());
            if (got != null && !got.equalsIgnoreCase(e.getValue())) {
                throw new IllegalStateException("R." + e.getKey() + " is " + got + ", R.java gives " + e.getValue());
            }
        }
        // Deleted so the compile sees only the project's own R.java for the app package.
        Files.delete(generated);
    }

    /** aapt2 compile rejects {@code <macro>}: put each macro's value where {@code @macro/name} is used. */
    static void inlineMacros(Path res) throws IOException {
        List<Path> values;
        try (Stream<Path> files = Files.walk(res)) {
            // Every XML file under res, not only values folders, is scanned.
            values = files.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        Map<String, String> macros = new LinkedHashMap<>();
        // Matches one macro with plain text between its tags; the whitespace before it is removed
        // with it.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : values) {
            String text = Files.readString(p, StandardCharsets.UTF_8);
            if (!text.contains("<macro")) continue;
            Matcher m = macro.matcher(text);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            // The definitions are removed from the file, since aapt2 compile rejects them.
            Files.writeString(p, m.replaceAll(""), StandardCharsets.UTF_8);
        }
        if (macros.isEmpty()) return;
        for (Path p : values) {
            String text = Files.readString(p, StandardCharsets.UTF_8);
            if (!text.contains("@macro/")) continue;
            String prev;
            // Repeats until nothing changes, so a macro whose value is another @macro/ reference
            // is resolved too; an unknown name is left as written.
            do {
                prev = text;
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                text = sb.toString();
            } while (!text.equals(prev));
            Files.writeString(p, text, StandardCharsets.UTF_8);
        }
    }

    /**
     * Maps "type/field" to the lowercased hex id, taking the type from the last nested class line;
     * for example "public static final int app_name = 0x7F0F001B;" under class string gives
     * string/app_name = 0x7f0f001b. Array fields and fields split over lines do not match and are
     * left out.
     */
    static Map<String, String> rJavaIds(Path rJava) throws IOException {
        Map<String, String> ids = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("\\s*public static (?:final )?class (\\w+)\\s*\\{");
        Pattern field = Pattern.compile("\\s*public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.matches()) {
                type = c.group(1);
                continue;
            }
            Matcher f = field.matcher(line);
            if (f.matches() && type != null) ids.put(type + "/" + f.group(1), f.group(2).toLowerCase());
        }
        return ids;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package attribute anywhere in the file; null when there is none or the
        // file is missing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void writeTestConfig(Path project, Path target) throws IOException {
        Path dir = target.resolve("test-classes/com/android/tools");
        Files.createDirectories(dir);
        // Backslashes are doubled because the properties format reads a backslash as an escape,
        // which would break Windows paths.
        String props = "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml").toString().replace("\\", "\\\\") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_").toString().replace("\\", "\\\\") + "\n"
                + "android_merged_assets=" + project.resolve("src/main/assets").toString().replace("\\", "\\\\") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n";
        Files.writeString(dir.resolve("test_config.properties"), props);
    }

    static void run(List<String> command) throws IOException, InterruptedException {
        // aapt2's output goes straight to the build log.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every path after the ones below it, so each directory is already
            // empty when it is deleted; the checked exception is wrapped because the lambda cannot
            // throw it.
            files.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
