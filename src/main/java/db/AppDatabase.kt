/*
 * Opens the SQLite database file in the application data directory and creates any missing tables
 * that the helpers use. initDatabase must run before any helper transaction, because those
 * transactions use the connection registered here.
 */
package db

import config.AppConfig
import db.table.AgentScheduleTable
import db.table.MessageTable
import db.table.RefinementTable
import db.table.UserTable
import java.io.File
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import utils.FileUtil

fun initDatabase() {
    // 获取数据库文件路径
    val appDataDir = FileUtil.getAppDataDir()
    val dbFile = AppConfig.getHost().dbFileName
    // The file name comes from the host config, so each host setting uses its own database file.
    val dbPath = File(appDataDir, dbFile).absolutePath
    
    // 初始化Exposed数据库连接
    Database.connect("jdbc:sqlite:$dbPath", "org.sqlite.JDBC")
    
    // 创建表
    transaction {
        // 创建用户表
        SchemaUtils.createMissingTablesAndColumns(UserTable)
        
        // 创建智能体调度表
        SchemaUtils.createMissingTablesAndColumns(AgentScheduleTable)
        
        // 创建消息记录表
        SchemaUtils.createMissingTablesAndColumns(MessageTable)

        // 创建改进建议表
        SchemaUtils.createMissingTablesAndColumns(RefinementTable)
    }
}
