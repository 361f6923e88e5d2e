/*
 * Persists agent schedules in AgentScheduleTable through Exposed, with each call running in its
 * own transaction on the connection that initDatabase registers. save writes one row identified by
 * the userId and agentId pair, storing envs, secrets and artifacts as the strings the schedule
 * produces. findByUserId reads those rows back and parses the three strings as JSON with fastjson.
 * deleteByUserAndAgent removes the row for one pair. initDatabase must have connected before any
 * of these calls.
 */
package db

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import db.table.AgentScheduleTable
import model.agent.AgentSchedule
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object AgentScheduleDbHelper {
    
    fun save(schedule: AgentSchedule) {
        transaction {
            // The upsert is matched on userId and agentId, so saving the same pair again
            // overwrites the stored values instead of adding a second row for that user and agent.
            AgentScheduleTable.upsert(AgentScheduleTable.userId, AgentScheduleTable.agentId) {
                it[userId] = schedule.userId
                it[agentId] = schedule.agentId
                it[status] = schedule.status
                it[intervalTime] = schedule.intervalTime
                it[nextStartTime] = schedule.nextStartTime
                it[envs] = schedule.getEnvsString()
                it[secrets] = schedule.getSecretsString()
                it[artifacts] = schedule.getArtifactsString()
                it[fileName] = schedule.fileName
                it[latestBuiltAt] = schedule.latestBuiltAt
            }
        }
    }
    
    fun findByUserId(userId: Int): List<AgentSchedule> {
        return transaction {
            AgentScheduleTable.select { AgentScheduleTable.userId eq userId }
                .map {
                    // A null or empty envs column becomes an empty mutable map and never reaches
                    // the parser; any other text is parsed as a string-to-string map, and
                    // malformed JSON makes the parser throw.
                    val envsMap = if (it[AgentScheduleTable.envs].isNullOrEmpty()) {
                        mutableMapOf()
                    } else {
                        JSON.parseObject(it[AgentScheduleTable.envs], object : TypeReference<MutableMap<String, String>>() {})
                    }
                    
                    // Secrets follow the same rule as envs: a null or empty column becomes an
                    // empty map, and anything else is parsed as JSON.
                    val secretsMap = if (it[AgentScheduleTable.secrets].isNullOrEmpty()) {
                        mutableMapOf()
                    } else {
                        JSON.parseObject(it[AgentScheduleTable.secrets], object : TypeReference<MutableMap<String, String>>() {})
                    }
                    
                    // Unlike envs and secrets, a missing artifacts column yields null rather than
                    // an empty list, so callers must handle the absent case.
                    val artifactsList = if (it[AgentScheduleTable.artifacts].isNullOrEmpty()) {
                        null
                    } else {
                        JSON.parseObject(it[AgentScheduleTable.artifacts], object : TypeReference<MutableList<String>>() {})
                    }
                    
                    // The arguments are positional, so their order must match the AgentSchedule
                    // constructor. The last argument is passed as null, so that value is never
                    // restored from the table.
                    AgentSchedule(
                        it[AgentScheduleTable.userId],
                        it[AgentScheduleTable.agentId],
                        it[AgentScheduleTable.fileName],
                        it[AgentScheduleTable.latestBuiltAt],
                        it[AgentScheduleTable.intervalTime],
                        it[AgentScheduleTable.status],
                        it[AgentScheduleTable.nextStartTime],
                        envsMap,
                        secretsMap,
                        artifactsList,
                        null
                    )
                }.toMutableList()
        }
    }
    
    /**
     * Deletes the row only when both ids match and returns the number of rows removed, which is 0
     * when no such schedule exists.
     */
    fun deleteByUserAndAgent(userId: Int, agentId: Int): Int {
        return transaction {
            AgentScheduleTable.deleteWhere {
                (AgentScheduleTable.userId eq userId) and (AgentScheduleTable.agentId eq agentId)
            }
        }
    }
}
