/*
 * Draws a live sound-level spectrum in dB on a custom Android View. It shows either third-octave
 * bars plus an extra "A" bar (prefs.plotSelect 0) or an FFT curve on a logarithmic frequency axis
 * (plotSelect 1). onSizeChanged writes the padded size and scale into shared helper globals, and
 * init derives fonts, margins and the plot area from them. setDataPlot copies new level arrays in
 * and calls invalidate. draw then paints the grid and axis labels and calls super.draw, which runs
 * onDraw for the data, the optional peak callout and a corner box with maximum, average and
 * current values.
 */
package zendania.soundmeter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.ln
import kotlin.math.min

import zendania.soundmeter.helpers.bandFormat
import zendania.soundmeter.helpers.canvasHeight
import zendania.soundmeter.helpers.canvasWidth
import zendania.soundmeter.helpers.centerX
import zendania.soundmeter.helpers.centerY
import zendania.soundmeter.helpers.colorAverage
import zendania.soundmeter.helpers.colorGreyDark
import zendania.soundmeter.helpers.dBFormat
import zendania.soundmeter.helpers.dbATimeDisplay
import zendania.soundmeter.helpers.dbFftAGlobalMax
import zendania.soundmeter.helpers.dbFftAGlobalRunning
import zendania.soundmeter.helpers.freqResolution
import zendania.soundmeter.helpers.scale
import zendania.soundmeter.helpers.textHeight
import zendania.soundmeter.helpers.textWidth
import zendania.soundmeter.helpers.thirdOctave

class Plot : View {
    private val paintLineVertical = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorGreyDark
        style = Paint.Style.FILL
        strokeWidth = 2f
    }
    private val paintLabelsY = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorGreyDark
        textAlign = Paint.Align.RIGHT
    }
    /**
     * These are vars because init rebuilds them as copies of paintLabelsY after its text size is
     * set, so they inherit the current font size.
     */
    private var paintLabelsX = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintLabelsMax = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shares its color with paintTopValues. It fills the peak-label box and, in band mode, also
     * fills the leader path to the peak.
     */
    private val paintLabelsMaxRect = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB1000000.toInt()
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 3f
    }
    private var paintLinear = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        style = Paint.Style.FILL
    }
    private val paintLineHorizontal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 1f
    }
    private val paintLinearMax = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 4f
    }
    private var paintLinearRunning = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorAverage
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 4f
    }
    private var paintTopValues = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB1000000.toInt()
        style = Paint.Style.FILL
    }
    private var paintTopValuesText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }
    private var line = Path()
    /**
     * Band arrays start with one entry per third-octave band; setDataPlot replaces them whenever
     * the incoming size differs.
     */
    private var dbBand = DoubleArray(thirdOctave.size)
    private var dbBandMax = DoubleArray(thirdOctave.size)
    private var dbBandRunning = DoubleArray(thirdOctave.size)
    /**
     * yMax scales the grid and the FFT curve, while yMaxAxis scales the band bars; both are 120
     * dB, so curve, bars and grid labels line up.
     */
    private val yMax = 120f
    private val yMaxAxis = 120f  // Maximum value [dB] on the y axis
    private var paintLines1 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1F
        color = Color.LTGRAY
    }
    private var paintLines2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1F
        color = colorGreyDark
    }
    private var paintWeight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    /**
     * FFT levels per bin; its length N sets the log x axis, where bin i lands at fraction
     * ln(i+1)/ln(N) of wPlot.
     */
    private var inData = DoubleArray(thirdOctave.size)
    /**
     * Pixel position of the current peak; as fields, they keep the last value when a frame finds
     * no new peak.
     */
    private var xMaxPoint = 0f
    private var yMaxPoint = 0f
    private var topRect = 0f
    private var bottomRect = 0f
    private var leftRect = 0f
    private var rightRect = 0f
    /**
     * Width of one bar slot; the plot holds one slot per band, an empty gap slot and the "A" slot.
     */
    private var barWeight = 0f
    private var marginRect = 0f
    private var paddingRect = 0f
    private var maxPointRadius = 0f
    private var fontSize = 0f
    private var xdBText = 0f
    private var ydBText = 0f
    private var xHzText = 0f
    private var yHzText = 0f
    private var wPlot = 0f
    private var hPlot = 0f
    private var deltaLabelX = 0f
    private var deltaLabelY = 0f
    private var path = Path()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)

        // Example: w=1080, h=800 with no padding gives scale=0.8, so fontSize 24, marginRect 32
        // and paddingRect 16; canvasWidth becomes 1080, and init then reduces it to 1068.
        val xpad = paddingLeft + paddingRight
        val ypad = paddingTop + paddingBottom
        val ww = w - xpad
        val hh = h - ypad
        centerX = ww / 2
        centerY = hh / 2
        scale = min(hh, ww) / 1000f     // Smaller of width and height, relative to 1000 px

        canvasWidth = ww.toFloat()
        canvasHeight = hh.toFloat()
        init()
    }

    private fun init()
    {
        // Subtracts from the current value rather than assigning, so onSizeChanged sets
        // canvasWidth fresh just before calling init.
        canvasWidth -= 15f * scale
        fontSize = 30f * scale
        marginRect = 40f * scale
        paddingRect = 20f * scale
        paintLabelsY.textSize = fontSize
        paintTopValuesText.textSize = fontSize
        paintLabelsX = Paint(paintLabelsY).apply {
            textAlign = Paint.Align.CENTER
        }
        paintLabelsMax = Paint(paintLabelsY).apply {
            color = Color.LTGRAY }
        // Plot width leaves room on the left for the widest y label, " 120", which draw
        // right-aligns at x0-5.
        wPlot = canvasWidth - textWidth(paintLabelsY, " " + yMax.toInt().toString())
        deltaLabelX = paintLabelsX.descent() - paintLabelsX.ascent()
        deltaLabelY = paintLabelsY.descent() - paintLabelsY.ascent()
        // Band mode derives the plot height from the full view height, minus one text line each
        // for the x labels and the top margin, minus 100 px.
        hPlot = height - deltaLabelX - deltaLabelY - 100f
        barWeight = wPlot / (thirdOctave.size + 2)
        // FFT mode also sizes the circle around the peak and takes the height from the padded
        // canvasHeight instead.
        if (prefs.plotSelect==1) {
            maxPointRadius = 15 * scale
            hPlot = canvasHeight - deltaLabelX - deltaLabelY - 100f
        }
    }

    /**
     * x0 is the left edge of the plot and y0 its top; a value of v dB sits at
     * y0+hPlot-v*hPlot/yMax, so 60 dB with hPlot=500 is 250 px above the baseline.
     */
    override fun draw(canvas: Canvas) {
        val x0= canvasWidth-wPlot; val y0=deltaLabelY
        // Draw the graphic border
        canvas.drawLine(x0, y0+hPlot-hPlot*yMaxAxis/yMaxAxis, x0, y0+hPlot, paintLineVertical) // y axis
        // Draw the horizontal lines and their labels
        var y=5f
        // Unlabelled minor grid lines at 5, 15, … 115 dB.
        while (y<=yMax) {
            canvas.drawLine(x0, y0 + hPlot - y * hPlot / yMax, canvasWidth, y0 + hPlot - y * hPlot / yMax, paintLineHorizontal)
            y+=10f
        }
        y=0f
        // Major lines at 0, 10, … 120 dB, each with a right-aligned label just left of the plot.
        while (y<=yMax) {
            canvas.drawLine(x0, y0 + hPlot - y * hPlot / yMax, canvasWidth, y0 + hPlot - y * hPlot / yMax, paintLineHorizontal)
            canvas.drawText(y.toInt().toString(), canvasWidth-wPlot-5f, y0+hPlot-y*hPlot/yMax+paintLabelsX.descent(), paintLabelsY)
            y+=10f
        }

        if (prefs.plotSelect==1) {
            // Draw the vertical lines of the FFT plot
            val freq = arrayOf(0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100,
                    200, 300, 400, 500, 600, 700, 800, 900, 1000,
                    2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000,
                    20000)
            for (i in freq) {
                // Converts a frequency to a bin index (f/freqResolution) and applies the same log
                // mapping as the FFT curve in onDraw, so grid lines fall on matching bins; 0 Hz
                // maps to x0.
                val freqX = x0 + wPlot * (ln((i.toFloat() / freqResolution.toFloat()).toDouble() + 1) / ln(inData.size.toDouble())).toFloat()
                canvas.drawLine(freqX, y0, freqX, y0 + hPlot, paintLines1) // grid line
            }
            // Draw the labels of the vertical lines of the FFT plot
            val freq2 = arrayOf(0, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000)
            // Kept parallel to freq2 by index.
            val labels = arrayOf("0", "20", "50", "100", "200", "500", "1k", "2k", "5k", "10k", "20k")
            for (i in freq2.indices) {
                val freqX = x0 + wPlot * (ln((freq2[i].toFloat() / freqResolution.toFloat()).toDouble() + 1) / ln(inData.size.toDouble())).toFloat()
                canvas.drawText(labels[i], freqX, y0 + hPlot - paintLabelsX.ascent(), paintLabelsX)
                canvas.drawLine(freqX, y0, freqX, y0 + hPlot, paintLines2) // line at the label
            }
        }
        // View.draw calls onDraw from here, so the data is painted after, and therefore over, the
        // grid drawn above.
        super.draw(canvas) // Custom view should call the superclass method
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // maxBand and ordinateValue track the loudest band; maxFreq (a bin index) and maxFreqLevel
        // track the FFT peak.
        var maxBand = 0
        var maxFreq = 0F
        var maxFreqLevel = 0F
        var ordinateValue = dbBand[0]
        // One label for every third band; empty strings get only a short tick mark.
        val labelFreq = arrayOf("50", "", "", "300", "", "", "550", "", "", "800", "", "",
                "1100", "", "", "1.7k", "", "", "2.2k", "", "", "3.1k", "", "", "4.5k", "", "",
                "8k", "", "", "16k", "")
        when (prefs.plotSelect) {
            0 -> { // Third octave spectrum plot
                for (i in dbBand.indices) {
                    val xBar = canvasWidth-wPlot+i * barWeight
                    // The "A" slot is at index size+1, so one empty slot separates it from the
                    // last band.
                    val xA = canvasWidth-wPlot+(thirdOctave.size+1) * barWeight
                    // Peak value of the band
                    val yBandMax = hPlot - dbBandMax[i] * hPlot / yMaxAxis
                    // Red tick at the band's held maximum.
                    canvas.drawLine(xBar, (deltaLabelY + yBandMax).toFloat(), xBar + barWeight, (deltaLabelY + yBandMax).toFloat(), paintLinearMax)
                    canvas.drawRect(xA, deltaLabelY + (hPlot - dbFftAGlobalMax.toFloat() * hPlot / yMaxAxis), xA + barWeight,
                            deltaLabelY+hPlot, paintLinearMax) // rectangle to display the peak value
                    // Display the running averaged value of the band
                    if (dbBandRunning[i]<0)
                        dbBandRunning[i]=0.0
                    val yBandRunning = hPlot - dbBandRunning[i] * hPlot / yMaxAxis
                    canvas.drawLine(xBar, (deltaLabelY + yBandRunning).toFloat(), xBar + barWeight, (deltaLabelY + yBandRunning).toFloat(), paintLinearRunning)
                    canvas.drawRect(xA, (deltaLabelY + (hPlot - dbFftAGlobalRunning * hPlot / yMaxAxis)).toFloat(), xA + barWeight,
                            deltaLabelY+hPlot, paintLinearRunning) // rectangle to display the running average
                    // Negative levels are clamped to 0 and written back into the stored array, as
                    // dbBandRunning is above, so bars never reach below the baseline; dbBandMax is
                    // not clamped.
                    if (dbBand[i]<0) // Display the current value of the band
                        dbBand[i]=0.0
                    val yBand = hPlot - dbBand[i] * hPlot / yMaxAxis
                    canvas.drawRect(xBar + 2f, (deltaLabelY + yBand).toFloat(), xBar - 2f + barWeight,
                            deltaLabelY+hPlot, paintLinear)
                    // Draw the last value at the right rectangle
                    canvas.drawRect(xA, (deltaLabelY + (hPlot - dbATimeDisplay * hPlot / yMaxAxis)).toFloat(), xA + barWeight,
                            deltaLabelY+hPlot, paintLinear) // rectangle to display the current value
                    // i==0 seeds the search; the strict < keeps the lowest band on ties. yMaxPoint
                    // is the top of that band's bar.
                    if (i==0 || ordinateValue<dbBand[i]) { // Maximum y axis value
                        yMaxPoint = (deltaLabelY + yBand).toFloat()
                        ordinateValue = dbBand[i]
                        xMaxPoint = xBar + barWeight / 2
                        maxBand = i
                    }
                    val xText = xBar + barWeight / 2
                    val yText = deltaLabelY+hPlot
                    // ascent is negative, so these ticks rise from the baseline into the plot;
                    // labelled bands get a tick of 0.75 ascent instead of 1/3.
                    canvas.drawLine(xText, yText, xText, yText + paintLabelsX.ascent()/3, paintLineVertical) // vertical lines near the labels
                    if (labelFreq[i]!="") { // write the band labels
                        canvas.drawText(labelFreq[i], xText, yText - paintLabelsX.ascent(), paintLabelsX)
                        canvas.drawLine(xText, yText, xText, yText + paintLabelsX.ascent()*0.75f, paintLineVertical) // vertical lines near the labels
                    }
                    val xAText = xA + barWeight / 2
                    // Drawn on every pass of the loop at the same place under the "A" slot.
                    canvas.drawText("A", xAText, yText - paintLabelsX.ascent(), paintLabelsX)
                    canvas.drawLine(xAText, yText, xAText, yText+paintLabelsX.ascent()*0.75f, paintLineVertical) // vertical lines near the labels
                }
            }
            1 -> { // FFT spectrum plot
                // rewind clears the path but keeps its storage, so it can be reused each frame.
                path.rewind()
                for (i in inData.indices) {
                    // Bin 0 maps to x0 and bin N-1 maps to the right edge, because ln(N)/ln(N)=1.
                    val pointX = canvasWidth-wPlot+wPlot * (ln(i.toDouble() + 1) / ln(inData.size.toDouble())).toFloat()
                    var pointY = deltaLabelY+hPlot-inData[i].toFloat() * hPlot / yMax
                    // Levels below 0 dB are pinned to the baseline.
                    if (pointY>deltaLabelY+hPlot)
                        pointY=deltaLabelY+hPlot
                    // maxFreqLevel starts at 0, so the peak updates only for a positive level; if
                    // every bin is ≤0, the previous frame's peak position remains.
                    if (maxFreqLevel<inData[i]) {
                        maxFreqLevel = inData[i].toFloat()
                        xMaxPoint = pointX
                        yMaxPoint = pointY
                        maxFreq = i.toFloat()
                    }
                    // The path starts at the left edge at bin 0's height; the lineTo for bin 0
                    // then goes to the same point.
                    if (i==0)
                        path.moveTo(canvasWidth-wPlot,pointY)
                    path.lineTo(pointX, pointY)
                }
                canvas.drawPath(path, paintWeight)
            }
        }
        if (prefs.peakSwitch) {
            line.rewind()

            // The box sits marginRect above the peak and is two text lines plus three paddings
            // tall.
            topRect = yMaxPoint-marginRect-(2*textHeight(paintLabelsMax))-(3*paddingRect)
            bottomRect = yMaxPoint-marginRect
            // The box goes to the left of the peak when there is room for the widest label, "
            // 20000 Hz ", otherwise to the right. The leader starts at the box corner nearer the
            // peak.
            if (xMaxPoint > marginRect + textWidth(paintLabelsMax, "   20000 Hz ")) {
                leftRect =xMaxPoint - marginRect - textWidth(paintLabelsMax, "   20000 Hz ")
                rightRect =xMaxPoint - marginRect
                line.moveTo(rightRect, bottomRect)
            } else {
                leftRect =xMaxPoint + marginRect
                rightRect =xMaxPoint + marginRect + textWidth(paintLabelsMax, "   20000 Hz ")
                line.moveTo(leftRect, bottomRect)
            }
            // paintLabelsMax is right-aligned, so both rows end paddingRect inside the right edge;
            // the top row is one text height below the top padding.
            xdBText = rightRect - paddingRect
            ydBText = topRect + paddingRect+textHeight(paintLabelsMax)
            xHzText = xdBText
            yHzText = bottomRect-paddingRect
            when (prefs.plotSelect) {
                0 -> { // Third octave plot
                    line.lineTo(xMaxPoint, yMaxPoint)
                    canvas.drawPath(line, paintLabelsMaxRect)
                    canvas.drawRect(leftRect, topRect, rightRect, bottomRect, paintLabelsMaxRect) // Box for the peak label
                    // In band mode, the dB value goes on the bottom row and the band label on the
                    // top row.
                    canvas.drawText(dBFormat(ordinateValue), xHzText, yHzText, paintLabelsMax)
                    canvas.drawText(bandFormat(thirdOctave[maxBand]), xdBText, ydBText, paintLabelsMax)
                }
                1 -> { // FFT spectrum plot
                    // The FFT leader ends at the top of the circle drawn around the peak, not at
                    // its center.
                    line.lineTo(xMaxPoint, yMaxPoint-maxPointRadius)
                    canvas.drawCircle(xMaxPoint, yMaxPoint, maxPointRadius, paintWeight)
                    canvas.drawPath(line, paintWeight)
                    canvas.drawRect(leftRect, topRect, rightRect, bottomRect, paintLabelsMaxRect) // Box for the peak label
                    canvas.drawText(dBFormat(maxFreqLevel.toDouble()), xdBText, ydBText, paintLabelsMax)
                    // maxFreq is a bin index, so multiplying by freqResolution gives the frequency
                    // in Hz.
                    canvas.drawText(bandFormat(maxFreq * freqResolution), xHzText, yHzText, paintLabelsMax)
                }
            }
        }

        // Highlight the maximum, the running averaged and the current value in the corner of the graphics screen
        var maximum="Maximum"
        var average="Average"
        var current="Current"
        var maxValue=dBFormat(dbFftAGlobalMax)
        var runValue=dBFormat(dbFftAGlobalRunning)
        var curValue=dBFormat(dbATimeDisplay)
        // The corner box is five "Maximum" widths wide and five text heights tall, plus 4 px, and
        // is anchored to the plot's top-right corner.
        val rowWidth=5f*textWidth(paintTopValuesText,maximum)
        var x0=canvasWidth
        var y0=deltaLabelY
        leftRect =x0-rowWidth
        topRect =y0-2f
        rightRect =x0
        bottomRect =topRect+4f+5*textHeight(paintTopValuesText)
        x0=canvasWidth-textWidth(paintTopValuesText,maximum)
        y0=deltaLabelY
        // Titles go two text heights below the top and values two more below; the centered columns
        // step left by 1.5 "Maximum" widths each.
        var y1=y0+2*textHeight(paintTopValuesText); var y2=y1+2*textHeight(paintTopValuesText)

        canvas.drawRect(leftRect, topRect, rightRect, bottomRect, paintTopValues) // translucent background
        // The one text Paint is recoloured before each column, so the order of these steps sets
        // each column's color.
        paintTopValuesText.color=Color.RED
        canvas.drawText(maximum, x0, y1, paintTopValuesText); canvas.drawText(maxValue, x0, y2, paintTopValuesText)
        x0-=1.5f*textWidth(paintTopValuesText,maximum)
        paintTopValuesText.color=colorAverage
        canvas.drawText(average, x0, y1, paintTopValuesText); canvas.drawText(runValue, x0, y2, paintTopValuesText)
        x0-=1.5f*textWidth(paintTopValuesText,maximum)
        paintTopValuesText.color=Color.GREEN
        canvas.drawText(current, x0, y1, paintTopValuesText); canvas.drawText(curValue, x0, y2, paintTopValuesText)
    }

    /**
     * Each input is copied into an owned array, reallocated only on a size change, so later
     * changes by the caller do not alter what is drawn.
     */
    fun setDataPlot(fftData: DoubleArray, bandData: DoubleArray, bandMaxData: DoubleArray, bandRunningData: DoubleArray) {
        if (inData.size!=fftData.size)
            inData = DoubleArray(fftData.size)
        System.arraycopy(fftData, 0, inData, 0, fftData.size)
        if (dbBand.size!=bandData.size)
            dbBand = DoubleArray(bandData.size)
        System.arraycopy(bandData, 0, dbBand, 0, bandData.size)
        if (dbBandMax.size!=bandMaxData.size)
            dbBandMax = DoubleArray(bandMaxData.size)
        System.arraycopy(bandMaxData, 0, dbBandMax, 0, bandMaxData.size)
        if (dbBandRunning.size!=bandRunningData.size)
            dbBandRunning = DoubleArray(bandRunningData.size)
        System.arraycopy(bandRunningData, 0, dbBandRunning, 0, bandRunningData.size)
        // Schedules a redraw; draw and onDraw run later on the UI thread.
        invalidate()
    }
}
