/*
 * Builds an environment map for a language model, putting name under CUSTOMIZED_LLM_MODEL and then
 * adding the envs entries.
 */
package model.system

data class LLModel(
    var name: String = "",
    var envs: Map<String, String> = emptyMap(),
) {
    fun getLLModelEnvs(): Map<String, String> {
        val envMaps = mutableMapOf<String, String>()
        envMaps["CUSTOMIZED_LLM_MODEL"] = name
        envs.forEach {
            // Entries with an empty key or value are skipped, and an envs key CUSTOMIZED_LLM_MODEL
            // overrides name.
            if (it.key.isNotEmpty() && it.value.isNotEmpty()) {
                envMaps[it.key] = it.value
            }
        }
        return envMaps
    }
}
