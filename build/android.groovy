// Android build steps for Maven (run by gmavenplus in generate-sources):
// 1. unpacks each AAR dependency and puts its classes on the class paths;
// 2. packages the app's and the libraries' resources with Debian's aapt, ids pinned by res/values/public.xml,
//    checks them against the committed R.java, and writes the libraries' R classes;
// 3. writes the test_config.properties that Robolectric reads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.*
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry

def base = project.basedir
def out = new File(project.build.directory)
def work = new File(out, 'android')
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def run = { List cmd ->
    def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    def text = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$text")
    text
}
def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

// AARs: classes (merged with libs/*.jar) onto the class paths; res, manifests and R.txt kept for below.
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'aar'
handler.language = 'java'
def aars = []
def androidAll = null
project.artifacts.each { a ->
    if (a.artifactId == 'android-all') androidAll = a.file
    if (a.type != 'aar') return
    def dir = new File(work, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir()
        unzip(a.file, dir)
        def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
        def merged = new File(dir, 'merged.jar')
        def seen = [] as Set
        new ZipOutputStream(merged.newOutputStream()).withCloseable { zo ->
            ([new File(dir, 'classes.jar')] + libs).findAll { it.exists() }.each { jar ->
                new ZipFile(jar).withCloseable { z ->
                    z.entries().each { e ->
                        if (e.directory || !seen.add(e.name)) return
                        zo.putNextEntry(new ZipEntry(e.name))
                        zo << z.getInputStream(e)
                        zo.closeEntry()
                    }
                }
            }
        }
        new File(dir, '.done').text = 'ok'
    }
    a.file = new File(dir, 'merged.jar')
    a.artifactHandler = handler
    aars << dir
}

// Framework attributes aapt knows (API 29); library res lose the newer android: attrs they name.
def knownFile = new File(work, 'framework-attrs.txt')
if (!knownFile.exists()) {
    work.mkdirs()
    def names = (run(['aapt', 'dump', 'resources', frameworkRes]) =~ /spec resource 0x01\w+ android:attr\/(\w+)/).collect { it[1] }
    knownFile.text = names.join('\n')
}
def known = knownFile.readLines() as Set
def cleanXml = { String text ->
    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/\s*<attr name="android:(\w+)"[^>]*\/>/) { all, n -> n in known ? all : '' }
    text = text.replaceAll(/(?s)\s*<item name="android:(\w+)">.*?<\/item>/) { all, n -> n in known ? all : '' }
    text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> n in known ? all : '' }
}
def libRes = []
def libR = []   // [package, R.txt]
aars.each { dir ->
    def res = new File(dir, 'res')
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    def rtxt = new File(dir, 'R.txt')
    if (pkg && rtxt.exists() && rtxt.text.trim()) libR << [pkg, rtxt]
    if (!res.exists() || !res.list()) return
    def clean = new File(dir, 'res-clean')
    if (!new File(dir, '.res-done').exists()) {
        clean.deleteDir()
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def dest = new File(clean, res.toPath().relativize(f.toPath()).toString())
            dest.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) dest.setText(cleanXml(f.getText('UTF-8')), 'UTF-8') else Files.copy(f.toPath(), dest.toPath())
        }
        new File(dir, '.res-done').text = 'ok'
    }
    libRes << clean
}

// Manifest: the app's, plus each library's permissions and application components.
def parser = { File f -> new groovy.xml.XmlParser(false, false).parse(f) }
def app = parser(new File(base, 'src/main/AndroidManifest.xml'))
def application = app.application[0]
aars.each { dir ->
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!mf.exists()) return
    def lib = parser(mf)
    def pkg = lib.'@package'
    lib.'uses-permission'.each { p ->
        if (!app.'uses-permission'.any { it.'@android:name' == p.'@android:name' }) app.append(p)
    }
    lib.application[0]?.children()?.each { c ->
        def name = c.'@android:name'
        if (name?.startsWith('.')) c.attributes()['android:name'] = name = pkg + name
        def same = application.children().find { it.name() == c.name() && it.'@android:name' == name }
        if (same) c.'meta-data'.each { m -> if (!same.'meta-data'.any { it.'@android:name' == m.'@android:name' }) same.append(m) }
        else application.append(c)
    }
}
def stripTools
stripTools = { node ->
    node.attributes().keySet().removeAll { it.toString().startsWith('tools:') || it.toString() == 'xmlns:tools' }
    node.children().each { if (it instanceof groovy.util.Node) stripTools(it) }
}
stripTools(app)
def sw = new StringWriter()
new groovy.xml.XmlNodePrinter(new PrintWriter(sw)).print(app)
def mergedManifest = new File(work, 'AndroidManifest.xml')
mergedManifest.text = sw.toString().replace('${applicationId}', 'com.example')

// aapt: the app's res first (it wins a clash), then each library's in dependency order.
def apk = new File(work, 'resources.ap_')
def symbols = new File(work, 'symbols')
def genR = new File(work, 'aapt-r')
[symbols, genR].each { it.deleteDir(); it.mkdirs() }
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-crunch', '-M', mergedManifest, '-I', frameworkRes,
           '-F', apk, '-m', '-J', genR, '--output-text-symbols', symbols, '-S', new File(base, 'src/main/res')]
libRes.each { cmd += ['-S', it] }
run(cmd)

def finalIds = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def m = l =~ /^int (\w+) (\w+) (0x\w+)$/
    if (m) finalIds["${m[0][1]}/${m[0][2]}"] = m[0][3]
}
// The committed R.java keeps its numbers: aapt must have given each resource the same id.
def rJava = new File(base, 'src/main/java/com/example/R.java').text
def type = null
rJava.eachLine { l ->
    def c = l =~ /class (\w+) \{/
    if (c && c[0][1] != 'R') type = c[0][1]
    def f = l =~ /int (\w+) = (\d+);/
    if (f) {
        def want = String.format('0x%08x', Long.parseLong(f[0][2]))
        if (finalIds["$type/${f[0][1]}"] != want)
            throw new RuntimeException("R.java: $type/${f[0][1]} is $want, aapt gave ${finalIds["$type/${f[0][1]}"]}")
    }
}

// Library R classes, with exactly the fields of each library's R.txt and the final ids.
def frameworkAttr = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
def attrId = { String child ->
    if (child.startsWith('android_')) return frameworkAttr.getField(child.substring(8)).getInt(null) as long
    def id = finalIds["attr/$child"]
    id == null ? null : Long.decode(id)
}
def libRDir = new File(out, 'generated-sources/library-r')
libRDir.deleteDir()
libR.each { pkg, rtxt ->
    def lines = rtxt.readLines()
    def classes = [:].withDefault { [] }
    lines.eachWithIndex { l, i ->
        def arr = l =~ /^int\[\] styleable (\w+) \{(.*)\}$/
        if (arr) {
            def name = arr[0][1]
            def n = arr[0][2].split(',')*.trim().findAll { it }.size()
            def kids = lines.subList(i + 1, Math.min(lines.size(), i + 1 + n)).collect { it.split(' ') }
                .findAll { it.size() == 4 && it[1] == 'styleable' && it[2].startsWith(name + '_') }
                .collect { it[2].substring(name.length() + 1) }
            def pairs = kids.collect { [it, attrId(it)] }.sort { it[1] }
            classes['styleable'] << "public static final int[] $name = { ${pairs.collect { String.format('0x%08x', it[1]) }.join(', ')} };"
            pairs.eachWithIndex { p, k -> classes['styleable'] << "public static final int ${name}_${p[0]} = $k;" }
            return
        }
        def m = l =~ /^int (\w+) (\w+) \S+$/
        if (m && m[0][1] != 'styleable') {
            def id = finalIds["${m[0][1]}/${m[0][2]}"]
            if (id) classes[m[0][1]] << "public static final int ${m[0][2]} = $id;"
        }
    }
    def f = new File(libRDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package $pkg;\npublic final class R {\n" + classes.collect { t, fields ->
        "  public static final class $t {\n" + fields.collect { "    $it\n" }.join('') + "  }\n"
    }.join('') + "}\n"
}

// Robolectric reads these from the test class path.
def cfg = new File(out, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${mergedManifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\nandroid_custom_package=com.example\n"
log.info("android: ${aars.size()} AARs, ${libRes.size()} res dirs, ${libR.size()} library R classes")
