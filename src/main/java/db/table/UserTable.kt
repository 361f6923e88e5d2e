/*
 * Holds one row per user, keyed by id, with balance stored as a string; UserDbHelper reads and
 * writes every column.
 */
package db.table

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object UserTable : Table() {

    var id : Column<Int> = integer("id")

    val email : Column<String> = varchar("email", 512)

    val accessToken : Column<String> = varchar("accessToken", 512)

    val balance: Column<String> = varchar("balance", 512)

    val level: Column<Int> = integer("level")

    val points : Column<Int> = integer("points")

    override val primaryKey = PrimaryKey(id)
}
