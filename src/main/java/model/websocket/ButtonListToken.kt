package model.websocket

import com.google.gson.reflect.TypeToken

/**
 * Keeps List<Button> at runtime for Gson.
 */
class ButtonListToken : TypeToken<List<Button>>()
