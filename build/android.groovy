// Run by gmavenplus in generate-sources: puts the classes of each AAR on the class path, links the
// app's and the libraries' resources with Debian's aapt, and writes the R classes and the
// properties through which Robolectric finds the linked resources.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.project.MavenProject
import java.util.zip.ZipFile

def base = project.basedir
def buildDir = new File(project.build.directory)
def aarDir = new File(buildDir, "aar")
def gen = new File(buildDir, "generated-sources/r")
def appPackage = "ru.pelvitra.zvezdatv"
def manifest = new File(base, "src/main/AndroidManifest.xml")
def assets = new File(base, "src/main/assets")

def handler = new DefaultArtifactHandler("jar")
handler.addedToClasspath = true

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

// Rewrites a library's resources into what Debian's aapt (Android 10) accepts.
def fixRes = { File from, File to ->
    def macros = [:]
    def fractions = []
    from.eachFileRecurse { f ->
        if (f.file && f.parentFile.name.startsWith("values") && f.name.endsWith(".xml")) {
            def x = f.getText("UTF-8")
            (x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { m -> macros[m[1]] = m[2] }
            (x =~ /<dimen name="([^"]+)">[0-9.]+%<\/dimen>/).each { m -> fractions << m[1] }
        }
    }
    from.eachDir { d ->
        def v = (d.name =~ /-v(\d+)/)
        if (v.find() && (v.group(1) as int) >= 30) return
        def outDir = new File(to, d.name)
        outDir.mkdirs()
        d.eachFile { f ->
            def out = new File(outDir, f.name)
            if (!f.name.endsWith(".xml")) { out.bytes = f.bytes; return }
            def t = f.getText("UTF-8")
            macros.each { k, val -> t = t.replace("@macro/" + k, val) }
            t = t.replaceAll(/<macro name="[^"]+">[^<]*<\/macro>/, "")
            fractions.each { n -> t = t.replaceAll("@dimen/" + n + "(?![A-Za-z0-9_])", "@fraction/" + n) }
            if (d.name.startsWith("values")) {
                t = t.replaceAll(/<id name="/, '<item type="id" name="').replaceAll(/<\/id>/, "</item>")
                t = t.replaceAll(/<attr [^>]*name="android:[^>]*>/) { String a -> a.replaceAll(/\s+format="[^"]*"/, "") }
                t = t.replaceAll(/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/, '<item name="$1" type="fraction">$2</item>')
                t = t.replace('<attr name="android:lStar"/>', '<attr name="lStar"/>')
                // an android: attribute named twice in one declare-styleable is kept once
                t = t.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { String block ->
                    def seen = [] as Set
                    block.replaceAll(/<attr name="(android:[^"]+)"\s*\/>\s*/) { all, n -> seen.add(n) ? all : "" }
                }
            } else {
                t = t.replace('"@id/', '"@+id/')
                if (t.contains("android:lStar")) {
                    t = t.replace("android:lStar", "app:lStar")
                    if (!t.contains('xmlns:app=')) {
                        t = t.replaceFirst(/xmlns:android="[^"]+"/, '$0 xmlns:app="http://schemas.android.com/apk/res-auto"')
                    }
                }
            }
            out.setText(t, "UTF-8")
        }
    }
}

// 1. AARs: classes.jar (and libs/*.jar) on the class path; resources collected in declaration order.
def libs = []
def extras = []
project.artifacts.each { a ->
    if (a.type != "aar") return
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
    def done = new File(dir, ".unpacked")
    if (!done.exists()) {
        unzip(a.file, dir)
        def res = new File(dir, "res")
        if (res.exists()) fixRes(res, new File(dir, "res-fixed"))
        done.text = ""
    }
    a.file = new File(dir, "classes.jar")
    a.artifactHandler = handler
    new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") }?.each { j ->
        def e = new DefaultArtifact(a.groupId, a.artifactId + "-" + j.name.replace(".jar", ""), a.version,
                a.scope, "jar", null, handler)
        e.file = j
        extras << e
    }
    if (a.scope != "test") libs << dir
}
if (extras) {
    def field = MavenProject.getDeclaredField("resolvedArtifacts")
    field.accessible = true
    def all = new LinkedHashSet(field.get(project))
    all.addAll(extras)
    project.setResolvedArtifacts(all)
}

// 2. aapt: the app's resources first, then the libraries' (dependents before their dependencies).
gen.deleteDir()
gen.mkdirs()
def symbols = new File(buildDir, "r-symbols")
symbols.mkdirs()
def apk = new File(buildDir, "resources.ap_")
def cmd = [project.properties["aapt"], "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest.path, "-I", project.properties["framework.res"],
           "-F", apk.path, "-J", gen.path, "--output-text-symbols", symbols.path,
           "-S", new File(base, "src/main/res").path]
libs.each { d -> def r = new File(d, "res-fixed"); if (r.exists()) cmd += ["-S", r.path] }
if (assets.exists()) cmd += ["-A", assets.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// 3. Each library's R, from its own R.txt with the ids of the linked table.
def ids = [:]
new File(symbols, "R.txt").eachLine { l ->
    def p = l.split(" ", 4)
    ids[p[1] + " " + p[2]] = p[3]
}
libs.each { d ->
    def rtxt = new File(d, "R.txt")
    def man = new File(d, "AndroidManifest.xml")
    if (!rtxt.exists() || rtxt.length() == 0 || !man.exists()) return
    def pkg = (man.getText("UTF-8") =~ /package="([^"]+)"/)[0][1]
    if (pkg == appPackage) return
    def types = [:].withDefault { new StringBuilder() }
    rtxt.eachLine { l ->
        def p = l.split(" ", 4)
        if (p.length < 4) return
        def value = ids[p[1] + " " + p[2]] ?: ids[p[1] + " " + p[2].replace("android_lStar", "lStar")] ?: p[3]
        types[p[1]] << "        public static ${p[0]} ${p[2]} = ${value};\n"
    }
    def out = new File(gen, pkg.replace(".", "/") + "/R.java")
    out.parentFile.mkdirs()
    out.withWriter("UTF-8") { w ->
        w << "package ${pkg};\n\npublic final class R {\n"
        types.each { t, body -> w << "    public static final class ${t} {\n${body}    }\n" }
        w << "}\n"
    }
}
project.addCompileSourceRoot(gen.path)

// 4. Where Robolectric finds the linked resources.
def cfg = new File(project.build.testOutputDirectory, "com/android/tools/test_config.properties")
cfg.parentFile.mkdirs()
def props = new Properties()
props["android_merged_manifest"] = manifest.absolutePath
props["android_resource_apk"] = apk.absolutePath
props["android_merged_assets"] = assets.absolutePath
props["android_custom_package"] = appPackage
cfg.withWriter { props.store(it, null) }
