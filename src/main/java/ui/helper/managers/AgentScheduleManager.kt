/*
 * Keeps an agent's schedule record in step with user choices. Scheduling a future start stops any
 * running timer, saves a copy with the new start time and restarts it on an IO coroutine scope.
 * Parameter updates only save the copy and put it on the agent. Both return without change when
 * the agent has no schedule. Interval labels become milliseconds by matching them against
 * translated strings, and the next run time is found by rounding up from the last run to the next
 * interval slot.
 */
package ui.helper.managers

import db.AgentScheduleDbHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.LocalDateTime
import model.agent.Agent
import model.agent.AgentSchedule
import theme.I18n
import utils.Util

object AgentScheduleManager {
    fun scheduleAt(agent: Agent, time: LocalDateTime, callback: (AgentSchedule) -> Unit) {
        var agentSchedule = agent.agentSchedule ?: return
        val millis = with(Util) { time.toEpochMillis() }
        // Times at or before now are ignored, so any existing timer keeps running.
        if (millis > System.currentTimeMillis()) {
            agentSchedule.scheduleTimer?.stop()
            val newSchedule = agentSchedule.copy(nextStartTime = millis)
            AgentScheduleDbHelper.save(newSchedule)
            agentSchedule = newSchedule

            // The value returned by startSchedule replaces the agent's schedule.
            agent.agentSchedule = agentSchedule.startSchedule(CoroutineScope(Dispatchers.IO), callback)
        }
    }

    fun updateScheduleParams(agent: Agent, params: Map<String, String>) {
        val agentSchedule = agent.agentSchedule ?: return
        val newSchedule = agentSchedule.copy(secrets = params)
        AgentScheduleDbHelper.save(newSchedule)
        agent.agentSchedule = newSchedule
    }

    /**
     * Labels are compared with the current translations. An unknown or differently translated
     * label gives 0, which computeNextRunTime treats as "no schedule". A month counts as 30 days.
     */
    fun parseIntervalMillis(displayName: String?): Long = when (displayName) {
        I18n.translate("schedule_every_min") -> 1 * 60 * 1000L
        I18n.translate("schedule_every_5min") -> 5 * 60 * 1000L
        I18n.translate("schedule_every_10min") -> 10 * 60 * 1000L
        I18n.translate("schedule_every_30min") -> 30 * 60 * 1000L
        I18n.translate("schedule_every_hour") -> 60 * 60 * 1000L
        I18n.translate("schedule_every_12hour") -> 12 * 60 * 60 * 1000L
        I18n.translate("schedule_every_day") -> 24 * 60 * 60 * 1000L
        I18n.translate("schedule_every_week") -> 7 * 24 * 60 * 60 * 1000L
        I18n.translate("schedule_every_month") -> 30 * 24 * 60 * 60 * 1000L
        else -> 0L
    }

    /**
     * Example: lastRunTime=1000, interval=300, now=1700 gives elapsed 700, periods 2 and remainder
     * 100, so the result is 1000+3*300=1900. A lastRunTime of 0 is treated as never run.
     */
    fun computeNextRunTime(lastRunTime: Long, intervalMillis: Long): Long {
        if (intervalMillis <= 0) return 0L
        val now = System.currentTimeMillis()

        if (lastRunTime == 0L) {
            return now + intervalMillis
        }

        return if (lastRunTime < now) {
            // Advance to the first slot at or after now
            val elapsed = now - lastRunTime
            val periods = elapsed / intervalMillis
            val remainder = elapsed % intervalMillis
            if (remainder == 0L) lastRunTime + periods * intervalMillis
            else lastRunTime + (periods + 1) * intervalMillis
        } else if (lastRunTime == now) {
            // A last run exactly at now moves on one interval, so the current instant is never
            // returned.
            lastRunTime + intervalMillis
        } else {
            // A last run still in the future is returned unchanged.
            lastRunTime
        }
    }
}
