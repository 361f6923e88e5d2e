/*
 * Records refinement messages for agents; the database assigns id by auto-increment, so inserts
 * can leave it out.
 */
package db.table

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object RefinementTable : Table() {

    val id : Column<Int> = integer("id").autoIncrement()

    val agentId : Column<Int> = integer("agentId")

    val message : Column<String> = varchar("message", 32768)

    val status: Column<Int> = integer("status")

    val createdAt: Column<Long> = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
