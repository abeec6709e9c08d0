// Runs in gmavenplus at `initialize` (dependencies already resolved).
// 1. Every resolved AAR: unzip once to target/aar/<g>_<a>_<v>/; an artifact typed aar is pointed at its
//    classes.jar and given the "jar" handler, so kotlinc, kapt, javac and surefire all see it.
// 2. aapt2: compile each AAR's res/ and src/main/res, link against Debian's framework-res.apk, write
//    R.java for the app package and (same ids) for every AAR package, and a resources .ap_ for Robolectric.
// 3. Write com/android/tools/test_config.properties for Robolectric's binary resource mode.
// 4. Relocate kotlin-android-extensions (built for kotlin-compiler-embeddable) to the unshaded
//    com.intellij packages that kotlin-maven-plugin's compiler uses.
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.ArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

File target = new File(project.build.directory)
String appPackage = project.properties['android.package']
String frameworkRes = project.properties['android.framework.res']

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).inheritIO().start()
    if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.join(' '))
}

// ---- 1. AARs. Untyped references were seeded as .jar by seed-pom.xml; a dependency declared
//         <type>aar</type> (e.g. Robolectric's androidx.test:monitor) gets its classes.jar swapped in here.
ArtifactHandler jarHandler = session.container.lookup(ArtifactHandler, 'jar')
// Maven mediates g:a:jar and g:a:aar references separately (and nearest-wins): keep only the highest
// version of each library, as Gradle would, so e.g. fragment 1.0.0 (jar-typed) and 1.3.6 (aar-typed) don't both load.
def best = [:]
project.artifacts.each { a ->
    def k = "${a.groupId}:${a.artifactId}:${a.classifier ?: ''}"
    if (!best[k] || new ComparableVersion(a.version) > new ComparableVersion(best[k].version)) best[k] = a
}
def keep = new LinkedHashSet(project.artifacts.findAll { best.values().any { b -> b.is(it) } })
(project.artifacts - keep).each { log.info("dropped ${it}: a higher version of it is on the class path") }
project.artifacts = keep
def libs = []
project.artifacts.each { a ->
    File aar = a.type == 'aar' ? a.file : new File(a.file.parentFile, a.file.name.replaceFirst(/\.jar$/, '.aar'))
    if (!aar.name.endsWith('.aar') || !aar.exists()) return
    File dir = new File(target, "aar/${a.groupId}_${a.artifactId}_${a.version}")
    if (!dir.exists()) {
        new ZipFile(aar).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                if (e.name in ['classes.jar', 'AndroidManifest.xml', 'R.txt'] || e.name.startsWith('res/')) {
                    File f = new File(dir, e.name)
                    f.parentFile.mkdirs()
                    f.bytes = z.getInputStream(e).bytes
                }
                if (e.name.startsWith('libs/')) log.warn("${a}: ${e.name} inside the AAR is not put on the class path")
            }
        }
        File cj = new File(dir, 'classes.jar')
        if (!cj.exists()) new JarOutputStream(new FileOutputStream(cj)).close()
    }
    if (a.type == 'aar') {
        a.file = new File(dir, 'classes.jar')
        a.artifactHandler = jarHandler
    }
    String pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    libs << [pkg: pkg, res: new File(dir, 'res'), name: dir.name]
}

// ---- 2. aapt2 compile + link
File work = new File(target, 'android')
File rDir = new File(target, 'generated-sources/r')
work.mkdirs()
def overlays = []
libs.reverse().each { l ->   // dependencies first, so a library can override what it depends on
    if (l.res.directory && l.res.list().length > 0) {
        File zip = new File(work, "${l.name}.zip")
        if (!zip.exists()) run(['aapt2', 'compile', '--dir', l.res.path, '-o', zip.path])
        overlays << zip
    }
}
File appZip = new File(work, 'app.zip')
run(['aapt2', 'compile', '--dir', new File(project.basedir, 'src/main/res').path, '-o', appZip.path])
overlays << appZip
File manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
File apk = new File(work, 'resources.ap_')
rDir.deleteDir()
rDir.mkdirs()
File rTxt = new File(work, 'R.txt')
def link = ['aapt2', 'link', '-o', apk.path, '-I', frameworkRes, '--manifest', manifest.path,
            '--auto-add-overlay', '--no-version-vectors', '--java', rDir.path, '--output-text-symbols', rTxt.path,
            '--custom-package', appPackage, '--extra-packages', project.properties['android.extra.packages']]
File stableIds = new File(project.basedir, 'src/main/stable-ids.txt')
if (stableIds.exists()) link += ['--stable-ids', stableIds.path]
overlays.each { link += ['-R', it.path] }
if (new File(project.basedir, 'src/main/assets').directory) link += ['-A', new File(project.basedir, 'src/main/assets').path]
run(link)
// Library R classes, as AGP makes them: each AAR package gets only the symbols of its own R.txt,
// with the ids of the app's final table (non-final fields, like AGP's).
def ids = [:]
rTxt.eachLine { l -> def m = l =~ /^(\S+) (\S+) (\S+) (.*)$/; if (m) ids["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]] }
libs.findAll { it.pkg != appPackage }.groupBy { it.pkg }.each { pkg, ls ->
    def byType = new TreeMap()
    ls.each { l ->
        File t = new File(l.res.parentFile, 'R.txt')
        if (t.exists()) t.eachLine { line ->
            def m = line =~ /^\S+ (\S+) (\S+) /
            if (m && ids["${m[0][1]} ${m[0][2]}"]) byType.get(m[0][1], new TreeMap())[m[0][2]] = ids["${m[0][1]} ${m[0][2]}"]
        }
    }
    if (!byType) return
    def sb = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    byType.each { type, fields ->
        sb << "  public static final class ${type} {\n"
        fields.each { name, v -> sb << "    public static ${v[0]} ${name} = ${v[1].replace('{', '{ ').replace('}', ' }')};\n" }
        sb << "  }\n"
    }
    File out = new File(rDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = sb << "}\n"
}
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs/java').path)

// ---- 2b. kapt input: src/main/java minus the project's own copies of Dagger output (files using
//          dagger.internal), so kapt's javac does not see them and report "duplicate class"; the
//          keep-project-factories execution then deletes kapt's copies before kotlinc/javac run.
File kaptSrc = new File(target, 'kapt-src')
kaptSrc.deleteDir()
File mainJava = new File(project.build.sourceDirectory)
mainJava.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name.endsWith('.java') && f.text.contains('dagger.internal.')) return
    File mirror = new File(kaptSrc, mainJava.toPath().relativize(f.toPath()).toString())
    mirror.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(mirror.toPath(), f.toPath())
}

// ---- 3. Robolectric build-system properties
File tc = new File(target, 'test-classes/com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_merged_manifest=${manifest.absolutePath}\n" +
          "android_resource_apk=${apk.absolutePath}\n" +
          "android_custom_package=${appPackage}\n"

// ---- 4. kotlin-android-extensions, relocated for kotlin-maven-plugin
String kotlinVersion = project.properties['kotlin.version']
File kaeOut = new File(target, "kae/kotlin-android-extensions-${kotlinVersion}.jar")
if (!kaeOut.exists()) {
    def repo = session.container.lookup(org.eclipse.aether.RepositorySystem)
    def req = new org.eclipse.aether.resolution.ArtifactRequest(
        new org.eclipse.aether.artifact.DefaultArtifact("org.jetbrains.kotlin:kotlin-android-extensions:${kotlinVersion}"),
        project.remoteProjectRepositories, null)
    File kae = repo.resolveArtifact(session.repositorySession, req).artifact.file
    def remapper = new Remapper() {
        @Override
        String map(String name) {
            name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name
        }
    }
    kaeOut.parentFile.mkdirs()
    new JarOutputStream(new FileOutputStream(kaeOut)).withCloseable { jos ->
        new ZipFile(kae).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                byte[] bytes = z.getInputStream(e).bytes
                if (e.name.endsWith('.class')) {
                    ClassWriter cw = new ClassWriter(0)
                    new ClassReader(bytes).accept(new ClassRemapper(cw, remapper), 0)
                    bytes = cw.toByteArray()
                }
                jos.putNextEntry(new JarEntry(e.name))
                jos.write(bytes)
                jos.closeEntry()
            }
        }
    }
}
