/*
 * Drives the settings sheet from the drawer. Switches are toggled by clicks, and list pickers are
 * answered by clicking an item in the latest dialog. The stored prefs are checked, then the sheet
 * is closed and reopened to show the same values. The warning rows stay disabled and open nothing
 * until the warning switch is on.
 */
package zendania.soundmeter

import android.view.View
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import zendania.soundmeter.fragments.SettingsFragment

class SettingsTest : AppTest() {
    private fun openSheet() = drawer(R.id.nav_settings).let { sheet<SettingsFragment>().requireView() }

    /**
     * Clicks a row to open its list dialog, then clicks item index through the dialog's list view;
     * the short run lets the dialog close.
     */
    private fun pick(sheet: View, row: Int, index: Int) {
        sheet.findViewById<View>(row).performClick()
        val list = latestDialog().listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        run(100)
    }

    @Test
    fun settingsAreStoredAndShownAgainWhenTheSheetReopens() {
        start()
        var sheet = openSheet()
        // The warning starts off, so its value row is disabled.
        assertFalse(sheet.findViewById<View>(R.id.dbWarningValueTitle).isEnabled)
        sheet.findViewById<Switch>(R.id.keepScreenOnSwitch).performClick()
        sheet.findViewById<Switch>(R.id.dbWarningSwitch).performClick()
        assertTrue(sheet.findViewById<View>(R.id.soundTitle).isEnabled)
        // Item 5 stores a level of 80 dB; item 4 stores 60000 ms, shown later as 1 min.
        pick(sheet, R.id.dbWarningValueLayout, 5)
        pick(sheet, R.id.dbWarningTimeLayout, 4)
        assertFalse(latestDialog().isShowing)
        sheet.findViewById<Switch>(R.id.vibrateSwitch).performClick()
        sheet.findViewById<Switch>(R.id.soundSwitch).performClick()
        // The order is keepScreenOn, warningSwitch, the level item and value, the time item and
        // value, then vibrate and sound.
        assertEquals(listOf(false, true, 5, 80, 4, 60000L, false, false), with(prefs) {
            listOf(keepScreenOn, warningSwitch, warningLevelItem, warningLevelValue, warningTimeItem, warningTimeValue, vibrateSwitch, soundSwitch)
        })
        sheet.findViewById<View>(R.id.close_settings).performClick()
        run(100)
        sheet = openSheet()
        assertEquals(listOf(false, true, false, false), listOf(R.id.keepScreenOnSwitch, R.id.dbWarningSwitch, R.id.vibrateSwitch, R.id.soundSwitch)
            .map { sheet.findViewById<Switch>(it).isChecked })
        assertEquals("80 dB", sheet.findViewById<TextView>(R.id.dbWarningValueSummary).text)
        assertEquals("1 min", sheet.findViewById<TextView>(R.id.dbWarningTimeSummary).text)
    }

    @Test
    fun pickersAreBlockedWhileTheWarningIsOff() {
        start()
        val sheet = openSheet()
        val before = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.dbWarningValueLayout).performClick()
        sheet.findViewById<View>(R.id.dbWarningTimeLayout).performClick()
        // An unchanged latest dialog means neither picker opened while the warning was off.
        assertSame(before, ShadowDialog.getLatestDialog())
    }
}
