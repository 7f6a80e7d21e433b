/*
 * Exposes one private shared-preferences file as typed properties. Each getter reads its key and
 * falls back to a built-in default when the key is absent. Each setter writes the value and
 * commits it asynchronously with apply. The class keeps no cached copies, so every read goes to
 * the stored preferences.
 */
package zendania.soundmeter

import android.content.Context
import android.content.SharedPreferences

class Prefs (context: Context){
    /**
     * Every property below reads and writes this one file, which is private to the app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keep_screen_on", true)
        set(value) = prefs.edit().putBoolean("keep_screen_on", value).apply()

    var warningSwitch: Boolean
        get() = prefs.getBoolean("warning_switch", false)
        set(value) = prefs.edit().putBoolean("warning_switch", value).apply()

    /**
     * The item index here and the value below are stored under separate keys, and setting one
     * never updates the other. Callers must write both to keep them in step.
     */
    var warningLevelItem: Int
        get() = prefs.getInt("warning_level_item", 3)
        set(value) = prefs.edit().putInt("warning_level_item", value).apply()

    var warningLevelValue: Int
        get() = prefs.getInt("warning_level_value", 60)
        set(value) = prefs.edit().putInt("warning_level_value", value).apply()

    var warningTimeItem: Int
        get() = prefs.getInt("warning_time_item", 3)
        set(value) = prefs.edit().putInt("warning_time_item", value).apply()

    /**
     * This key is stored as a long, so it must always be read with getLong. SharedPreferences
     * throws a ClassCastException when a key is read as a different type.
     */
    var warningTimeValue: Long
        get() = prefs.getLong("warning_time_value", 30000)
        set(value) = prefs.edit().putLong("warning_time_value", value).apply()

    var vibrateSwitch: Boolean
        get() = prefs.getBoolean("vibrate_switch", true)
        set(value) = prefs.edit().putBoolean("vibrate_switch", value).apply()

    var soundSwitch: Boolean
        get() = prefs.getBoolean("sound_switch", true)
        set(value) = prefs.edit().putBoolean("sound_switch", value).apply()

    var difference: Int
        get() = prefs.getInt("difference", 0)
        set(value) = prefs.edit().putInt("difference", value).apply()

    /**
     * This is stored as a float, so the key must be read and written with the float accessors
     * only.
     */
    var refreshTime: Float
        get() = prefs.getFloat("refresh_time", 0.5f)
        set(value) = prefs.edit().putFloat("refresh_time", value).apply()

    var plotSelect: Int
        get() = prefs.getInt("plot_select", 0)
        set(value) = prefs.edit().putInt("plot_select", value).apply()

    var peakSwitch: Boolean
        get() = prefs.getBoolean("peak_switch", true)
        set(value) = prefs.edit().putBoolean("peak_switch", value).apply()

    var style: Int
        get() = prefs.getInt("style", 1)
        set(value) = prefs.edit().putInt("style", value).apply()
}
