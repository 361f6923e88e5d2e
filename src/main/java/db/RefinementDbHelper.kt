/*
 * Saves, lists and deletes agent refinement records in RefinementTable, with each call in its own
 * transaction. A record whose id is above zero is treated as existing and updated by that id. Any
 * other id inserts a new row. Listing returns an agent's records in ascending createdAt order, so
 * the earliest comes first.
 */
package db

import db.table.RefinementTable
import model.agent.Refinement
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

object RefinementDbHelper {

    fun save(refinement: Refinement) {
        transaction {
            // An id of 0 or less marks an unsaved record. The id created for the inserted row is
            // not copied back into refinement here, so that object keeps its old id after the
            // insert.
            if (refinement.id > 0) {
                // If no row has this id, the update changes nothing and no row is inserted in its
                // place.
                RefinementTable.update({ RefinementTable.id eq refinement.id }) {
                    it[agentId] = refinement.agentId
                    it[message] = refinement.message
                    it[status] = refinement.status
                    it[createdAt] = refinement.createdAt
                }
            } else {
                RefinementTable.insert {
                    it[agentId] = refinement.agentId
                    it[message] = refinement.message
                    it[status] = refinement.status
                    it[createdAt] = refinement.createdAt
                }
            }
        }
    }

    fun findByAgentId(agentId: Int): List<Refinement> {
        return transaction {
            RefinementTable.select { RefinementTable.agentId eq agentId }
                .orderBy(RefinementTable.createdAt, SortOrder.ASC)
                .map {
                    Refinement(
                        id = it[RefinementTable.id],
                        agentId = it[RefinementTable.agentId],
                        message = it[RefinementTable.message],
                        status = it[RefinementTable.status],
                        createdAt = it[RefinementTable.createdAt]
                    )
                }
        }
    }

    fun deleteByAgentId(agentId: Int) {
        transaction {
            // Deletes every refinement row of the agent in one statement; an agent with none is
            // left unchanged.
            RefinementTable.deleteWhere { RefinementTable.agentId eq agentId }
        }
    }
}
