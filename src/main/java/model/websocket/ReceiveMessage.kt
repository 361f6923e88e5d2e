/*
 * Holds one incoming websocket notification and decides, from its type and fields, whether it is
 * shown, whether it is recent, and how its time prints.
 */
package model.websocket

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * websocket 收到的通知消息转换为 此消息数据类
 */
data class ReceiveMessage(
    val id: String = "",    // 消息id
    val msg_type: String = "", // 消息类型：text:文本, system:系统消息, interactive:点击消息, file:文件
    val content: Content? = null,
    val user: ContentUser? = null,
    val timestamp: Long = 0L

) {

    fun isShowMsg(): Boolean {
        // Interactive messages show only when they have no actions, and text messages only when
        // their text is non-empty.
        return  (msg_type == "interactive" && (content?.actions==null || content?.actions.isNullOrEmpty())) ||
                (msg_type == "text" && !content?.text.isNullOrEmpty()) ||
                msg_type == "system" || msg_type == "file"
    }

    // 最近5分钟内的消息
    fun isLatestSystem(): Boolean {
        // timestamp is treated as seconds and scaled to milliseconds, and abs lets times up to 5
        // minutes ahead pass as well.
        return (msg_type == "system" && abs(timestamp*1000 - System.currentTimeMillis()) <= 5 * 60 * 1000)
    }

    // 最近3秒内的交互消息
    fun isLatestInteractive(): Boolean {
        return (msg_type == "interactive" && abs(timestamp*1000 - System.currentTimeMillis()) <= 3 * 1000)
    }

    fun getShowTime(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp * 1000))
    }
}
