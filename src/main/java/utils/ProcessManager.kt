/*
 * Tracks child processes by name and destroys them on replacement, stop or shutdown. Registering a
 * name already in use destroys the old process first; dead entries are pruned lazily by
 * isProcessAlive or removeDeadProcesses.
 */
package utils

object ProcessManager {
    private val processes = mutableMapOf<String, Process>()

    fun isProcessAlive(name: String): Boolean {
        val process = processes[name] ?: return false
        return if (process.isAlive) true else {
            processes.remove(name)
            false
        }
    }

    fun registerProcess(name: String, process: Process) {
        processes[name]?.destroy()
        processes[name] = process
    }

    fun stopProcess(name: String) {
        processes.remove(name)?.destroy()
    }

    fun destroyAllProcesses() {
        processes.values.forEach { it.destroy() }
        processes.clear()
    }

    fun removeDeadProcesses() {
        val deadProcesses = processes.filter { !it.value.isAlive }.keys
        deadProcesses.forEach { processes.remove(it) }
    }
}
