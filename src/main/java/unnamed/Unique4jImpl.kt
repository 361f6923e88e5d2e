package unnamed

import tk.pratanumandal.unique4j.Unique

class Unique4jImpl(
    private val args: List<String>,
    private val onReceiveMessage: (String) -> Unit
) : Unique("com.agentics.world.desktop-20250525-win") {
    override fun receiveMessage(message: String) {
        onReceiveMessage(message)
    }

    override fun sendMessage() = args.firstOrNull { it.startsWith("agentics://") } ?: ""
}
