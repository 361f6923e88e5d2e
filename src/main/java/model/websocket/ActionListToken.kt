package model.websocket

import com.google.gson.reflect.TypeToken

/**
 * Keeps List<Action> at runtime for Gson.
 */
class ActionListToken : TypeToken<List<Action>>()
