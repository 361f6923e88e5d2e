package ui.helper.managers

import db.AgentScheduleDbHelper
import java.io.File
import model.agent.Agent
import model.agent.AgentDetail
import model.agent.AgentSchedule
import utils.FileUtil
import utils.ProcessManager

class AgentFileManager {
  fun checkAgentState(
    agent: Agent,
    userId: Int,
    reportAgentStatus: (agentId: Int, status: Int) -> Unit,
    callAgentDownload: (agent: Agent, userId: Int, schedule: AgentSchedule?, detail: AgentDetail) -> Unit
  ) {
    val agentDetail = agent.agentDetail ?: return
    val agentKey = "${userId}_agent_${agentDetail.id}"

    // An empty or missing schedule file name falls back to "agent.py", and a zero-length file
    // counts as missing.
    val file = File(FileUtil.getAppFile(agentKey), agent.agentSchedule?.fileName?.takeIf { it.isNotEmpty() } ?: "agent.py")
    val fileExists = file.exists() && file.length() != 0L

    if (!fileExists) {
      // File does not exist. Check process table or schedule status.
      // Process table is the source of truth for RUNNING agents.
      val statusFromSchedule = agent.agentSchedule?.status ?: 0
      var currentStatus = statusFromSchedule
      // A live process overrides the schedule status, so a running agent is never downloaded over.
      if (ProcessManager.isProcessAlive(agentDetail.id.toString())) {
        currentStatus = 2 // RUNNING
      }

        reportAgentStatus(agentDetail.id, currentStatus) // Report with the determined status

      // If not running according to the process table, download it.
      if (currentStatus == 0) {
        // Only status 0 with no live process starts a download; any other status just reports.
        callAgentDownload(agent, userId, agent.agentSchedule, agentDetail)
        return
      }
    } else {
      // File exists. Report its status.
      val schedule = agent.agentSchedule
        AgentFileManager.reportAgentStatus(agentDetail, agent.agentSchedule?.status ?: 0, reportAgentStatus)
      // If an update is available, download it.
      if (schedule != null && schedule.latestBuiltAt < agentDetail.latest_built_at) {
        // An update is fetched only when the stored build time is older than the detail's. With no
        // schedule, nothing is downloaded here.
        callAgentDownload(agent, userId, schedule, agentDetail)
      }
    }
  }

  suspend fun downloadAgentFromApi(
    userId: Int,
    agentSchedule: AgentSchedule?,
    agentDetail: AgentDetail,
    agentFiles: Map<String, String>?,
    onSuccess: (updatedSchedule: AgentSchedule) -> Unit
  ) {
    val agentKey = "${userId}_agent_${agentDetail.id}"
    // Any failure from downloadAgent is caught, so no schedule is saved and onSuccess is not
    // called.
    val downloadResult = runCatching { FileUtil.downloadAndBuildAgent(true, agentKey, agentFiles) }
    downloadResult.onSuccess {
      val initialSchedule = agentSchedule ?: AgentSchedule(userId, agentDetail.id, "agent.py")
      // The file name is the first key of agentFiles, so map order decides it. A null or empty map
      // gives "agent.py".
      val updatedSchedule = initialSchedule.copy(
        latestBuiltAt = agentDetail.latest_built_at,
        fileName = agentFiles?.keys?.firstOrNull() ?: "agent.py"
      )
      // The schedule is saved before onSuccess runs.
      AgentScheduleDbHelper.save(updatedSchedule)
      onSuccess(updatedSchedule)
    }
  }

  companion object {
    /**
     * Reports the status of an agent after normalizing it and checking the process table.
     * This function is called from checkAgentState.
     */
    @JvmStatic
    fun reportAgentStatus(
      agentDetail: AgentDetail,
      initialStatus: Int,
      reportAgentStatus: (agentId: Int, status: Int) -> Unit
    ): Unit {
      var currentStatus = initialStatus

      // The DB status is now just a hint. Normalize it if it's unset.
      if (currentStatus == 0) {
        // An unset status is reported as 1 on this path.
        currentStatus = 1
      }

      // The process table is the source of truth for RUNNING status.
      val isProcessActuallyRunning = ProcessManager.isProcessAlive(agentDetail.id.toString())

      if (isProcessActuallyRunning) {
        // A running process keeps status 3, anything else becomes RUNNING.
        currentStatus = if (currentStatus == 3) {
          // A live process keeps status 3; any other status becomes 2.
          3
        } else {
          2 // RUNNING
        }
      }

      reportAgentStatus(agentDetail.id, currentStatus)

    }
  }
}
