// Build step (run by exec-maven-plugin at generate-sources): puts the AARs' classes on the class path,
// links the app's resources with the AARs' resources through Debian's aapt and leaves R.java sources.
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unpacks the AARs found under target, then links their resources with the app's through aapt;
 * main does everything in order and the static helpers hold no state.
 */
public class AarPrep {

    /**
     * Passed to aapt with -I, so android: resources and attrs resolve against the platform's
     * framework without being packaged.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory; every input and output path is resolved under it.
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path resRoot = target.resolve("aar-res");
        // Both output trees are cleared first, so resources of AARs no longer present and R.java
        // files from an earlier run cannot reach aapt or the compiler.
        deleteTree(resRoot);
        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);

        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Two passes: "aars" is unpacked into target/classes and "aars-test" into
        // target/test-classes. Resources and manifest packages are taken only in the "classes"
        // pass, so test AARs add class files only.
        for (String[] set : new String[][] {{"aars", "classes"}, {"aars-test", "test-classes"}}) {
            // listFiles returns null when the folder does not exist, and that set is then skipped.
            File[] aars = target.resolve(set[0]).toFile().listFiles((d, n) -> n.endsWith(".aar"));
            if (aars == null) continue;
            // Support AARs come first and androidx last. Because unjar replaces existing files, a
            // later AAR's class wins over a same-named earlier one. The order of resDirs, which
            // decides which attr definition is kept, follows the same ranks.
            java.util.Arrays.sort(aars, (a, b) -> rank(a.getName()) - rank(b.getName()));
            Path out = target.resolve(set[1]);
            for (File aar : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    // Each AAR gets its own res folder named after the AAR file, so same-named
                    // resource files from different AARs do not overwrite each other.
                    Path res = resRoot.resolve(aar.getName()).resolve("res");
                    boolean hasRes = false;
                    for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                        ZipEntry e = en.nextElement();
                        String n = e.getName();
                        // Only classes.jar and jars under libs/ are expanded; every other entry
                        // except res/ and the manifest is ignored.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), out);
                        } else if (n.startsWith("res/") && !e.isDirectory() && set[1].equals("classes")) {
                            // substring(4) drops the "res/" prefix, so res/values/values.xml
                            // becomes aar-res/<aar name>/res/values/values.xml.
                            Path p = res.resolve(n.substring(4));
                            Files.createDirectories(p.getParent());
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                            }
                            hasRes = true;
                        } else if (n.equals("AndroidManifest.xml") && set[1].equals("classes")) {
                            // The manifest is read as text and the regex takes its first package
                            // attribute. Each package is kept once, so aapt also writes an R class
                            // for it.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                    .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                        }
                    }
                    // Only AARs that supplied at least one resource file become -S folders.
                    if (hasRes) resDirs.add(res);
                }
            }
        }

        // The same attr may be defined in support and androidx sets: keep the first definition only.
        Set<String> defined = new HashSet<>();
        // The app's own res is scanned first with strip false, so its attr definitions are only
        // recorded and are never removed; they win over every AAR's.
        collectAttrs(base.resolve("src/main/res"), defined, false);
        // The AAR folders follow rank order, and each loses the attr definitions already seen
        // before it.
        for (Path res : resDirs) collectAttrs(res, defined, true);

        // -m writes R.java into package folders under -J. --auto-add-overlay lets later -S folders
        // add new resources instead of only overriding existing ones. The app's res is the first
        // -S, so it takes precedence.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
        }
        // -F writes the linked resource package. --extra-packages takes the collected packages
        // joined with ':' and makes aapt write an R class for each of them as well.
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log. A nonzero exit throws, which stops the
        // build step.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Every Manifest.java that aapt wrote under gen is deleted, so only the R sources remain
        // to be compiled.
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                if (f.getFileName().toString().equals("Manifest.java")) Files.delete(f);
            }
        }
    }

    // support first, androidx last, others in between
    static int rank(String name) {
        // For example, "com.android.support.appcompat.aar" ranks 0, "androidx.core.aar" ranks 2
        // and "other.aar" ranks 1. Differences lie in -2..2, so the comparator in main can
        // subtract ranks.
        return name.startsWith("com.android.support.") ? 0 : name.startsWith("androidx.") ? 2 : 1;
    }

    /**
     * Reads a jar nested in the AAR and writes only its .class entries under out, keeping the
     * entry paths; directories and other files inside the jar are skipped.
     */
    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // Files.copy reads zin only to the end of the current entry, and REPLACE_EXISTING lets
            // a later AAR overwrite an earlier class.
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Scans the values* folders of one res folder for attr definitions. With strip false it only
     * records their names; with strip true it removes definitions whose names are already in
     * defined and records the rest. Changed XML files are rewritten in place.
     */
    static void collectAttrs(Path res, Set<String> defined, boolean strip) throws Exception {
        if (!Files.isDirectory(res)) return;
        // This matches "values" and qualified folders such as "values-v21".
        File[] dirs = res.toFile().listFiles((d, n) -> n.startsWith("values"));
        if (dirs == null) return;
        Set<String> mine = new HashSet<>();
        for (File dir : dirs) {
            File[] xmls = dir.listFiles((d, n) -> n.endsWith(".xml"));
            if (xmls == null) continue;
            for (File xml : xmls) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
                NodeList attrs = doc.getElementsByTagName("attr");
                boolean changed = false;
                // The NodeList from getElementsByTagName is live, so it is walked backwards;
                // removing or replacing a node then does not shift the indices still to be
                // visited.
                for (int i = attrs.getLength() - 1; i >= 0; i--) {
                    Element a = (Element) attrs.item(i);
                    // An attr with a format or any child element (enum or flag values) is a
                    // definition. A bare <attr name="..."/> is only a reference and is left alone.
                    boolean definition = a.hasAttribute("format") || a.getElementsByTagName("*").getLength() > 0;
                    if (!definition) continue;
                    String name = a.getAttribute("name");
                    if (strip && defined.contains(name)) {
                        Node parent = a.getParentNode();
                        // Inside declare-styleable the definition becomes a bare reference, so the
                        // styleable keeps that attr. A top-level definition is removed outright.
                        if (parent.getNodeName().equals("declare-styleable")) {
                            Element bare = doc.createElement("attr");
                            bare.setAttribute("name", name);
                            parent.replaceChild(bare, a);
                        } else {
                            parent.removeChild(a);
                        }
                        changed = true;
                    } else {
                        mine.add(name);
                    }
                }
                // Only files that lost a definition are rewritten; the others keep their original
                // bytes.
                if (changed) {
                    TransformerFactory.newInstance().newTransformer()
                            .transform(new DOMSource(doc), new StreamResult(xml));
                }
            }
        }
        // Names are merged only after the whole folder is scanned, so an attr defined in two files
        // of the same folder is kept in both; only later folders are stripped.
        defined.addAll(mine);
    }

    /**
     * A missing path is a no-op. Paths in reverse order put children before their parents, so each
     * folder is already empty when it is deleted; the result of delete() is not checked.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
