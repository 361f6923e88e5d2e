/*
 * Builds an agent locally on the IO dispatcher. It writes the build response's files into a
 * per-user folder, runs director.py through AgentExecutionManager, and counts the build as
 * successful only when the script exits with 0 and leaves a non-empty agent.py. On success the
 * agent's schedule is copied with the new build time and environment, saved, and set back on the
 * matching agent in the passed list. Progress and results reach the caller through the two
 * callbacks, and status messages go to the agent's chatbot channel.
 */
package ui.helper.managers

import db.AgentScheduleDbHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.agent.Agent
import model.agent.AgentSchedule
import model.agent.LocalBuildResp
import utils.FileUtil
import utils.MessageUtil
import utils.ProcessManager

/**
 * Agent building manager
 * Handles local Agent builds and schedule updates
 */
class AgentBuildManager(private val agentExecutionManager: AgentExecutionManager) {

    /**
     * Write the build files of an Agent locally and run its build script
     */
    suspend fun startLocalBuild(
        agents: List<Agent>,
        agentId: Int,
        userId: Int,
        buildResp: LocalBuildResp,
        progressCallback: (Int, Int) -> Unit,
        resultCallback: (Boolean) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val agent = agents.find { it.id == agentId }
            // If no agent in the list has this agentId, or it has no channel, messages go to an
            // empty channel id.
            val channelId = agent?.chatbot_channel_id ?: ""

            MessageUtil.sendSystemMessageToChannel(channelId, "⏳ Building Agent_$agentId")

            // The folder name combines user and agent, so userId 3 and agentId 7 give
            // "3_agent_7", the folder every other path uses.
            val buildName = "${userId}_agent_${agentId}"
            val envMap   = buildResp.env
            val files    = buildResp.files

            // A failed file write reports progress 0 and false, and returns before any script
            // runs.
            val ok = FileUtil.buildAgent(buildName, files = files)
            if (!ok) {
                progressCallback(agentId, 0)
                MessageUtil.sendSystemMessageToChannel(channelId, "❌ Build Agent_$agentId failed")
                resultCallback(false)
                return@withContext
            }

            // Progress 2 marks that the files are written and the script is about to start.
            progressCallback(agentId, 2)

            val buildDir = FileUtil.getAppFile(buildName)
            val scriptPath = File(buildDir, "director.py").absolutePath
            val args = listOf("--config", "specs/basic.yaml")

            // Both outcomes after the write are decided inside this lambda, which receives the
            // script's exit code and output.
            AgentExecutionManager.executeBuildScript(
                agentId.toString(),
                buildResp.access_token,
                envMap,
                buildDir,
                scriptPath,
                args,
            ) { exitCode, stdout, stderr ->
                // Stop this build process
                ProcessManager.stopProcess(agentId.toString())
                // A non-zero exit code, a missing or empty agent.py, or any exception while
                // checking the file all count as failure.
                val ok = runCatching {
                    if (exitCode != 0) return@runCatching false
                    val agentFile = File(buildDir, "agent.py")
                    agentFile.exists() && agentFile.length() > 0
                }.getOrDefault(false)

                if (ok) {
                    // Converts milliseconds to whole seconds, so 12_345 ms becomes 12.
                    val now = System.currentTimeMillis() / 1000L
                    val agent = agents.firstOrNull { it.id == agentId }

                    // An agent without a schedule gets a new one for this user.
                    val schedule = agent?.agentSchedule ?: AgentSchedule(
                        userId               = userId,
                        agentId              = agentId,
                        fileName             = "agent.py"
                    )

                    // The copy keeps the schedule's other fields and sets status 1 along with the
                    // file name, build time and a separate mutable copy of the env map.
                    var newSchedule = schedule.copy(
                        fileName             = "agent.py",
                        latestBuiltAt        = now,
                        status               = 1,
                        envs                 = envMap.toMutableMap()
                    )

                    // A failed save is ignored, and the in-memory schedule below is still
                    // replaced.
                    runCatching { AgentScheduleDbHelper.save(newSchedule) }

                    agents.firstOrNull { it.id == agentId }?.agentSchedule = newSchedule

                    MessageUtil.sendSystemMessageToAgent(agentId, "✅ Build Agent_$agentId success", channelId)

                    // Callback notification
                    resultCallback(true)
                } else {
                    // Unlike the file-write failure, this message goes through
                    // sendSystemMessageToAgent with the agent id as well as the channel.
                    progressCallback(agentId, 0)
                    MessageUtil.sendSystemMessageToAgent(agentId, "❌ Build Agent_$agentId failed", channelId)

                    // Callback notification
                    resultCallback(false)
                }
            }
        }
    }
}
