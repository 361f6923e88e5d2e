// Stand-in for the platform's runtime downloads and its build service: zips the runtime stand-ins
// (stubs/resources/stubs/runtime: python/python.exe, chrome-win/chrome.exe, director.py), lays the
// python and chrome zips into the app's data folders, and builds agents with director.py.
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

class Runtimes(private val workDir: File) {
    /** python.zip, chrome-win.zip and dependencies.zip; names ending in '/' are folders. */
    val zips = mapOf(
        "python.zip" to zip("python/", "python/python.exe"),
        "chrome-win.zip" to zip("chrome-win/", "chrome-win/chrome.exe"),
        "dependencies.zip" to zip("director.py"),
    )

    /** Changes whenever director.py does, so the app downloads dependencies.zip again. */
    val dependenciesVersion: String = MessageDigest.getInstance("SHA-256").digest(script("director.py"))
        .take(6).joinToString("") { "%02x".format(it) }

    private fun script(path: String): ByteArray =
        javaClass.getResourceAsStream("/stubs/runtime/$path")?.use { it.readBytes() } ?: error("stand-in $path is not on the classpath")

    private fun zip(vararg names: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipArchiveOutputStream(bytes).use { zip ->
            for (name in names) {
                val entry = ZipArchiveEntry(name)
                val folder = name.endsWith("/")
                entry.unixMode = (if (folder) UnixStat.DIR_FLAG else UnixStat.FILE_FLAG) or "755".toInt(8)
                zip.putArchiveEntry(entry)
                if (!folder) zip.write(script(name))
                zip.closeArchiveEntry()
            }
        }
        return bytes.toByteArray()
    }

    /** Puts python.zip and chrome-win.zip into both host data folders under $LOCALAPPDATA, where missing. */
    fun layOut() {
        val base = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotEmpty() } ?: return
        for (host in listOf("AgentDesktop", "AgentDesktopDev")) for (name in listOf("python.zip", "chrome-win.zip")) {
            val file = File(base, "$host/$name")
            if (file.exists()) continue
            file.parentFile.mkdirs()
            file.writeBytes(zips.getValue(name))
            println("stand-in: wrote $file")
        }
    }

    /**
     * Builds an agent as the platform does: writes the spec files next to director.py in a fresh
     * folder and runs `python3 director.py --config specs/basic.yaml`. Returns the built files
     * (agent.py first, then the spec files), or null when the build fails.
     */
    fun build(name: String, files: Map<String, String>): Map<String, ByteArray>? {
        val dir = File(workDir, name).apply { deleteRecursively(); mkdirs() }
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs(); writeText(text) } }
        File(dir, "director.py").writeBytes(script("director.py"))
        val log = File(dir, "director_log.txt")
        val ok = runCatching {
            val process = ProcessBuilder("python3", "director.py", "--config", "specs/basic.yaml")
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start()
            if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly().let { log.appendText("timed out\n"); false }
            else process.exitValue() == 0 && File(dir, "agent.py").length() > 0
        }.getOrElse { log.appendText("cannot run python3: ${it.message}\n"); false }
        if (!ok) {
            println("stand-in: build $name failed: " + log.readText().trim())
            return null
        }
        return linkedMapOf("agent.py" to File(dir, "agent.py").readBytes()) + files.mapValues { it.value.toByteArray() }
    }
}
