/*
 * Stores messages for each agent; the primary key pairs agentId with id, so an id must be unique
 * only within one agent.
 */
package db.table

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object MessageTable : Table() {

    val agentId = integer("agentId")

    val id : Column<String> = varchar("id", 256)

    val msg_type : Column<String> = varchar("msg_type", 128)

    val content: Column<String> = varchar("content", 32768)

    val timestamp: Column<Long> = long("timestamp")

    override val primaryKey = PrimaryKey(agentId, id)
}
