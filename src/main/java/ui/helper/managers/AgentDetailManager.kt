/*
 * Fetches an agent's detail and runtime through HttpRepository, stores each result on the Agent
 * and reports it through a callback, with null standing for a failed or empty response. The
 * schedule sync methods read those stored fields, so they should run only after both fetches have
 * finished. Each schedule change is saved through AgentScheduleDbHelper and then assigned back to
 * agent.agentSchedule, which keeps the stored row and the in-memory agent in step. Local notes and
 * local secret values take precedence over fetched ones only under the build-time rules below.
 */
package ui.helper.managers

import db.AgentScheduleDbHelper
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import model.agent.Agent
import model.agent.AgentDetail
import model.agent.AgentDetailResp
import model.agent.AgentRuntime
import model.agent.AgentRuntimeData
import model.agent.AgentSchedule
import repository.HttpRepository
import ui.helper.UserHelper
import utils.FileUtil

/**
 * Loads an agent's detail and runtime in parallel and keeps the agent's local schedule
 * in line with the fetched runtime.
 */
class AgentDetailManager(private val repository: HttpRepository) {

    suspend fun refreshAgentDetailAndRuntime(
        agent: Agent,
        token: String,
        onDetail: (AgentDetail?) -> Unit,
        onRuntime: (AgentRuntime?) -> Unit
    ) {
        // If either fetch throws, coroutineScope cancels the other one and rethrows the exception.
        coroutineScope {
            // Both requests run concurrently; returns once both have finished.
            awaitAll(
                async { fetchAgentDetail(agent, token, onDetail) },
                async { fetchAgentRuntime(agent, token, onRuntime) }
            )
        }
    }

    /**
     * Whichever callback the repository invokes overwrites agent.agentDetail, so a failed request
     * clears a detail that was loaded earlier.
     */
    suspend fun fetchAgentDetail(agent: Agent, token: String, onDetail: (AgentDetail?) -> Unit) {
        repository.getAgentDetail(token, agent.id,
            onSuccess = { it -> onDetailLoaded(agent, it, onDetail) },
            onError = { code, msg -> onDetailError(agent, code, msg, onDetail) }
        )
    }

    /**
     * When the local schedule was built later than the fetched detail, a non-empty local
     * notes.txt replaces the fetched notes in the stored [AgentDetail] copy.
     */
    private fun onDetailLoaded(agent: Agent, resp: AgentDetailResp?, onDetail: (AgentDetail?) -> Unit) {
        var updatedDetail = resp?.agent
        updatedDetail?.let { detail ->
            if ((agent.agentSchedule?.latestBuiltAt ?: 0L) > detail.latest_built_at) {
                // With no signed-in user there is no directory to read, and the fetched detail is
                // kept.
                UserHelper.viewStateFlow.value.user?.let { user ->
                    val agentDir = FileUtil.getAppFile("${user.id}_agent_${agent.id}")
                    val notesFile = File(agentDir, "notes.txt")
                    if (notesFile.exists() && notesFile.length() > 0) {
                        // A file that cannot be read, or holds only whitespace, leaves the fetched
                        // notes in place.
                        try {
                            val notes = notesFile.readText(Charset.forName("utf-8")).trim()
                            if (notes.isNotEmpty()) {
                                updatedDetail = detail.copy(notes = notes)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
        // A null response stores and reports a null detail, just as an error does.
        agent.agentDetail = updatedDetail
        onDetail(updatedDetail)
    }

    private fun onDetailError(agent: Agent, code: Int, msg: String, onDetail: (AgentDetail?) -> Unit) {
        agent.agentDetail = null
        onDetail(null)
    }

    suspend fun fetchAgentRuntime(agent: Agent, token: String, onRuntime: (AgentRuntime?) -> Unit) {
        repository.getAgentRuntime(token, agent.id,
            onSuccess = { it -> onRuntimeLoaded(agent, it, onRuntime) },
            onError = { code, msg -> onRuntimeError(agent, code, msg, onRuntime) }
        )
    }

    private fun onRuntimeLoaded(agent: Agent, data: AgentRuntimeData?, onRuntime: (AgentRuntime?) -> Unit) {
        // Null data clears the stored runtime, the same as the error path.
        agent.agentRuntime = data?.runtime
        onRuntime(data?.runtime)
    }

    private fun onRuntimeError(agent: Agent, code: Int, msg: String, onRuntime: (AgentRuntime?) -> Unit) {
        agent.agentRuntime = null
        onRuntime(null)
    }

    /**
     * Copies a non-empty runtime env into the local schedule, then reconciles the schedule's
     * secrets with the runtime's.
     */
    fun syncScheduleEnv(agent: Agent) {
        val runtime = agent.agentRuntime ?: return
        val agentSchedule = agent.agentSchedule ?: return
        // A null or empty env leaves the schedule's envs unchanged, so local envs are never wiped
        // at this step.
        if (runtime.env?.isNotEmpty() == true) {
            val updatedSchedule = agentSchedule.copy(
                envs = runtime.env
            )
            AgentScheduleDbHelper.save(updatedSchedule)
            agent.agentSchedule = updatedSchedule
        }
        // merge secrets
        val currentSchedule = agent.agentSchedule ?: agentSchedule
        val updatedSchedule = removeEmptySecretKey(currentSchedule, agent)
        mergeSecrets(
            runtime = runtime,
            schedule = updatedSchedule,
            agent = agent,
            detail = agent.agentDetail
        )
    }

    companion object {

        /**
         * Secrets are left alone here. Null or empty artifacts keep the existing ones, and nothing
         * happens without a local schedule.
         */
        fun syncScheduleArtifacts(agent: Agent) {
            val artifacts = agent.agentRuntime?.artifacts
            val agentSchedule = agent.agentSchedule ?: return
            if (!artifacts.isNullOrEmpty()) {
                val updatedSchedule = agentSchedule.copy(
                    artifacts = artifacts
                )

                AgentScheduleDbHelper.save(updatedSchedule)
                agent.agentSchedule = updatedSchedule
            }
        }

        private fun removeEmptySecretKey(schedule: AgentSchedule, agent: Agent): AgentSchedule {
            var updatedSchedule = schedule
            // Only the literal "{}" key is stripped. When it is absent, the schedule is returned
            // as is and nothing is saved.
            if (schedule.secrets.isNotEmpty() && schedule.secrets.containsKey("{}")) {
                val secrets = schedule.secrets.toMutableMap()
                secrets.remove("{}")
                updatedSchedule = schedule.copy(
                    secrets = secrets
                )
                AgentScheduleDbHelper.save(updatedSchedule)
                agent.agentSchedule = updatedSchedule
            }
            return updatedSchedule
        }

        private fun mergeSecrets(
            runtime: AgentRuntime,
            schedule: AgentSchedule,
            agent: Agent,
            detail: AgentDetail?
        ) {
            // if the local schedule was built after the fetched detail, skip merging secrets
            if (detail != null && (agent.agentSchedule?.latestBuiltAt ?: 0L) > detail.latest_built_at) {
                return
            }
            val remoteSecrets = runtime.secrets
            if (!remoteSecrets.isNullOrEmpty()) {
                val secretTemp = mutableMapOf<String, String>()
                val localSecrets = schedule.secrets
                // Only the runtime's keys are kept. A local value wins where one exists, otherwise
                // the remote value is used, and keys found only locally are dropped. For example,
                // remote {A=1, B=2} with local {A=x, C=y} gives {A=x, B=2}.
                remoteSecrets.forEach { (key, value) ->
                    val localSecretValue = localSecrets[key]
                    secretTemp[key] = localSecretValue ?: value
                }
                val updatedSchedule = schedule.copy(secrets = secretTemp)
                AgentScheduleDbHelper.save(updatedSchedule)
                agent.agentSchedule = updatedSchedule
            } else {
                // The runtime has no secrets: clear the local ones.
                val updatedSchedule = schedule.copy(secrets = mutableMapOf())
                AgentScheduleDbHelper.save(updatedSchedule)
                agent.agentSchedule = updatedSchedule
            }
        }
    }
}
