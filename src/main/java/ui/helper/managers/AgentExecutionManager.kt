/*
 * Launches the bundled Python interpreter on a script in a working directory and turns each
 * finished file artifact into a chat message. The two script runners share one pattern: they clear
 * director_log.txt, build an environment in a fixed order where later maps override earlier ones,
 * start the process, register it with ProcessManager under the caller's id, and drain stdout and
 * stderr together. Once both streams end, they append the output to the log, wait for the exit
 * code and hand code, stdout and stderr to the callback. sendArtifactMessages stores each recently
 * changed artifact as a file message and then passes it to a callback.
 */
package ui.helper.managers

import com.alibaba.fastjson.JSONObject
import config.AppConfig
import config.SettingSharedPreferences
import db.MessageDbHelper
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import model.agent.AgentSchedule
import model.system.LLModel
import model.websocket.Content
import model.websocket.ReceiveMessage
import repository.HttpRepository
import utils.FileUtil
import utils.ProcessManager

/**
 * All the helpers live in the companion object, so they use no instance state and can be called
 * without constructing the manager.
 */
class AgentExecutionManager(private val repository: HttpRepository) {

    companion object {
        /**
         * Runs a Python script in [directory] with the given environment maps,
         * logging its output to director_log.txt.
         */
        suspend fun executePythonScript(
            processId:String,
            baseEnv: Map<String, String>,
            extraEnv: Map<String, String>,
            execSetting: Map<String, String>,
            directory: File,
            scriptPath: String,
            callback: (result: Int, stdout: String, errout: String) -> Unit,
        ) {
            // Process start, stream reads and waitFor all block, so they run on the IO dispatcher,
            // and the callback runs there too.
            withContext(Dispatchers.IO) {
                val logFile = File(directory, "director_log.txt")
                // Each run empties an existing log, so the file holds only the latest run. This
                // step sits outside the try, so a failure here reaches the caller and not the
                // callback.
                if (!logFile.exists()) logFile.createNewFile() else logFile.writeText("")
                try {
                    val appDir = FileUtil.getPythonDir()
                    val pythonExe = File(appDir, "python.exe").absolutePath
                    val cacertPath = File(appDir, "\\Lib\\site-packages\\certifi\\cacert.pem").absolutePath

                    val processBuilder = ProcessBuilder()
                    // The map starts as a copy of this JVM's environment, so the child inherits
                    // every variable not overridden below.
                    val env = processBuilder.environment()
                    env["PYTHONIOENCODING"] = "utf-8"
                    env["SSL_CERT_FILE"] = cacertPath
                    // Order decides precedence: execSetting, then baseEnv, then extraEnv, each
                    // able to replace the encoding and certificate values. If baseEnv and extraEnv
                    // both set the same key, extraEnv's value is the one the child sees.
                    if (execSetting.isNotEmpty()) {
                        env.putAll(execSetting)
                    }
                    env.putAll(baseEnv)
                    env.putAll(extraEnv)
                    processBuilder.command(pythonExe, scriptPath)
                        .directory(directory)
                        .redirectError(ProcessBuilder.Redirect.PIPE)
                        .redirectOutput(ProcessBuilder.Redirect.PIPE)
                    val process = processBuilder.start()
                    ProcessManager.registerProcess(processId, process)
                    // Both streams are decoded as UTF-8, matching the PYTHONIOENCODING set for the
                    // child.
                    val reader = BufferedReader(InputStreamReader(process.inputStream, Charset.forName("utf-8")), 8192)
                    val errorReader = BufferedReader(InputStreamReader(process.errorStream, Charset.forName("utf-8")), 8192)
                    // stderr is drained beside stdout, so a child writing much to stderr can't stall.
                    val erroutRead = async { errorReader.use { it.readText() } }
                    // readText returns only once the child closes stdout, which usually means it
                    // has exited.
                    val stdout = reader.use { it.readText() }
                    val errout = erroutRead.await()
                    // The log is written only after both streams end, with all of stdout before
                    // all of stderr and nothing interleaved.
                    logFile.appendText(stdout)
                    logFile.appendText(errout)
                    // waitFor runs after the streams are drained and yields the exit code that the
                    // callback reports.
                    val result = process.waitFor()
                    process.outputStream.close()
                    callback(result, stdout, errout)
                    return@withContext
                } catch (e: Exception) {
                    logFile.appendText("Process Error:\n${e.localizedMessage}")
                    callback(-1, "", "Process Error:\n${e.localizedMessage}")
                    return@withContext
                }
            }
        }

        /**
         * Runs a build script with agent and LLM environment variables,
         * logging its output to director_log.txt.
         */
        suspend fun executeBuildScript(
            processId:String,
            accessToken: String,
            buildEnv: Map<String, String>?,
            directory: File,
            scriptPath: String,
            args: List<String>,
            callback: (result: Int, stdout: String, errout: String) -> Unit,
        ) {
            withContext(Dispatchers.IO) {
                val logFile = File(directory, "director_log.txt")
                if (!logFile.exists()) logFile.createNewFile() else logFile.writeText("")
                try {
                    val appDir = FileUtil.getPythonDir()
                    val pythonExe = File(appDir, "python.exe").absolutePath
                    val cacertPath = File(appDir, "\\Lib\\site-packages\\certifi\\cacert.pem").absolutePath

                    val processBuilder = ProcessBuilder()
                    val env = processBuilder.environment()
                    // Fixed agent variables go in first, so every later assignment, and buildEnv
                    // last of all, can override them.
                    env.putAll(
                        mapOf(
                            "DIRECTOR_ENV" to "EVAL",
                            "AGENT_ACCESS_TOKEN" to accessToken,
                            "AGENTICS_LLM_URL" to AppConfig.getHost().url
                        )
                    )
                    env["PYTHONIOENCODING"] = "utf-8"
                    // PYTHONUTF8=1 switches Python to UTF-8 mode, and PYTHONLEGACYWINDOWSSTDIO=0
                    // keeps the console streams from using the legacy Windows encoding.
                    env["PYTHONUTF8"] = "1"
                    env["PYTHONLEGACYWINDOWSSTDIO"] = "0"
                    env["SSL_CERT_FILE"] = cacertPath
                    // The default passed here is a serialized empty LLModel, so a missing setting
                    // parses to a model with an empty name.
                    val llmModelStr = SettingSharedPreferences.getSetting(
                        "sp_customized", JSONObject.toJSONString(
                            LLModel()))
                    // Malformed JSON falls back to a fresh LLModel instead of failing the run.
                    val model = kotlin.runCatching {
                        JSONObject.parseObject(llmModelStr, LLModel::class.java)
                    }.getOrElse {
                        LLModel()
                    }
                    // An empty name means no customized model: the default setting is a serialized
                    // empty LLModel, and unparseable JSON falls back to one too. In that case the
                    // OpenRouter variables point at the app host and reuse the token as the key.
                    if (model.name.isNotEmpty()) {
                        env.putAll(model.getLLModelEnvs())
                    } else {
                        env["OPENROUTER_API_BASE"] = AppConfig.getHost().url
                        env["OPENROUTER_API_KEY"] = accessToken
                    }
                    // buildEnv is applied after the model variables, so it can replace any of
                    // them.
                    if (buildEnv != null) env.putAll(buildEnv)
                    // The argument list is the interpreter, then the script, then args in order.
                    // For example, args ["--x"] gives [python.exe, scriptPath, --x].
                    val argumentList: MutableList<String> = mutableListOf(pythonExe, scriptPath).also {
                        it.addAll(args)
                    }
                    val process = processBuilder.command(argumentList)
                        .directory(directory)
                        .redirectError(ProcessBuilder.Redirect.PIPE)
                        .redirectOutput(ProcessBuilder.Redirect.PIPE)
                        .start()
                    ProcessManager.registerProcess(processId, process)
                    val reader = BufferedReader(
                        InputStreamReader(process.inputStream, Charset.forName("utf-8")), 8192
                    )
                    val errorReader = BufferedReader(
                        InputStreamReader(process.errorStream, Charset.forName("utf-8")), 8192
                    )
                    val erroutRead = async { errorReader.use { it.readText() } }
                    val stdout = reader.use { it.readText() }
                    val errout = erroutRead.await()
                    logFile.appendText(stdout)
                    logFile.appendText(errout)
                    val result = process.waitFor()
                    process.outputStream.close()
                    callback(result, stdout, errout)
                    return@withContext
                } catch (e: Exception) {
                    logFile.appendText("Process Error:\n${e.localizedMessage}")
                    callback(-1, "", "Process Error:\n${e.localizedMessage}")
                    return@withContext
                }
            }
        }

        /**
         * Saves and dispatches a file message for each artifact modified within the last minute.
         */
        fun sendArtifactMessages(schedule: AgentSchedule, directory: File, callback: (receiveMessage:ReceiveMessage) -> Unit) {
            val artifacts = schedule.artifacts
            // A null or empty artifact list sends nothing.
            if (artifacts.isNullOrEmpty()) return
            for (fileName in schedule.artifacts) {
                // File.resolve places relative names under directory, while an absolute name is
                // used as it stands.
                val targetFile = directory.resolve(fileName)
                // The existence check short-circuits, so a missing file is skipped without reading
                // its time. Because of abs, times up to 60 s in the future count too. A file
                // modified 30 s ago gives 30000 ≤ 60000 and is sent, while one modified 90 s ago
                // is not.
                val isRecentChange = targetFile.exists() &&
                        abs(targetFile.lastModified() - System.currentTimeMillis()) <= 60000

                if (isRecentChange) {
                    // A fresh random id per artifact keeps repeated calls from producing duplicate
                    // message ids.
                    val messageUUID = UUID.randomUUID().toString()
                    // url carries the name as listed, not the resolved path, and the timestamp is
                    // in seconds (milliseconds divided by 1000).
                    val receiveMessage = ReceiveMessage(
                        id = messageUUID,
                        msg_type = "file",
                        content = Content(
                            text = "📦 $fileName",
                            isLocal = true,
                            url = fileName,
                        ),
                        timestamp = System.currentTimeMillis()/1000,
                    )
                    // The message is stored before the callback runs, so the saved record already
                    // exists when the receiver handles it.
                    MessageDbHelper.saveMessage(schedule.agentId, receiveMessage)
                    callback(receiveMessage)
                }
            }
        }
    }


}
