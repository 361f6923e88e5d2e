/*
 * Checks that settings survive a restart: each is saved through SettingSharedPreferences and then
 * read in a fresh copy of the app made by start. start loads every class again in a new class
 * loader, so Kotlin objects get new INSTANCE singletons that see only what was written to disk;
 * obj and call reach them by reflection. started loads the host's settings first, as the app's
 * start does. defaults puts theme, language and custom model back both in memory and on disk.
 */
package ui.setting

import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import config.AppConfig
import config.SettingSharedPreferences
import java.io.File
import java.io.FileOutputStream
import java.net.URLClassLoader
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import model.system.LLModel
import support.TestEnv
import theme.I18n
import theme.ThemeManager
import ui.helper.managers.AgentExecutionManager
import utils.FileUtil

/** Settings (theme, language, custom model) and the hidden host switch, each kept for the next start. */
class SettingsTest {
    private val prefs = SettingSharedPreferences

    @BeforeTest
    fun started() {
        TestEnv.server
        prefs.loadForHost(AppConfig.getHost()) // as Main does first
    }

    @AfterTest
    fun defaults() {
        ThemeManager.setThemeMode("System")
        prefs.saveSetting("theme_mode", "System")
        I18n.loadProperties("en_US")
        prefs.saveSetting("sp_language", "en_US")
        prefs.saveSetting("sp_customized", JSONObject.toJSONString(LLModel()))
    }

    @Test
    fun `theme - the chosen mode is saved and is the mode after a restart`() {
        // what the menu item does
        ThemeManager.setThemeMode("Dark")
        // Setting the mode alone is not persisted; saving it is a separate step.
        prefs.saveSetting("theme_mode", ThemeManager.getThemeMode())
        assertEquals("Dark", start().obj("theme.ThemeManager").call("getThemeMode"))
    }

    @Test
    fun `language - every offered language loads in full, and the saved one is used after a restart`() {
        val keys = Gson().fromJson(javaClass.getResource("/i18n/en_US.json")!!.readText(), Map::class.java).keys.map { "$it" }
        for (code in listOf("en_US", "zh_CN", "ja", "ko", "vi", "es", "de", "hi", "id", "ru", "ar")) {
            I18n.loadProperties(code)
            // Listing the keys with empty text names exactly what a language lacks, with the
            // language code as the failure message.
            assertEquals(emptyList(), keys.filter { I18n.translate(it).isEmpty() }, code)
        }
        I18n.loadProperties("de")
        prefs.saveSetting("sp_language", "de")
        assertEquals("Einstellungen", start().obj("theme.I18n").call("translate", "settings"))
    }

    @Test
    fun `custom model - its name and variables reach the agent's build process, else the host's LLM is used`() {
        val dir = File("target/test-data/custom-model").apply { mkdirs() }
        // The script prints three variables, with '-' for any that is unset, so each output word
        // shows one setting.
        File(dir, "env.py").writeText("import os\nprint(' '.join(os.environ.get(k, '-') for k in ('CUSTOMIZED_LLM_MODEL', 'MY_KEY', 'OPENROUTER_API_KEY')))\n")
        // the bundled Python (the stand-in's python.exe runs python3), where the app unpacks it
        val python = File(FileUtil.getPythonDir(), "python.exe")
        // Copied only when missing, so a Python already unpacked there is kept.
        if (!python.exists()) {
            python.parentFile.mkdirs()
            python.writeBytes(javaClass.getResource("/stubs/runtime/python/python.exe")!!.readBytes())
            python.setExecutable(true)
        }
        fun build(): String {
            var out = ""
            // The callback joins the output and error streams, and the last call wins.
            runBlocking { AgentExecutionManager.executeBuildScript("custom-model", "pk-1", null, dir, "env.py", emptyList()) { _, o, e -> out = o + e } }
            return out.trim()
        }
        // what the Settings screen saves with the switch on, a name and one variable row
        prefs.saveSetting("sp_customized", JSONObject.toJSONString(LLModel("my-model", mapOf("MY_KEY" to "v1"))))
        // With a custom model, its name and its variable are set and the API key is not.
        assertEquals("my-model v1 -", build())
        // ... and with the switch turned off
        prefs.saveSetting("sp_customized", JSONObject.toJSONString(LLModel()))
        // With the switch off, the key passed as pk-1 appears as OPENROUTER_API_KEY and neither
        // custom value is set.
        assertEquals("- - pk-1", build())
    }

    @Test
    fun `hidden host switch - the saved env makes the next start use DEV, with DEV's own settings`() {
        val common = { loader: ClassLoader -> loader.obj("config.CommonSharedPreferences") }
        fun saveEnv(env: String) = start().let { l ->
            // what the ten clicks save before the app exits
            val props = common(l).call("getProperties") as Properties
            props.setProperty("env", env)
            FileOutputStream(common(l).call("getSettingsFile") as File).use { props.store(it, null) }
        }
        try {
            saveEnv("DEV")
            val onDev = start()
            assertEquals("DEV", (onDev.obj("config.AppConfig").call("getHost") as Enum<*>).name)
            assertTrue((onDev.obj("utils.FileUtil").call("getAppDataDir") as File).endsWith("AgentDesktopDev"))
            onDev.obj("config.SettingSharedPreferences").call("saveSetting", "theme_mode", "Light")
            // A setting saved on DEV is read on the next start, which is still DEV.
            assertEquals("Light", start().obj("theme.ThemeManager").call("getThemeMode"))
        } finally {
            // Runs even when an assertion fails, so later starts are back on PRO.
            saveEnv("PRO")
        }
        val onPro = start()
        assertEquals("PRO", (onPro.obj("config.AppConfig").call("getHost") as Enum<*>).name)
        // PRO's settings are kept apart, so DEV's Light theme does not appear there.
        assertTrue(onPro.obj("theme.ThemeManager").call("getThemeMode") != "Light", "PRO keeps its own theme")
    }

    /**
     * A new start of the app: fresh copies of its classes and singletons, which read what the runs
     * before saved under user.home; Main first loads the host's settings.
     */
    private fun start(): ClassLoader {
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
        // With the platform loader as parent, the app's classes are not found in the parent and
        // are defined anew. JDK types such as String, File, Properties and Enum stay shared, which
        // is why results can be cast and compared.
        val loader = URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader())
        loader.obj("config.SettingSharedPreferences").call("loadForHost", loader.obj("config.AppConfig").call("getHost"))
        return loader
    }

    /**
     * A Kotlin object exposes its singleton through the static INSTANCE field.
     */
    private fun ClassLoader.obj(name: String): Any = loadClass(name).getField("INSTANCE").get(null)

    /**
     * Picks the first public method with that name and number of parameters, so overloads of equal
     * arity are not told apart.
     */
    private fun Any.call(name: String, vararg args: Any?): Any? =
        javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(this, *args)
}
