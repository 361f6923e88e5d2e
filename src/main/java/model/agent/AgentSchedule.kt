/*
 * Holds one agent's schedule settings: it turns its maps and list into JSON strings, renders the
 * interval and next start time as display text, and starts a repeating timer. The class is
 * immutable, so startSchedule returns a copy that carries the live timer. Each tick builds a
 * further copy with the advanced start time, saves it through AgentScheduleDbHelper and passes it
 * to onTick.
 */
package model.agent

import com.alibaba.fastjson.JSONObject
import db.AgentScheduleDbHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import theme.I18n
import utils.ScheduleTimerUtil
import utils.runLoop
import utils.Util

data class AgentSchedule(
    val userId: Int,
    val agentId: Int,
    val fileName: String,
    val latestBuiltAt: Long = 0,
    val intervalTime: Long = 0L,
    val status: Int = 0,
    val nextStartTime: Long = 0,
    val envs: Map<String, String> = mutableMapOf(),
    val secrets: Map<String, String> = mutableMapOf(),
    val artifacts: List<String>? = null,
    val scheduleTimer: ScheduleTimerUtil? = null,
) {

    /**
     * Serializes the env map with fastjson into a JSON object string, for example {"A":"1"}.
     */
    fun getEnvsString(): String {
        return JSONObject.toJSONString(envs)
    }

    fun getSecretsString(): String {
        return JSONObject.toJSONString(secrets)
    }

    fun getArtifactsString(): String {
        return JSONObject.toJSONString(artifacts)
    }

    /**
     * A zero or negative interval means the schedule is off.
     */
    fun isStart(): Boolean {
        return intervalTime > 0L
    }

    /**
     * Only exact millisecond presets match. For example, 300000 = 5 × 60000 gives the five-minute
     * label, and 2592000000 = 30 × 86400000 gives the monthly label. Any other value, including 0,
     * falls through to schedule_none.
     */
    fun getIntervalTimeText(): String {
        if (intervalTime == 60000L) {
            return I18n.translate("schedule_every_min")
        }
        if (intervalTime == 300000L) {
            return I18n.translate("schedule_every_5min")
        }
        if (intervalTime == 600000L) {
            return I18n.translate("schedule_every_10min")
        }
        if (intervalTime == 1800000L) {
            return I18n.translate("schedule_every_30min")
        }
        if (intervalTime == 3600000L) {
            return I18n.translate("schedule_every_hour")
        }
        if (intervalTime == 43200000L) {
            return I18n.translate("schedule_every_12hour")
        }
        if (intervalTime == 86400000L) {
            return I18n.translate("schedule_every_day")
        }
        if (intervalTime == 604800000L) {
            return I18n.translate("schedule_every_week")
        }
        if (intervalTime == 2592000000L) {
            return I18n.translate("schedule_every_month")
        }
        return I18n.translate("schedule_none")
    }

    /**
     * Returns null while the schedule is off, so there is no time to show.
     */
    fun getNextStartTimeText(): String? {
        if (isStart()) {
            return Util.formatTime(nextStartTime)
        } else {
            return null
        }
    }

    /**
     * Any timer already attached is stopped first, even when the schedule is off. Callers must
     * keep the returned copy, because it is the only reference to the new timer.
     */
    fun startSchedule(
        viewModelScope: CoroutineScope,
        onTick: (AgentSchedule) -> Unit
    ): AgentSchedule {
        scheduleTimer?.stop()
        if (!isStart()) {
            return copy(scheduleTimer = null)
        }
        val newSchedule = copy(scheduleTimer = null)
        // lateinit lets the tick lambda capture timer before it is assigned. The lambda reads it
        // only when a tick fires.
        lateinit var timer: ScheduleTimerUtil
        timer = ScheduleTimerUtil(
            firstTickMillis = newSchedule.nextStartTime,
            interval = newSchedule.intervalTime
        ) { newStartTime ->
            // Persist the advanced start time on every tick before notifying the caller
            val updatedSchedule = newSchedule.copy(
                nextStartTime = newStartTime,
                scheduleTimer = timer
            )
            AgentScheduleDbHelper.save(updatedSchedule)
            onTick(updatedSchedule)
        }
        // Keeping the timer on the returned copy lets a later startSchedule call stop it.
        val startedSchedule = newSchedule.copy(scheduleTimer = timer)
        // Launch the timer job only once
        synchronized(timer) {
            // The running flag blocks a second launch of this timer's loop job.
            if (!timer.isRunning()) {
                timer.setRunning(true)
                timer.job = viewModelScope.launch { timer.runLoop() }
            }
        }
        return startedSchedule
    }
}
