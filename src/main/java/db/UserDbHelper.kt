/*
 * Stores User objects in UserTable and reads them back with Exposed. Each public method opens its
 * own transaction and passes work to a private helper that runs inside it, so each call commits on
 * its own. The helpers use Exposed's current transaction, not the parameter they receive. Saving
 * is an upsert keyed on id, loading turns every row into a User, and clearing removes all rows.
 */
package db

import db.table.UserTable
import model.user.User
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.statements.UpsertStatement
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object UserDbHelper {

    // Save one user (insert OR update)
    @JvmStatic
    fun saveUser(user: User) {
        transaction {
            upsertUser(user, this)
        }
    }

    // Get all users
    @JvmStatic
    fun getAllUsers(): List<User> {
        return transaction {
            selectAllUsers(this)
        }
    }

    // Delete all users
    @JvmStatic
    fun deleteAll(): Int {
        return transaction {
            deleteAllInTransaction(this)
        }
    }

    // -----------------------------
    // 1) Insert/update logic
    // -----------------------------
    private fun fillUpsertValues(user: User, table: UserTable, statement: UpsertStatement<*>) {
        // All six columns are written, including id, which the upsert uses to find an existing
        // row; access_token goes to the accessToken column.
        statement[table.id] = user.id
        statement[table.email] = user.email
        statement[table.accessToken] = user.access_token
        statement[table.balance] = user.balance
        statement[table.points] = user.points
        statement[table.level] = user.level
    }

    private fun upsertUser(user: User, transaction: Transaction): UpsertStatement<*> {
        // If a row with this id exists it is updated, otherwise a new row is inserted; this@upsert
        // is UserTable, the receiver of the lambda.
        return UserTable.upsert(UserTable.id) {
            fillUpsertValues(user, this@upsert, it)
        }
    }

    // -----------------------------
    // 2) Select-all logic
    // -----------------------------
    private fun selectAllUsers(transaction: Transaction): List<User> {
        // No ordering is applied, so rows come back in the order the database returns them; an
        // empty table gives an empty list.
        return UserTable.selectAll().map { row ->
            User(
                id = row[UserTable.id],
                email = row[UserTable.email],
                access_token = row[UserTable.accessToken],
                balance = row[UserTable.balance],
                level = row[UserTable.level],
                points = row[UserTable.points]
            )
        }
    }

    // -----------------------------
    // 3) Delete logic
    // -----------------------------
    private fun deleteAllInTransaction(transaction: Transaction): Int {
        // Returns the number of rows removed, which is zero when the table was already empty.
        return UserTable.deleteAll()
    }
}
