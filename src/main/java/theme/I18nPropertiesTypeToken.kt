/*
 * Subclassing TypeToken keeps Map<String, String> for Gson to parse translations.
 */
package theme

import com.google.gson.reflect.TypeToken

class I18nPropertiesTypeToken : TypeToken<Map<String, String>>()
