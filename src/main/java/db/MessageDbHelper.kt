/*
 * Stores agent chat messages in MessageTable and reads them back as ReceiveMessage objects.
 * Content is written as JSON with Gson and parsed back into Content with fastjson, so the field
 * names must serialize the same way in both libraries. Rows are identified by agent id and message
 * id, so saving a message again overwrites it. Loading returns at most the newest 100 messages by
 * timestamp, oldest first.
 */
package db

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.google.gson.Gson
import db.table.MessageTable
import model.websocket.Content
import model.websocket.ReceiveMessage
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object MessageDbHelper {
    
    /**
     * 保存消息到数据库
     */
    fun saveMessage(agentId: Int, message: ReceiveMessage) {
        transaction {
            val content = Gson().toJson(message.content)
            // The upsert is matched on agentId plus message id. Resaving a message with the same
            // id for the same agent updates its type, content and timestamp instead of duplicating
            // it.
            MessageTable.upsert(MessageTable.agentId, MessageTable.id) {
                it[MessageTable.agentId] = agentId
                it[id] = message.id
                it[msg_type] = message.msg_type
                it[MessageTable.content] = content
                it[timestamp] = message.timestamp
            }
        }
    }
    
    /**
     * 从数据库加载最近100条消息
     */
    fun loadRecentMessages(agentId: Int): MutableList<ReceiveMessage> {
        return transaction {
            // All rows of the agent are fetched in ascending timestamp order. The cut to 100 rows
            // happens in memory afterwards, not in the query.
            val messages = MessageTable.select { MessageTable.agentId eq agentId }
                .orderBy(MessageTable.timestamp, SortOrder.ASC)
                .map {
                    val content = it[MessageTable.content]
                    val contentData = JSONObject.parseObject<Content>(content, object : TypeReference<Content>() {}.type)
                    
                    ReceiveMessage(
                        id = it[MessageTable.id],
                        msg_type = it[MessageTable.msg_type],
                        content = contentData,
                        timestamp = it[MessageTable.timestamp]
                    )
                }
        
            (if (messages.isNotEmpty() && messages.size >= 100) {
                // Keeps the last 100 entries, which are the newest ones: for example, 250 rows
                // keep indices 150 to 249. Lists shorter than 100 are returned whole.
                // toMutableList copies the chosen view into a new list that the caller can change.
                messages.subList(messages.size - 100, messages.size)
            } else {
                messages
            }).toMutableList()
        }
    }
    
    /**
     * 删除指定智能体的所有消息
     */
    fun deleteByAgentId(agentId: Int) {
        transaction {
            // Removes every stored message of the agent in one statement; an agent with no
            // messages is simply left unchanged.
            MessageTable.deleteWhere { MessageTable.agentId eq agentId }
        }
    }
}
