@file:JvmName("AppKt")

package zendania.soundmeter

/**
 * Lazy so App.prefs is read on first use, after App.onCreate has assigned it; reading earlier
 * throws.
 */
val prefs: Prefs by lazy {
    App.prefs
}
