/*
 * Creates the single Prefs at application start so the top-level prefs property can return it.
 */
package zendania.soundmeter

import android.app.Application

class App : Application() {
    override fun onCreate() {
        prefs = Prefs(applicationContext)
        super.onCreate()
    }

    companion object {
        lateinit var prefs: Prefs
    }
}

val prefs: Prefs by lazy {
    App.prefs
}
