/*
 * Manages an application-data directory under the Windows local app data folder: it downloads
 * files, unpacks a dependencies zip into per-agent directories, writes agent source files, and
 * deletes directory trees. Every zip extraction reads "dependencies.zip" through
 * getDependenciesInputStream, which prefers a copy in the app-data directory over the bundled
 * classpath resource. downloadDependencies therefore has to download first, so its fresh archive
 * is the one extracted. Each zip entry goes through resolveZipEntry before anything is written.
 * getZipInfo and the public extractZipWithProgress together let a caller report one continuous
 * progress bar across several archives.
 */
package utils

import config.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Comparator
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream

object FileUtil {
    @JvmStatic
    fun getAppDataDir(): File {
        val localAppData = System.getenv("LOCALAPPDATA")
        val dir = Paths.get(localAppData, AppConfig.getHost().appDirName).toFile()
        dir.mkdirs()
        return dir
    }

    fun getPythonDir(): File {
        return File(getAppDataDir(), "python")
    }

    fun getChromeDir(): File {
        return File(getAppDataDir(), "chrome-win")
    }

    fun getAppFile(filename: String): File {
        return getAppDataDir().resolve(filename)
    }

    @JvmStatic
    fun hideFile(file: File) {
        try {
            val os = System.getProperty("os.name").lowercase()
            if (os.contains("win")) {
                // Gọi lệnh attrib để set file là hidden
                Runtime.getRuntime().exec(arrayOf("attrib", "+H", file.absolutePath)).waitFor()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun downloadDependencies(
        sourceHttp: String,
        onDone: () -> Unit
    ) {
        // onDone runs only after every agent directory has been extracted, and getOrThrow rethrows
        // any download or extraction failure to the caller. listFiles returns null when the
        // directory cannot be read, which the safe call turns into no extraction.
        runCatching {
            // Tải file về thư mục app data
            val dependenciesZip = getAppDataDir().resolve("dependencies.zip")
            downloadFile(sourceHttp, dependenciesZip.toPath())

            // Giải nén vào từng thư mục task
            val taskDirs = getAppDataDir().listFiles { file -> isAgentDir(file) }
            taskDirs?.forEach { extractZipWithProgress(it) }
            onDone()
        }.getOrThrow()
    }

    suspend fun downloadAndBuildAgent(
        isDebug: Boolean,
        agentDirName: String,
        files: Map<String, String>?
    ) {
        // Nothing is downloaded when the directory already exists, unless isDebug forces a rebuild
        // over it.
        val agentDir = File(getAppDataDir(), agentDirName)

        if (isDebug || !agentDir.exists()) {
            val tasksPath = getAppDataDir().toPath()
            val taskDirPath = createDirectoryIn(tasksPath, agentDirName)

            // Giải nén dependencies.zip vào thư mục task
            extractZipWithProgress(taskDirPath.toFile())

            // Download all files from the map (key: relative save path, value: download URL)
            files?.forEach { (relativeSavePath, downloadUrl) ->
                // Download file from URL to a temporary location
                val tempFile = Paths.get(System.getProperty("java.io.tmpdir"), "temp_${agentDirName}", relativeSavePath)
                Files.createDirectories(tempFile.parent)
                downloadFile(downloadUrl, tempFile)

                // Move to final position with relative directory structure preserved
                val targetFilePath = taskDirPath.resolve(relativeSavePath)
                Files.createDirectories(targetFilePath.parent)
                // REPLACE_EXISTING lets a debug rebuild overwrite files left by an earlier build.
                Files.move(tempFile, targetFilePath, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    fun buildAgent(
        agentDirName: String,
        files: Map<String, String>?
    ): Boolean {
        return try {
            val tasksPath = getAppDataDir().toPath()
            val taskDirPath = createDirectoryIn(tasksPath, agentDirName)

            // Giải nén dependencies.zip vào thư mục task
            try {
                extractZipWithProgress(taskDirPath.toFile())
            } catch (e: Exception) {
                e.printStackTrace()
                println("Error extracting dependencies: ${e.message}")
                return false
            }
            // One bad entry does not stop the loop. Every key is attempted and its error recorded,
            // and the method fails only after all of them have been tried.
            var errorFiles = mutableListOf<String>()
            // Tạo các file từ map (key: relative save path, value: file content)
            // Example: "a/b/c/a.py" -> saves to taskDirPath/a/b/c/a.py
            if (files != null && files.isNotEmpty()) {
                files?.forEach { (relativeSavePath, fileContent) ->
                    try {
                        // Parse relative path into directory and filename
                        // Example: "a/b/c/a.py" -> dir: "a/b/c", filename: "a.py"
                        val pathParts = relativeSavePath.split("/")
                        // A key without slashes, such as "main.py", gives one part, so dirParts is
                        // empty and the file lands directly in the task directory.
                        val filename = pathParts.last()
                        val dirParts = pathParts.dropLast(1)

                        // Create directory structure if needed
                        val targetDir = if (dirParts.isNotEmpty()) {
                            val dirPath = dirParts.fold(taskDirPath) { path, dir ->
                                path.resolve(dir)
                            }
                            Files.createDirectories(dirPath)
                            dirPath
                        } else {
                            taskDirPath
                        }

                        // Write file content
                        val targetFilePath = targetDir.resolve(filename)

                        // Đảm bảo thư mục cha đã tồn tại
                        Files.createDirectories(targetFilePath.parent)

                        // Non-empty content is written as UTF-8 and replaces any existing file.
                        if (fileContent.isNotEmpty()) {
                            Files.write(targetFilePath, fileContent.toByteArray())
                        } else {
                            // Files.createFile throws if the file already exists, so an old file
                            // is deleted first; the result is always a zero-length file.
                            if (Files.exists(targetFilePath)) {
                                Files.delete(targetFilePath)
                            }

                            Files.createFile(targetFilePath)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val errorMsg = "Error creating file for key: $relativeSavePath, error: ${e.message}"
                        println(errorMsg)
                        errorFiles.add(errorMsg)
                    }
                }
                if (errorFiles.isNotEmpty()) {
                    println("Failed to create ${errorFiles.size} file(s)")
                    return false
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            println("Error in downloadAndBuildAgent: ${e.message}")
            false
        }
    }

    private fun getDependenciesInputStream(filename: String): java.io.InputStream {
        // An external copy, such as the one written by downloadDependencies, takes priority over
        // the bundled resource. The caller owns the returned stream, and the
        // ZipArchiveInputStream.use blocks close it.
        val externalFile = getAppDataDir().resolve(filename)

        return if (externalFile.exists()) {
            FileInputStream(externalFile)
        } else {
            // Đọc từ resources (đảm bảo phải truyền relative path như "dependencies.zip")
            Thread.currentThread().contextClassLoader.getResourceAsStream(filename)
                ?: throw IllegalStateException("Resource not found: $filename")
        }
    }

    /**
     * Matches any directory whose name contains "_agent_" anywhere, for example "run_agent_2".
     */
    private fun isAgentDir(file: File) = file.isDirectory && file.name.contains("_agent_")

    private fun extractZipWithProgress(agentDir: File) {
        // Xử lý dependencies.zip
        val dependenciesStream = getDependenciesInputStream("dependencies.zip")
        extractZipWithProgress(dependenciesStream, agentDir)
    }

    private fun extractZipWithProgress(inputStream: java.io.InputStream, targetDir: File) {
        // Entries are written in stream order, and existing files are truncated and overwritten.
        // copyTo stops at the end of the current entry, because the zip stream returns -1 there
        // rather than at the end of the archive. If resolveZipEntry throws, the whole extraction
        // aborts, and entries already written stay on disk.
        ZipArchiveInputStream(inputStream).use { zipInput ->
            var entry: ZipArchiveEntry?

            while (zipInput.nextZipEntry.also { entry = it } != null) {
                val currentEntry = entry!!
                val outputFile = resolveZipEntry(targetDir, currentEntry.name)

                if (currentEntry.isDirectory) {
                    outputFile.mkdirs()
                } else {
                    outputFile.parentFile?.mkdirs()
                    FileOutputStream(outputFile).use { output ->
                        zipInput.copyTo(output)
                    }
                }
            }
        }
    }
    
    suspend fun downloadFile(
        url: String,
        outputPath: Path,
    ) {
        // An error status throws, so no error page is written in the file's place.
        io.ktor.client.HttpClient(io.ktor.client.engine.cio.CIO) { expectSuccess = true }.use { client ->
            val response = client.prepareRequest {
                url(url)
                method = io.ktor.http.HttpMethod.Get
            }.execute()

            // The whole body is held in memory before being written. Files.write creates or
            // truncates the target, but its parent directory must already exist.
            val bytes = response.call.body<ByteArray>()
            Files.write(outputPath, bytes)
        }
    }
    
    private fun resolveZipEntry(targetDir: File, entryName: String): File {
        val outputFile = File(targetDir, entryName)
        // Canonical paths resolve ".." and symlinks before comparing. With target /t, entry "../x"
        // becomes /x, which does not start with /t, so the entry is rejected. Path.startsWith
        // compares whole name elements, so /t2 does not count as inside /t.
        val basePath = targetDir.canonicalFile.toPath()
        if (!outputFile.canonicalFile.toPath().startsWith(basePath)) {
            throw IOException("Zip entry is outside of the target directory: $entryName")
        }
        return outputFile
    }

    private fun createDirectoryIn(parentPath: Path, name: String): Path {
        val dirPath = parentPath.resolve(name)
        // Does not fail if the directory already exists, so repeated builds reuse it.
        Files.createDirectories(dirPath)
        return dirPath
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deleteRecursively(file: File) {
        // A missing path or a plain file is left untouched.
        if (file.exists() && file.isDirectory) {
            Files.walk(file.toPath())
                .sorted(Comparator.reverseOrder())
                .forEach { path -> deleteFile(path) }
        }
    }

    private fun deleteFile(path: Path) {
        try {
            // Failures are only printed, so the walk continues and can leave part of the tree
            // behind.
            Files.delete(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    data class TotalProgress(val totalFiles: Int, val totalBytes: Long)
    /**
     * currentFile and currentBytes are cumulative across archives: they include the offsets the
     * caller passes to extractZipWithProgress, while the totals are whatever the caller supplies.
     */
    data class UnzipProgress(
        val currentFile: Int,
        val totalFiles: Int,
        val currentBytes: Long,
        val totalBytes: Long,
        val message: String
    )

    data class ZipInfo(val fileCount: Int, val totalSize: Long)

    data class ExtractProgress(val filesProcessed: Int, val bytesProcessed: Long)

    fun getZipInfo(zipFileName: String): ZipInfo {
        /**
         * Reads the entire archive without extracting it. Like the extraction below, it counts
         * only non-directory entries, and it sums their declared sizes.
         */
        val inputStream = getDependenciesInputStream(zipFileName)
        
        var fileCount = 0
        var totalSize = 0L
        
        ZipArchiveInputStream(inputStream).use { zis ->
            var entry: ZipArchiveEntry?
            while (zis.nextZipEntry.also { entry = it } != null) {
                val currentEntry = entry!!
                if (!currentEntry.isDirectory) {
                    fileCount++
                    totalSize += currentEntry.size
                }
            }
        }
        
        return ZipInfo(fileCount, totalSize)
    }

    fun extractZipWithProgress(
        zipFileName: String,
        agentDir: File,
        fileOffset: Int,
        byteOffset: Long,
        totalFiles: Int,
        totalBytes: Long,
        onProgress: (UnzipProgress) -> Unit
    ): ExtractProgress {
        // The offsets let several archives share one progress range. If an earlier archive
        // returned 10 files and 5000 bytes, passing fileOffset 10 and byteOffset 5000 makes this
        // archive's first finished file report 11. The returned ExtractProgress holds only this
        // archive's counts, which the caller adds to the offsets for the next call.
        val inputStream = getDependenciesInputStream(zipFileName)
        
        var filesProcessed = 0
        var bytesProcessed = 0L
        ZipArchiveInputStream(inputStream).use { zis ->
            var entry: ZipArchiveEntry?
            while (zis.nextZipEntry.also { entry = it } != null) {
                val currentEntry = entry!!
                val outputFile = resolveZipEntry(agentDir, currentEntry.name)
                if (currentEntry.isDirectory) {
                    outputFile.mkdirs()
                } else {
                    outputFile.parentFile?.mkdirs()
                    FileOutputStream(outputFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var currentFileBytes = 0L
                        val currentFileSize = currentEntry.size
                        while (zis.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            currentFileBytes += bytesRead
                            bytesProcessed += bytesRead
                            
                            // Update progress mỗi 1MB hoặc khi hoàn thành file
                            if (currentFileBytes % 1048576 == 0L || currentFileBytes == currentFileSize) {
                                onProgress(
                                    UnzipProgress(
                                        fileOffset + filesProcessed,
                                        totalFiles,
                                        byteOffset + bytesProcessed,
                                        totalBytes,
                                        "ziping: ${currentEntry.name}"
                                    )
                                )
                            }
                        }
                    }
                    // The runtimes' programs must also start where files need the execute bit.
                    if (currentEntry.name.endsWith(".exe")) outputFile.setExecutable(true)
                    // The file count increases only after the file is fully written, so the
                    // "Finish" event reports it as done.
                    filesProcessed++
                    onProgress(
                        UnzipProgress(
                            fileOffset + filesProcessed,
                            totalFiles,
                            byteOffset + bytesProcessed,
                            totalBytes,
                            "Finish: ${currentEntry.name}"
                        )
                    )
                }
            }
        }
        
        return ExtractProgress(filesProcessed, bytesProcessed)
    }

    /**
     * Xác định MIME type từ phần mở rộng của tệp
     */
    @JvmStatic
    fun getMimeType(file: File): String {
        // The extension is lowercased, so "PHOTO.PNG" maps to image/png; any other extension, or
        // none, falls back to image/jpeg.
        val extension = file.extension.lowercase()
        return when (extension) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "webp" -> "image/webp"
            else -> "image/jpeg" // Loại mặc định
        }
    }
}
