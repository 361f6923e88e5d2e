package model.user

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int = 0,
    val email: String = "",
    var access_token: String = "",
    var balance: String = "0",
    var level: Int = 0,
    var points: Int = 0,
) {
    // True when id, email and token are all still at their defaults.
    fun isNull(): Boolean {
        // Balance, level and points are ignored; only these three identity fields decide.
        return (id == 0) &&
                (email.isEmpty()) &&
                (access_token.isEmpty())
    }
}
