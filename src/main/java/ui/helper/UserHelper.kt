/*
 * A singleton holds the signed-in user in a state flow and applies UI actions to it in IO
 * coroutines. UpdateUser replaces the state and stores the user in the local database. InitUser
 * loads the first stored user when none is held, then emits InitUserSuccess. GetUserInfo refreshes
 * balance, level and points from the server. Logout calls the server, then clears the database,
 * the state, the websocket, the home state and the processes, whether the call succeeds or fails.
 * Events go out through a replaying shared flow by default, or through a buffered channel.
 */
package ui.helper

import androidx.compose.ui.graphics.Color
import db.UserDbHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import model.user.User
import repository.HttpRepository
import theme.I18n
import ui.helper.managers.GlobalWebSocketManager
import utils.ProcessManager
import utils.ext.launchEx

object UserHelper {

    // 事件
    sealed class ViewEvent {
        // 初始化用户信息完成
        data object InitUserSuccess : ViewEvent()
    }

    // View 状态
    data class ViewState(
        val user: User? = null
    ) {

        /**
         * Gives a tip only for a low balance: zero or less gives the red zero tip, below 5 gives
         * the orange low tip, and 5 or more gives null. For example, a balance of 3.2 yields the
         * low tip. runCatching turns any exception thrown while converting or translating into
         * null.
         */
        fun getBalanceTip(): Pair<String, Color>? {
            return kotlin.runCatching {
                return when {
                    user != null -> {
                        when {
                            user.balance.toDouble() <= 0.0 -> I18n.translate("balance_zero") to Color(245, 63, 54)
                            user.balance.toDouble() < 5.0 -> I18n.translate("balance_low") to Color(245, 135, 24)
                            else -> null
                        }
                    }

                    else -> null
                }
            }.getOrNull()
        }

        companion object {
            fun of(user: User?) = ViewState(user = user)
        }
    }

    sealed class UiAction {
        data object InitUser : UiAction()
        data object Logout : UiAction()
        data object GetUserInfo : UiAction()
        data class UpdateUser(val user: User) : UiAction()
    }

    private val repository = HttpRepository()

    /**
     * Starts with no user; InitUser or UpdateUser fill it.
     */
    val viewStateFlow = MutableStateFlow(ViewState())

    /**
     * With replay 1, a collector that subscribes late still gets the last event, such as an
     * InitUserSuccess emitted before the screen started collecting.
     */
    val eventFlow =
        MutableSharedFlow<ViewEvent>(replay = 1, extraBufferCapacity = 0)

    /**
     * Each event sent here reaches only one collector of uiEvent. Events that are sent but not yet
     * collected wait in the buffer.
     */
    val eventChannel = Channel<ViewEvent>(Channel.BUFFERED)
    val uiEvent = eventChannel.receiveAsFlow()
    fun onAction(action: UiAction) {
        // Every action runs in its own new coroutine, so actions sent close together may overlap,
        // and their order is not fixed.
        CoroutineScope(Dispatchers.IO).launchEx {
            when (action) {
                is UiAction.UpdateUser -> {
                    viewStateFlow.update { s -> ViewState.of(action.user) }
                    UserDbHelper.saveUser(action.user)
                }

                UiAction.Logout -> {
                    // The loading flag from launchEx is passed to LoadingHelper, so a loading
                    // indicator can cover the logout request.
                    CoroutineScope(Dispatchers.IO).launchEx(
                        setLoading = { scope, loading ->
                            LoadingHelper.onAction(LoadingHelper.UiAction.SetLoading(loading))
                        }
                    ) {
                        // With no user held, logout does nothing and clears no local data.
                        viewStateFlow.value.user?.let {
                            repository.logout(it.access_token, {
                                UserDbHelper.deleteAll()
                                viewStateFlow.update { ViewState.of(null) }
                                // 断开websocket连接
                                GlobalWebSocketManager.disconnect()
                                HomeHelper.resetState()
                                ProcessManager.destroyAllProcesses()
                            }, { code, msg ->
                                UserDbHelper.deleteAll()
                                viewStateFlow.update { ViewState.of(null) }
                                // 断开websocket连接
                                GlobalWebSocketManager.disconnect()
                                HomeHelper.resetState()
                                ProcessManager.destroyAllProcesses()
                            })
                        }
                    }
                }

                UiAction.InitUser -> {
                    // When a user is already held, nothing is reloaded and no event is emitted.
                    if (viewStateFlow.value.user == null) {
                        // 初始化用户信息
                        val curUser = UserDbHelper.getAllUsers()
                        if (curUser.isNotEmpty()) {
                            // Only the first stored user is used, even when the database holds
                            // several.
                            viewStateFlow.update { s -> ViewState.of(curUser[0]) }
                        }
                        // Emitted even when the database held no user, so listeners cannot treat
                        // it as proof of a login.
                        setEvent(ViewEvent.InitUserSuccess)
                    }
                }

                UiAction.GetUserInfo -> {
                    // Runs as a child of the action's coroutine.
                    launchEx {
                        viewStateFlow.value.user?.let {
                            repository.getUserInfo(it.access_token, { result ->
                                // The answer is for the session that asked: after a logout or a
                                // change of user in the meantime it is dropped.
                                val heldUser = viewStateFlow.value.user
                                if (result?.user != null && heldUser?.access_token == it.access_token) {
                                    // The !! operators cannot throw here, because result.user was
                                    // checked for null just above.
                                    val curUser = result!!.user
                                    // Only balance, level and points come from the server; the
                                    // token and all other fields stay as in the user held now.
                                    heldUser.copy(
                                        balance = curUser!!.balance,
                                        level = curUser.level,
                                        points = curUser.points
                                    ).also { u ->
                                        // 刷新并更新本地数据库
                                        UserDbHelper.saveUser(u)
                                        viewStateFlow.update { s -> ViewState.of(u) }
                                    }
                                }
                            }, { code, msg ->
                            })
                        }

                    }
                }
            }
        }
    }

    // useChannel 为 true 时通过 eventChannel 发送，否则通过 eventFlow 发送
    private fun setEvent(event: ViewEvent, useChannel: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launchEx {
            if (useChannel) {
                // send suspends when the channel buffer is full, which blocks only this coroutine.
                eventChannel.send(event)
            } else {
                eventFlow.emit(event)
            }
        }
    }

}
