// Build step that Maven runs before compiling: `java src/build/Prep.java <basedir> <maven.home>`.
// It fetches the flat dependency list (deps.txt: group:artifact:version:type, "test " for tests),
// merges the libraries' classes into target/classes (test-classes for tests), compiles the AIDL
// and the resources with Debian's aidl and aapt, and writes the app's R and each library's R.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prep {
    /**
     * base and target are set once at the start of main and read by every helper, so no helper may
     * run before main sets them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // args[0] is the project root, and args[1] is the Maven home that fetch is given.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path deps = target.resolve("deps");
        // The done marker is written only after a fetch succeeds, so dependencies are downloaded
        // once per target directory. Delete target/deps to fetch again after deps.txt changes.
        if (!Files.exists(deps.resolve("done"))) fetch(deps, args[1]);
        Files.createDirectories(target.resolve("tmp"));
        Path gen = target.resolve("generated-sources/prep"), libRes = target.resolve("libres");
        // Keyed by library package in a TreeMap, so the library R classes are written in a fixed
        // order. A later AAR with the same package replaces the earlier entry.
        Map<String, Path> libRTxt = new TreeMap<>();
        // Collects aapt's -S flag and path pairs, with the app's own res first and each library's
        // res appended after it in listing order.
        List<String> resDirs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
        // The compile scope runs before test. Only compile-scope AARs pass withRes as true, so
        // test AARs contribute classes but never resources or an R.
        for (String scope : List.of("compile", "test")) {
            // Test dependencies are unpacked into test-classes, so they are only on the test
            // classpath.
            Path out = target.resolve(scope.equals("test") ? "test-classes" : "classes");
            try (Stream<Path> files = Files.list(deps.resolve(scope))) {
                // Sorting fixes the merge order. When two archives hold the same entry, the one
                // whose file name sorts later overwrites the other.
                for (Path f : files.sorted().collect(Collectors.toList())) {
                    String name = f.getFileName().toString();
                    if (name.endsWith(".jar")) {
                        try (InputStream in = Files.newInputStream(f)) { unjar(in, out); }
                    } else if (name.endsWith(".aar")) {
                        Path dir = libRes.resolve(name);
                        // Each AAR gets its own folder under target/libres, named after its file
                        // name, for its res and R.txt.
                        String pkg = aar(f, out, dir, scope.equals("compile"));
                        // A library only gets an R when its manifest names a package and it ships
                        // an R.txt.
                        if (pkg != null && Files.exists(dir.resolve("R.txt"))) libRTxt.put(pkg, dir.resolve("R.txt"));
                        if (Files.isDirectory(dir.resolve("res"))) { resDirs.add("-S"); resDirs.add(dir.resolve("res").toString()); }
                    }
                }
            }
        }
        // This must run after every AAR is unpacked, because a macro may be defined in one library
        // and used in another, and before aapt reads the library res folders.
        fixMacros(libRes);
        Files.createDirectories(gen);
        try (Stream<Path> aidl = Files.walk(base.resolve("src/main/aidl"))) {
            // Each .aidl file is compiled on its own, with the aidl root as include path so that
            // imports between interfaces resolve. The generated Java goes into gen next to R.
            for (Path p : aidl.filter(p -> p.toString().endsWith(".aidl")).collect(Collectors.toList()))
                run(List.of("aidl", "-I" + base.resolve("src/main/aidl"), "-o" + gen, p.toString()));
        }
        // fish.jar must already be in target/assets before aapt runs, because -A packs that folder
        // into resources.ap_.
        buildFishJar(target.resolve("assets"));
        // -m with -J writes the app's R.java into gen. --output-text-symbols writes target/R.txt,
        // the numbers that writeLibraryRs reuses. --auto-add-overlay lets the library folders add
        // resources the app does not have.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", target.toString(),
                "-A", target.resolve("assets").toString()));
        aapt.addAll(resDirs);
        run(aapt);
        // This must come after aapt, because target/R.txt only exists once aapt has written it.
        writeLibraryRs(gen, libRTxt);
        standInCertificate();
        // Tests read this file from the classpath to find the manifest, the assets and the
        // packaged resources. The paths are the same ones aapt was given.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + target.resolve("assets")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.prirotix.fishapp\n");
    }

    /** The U2 server stand-in (stubs/u2) compiled into the app's assets as fish.jar. */
    static void buildFishJar(Path assets) throws Exception {
        Path classes = target.resolve("u2-classes");
        List<String> sources;
        try (Stream<Path> w = Files.walk(base.resolve("stubs/u2"))) {
            sources = w.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        // --release 11 compiles against the Java 11 API and class-file version, whichever JDK runs
        // the build.
        List<String> args = new ArrayList<>(List.of("--release", "11", "-d", classes.toString()));
        args.addAll(sources);
        // The null streams send javac's messages to the console. Any result other than 0 stops the
        // build.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IOException("fish.jar does not compile");
        Files.createDirectories(assets);
        try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(Files.newOutputStream(assets.resolve("fish.jar")));
             Stream<Path> w = Files.walk(classes)) {
            for (Path p : w.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the classes root, with separators turned into '/',
                // because zip entry names use forward slashes on every platform.
                jar.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace('\\', '/')));
                // Copies the file's bytes into the current entry. The next putNextEntry closes
                // that entry.
                Files.copy(p, jar);
            }
        }
    }

    /**
     * The HTTPS stand-in's self-signed certificate for the server names the code calls, a trust
     * store holding it, and the hosts file that points those names at this machine.
     */
    static void standInCertificate() throws Exception {
        Path keyStore = target.resolve("stand-in.p12"), trustStore = target.resolve("truststore.p12"), cert = target.resolve("stand-in.crt");
        String names = "production.example sts.example example-bucket.oss-cn-zhangjiakou.aliyuncs.com";
        // The hosts file maps the names to the loopback address and is rewritten on every run.
        Files.writeString(target.resolve("hosts"), "127.0.0.1 localhost " + names + "\n");
        // The OSS client checks the bucket's certificate against its endpoint's name as well.
        names += " oss-cn-zhangjiakou.aliyuncs.com";
        // An existing trust store means the keys were made on an earlier run. Returning here keeps
        // the same certificate the tests already trust.
        if (Files.exists(trustStore)) return;
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // Appended to every keytool step, so all stores share one type and one password.
        List<String> store = List.of("-storetype", "PKCS12", "-storepass", "changeit");
        // The steps depend on each other in order: genkeypair creates the key and certificate,
        // exportcert writes that certificate to a file, and importcert puts the file into the
        // trust store. The SAN list is built by turning "a b" into "dns:a,dns:b".
        List<List<String>> steps = List.of(
                List.of("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=production.example", "-ext", "SAN=dns:" + names.replace(" ", ",dns:"), "-keystore", keyStore.toString()),
                List.of("-exportcert", "-alias", "stand-in", "-file", cert.toString(), "-keystore", keyStore.toString()),
                List.of("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.toString(), "-keystore", trustStore.toString()));
        for (List<String> step : steps) {
            List<String> cmd = new ArrayList<>(List.of(keytool));
            cmd.addAll(step);
            cmd.addAll(store);
            run(cmd);
        }
    }

    /** Resolves each listed artifact alone (no transitive walk) into deps/compile and deps/test. */
    static void fetch(Path deps, String mavenHome) throws Exception {
        // Every artifact is listed with a wildcard exclusion, so Maven copies exactly the listed
        // files and nothing transitive.
        StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>prep</groupId>"
                + "<artifactId>deps</artifactId><version>1</version><packaging>pom</packaging><dependencies>\n");
        for (String line : Files.readAllLines(base.resolve("src/build/deps.txt"))) {
            if (line.isBlank()) continue;
            boolean test = line.startsWith("test ");
            // Each line needs four colon-separated parts. For example, "test g:a:1:aar" gives g,
            // a, 1 and aar with test scope.
            String[] c = line.replace("test ", "").trim().split(":");
            pom.append("<dependency><groupId>").append(c[0]).append("</groupId><artifactId>").append(c[1])
                    .append("</artifactId><version>").append(c[2]).append("</version><type>").append(c[3])
                    .append("</type><scope>").append(test ? "test" : "compile")
                    .append("</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                            + "</exclusion></exclusions></dependency>\n");
        }
        Files.createDirectories(deps);
        Files.writeString(deps.resolve("pom.xml"), pom.append("</dependencies></project>\n"));
        // useSubDirectoryPerScope creates the deps/compile and deps/test folders that main lists.
        // prependGroupId adds the group to each file name, so artifacts with the same name from
        // different groups do not collide.
        run(List.of(Paths.get(mavenHome, "bin", "mvn").toString(), "-B", "-q", "-f", deps.resolve("pom.xml").toString(),
                "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
                "-Dmdep.useSubDirectoryPerScope=true", "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + deps));
        // Created even when deps.txt lists no tests, because main lists both folders and
        // Files.list fails on a missing one.
        Files.createDirectories(deps.resolve("test"));
        // Written last, so a failed fetch is retried on the next build.
        Files.writeString(deps.resolve("done"), "");
    }

    static void run(List<String> cmd) throws Exception {
        // Tool output goes to the build console. Any nonzero exit aborts the build with the full
        // command in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String n = e.getName();
            // Leaves out entries that only describe an archive itself: its manifest, signature
            // files, module-info and versioned multi-release classes. Directories are skipped
            // because each file's parent folder is created as needed.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            Path to = out.resolve(n);
            Files.createDirectories(to.getParent());
            Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Merges an AAR's classes and copies its resources (fixed for aapt v1); returns its package. */
    static String aar(Path f, Path classes, Path dir, boolean withRes) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(f.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                } else if (n.equals("AndroidManifest.xml")) {
                    // The package is taken from the first package="..." attribute found in the
                    // manifest text.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                    if (m.find()) pkg = m.group(1);
                } else if (withRes && n.equals("R.txt")) {
                    write(dir.resolve(n), read(zip, e));
                } else if (withRes && n.startsWith("res/")) {
                    // Takes the resource folder from the entry path. For example,
                    // "res/values-v31/values.xml" gives "values-v31", which is dropped because 31
                    // > 29, while "drawable-v21" is kept.
                    Matcher v = Pattern.compile("-v(\\d+)").matcher(n.split("/")[1]);
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                    // Non-XML resources are copied byte for byte, and XML goes through fixXml.
                    if (!n.endsWith(".xml")) {
                        Files.createDirectories(dir.resolve(n).getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dir.resolve(n), StandardCopyOption.REPLACE_EXISTING); }
                    } else {
                        fixXml(dir, n, read(zip, e));
                    }
                }
            }
        }
        return pkg;
    }

    /**
     * Shared by every fixXml call in the run, so each extracted file gets a unique name
     * prep_inline_N across all libraries.
     */
    static int inlineCount = 0;

    static void fixXml(Path dir, String n, String x) throws IOException {
        // Removes every android:lStar attribute and declaration. writeLibraryRs later maps its
        // styleable entries to the _lStar names instead.
        x = x.replaceAll("\\s+android:lStar=\"[^\"]*\"", "").replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        if (n.startsWith("res/values")) {
            // Rewrites values files. <id name="x"/> becomes <item type="id" name="x"/>. The format
            // is dropped from android: attrs in either attribute order. A dimen ending in %
            // becomes a fraction, so <dimen name="d">50%</dimen> becomes <item type="dimen"
            // format="fraction" name="d">50%</item>.
            x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Inside each declare-styleable, repeated attr names keep only their first occurrence.
            // seen is reset for each styleable, so the same attr in two different styleables stays
            // in both.
            Matcher s = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(x);
            StringBuilder out = new StringBuilder();
            while (s.find()) {
                Set<String> seen = new HashSet<>();
                Matcher a = Pattern.compile("(?s)\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|(?<!/)>.*?</attr>)").matcher(s.group());
                StringBuilder st = new StringBuilder();
                while (a.find()) a.appendReplacement(st, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
                a.appendTail(st);
                // quoteReplacement makes any $ or \ in the XML copy literally instead of being
                // read as group references.
                s.appendReplacement(out, Matcher.quoteReplacement(st.toString()));
            }
            x = s.appendTail(out).toString();
        } else {
            // @id/ references become @+id/, so an id is created even where the file uses it
            // without defining it.
            x = x.replace("\"@id/", "\"@+id/");
            // <aapt:attr name="android:X"> inline resources become files of their own.
            Matcher m = Pattern.compile("(?s)<aapt:attr name=\"android:(\\w+)\"\\s*>\\s*(<(\\w[\\w-]*).*?</\\3>|<[^>]*/>)\\s*</aapt:attr>").matcher(x);
            while (m.find()) {
                // Chooses the folder from the attribute name: drawable goes to drawable, any name
                // containing "nterpolator" goes to interpolator, and everything else goes to
                // animator.
                String type = m.group(1).equals("drawable") ? "drawable" : m.group(1).contains("nterpolator") ? "interpolator" : "animator";
                String name = "prep_inline_" + (inlineCount++);
                // The extracted root element gets the android and app namespace declarations,
                // since it no longer inherits them from the file it came from.
                String body = m.group(2).replaceFirst("^<([\\w-]+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\" xmlns:app=\"http://schemas.android.com/apk/res-auto\"");
                write(dir.resolve("res/" + type + "/" + name + ".xml"), body);
                // Walks back from the aapt:attr to the opening tag of its enclosing element,
                // skipping closing tags and other aapt tags.
                int open = x.lastIndexOf('<', m.start() - 1);
                while (x.charAt(open + 1) == '/' || x.startsWith("<aapt", open)) open = x.lastIndexOf('<', open - 1);
                int close = x.indexOf('>', open);
                // Steps back over a '/' so the new attribute lands before "/>" rather than after
                // it.
                if (x.charAt(close - 1) == '/') close--;
                // Adds the attribute, keeps the text between the tag and the block, and drops the
                // block. For example, <target><aapt:attr
                // name="android:animation">…</aapt:attr></target> becomes <target
                // android:animation="@animator/prep_inline_0"></target>.
                x = x.substring(0, close) + " android:" + m.group(1) + "=\"@" + type + "/" + name + "\"" + x.substring(close, m.start()) + x.substring(m.end());
                // x has changed, so the search starts again from the beginning and finds the next
                // block that remains.
                m = m.reset(x);
            }
        }
        write(dir.resolve(n), x);
    }

    /** material's <macro> values are inlined where @macro/NAME is used. */
    static void fixMacros(Path libRes) throws IOException {
        // Macros from all files share one map, so a name defined twice takes the value read last.
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls;
        try (Stream<Path> w = Files.walk(libRes)) { xmls = w.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xmls) {
            Matcher m = def.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        if (macros.isEmpty()) return;
        for (Path p : xmls) {
            // Definitions are removed and references replaced by the trimmed value. A file is
            // rewritten only when its text changed.
            String x = Files.readString(p), y = def.matcher(x).replaceAll("");
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(y);
            y = m.replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            if (!x.equals(y)) Files.writeString(p, y);
        }
    }

    /** Each library's R: the names of its R.txt with the numbers aapt gave them (0 where aapt has none). */
    static void writeLibraryRs(Path gen, Map<String, Path> libRTxt) throws IOException {
        // R.txt lines read "type class name value", for example "int attr a 0x7f010000". Splitting
        // into at most four parts keeps an array value with its spaces as p[3].
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = l.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[3]);
        }
        for (Map.Entry<String, Path> lib : libRTxt.entrySet()) {
            // Skips the app's own package, whose R aapt already wrote into gen.
            if (lib.getKey().equals("com.prirotix.fishapp")) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : Files.readAllLines(lib.getValue())) {
                String[] p = l.split(" ", 4);
                if (p.length < 4) continue;
                String v = ids.get(p[1] + " " + p[2]);
                // fixXml removed android:lStar, so a library name such as X_android_lStar is
                // looked up under X_lStar.
                if (v == null && p[2].endsWith("_android_lStar")) v = ids.get(p[1] + " " + p[2].replace("_android_lStar", "_lStar"));
                // When there is no match, int fields get 0 and arrays keep their length with every
                // number set to 0. For example, "{ 0x7f010001, 0x7f010002 }" gives "{ 0, 0 }".
                if (v == null) v = p[0].equals("int") ? "0" : "{ " + p[3].replaceAll("0x[0-9a-fA-F]+", "0").replaceAll("[{}]", "").trim() + " }";
                types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static ").append(p[0]).append(' ')
                        .append(p[2]).append(" = ").append(v).append(";\n");
            }
            StringBuilder r = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n");
            // One nested class per resource type, in TreeMap order. The fields are static but not
            // final.
            types.forEach((t, b) -> r.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
            // The path follows the package, so a.b becomes gen/a/b/R.java.
            write(gen.resolve(lib.getKey().replace('.', '/') + "/R.java"), r.append("}\n").toString());
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        // Entries are decoded as UTF-8.
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void write(Path p, String s) throws IOException {
        // Parent folders are created first, so callers may write to paths that do not exist yet.
        Files.createDirectories(p.getParent());
        Files.writeString(p, s);
    }
}
