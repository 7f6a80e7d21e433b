/*
 * Runs a sound level meter screen: a worker thread reads 16-bit mono audio blocks, applies a Hann
 * window and an FFT, and turns the bin powers into an overall level plus per-band levels, keeping
 * running averages, maxima and minima in fields and shared helper variables. Each block adds to a
 * sum since the last reset and to a sum over the refresh period. When that period ends, the period
 * averages go to the plot on page 1, while the gauge on page 0 is updated every block; both
 * updates go through runOnUiThread. onResume checks or requests the audio permission and starts
 * recording, and onPause stops it, so the loop runs only while the activity is in the foreground.
 * The rest drives the two-page ViewPager, bottom app bar menus, a reset dialog, level alarms and
 * ad and upgrade dialogs.
 */
package zendania.soundmeter

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import zendania.soundmeter.adapters.ViewPagerAdapter
import zendania.soundmeter.fragments.BottomNavigationDrawerFragment
import zendania.soundmeter.helpers.BLOCK_SIZE_FFT
import zendania.soundmeter.helpers.BYTES_PER_ELEMENT
import zendania.soundmeter.helpers.REQUEST_AUDIO
import zendania.soundmeter.helpers.RECORDER_SAMPLE_RATE
import zendania.soundmeter.helpers.dbATimeDisplay
import zendania.soundmeter.helpers.dbFftAGlobalMax
import zendania.soundmeter.helpers.dbFftAGlobalRunning
import zendania.soundmeter.helpers.onStartStop
import zendania.soundmeter.helpers.recorder
import zendania.soundmeter.helpers.runnableStatus
import zendania.soundmeter.helpers.startTime
import zendania.soundmeter.helpers.startTimer
import zendania.soundmeter.helpers.stopTimer
import zendania.soundmeter.helpers.stopTime
import zendania.soundmeter.helpers.thirdOctave
import zendania.soundmeter.helpers.toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D
import kotlinx.android.synthetic.main.activity_main.*
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Fields below are written by the recording thread and read by the UI thread and the reset dialog;
 * only isRecording is marked volatile.
 */
class MainActivity : AppCompatActivity() {

    // Recording FFT
    @Volatile private var isRecording: Boolean = false
    // Laufvariablen und RMS Averaging
    var fftCount: Long = 0
    /**
     * Linear power of every block summed since the last reset; divided by fftCount it gives the
     * running average level in dB.
     */
    var linearFftAGlobalRunning: Double = 0.0
    /**
     * Copied from dbFftAGlobalMinTemp after every block.
     */
    private var dbFftAGlobalMin: Double = 0.0
    var dbFftAGlobalMinTemp: Double = 0.0
    /**
     * 0 means the next positive block level seeds dbFftAGlobalMinTemp instead of being compared
     * with it.
     */
    var dbFftAGlobalMinFirst: Int = 0
    /**
     * Same seeding flag for the maximum; the reset dialog sets it back to 0.
     */
    var dbFftAGlobalMaxFirst: Int = 0
    var dbFftAGlobalMaxTemp: Double = 0.0

    /**
     * Created in onCreate and read by showAd, so showAd must not run before onCreate.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Minimum recorder buffer in bytes turned into a count of 16-bit samples; startRecording
     * multiplies it back to bytes for the AudioRecord buffer.
     */
    private val blockSize: Int = AudioRecord.getMinBufferSize(RECORDER_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)/BYTES_PER_ELEMENT

    //Array der Lautstärken für die Bandtabelle dB und Linear
    val dbBandTimeDisplay = DoubleArray(thirdOctave.size)
    /**
     * Lowest band level seen; 0.0 marks a band that has no minimum yet.
     */
    var dbBandMin = DoubleArray(thirdOctave.size)
    /**
     * Highest band level since the last reset; it starts at 0.0, so only positive levels register.
     */
    var dbBandMax = DoubleArray(thirdOctave.size)
    /**
     * Band level averaged over every block since reset, derived from linearBandRunning and
     * fftCount.
     */
    val dbBandRunning = DoubleArray(thirdOctave.size)
    /**
     * Linear band power summed over the current refresh period and cleared each time the display
     * values are computed.
     */
    val linearBandTimeDisplay = DoubleArray(thirdOctave.size)
    /**
     * Linear band power summed since the last reset.
     */
    val linearBandRunning = DoubleArray(thirdOctave.size)

    // Für lauten Wecker bei Überschreitung
    private var sound: Ringtone? = null
    /**
     * Default notification sound, turned into the Ringtone at the end of onCreate.
     */
    private var alarmUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    /**
     * True while an alarm may go off; the countdown timer clears it and sets it again when it
     * finishes.
     */
    var isWarning = true
    /**
     * Set when an alarm goes off and read at the next refresh to start the silence timer.
     */
    var isCountDown = false
    /**
     * Assigned only on the UI thread when an alarm has gone off.
     */
    private lateinit var timer: CountDownTimer

    /**
     * Sets up ads, the app bar, the saved stop time, the floating button, the pager and dots, and
     * the alarm ringtone; recording itself starts later from onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        // An ad is requested now and again in onAdClosed, so a fresh one can be loaded for the
        // next showAd call.
        mInterstitialAd = InterstitialAd(this@MainActivity).apply {
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
            loadAd(AdRequest.Builder().build())
            adListener = object: AdListener() {
                override fun onAdClosed() {
                    loadAd(AdRequest.Builder().build())
                }
            }
        }

        // Set the Action Bar.
        setSupportActionBar(findViewById(R.id.bottom_app_bar))

        // Rotation Restart: Stoppzeit wiederherstellen
        savedInstanceState?.let {
            // Restores the value written in onSaveInstanceState, so a rotation keeps the shared
            // stop time.
            stopTime = savedInstanceState.getLong("stopTime")
        }

        // Hiding the button with this listener swaps its icon to match runnableStatus once it is
        // hidden and then shows it again, so the icon changes behind the hide and show animation.
        val setRunnableImage = object:FloatingActionButton.OnVisibilityChangedListener() {
            override fun onHidden(fab: FloatingActionButton) {
                super.onHidden(fab)
                fab.setImageResource(if(runnableStatus) R.drawable.ic_start else R.drawable.ic_stop)
                fab.show()
            }
        }

        // With style 1 the button stays hidden on page 0; otherwise it is refreshed and the
        // upgrade dialog opens, whose dismissal flips the style and recreates the activity.
        if (prefs.style == 1) {
            fab.hide()
        } else {
            fab.hide(setRunnableImage)
            premiumVersionDialog(0)
        }

        //VIEWPAGER
        viewpager.adapter = ViewPagerAdapter(supportFragmentManager)
        // Only onPageSelected acts; page 0 gets the plain menu, and page 1 gets the plot menu plus
        // the upgrade dialog on each visit.
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageSelected(position: Int)
            {
                // The action bar is detached, then the navigation icon is toggled: a missing icon
                // becomes the menu drawable and an existing one is removed.
                setSupportActionBar(null)
                findViewById<BottomAppBar>(R.id.bottom_app_bar).navigationIcon = if (findViewById<BottomAppBar>(R.id.bottom_app_bar).navigationIcon == null) {
                    ActivityCompat.getDrawable(baseContext, R.drawable.menu)
                }
                else
                    null
                dotChange(position)
                when(position)
                {
                    0 ->
                    {
                        findViewById<BottomAppBar>(R.id.bottom_app_bar).replaceMenu(R.menu.bottomappbar_menu_p)
                        if (prefs.style == 1)
                            fab.hide()
                    }
                    1 ->
                    {
                        replaceMenu()
                        if (prefs.style == 1)
                        {
                            fab.show()
                            fab.hide(setRunnableImage)
                        }

                        premiumVersionDialog(1)
                    }
                }
            }
        })

        // The start and stop state is toggled first, so the listener then sees the new
        // runnableStatus when it picks the icon.
        fab.setOnClickListener {
            onStartStop()
            fab.hide(setRunnableImage)
        }

        //Dots
        dot1.setOnClickListener {
            viewpager.setCurrentItem(0, true)
        }

        dot2.setOnClickListener {
            viewpager.setCurrentItem(1, true)
        }

        // Für lauten Wecker bei Überschreitung
        sound = RingtoneManager.getRingtone(baseContext, alarmUri)
    }

    /**
     * The menu starts as the page-0 menu; later page changes swap it through replaceMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bottomappbar_menu_p, menu)

        return true
    }

    // BottomAppBar Menu
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // The item is forced non-null, so a null item throws here.
        when (item!!.itemId)
        {
             android.R.id.home ->
            {
                val bottomNavDrawerFragment = BottomNavigationDrawerFragment()
                bottomNavDrawerFragment.show(supportFragmentManager, bottomNavDrawerFragment.tag)
            }

            R.id.app_bar_chart_select ->
            {
                // xor 1 swaps 0 and 1, for example 0 xor 1 = 1 and 1 xor 1 = 0; the plot menu is
                // then rebuilt to match.
                prefs.plotSelect = prefs.plotSelect.xor(1) // mit 0/1
                replaceMenu()
            }

            R.id.app_bar_style ->
            {
                // The style is flipped the same way, and recreate runs onCreate and onResume again
                // so the new style is applied.
                prefs.style = prefs.style.xor(1) // mit 0/1
                recreate()
            }

            R.id.app_bar_reset ->
            {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Reset")
                builder.setMessage("Reset all measuring.")
                builder.setPositiveButton(android.R.string.yes) { _, _ ->
                    //Reset Program
                    startTime = System.currentTimeMillis()
                    // The global max, running level, band maxima and band running sums are cleared
                    // and startTime is reset; with the max flag at 0, the next positive block
                    // level seeds the maximum again.
                    dbFftAGlobalMax = 0.0
                    dbFftAGlobalMaxFirst = 0
                    fftCount = 0
                    linearFftAGlobalRunning = 0.0
                    dbFftAGlobalRunning = 0.0
                    for (i in dbBandMax.indices)
                        dbBandMax[i] = 0.0
                    for (i in linearBandRunning.indices)
                        linearBandRunning[i] = 0.0
                    toast("Reset all measuring.")

                    // An ad is shown only if one has finished loading.
                    showAd()

                }
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.show()


            }

            R.id.app_bar_peak_on_off -> {
                prefs.peakSwitch = !prefs.peakSwitch
            }
        }

        return true
    }

    /**
     * Saves the shared stop time so onCreate can restore it after a rotation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("stopTime", stopTime)
    }

    /**
     * Recording and the timer stop whenever the activity leaves the foreground; onResume starts
     * both again.
     */
    override fun onPause() {
        super.onPause()
        stopRecording()
        stopTimer()
    }

    override fun onResume() {
        super.onResume()

        startTimer()

        if (prefs.keepScreenOn)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Style 0 gets a black background and a tinted app bar.
        if (prefs.style == 0)
        {
            coordinatorLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black))
            bottom_app_bar.setBackgroundTint(ColorStateList.valueOf(0xC8424242.toInt()))
        }

        // Permission Record Audio
        requestAudioPermissions()
    }

    /**
     * After onPause has already released the recorder, recorder is null here and stopRecording
     * does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopRecording()
    }

    /**
     * Back only leaves the activity after the user confirms; cancel keeps it open.
     */
    override fun onBackPressed()
    {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to exit?")
        builder.setPositiveButton(android.R.string.yes) { _, _ ->
            super.onBackPressed()
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    /**
     * Called only once the audio permission is held; each call makes a new recorder and a new
     * worker thread.
     */
    private fun startRecording()
    {
        // Mono 16-bit PCM from the voice recognition source, with a buffer of the minimum size in
        // bytes.
        recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RECORDER_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, blockSize*BYTES_PER_ELEMENT)
        recorder?.startRecording()
        // Set after recording starts; the worker loop runs only while this flag stays true.
        isRecording = true

        object : Thread()
        {
            override fun run()
            {
                // A quick pause and resume gives a new recorder; this thread then ends and leaves
                // it to the new thread.
                val ownRecorder = recorder
                //Variablen Berechnung
                var calculationcounter = 0
                // refreshCounter counts blocks in the current display period; calculationcounter
                // counts blocks since the thread began and delays band minima until 10 blocks have
                // passed.
                var refreshCounter = 1
                var countRefresh: Float
                // Linear whole-spectrum power summed over the refresh period, averaged into
                // dbATimeDisplay.
                var rmsFftAdb = 0.0
                var dbBandSum = DoubleArray(thirdOctave.size)
                var dbBandSumA = DoubleArray(thirdOctave.size)
                var linearBandSumA = DoubleArray(thirdOctave.size)
                // Real input gives a mirrored spectrum, so only the first half of the bins,
                // fftBufferSize / 2, is used below.
                val fftBufferSize = BLOCK_SIZE_FFT
                // Fft Band Zwischenspeicher über die RefreshTime
                val powerSpecAtemp = DoubleArray(fftBufferSize / 2)

                // The loop ends when stopRecording clears isRecording or when recorder no longer
                // is the one this thread began with.
                while (isRecording && recorder === ownRecorder)
                {
                    // FFT und Berechnungen
                    val fftNumbers = DoubleFFT_1D(fftBufferSize)
                    // Blocks per refresh period, recomputed each block so a changed refresh time
                    // applies at once; for example, 0.5 s at 44100 Hz with 4096-sample blocks
                    // gives 5.38.
                    countRefresh = prefs.refreshTime * RECORDER_SAMPLE_RATE / fftBufferSize
                    val powerSpec2 = DoubleArray(fftBufferSize / 2)
                    val powerSpecAtemp2 = DoubleArray(fftBufferSize / 2)

                    //AudioRecord for FFT
                    val sampleF = ShortArray(fftBufferSize)
                    // The read blocks until it returns; its return count is not checked.
                    recorder?.read(sampleF, 0, fftBufferSize)


                    // packen mit Window in fftbuffer "windowF" (double threads buffer zum calculaten)
                    val lastArrayIndexF = fftBufferSize - 1
                    // Twice the sample count, because complexForward works on interleaved real and
                    // imaginary pairs; each imaginary part is set to 0.0.
                    val arrayShortToDouble = DoubleArray(fftBufferSize * 2)

                    run {
                        var i = 0; var ii = 0
                        while (i < fftBufferSize) {
                            // Hann weight times the sample scaled by 32767: the weight is 0 at i =
                            // 0 and i = N-1 and 1 at the middle, so block edges fade out.
                            arrayShortToDouble[ii] = ((1.0 - cos(2.0 * Math.PI * i / lastArrayIndexF))*0.5 * (sampleF[i] / 32767.0)).also { arrayShortToDouble[ii + 1] = 0.0 }
                            i += 1
                            ii += 2
                        }
                    }

                    // Complexforward to FFT "window"
                    fftNumbers.complexForward(arrayShortToDouble)

                    // Berechnung der Variabeln Reset
                    for (n in thirdOctave.indices) {
                        dbBandSum[n] = 0.0
                        dbBandSumA[n] = 0.0
                        linearBandSumA[n] = 0.0
                    }
                    // Linear sum of all bin powers in this block, before any band split.
                    var rmsFftA = 0.0

                    // FFT Mittelung
                    var i = 0; var ii = 0
                    while (i < fftBufferSize / 2) {
                        val re = arrayShortToDouble[ii]
                        val im = arrayShortToDouble[ii + 1]
                        val magnitude = sqrt(re * re + im * im)
                        // Bin level in dB: squared magnitude divided by 2e-5, plus the calibration
                        // offset in prefs.difference; for example, a magnitude of 0.01 gives
                        // 10*log10(1e-4/2e-5) ≈ 7.0 dB plus the offset.
                        powerSpec2[i] = 10 * log10(magnitude * magnitude / 2e-5) + prefs.difference // Differenz mit einbezogen
                        // Converting back to linear power lets levels be added; two bins at 60 dB
                        // sum to 2e6, which is 63.0 dB.
                        rmsFftA += 10.0.pow(powerSpec2[i] / 10)
                        // Added below to the band whose range holds i * 25. When takes the first
                        // range that matches, so bin 2 at 50 goes to band 0; values above 20000
                        // reach no band but still count in rmsFftA. After each addition, dbBandSum
                        // holds the dB of that band's linear sum.
                        val power = 10.0.pow(powerSpec2[i] / 10)

                        // Bandzuordnung, 25 Hz pro FFT-Bin
                        when (i * 25) {
                            in 0..50 -> { dbBandSumA[0] += power; dbBandSum[0] = 10 * log10(dbBandSumA[0]) }
                            in 50..100 -> { dbBandSumA[1] += power; dbBandSum[1] = 10 * log10(dbBandSumA[1]) }
                            in 100..180 -> { dbBandSumA[2] += power; dbBandSum[2] = 10 * log10(dbBandSumA[2]) }
                            in 180..300 -> { dbBandSumA[3] += power; dbBandSum[3] = 10 * log10(dbBandSumA[3]) }
                            in 300..400 -> { dbBandSumA[4] += power; dbBandSum[4] = 10 * log10(dbBandSumA[4]) }
                            in 400..450 -> { dbBandSumA[5] += power; dbBandSum[5] = 10 * log10(dbBandSumA[5]) }
                            in 450..550 -> { dbBandSumA[6] += power; dbBandSum[6] = 10 * log10(dbBandSumA[6]) }
                            in 550..650 -> { dbBandSumA[7] += power; dbBandSum[7] = 10 * log10(dbBandSumA[7]) }
                            in 650..700 -> { dbBandSumA[8] += power; dbBandSum[8] = 10 * log10(dbBandSumA[8]) }
                            in 700..800 -> { dbBandSumA[9] += power; dbBandSum[9] = 10 * log10(dbBandSumA[9]) }
                            in 800..900 -> { dbBandSumA[10] += power; dbBandSum[10] = 10 * log10(dbBandSumA[10]) }
                            in 900..1000 -> { dbBandSumA[11] += power; dbBandSum[11] = 10 * log10(dbBandSumA[11]) }
                            in 1000..1100 -> { dbBandSumA[12] += power; dbBandSum[12] = 10 * log10(dbBandSumA[12]) }
                            in 1100..1250 -> { dbBandSumA[13] += power; dbBandSum[13] = 10 * log10(dbBandSumA[13]) }
                            in 1250..1600 -> { dbBandSumA[14] += power; dbBandSum[14] = 10 * log10(dbBandSumA[14]) }
                            in 1600..1700 -> { dbBandSumA[15] += power; dbBandSum[15] = 10 * log10(dbBandSumA[15]) }
                            in 1700..1800 -> { dbBandSumA[16] += power; dbBandSum[16] = 10 * log10(dbBandSumA[16]) }
                            in 1800..2000 -> { dbBandSumA[17] += power; dbBandSum[17] = 10 * log10(dbBandSumA[17]) }
                            in 2000..2250 -> { dbBandSumA[18] += power; dbBandSum[18] = 10 * log10(dbBandSumA[18]) }
                            in 2250..2500 -> { dbBandSumA[19] += power; dbBandSum[19] = 10 * log10(dbBandSumA[19]) }
                            in 2500..2750 -> { dbBandSumA[20] += power; dbBandSum[20] = 10 * log10(dbBandSumA[20]) }
                            in 2750..3150 -> { dbBandSumA[21] += power; dbBandSum[21] = 10 * log10(dbBandSumA[21]) }
                            in 3150..4000 -> { dbBandSumA[22] += power; dbBandSum[22] = 10 * log10(dbBandSumA[22]) }
                            in 4000..4250 -> { dbBandSumA[23] += power; dbBandSum[23] = 10 * log10(dbBandSumA[23]) }
                            in 4250..4500 -> { dbBandSumA[24] += power; dbBandSum[24] = 10 * log10(dbBandSumA[24]) }
                            in 4500..5000 -> { dbBandSumA[25] += power; dbBandSum[25] = 10 * log10(dbBandSumA[25]) }
                            in 5000..6300 -> { dbBandSumA[26] += power; dbBandSum[26] = 10 * log10(dbBandSumA[26]) }
                            in 6300..8000 -> { dbBandSumA[27] += power; dbBandSum[27] = 10 * log10(dbBandSumA[27]) }
                            in 8000..10000 -> { dbBandSumA[28] += power; dbBandSum[28] = 10 * log10(dbBandSumA[28]) }
                            in 10000..12500 -> { dbBandSumA[29] += power; dbBandSum[29] = 10 * log10(dbBandSumA[29]) }
                            in 12500..16000 -> { dbBandSumA[30] += power; dbBandSum[30] = 10 * log10(dbBandSumA[30]) }
                            in 16000..20000 -> { dbBandSumA[31] += power; dbBandSum[31] = 10 * log10(dbBandSumA[31]) }
                        }
                        i += 1; ii += 2
                    }
                    // A silent block gives log10(0) = -Infinity, which the next check keeps out of
                    // the min and max.
                    val dbFftA = 10 * log10(rmsFftA)

                    if (dbFftA > 0.0) {
                        if (dbFftAGlobalMinFirst == 0) // Tab -> reset
                        {
                            dbFftAGlobalMinTemp = dbFftA
                            dbFftAGlobalMinFirst = 1
                        }
                        else
                        {
                            if (dbFftAGlobalMinTemp > dbFftA)
                                dbFftAGlobalMinTemp = dbFftA
                        }

                        if (dbFftAGlobalMaxFirst == 0) // Tab -> reset
                        {
                            dbFftAGlobalMaxTemp = dbFftA
                            dbFftAGlobalMaxFirst = 1
                        }
                        else
                        {
                            if (dbFftAGlobalMaxTemp < dbFftA)
                                dbFftAGlobalMaxTemp = dbFftA
                        }

                    }

                    // The minimum is copied every block, even when the block level was not
                    // positive.
                    dbFftAGlobalMin = dbFftAGlobalMinTemp

                    // Add to temp Variabeln für RMS
                    fftCount += 1
                    // fftCount and this sum together give an energy average; blocks at 60 and 70
                    // dB average (1e6 + 1e7) / 2 = 5.5e6, which is 67.4 dB.
                    linearFftAGlobalRunning += rmsFftA

                    // Messanzeige
                    if (recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        // Max and running level are published only while the recorder reports that
                        // it is recording.
                        dbFftAGlobalMax = dbFftAGlobalMaxTemp
                        dbFftAGlobalRunning = 10 * log10(linearFftAGlobalRunning / fftCount)
                    }

                    for (i in thirdOctave.indices) {
                        // Band Runnig Average
                        linearBandRunning[i] += dbBandSumA[i]
                        // Energy average per band since reset; linear sums 1e6 and 1e8 over 2
                        // blocks give 10*log10(5.05e7) ≈ 77.0 dB.
                        dbBandRunning[i] = 10 * log10(linearBandRunning[i] / fftCount) // runnig

                    }

                    // Fft Band Zwischenspeicher
                    for (i in powerSpecAtemp.indices) {
                        // Per-bin linear power summed over the refresh period, averaged and
                        // cleared when the period ends.
                        powerSpecAtemp[i] += 10.0.pow(powerSpec2[i] / 10)
                    }

                    if (dbFftAGlobalRunning < 0) dbFftAGlobalRunning = 0.0 // wenn negative Werte auf 0 setzen

                    // Band maxima update every block; band minima update only from the tenth block
                    // on, once enough blocks have gone by.
                    for (i in dbBandSum.indices) {
                        if (dbBandMax[i] < dbBandSum[i])
                            dbBandMax[i] = dbBandSum[i]
                        // Minimum erst nach 10 Berechnungen
                        if (calculationcounter >= 10) {
                            // The first positive level seeds an unset minimum; after that, any
                            // lower value replaces it.
                            if (dbBandMin[i] == 0.0) {
                                if (dbBandSum[i] > 0)
                                    dbBandMin[i] = dbBandSum[i]
                            } else if (dbBandMin[i] > dbBandSum[i])
                                dbBandMin[i] = dbBandSum[i]
                        }
                    }

                    // Display RMS Berechnung
                    calculationcounter += 1
                    rmsFftAdb += rmsFftA
                    // Lineare Bandberechnung
                    for (i in thirdOctave.indices) linearBandTimeDisplay[i] += dbBandSumA[i]

                    // refreshCounter starts at 1, so with countRefresh 5.38 the sixth block fails
                    // the check, while the sums hold six blocks and the averages divide them by
                    // 5.38.
                    if (refreshCounter < countRefresh) {
                        refreshCounter += 1
                    } else {
                        //Mittelung über RefreshTime
                        for (i in dbBandTimeDisplay.indices)
                        {
                            // Averaged over the period in linear power and turned into dB, then
                            // the band's period sum is cleared.
                            dbBandTimeDisplay[i] = 10 * log10(linearBandTimeDisplay[i] / countRefresh) // linear RMS berechnen

                            linearBandTimeDisplay[i] = 0.0
                        }

                        for (i in powerSpecAtemp.indices) {
                            powerSpecAtemp2[i] = 10 * log10(powerSpecAtemp[i] / countRefresh)
                            powerSpecAtemp[i] = 0.0
                        }

                        // The plot gets new data only while page 1 is shown, and always on the UI
                        // thread.
                        if (viewpager.currentItem == 1) {
                            runOnUiThread {
                                findViewById<Plot>(R.id.plot)?.setDataPlot(powerSpecAtemp2, dbBandTimeDisplay, dbBandMax, dbBandRunning) // Plot 0 - 22kHz

                            }
                        }


                        // Whole-spectrum level averaged over the period; negative results are
                        // clamped to 0 just below.
                        dbATimeDisplay = 10 * log10(rmsFftAdb / countRefresh)

                        if (dbATimeDisplay < 0) dbATimeDisplay = 0.0 // wenn negative Werte auf 0 setzen


                        if (prefs.warningSwitch)
                        {

                            // isCountDown is set by a warning that went off. The timer is started
                            // on the UI thread because CountDownTimer needs a Looper; isWarning is
                            // cleared here, before the checks below, and its ticks keep it clear,
                            // so no further alarms go off until prefs.warningTimeValue ms have
                            // passed and onFinish sets isWarning again.
                            if (isCountDown) {
                                // The clear is set here, on this thread, so the checks below
                                // already see it before the timer starts on the UI thread.
                                isWarning = false
                                runOnUiThread {
                                    timer = object: CountDownTimer(prefs.warningTimeValue, 1000) {
                                        override fun onTick(millisUntilFinished: Long) { isCountDown= false; isWarning = false }
                                        override fun onFinish() { isWarning = true }
                                    }.start()
                                }
                            }

                            // Vibration and sound check the same isWarning and level, so both can
                            // go off in the same refresh.
                            if (prefs.vibrateSwitch && isWarning && dbATimeDisplay >= prefs.warningLevelValue)
                            {
                                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    v.vibrate(VibrationEffect.createOneShot(500,VibrationEffect.DEFAULT_AMPLITUDE))
                                else v.vibrate(500)
                                // Marks the alarm so the next refresh starts the silence
                                // countdown.
                                isCountDown = true
                            }

                            if (prefs.soundSwitch && isWarning && dbATimeDisplay >= prefs.warningLevelValue)
                            {
                                sound?.play()
                                isCountDown = true
                            }

                        }

                        // Period sums and the counter restart for the next refresh period.
                        rmsFftAdb = 0.0
                        refreshCounter = 1
                    }

                    // The gauge updates every block while page 0 is shown; between refreshes it
                    // gets the last period level with the current max and running values.
                    if (viewpager.currentItem == 0) {
                        runOnUiThread {

                            // Gauge View
                            findViewById<GaugeMeter>(R.id.gaugeMeter)?.onGaugeChanged(dbATimeDisplay, dbFftAGlobalMax, dbFftAGlobalRunning, dbBandTimeDisplay)

                        }
                    }
                }
            }
        }.start()
    }

    /**
     * isRecording is cleared only when a recorder exists; setting recorder to null also ends the
     * worker loop through its identity check.
     */
    private fun stopRecording()
    {
        recorder?.apply {
            isRecording = false
            stop()
            release()
        }
        recorder = null
    }

    // Permissions
    private var permissionRecord = true // intial Permission Audio

    /**
     * With permissionRecord true the system prompt appears; after a denial a lasting Snackbar is
     * shown whose OK button asks again. When the permission is held, recording starts at once.
     */
    private fun requestAudioPermissions() {
        // Check if Audio permission has been granted
        if (ActivityCompat.checkSelfPermission(this, permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Permission is missing and must be requested.
            if (permissionRecord) {
                // Request Audio permission
                ActivityCompat.requestPermissions(this, arrayOf(permission.RECORD_AUDIO), REQUEST_AUDIO)
            } else {
                // Display a SnackBar with an explanation and a button to trigger the request.
                Snackbar.make(coordinatorLayout, R.string.permission_audio_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok) {
                        // A granted request does not start recording here; it starts at the next
                        // onResume, when this check passes.
                        ActivityCompat.requestPermissions(this, arrayOf(permission.RECORD_AUDIO), REQUEST_AUDIO)
                    }.show()
            }
        } else startRecording() // Permission is already available
    }

    /**
     * Records whether the last audio request was granted, which decides between a prompt and a
     * Snackbar next time.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        var allPermissionsGranted = true // Erweiterbar für mehrere notwendige Berechtigungen

        for (result in grantResults) {
            allPermissionsGranted = allPermissionsGranted && (result == PackageManager.PERMISSION_GRANTED)
        }

        // An empty grantResults leaves allPermissionsGranted true, so a request with no results
        // also sets permissionRecord to true.
        if (allPermissionsGranted && requestCode == REQUEST_AUDIO)
            permissionRecord = true
        else permissionRecord = false
    }

    
    // Bottomappbar functions
    private fun dotChange(position: Int)
    {
        // The dot of the selected page gets circle2 and the other dot gets circle1.
        when (position)
        {
            0 ->
            {
                dot1.background = ContextCompat.getDrawable(baseContext, R.drawable.circle2)
                dot2.background = ContextCompat.getDrawable(baseContext, R.drawable.circle1)
            }
            1 ->
            {
                dot1.background = ContextCompat.getDrawable(baseContext, R.drawable.circle1)
                dot2.background = ContextCompat.getDrawable(baseContext, R.drawable.circle2)
            }
        }
    }

    /**
     * prefs.plotSelect 0 picks one plot menu and any other value picks the other; used on page 1
     * and after the chart toggle.
     */
    private fun replaceMenu()
    {
        bottom_app_bar.replaceMenu(if (prefs.plotSelect == 0) R.menu.bottomappbar_menu_s else R.menu.bottomappbar_menu_ss)
    }

    /**
     * Shows only an ad that has finished loading; the listener set in onCreate loads the next one
     * after it closes.
     */
    private fun showAd() {
        if (mInterstitialAd.isLoaded)
            mInterstitialAd.show()

    }

    /**
     * The market link is tried first; if starting it throws, the same page opens as a web link.
     */
    private fun goPro() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.soundmeterpro")))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.soundmeterpro")))
        }
    }

    /**
     * dismiss picks what happens on closing: 0 flips the style and recreates, 1 returns to page 0.
     * An ad is shown right after the dialog.
     */
    fun premiumVersionDialog(dismiss: Int) {
        val builder = AlertDialog.Builder(this, R.style.DialogStyle)
        builder.setTitle(R.string.go_premium)
        builder.setMessage(R.string.change_style_message)
        builder.setPositiveButton("UPGRADE") { _, _ -> goPro() }
        builder.setNegativeButton("LATER") { _, _ ->
            builder.setCancelable(true)
        }
        // This runs on every way of closing, after either button or on cancel, so with dismiss 0
        // the style always flips.
        builder.setOnDismissListener {
            when (dismiss) {
                0 -> {
                    prefs.style = prefs.style.xor(1) // mit 0/1
                    recreate()
                }
                1 -> viewpager.setCurrentItem(0)
            }
        }
        builder.show()

        showAd()

    }
}
