package ui.helper.managers

import java.io.File
import utils.FileUtil

object AgentInitializationManager {
  /**
   * Checks if the agent's files exist on this system.
   */
  @JvmStatic
  fun isAgentFilePresent(userId: Int, agentId: Int): Boolean {
    val agentKey = "${userId}_agent_${agentId}"
    val agentFile = File(FileUtil.getAppFile(agentKey), "agent.py")
    // An empty file counts as absent.
    return agentFile.exists() && agentFile.length() > 0
  }

  /**
   * Maps an API status code to the local status code: 2 becomes 0, 3 becomes 1,
   * any other code is returned unchanged.
   */
  @JvmStatic
  fun mapStatusCode(apiStatus: Int): Int {
    return when (apiStatus) {
        2 -> 0
        3 -> 1
        else -> apiStatus
    }
  }

  /**
   * Computes the next run time for an agent based on its last run time and interval.
   */
  @JvmStatic
  fun computeNextRunTime(lastRunAt: Long, intervalMillis: Long): Long {
    // A non-positive interval returns 0, which also keeps the division below from hitting zero.
    if (intervalMillis <= 0) return 0L

    val currentTime = System.currentTimeMillis()
    if (lastRunAt == 0L) {
      // If never run, schedule for the first interval from now.
      return currentTime + intervalMillis
    }

    if (lastRunAt < currentTime) {
      // If the scheduled time is in the past, advance it by whole intervals past the current time.
      val elapsedTime = currentTime - lastRunAt
      val intervalsPassed = elapsedTime / intervalMillis
      val remainder = elapsedTime % intervalMillis
      // Example: lastRunAt 1000, now 3500, interval 1000 gives elapsed 2500, 2 intervals,
      // remainder 500, next run 4000. With now 3000, remainder 0 returns 3000.
      val nextRun = lastRunAt + (intervalsPassed * intervalMillis)
      // If there's any remainder, we need to wait for the next full interval.
      return if (remainder > 0) nextRun + intervalMillis else nextRun
    }

    // If lastRunAt is in the future, it means it's scheduled for a future time.
    // If lastRunAt is now, we set the next run to be exactly one interval from now.
    if (lastRunAt == currentTime) {
      return lastRunAt + intervalMillis
    }

    // A future time is returned unchanged.
    return lastRunAt
  }
}
