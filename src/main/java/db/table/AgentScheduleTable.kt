/*
 * Defines one schedule row per user and agent pair, which together form the primary key. Status
 * defaults to 0, times are stored as Long values, and secrets, envs and artifacts are optional
 * strings.
 */
package db.table

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object AgentScheduleTable : Table() {

    var userId : Column<Int> = integer("userId")

    var agentId: Column<Int> = integer("agentId")

    var status: Column<Int> = integer("status").default(0)

    var fileName : Column<String> = varchar("fileName", 1024)

    /**
     * The property latestBuiltAt maps to the column named lastestBuildAt, and queries written in
     * raw SQL need that spelling.
     */
    var latestBuiltAt: Column<Long> = long("lastestBuildAt")

    var intervalTime: Column<Long> = long("intervalTime")

    var nextStartTime: Column<Long> = long("nextStartTime")

    var secrets : Column<String?> = varchar("secrets", 1024).nullable()

    var envs: Column<String?> = varchar("envs", 1024).nullable()

    var artifacts : Column<String?> = varchar("artifacts", 1024).nullable()


    override val primaryKey = PrimaryKey(userId, agentId)

}
