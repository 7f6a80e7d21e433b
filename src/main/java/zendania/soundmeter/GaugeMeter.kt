/*
 * Draws a circular sound-level gauge as a custom Android View in one of two looks, chosen by
 * prefs.style, and turns taps on its button area into onStartStop calls. Sizes are laid out in a
 * 1000-unit design space: onSizeChanged stores the center and a scale factor in shared helper
 * properties, and init() turns them into radii, stroke widths, text sizes and rectangles. draw()
 * paints the fixed dial decoration and then calls super.draw, which calls onDraw for the live
 * bars, needle and numbers, so those land on top. onGaugeChanged takes each new reading; it clamps
 * and formats the values, finds the loudest band and calls invalidate.
 */
package zendania.soundmeter

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.res.ResourcesCompat

import zendania.soundmeter.helpers.bandFormat
import zendania.soundmeter.helpers.centerX
import zendania.soundmeter.helpers.centerY
import zendania.soundmeter.helpers.onStartStop
import zendania.soundmeter.helpers.runnableStatus
import zendania.soundmeter.helpers.scale
import zendania.soundmeter.helpers.textHeight
import zendania.soundmeter.helpers.textWidth
import zendania.soundmeter.helpers.thirdOctave
import zendania.soundmeter.helpers.time

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Paints and computed coordinates are kept in mutable fields so every frame reuses them. The shown
 * readings (gauge, max, avg, gaugeScale, angle, actualFrequency, mCurrentGauge) change only in
 * onGaugeChanged.
 */
class GaugeMeter : View {

    /**
     * Baseline position of the time text. In style 1 draw() sets it before super.draw runs onDraw;
     * in style 0 onDraw sets it just before drawing the time.
     */
    private var runtimePositionX = 0.0f
    private var runtimePositionY = 0.0f

    private var levelGauge: Paint
    /**
     * gauge, max and avg hold whole-number strings from onGaugeChanged, so onDraw only draws text
     * and does no formatting.
     */
    private var gauge = "0"
    private var max = "0"
    private var avg = "0"
    private var avgMaxLevelPaint: Paint
    private var avgMaxLevelPositionX = 0.0f
    private var avgMaxLevelPositionY = 0.0f
    private var avgMaxLabelPositionY = 0.0f
    private var avgMaxLabelPaint: Paint
    private var dBLabelMargin = 0.0f
    /**
     * Baseline y of the big level number. init() sets it from the text height of levelGauge, which
     * centers the digits vertically on the dial.
     */
    private var yLevel = 0.0f
    private var runtimePaint: Paint

    private var diskBackgroundPaint: Paint
    private var diskBackgroundRadius = 0.0f
    private var scaleBackgroundPaint: Paint
    private var scalePaint: Paint
    /**
     * Sweep in degrees of the live style 1 arc, twice the clamped level, so 0 to 120 dB maps to 0
     * to 240 degrees.
     */
    private var gaugeScale = 0.0f
    private var scaleRadius = 0.0f
    private var scaleRectF: RectF
    /**
     * Bar length for the style 0 tick rings; init() sets it only in the style 0 branch, so it
     * stays 0 in style 1.
     */
    private var scaleHeight = 0.0f
    private var backgroundCirclePaint: Paint
    private var backgroundCircleRadius = 0.0f
    private var centerCirclePaint: Paint
    private var centerCircleRadius = 0.0f
    private var centerCircleShadowRadius = 0.0f
    private var centerCircleShadowPaint: Paint
    private var dangerArcPaint: Paint
    private var dangerArcRadius = 0.0f
    private var dangerArcRectF: RectF
    private var legendHzPath: Path
    private var legendRadius = 0.0f
    private var legendHeight = 0.0f
    private var legendTextRadius = 0.0f
    private var legendScalePaint: Paint
    private var legendTextPaint: Paint
    private var buttonBackgroundRectF: RectF
    private var buttonBackgroundRadius = 0.0f
    private var buttonBackgroundPaint: Paint
    private var buttonBackgroundRadiusPaint: Paint
    private var buttonForegroundRadiusPaint: Paint
    private var buttonRadius = 0.0f
    private var buttonTop = 0f
    private var buttonLeft = 0f
    private var buttonRight = 0f
    private var buttonBottom = 0f
    private var buttonTextPaint: Paint
    private var buttonTextY = 0f
    private var indicatorPaint: Paint
    /**
     * Holds the needle as x, start y and end y of a vertical segment above the center; onDraw
     * rotates the canvas to aim it.
     */
    private var indicatorLine = FloatArray(3)

    /**
     * Clamped level in dB, between 0 and 120 after onGaugeChanged. In style 0 it is compared with
     * each bar index, so it counts the lit dB bars.
     */
    private var mCurrentGauge = 120.0f

    private var titlePaint: Paint
    private var titlePositionX = 0.0f
    private var titlePositionY = 0.0f

    private var hzScalePaint: Paint
    private var dbScalePaint: Paint
    /**
     * Center frequency of the loudest band, truncated to Int, shown by bandFormat in style 0.
     */
    private var actualFrequency = 0
    /**
     * Number of lit bars, out of 121, in the style 0 frequency ring; onGaugeChanged looks it up
     * from actualFrequency.
     */
    private var angle = 0
    private var hzLevelPaint: Paint
    /**
     * Reused each frame as the bounds of the text arcs, so draw() does not allocate a RectF per
     * frame.
     */
    private var oval: RectF

    /**
     * Constructor for code; it builds every paint and empty rectangle, then runs init() for
     * geometry. At this point no size is known yet, so init() uses whatever the shared scale and
     * center properties already hold.
     */
    constructor(context: Context) : super(context) {
        levelGauge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            color = 0xFFFFFFFF.toInt()
            typeface = ResourcesCompat.getFont(context, R.font.oswald)
            // A shadow layer on shapes needs software rendering, which older hardware-accelerated
            // devices only support for text. Inside apply, setLayerType resolves to this View's
            // method and takes the paint as its argument.
            setShadowLayer(5f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        // Paint(levelGauge) copies typeface, centered alignment, color and shadow at this moment.
        // Later changes to levelGauge in init() do not reach these copies.
        buttonTextPaint = Paint(levelGauge).apply {
            setShadowLayer(3f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        scalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF00C5F4.toInt()
            style = Paint.Style.STROKE
            // color here is the cyan set just above, so the shadow is a glow in the stroke's own
            // color.
            setShadowLayer(5f, 0f, 0f, color)
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        scaleBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF666666.toInt()
            style = Paint.Style.STROKE
            setShadowLayer(5f, 0f, 0f, color)
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.FILL_AND_STROKE
            setShadowLayer(2.0f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        avgMaxLabelPaint = Paint(levelGauge).apply {
            color = 0xFF999999.toInt()
            setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        avgMaxLevelPaint = Paint(levelGauge).apply {
            setShadowLayer(3f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        runtimePaint = Paint(levelGauge).apply {
            setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF666666.toInt()
            textAlign = Paint.Align.LEFT
        }
        centerCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF333333.toInt()
            setShadowLayer(10f, 0f, 0f, 0xFF666666.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        buttonBackgroundRadiusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF212121.toInt()
            style = Paint.Style.STROKE
            setShadowLayer(12f, 3f, 3f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        // buttonBackgroundPaint starts as a copy of the ring paint; init() then gives it a much
        // wider stroke for the band behind the button text.
        buttonBackgroundPaint = Paint(buttonBackgroundRadiusPaint)
        buttonForegroundRadiusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF212121.toInt()
            style = Paint.Style.STROKE
        }
        legendScalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF00C5F4.toInt()
            style = Paint.Style.STROKE
        }
        legendTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFCCCCCC.toInt()
            typeface = ResourcesCompat.getFont(context, R.font.oswald)
            textAlign = Paint.Align.CENTER
            setShadowLayer(3f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        diskBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF333333.toInt()
            style = Paint.Style.STROKE
            setShadowLayer(12f, 3f, 3f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        backgroundCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF333333.toInt()
            setShadowLayer(40f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        dangerArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        centerCircleShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF212121.toInt()
            style = Paint.Style.FILL_AND_STROKE
            setShadowLayer(50f, 0f, 0f, 0xFF212121.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        hzScalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        // dbScalePaint copies the 2-pixel stroke; onDraw sets each paint's color per bar. Having
        // two paints keeps the frequency ring's color from spilling into the dB ring.
        dbScalePaint = Paint(hzScalePaint)
        hzLevelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            // Takes white from levelGauge at construction. The green that init() later gives
            // levelGauge in style 0 does not carry over.
            color = levelGauge.color
        }
        legendHzPath = Path()
        buttonBackgroundRectF = RectF()
        oval = RectF()
        dangerArcRectF = RectF()
        scaleRectF = RectF()

        // This init() runs before onSizeChanged. onSizeChanged runs it again with the real size.
        init()
    }

    /**
     * Constructor the layout inflater calls for views declared in XML. attrs are passed only to
     * super, and the paints are set up the same as in the other constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        levelGauge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            color = 0xFFFFFFFF.toInt()
            typeface = ResourcesCompat.getFont(context, R.font.oswald)
            setShadowLayer(5f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        buttonTextPaint = Paint(levelGauge).apply {
            setShadowLayer(3f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        scalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF00C5F4.toInt()
            style = Paint.Style.STROKE
            setShadowLayer(5f, 0f, 0f, color)
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        scaleBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF666666.toInt()
            style = Paint.Style.STROKE
            setShadowLayer(5f, 0f, 0f, color)
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.FILL_AND_STROKE
            setShadowLayer(2.0f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        avgMaxLabelPaint = Paint(levelGauge).apply {
            color = 0xFF999999.toInt()
            setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        avgMaxLevelPaint = Paint(levelGauge).apply {
            setShadowLayer(3f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        runtimePaint = Paint(levelGauge).apply {
            setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF666666.toInt()
            textAlign = Paint.Align.LEFT
        }
        centerCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF333333.toInt()
            setShadowLayer(10f, 0f, 0f, 0xFF666666.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        buttonBackgroundRadiusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF212121.toInt()
            style = Paint.Style.STROKE
            setShadowLayer(12f, 3f, 3f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        buttonBackgroundPaint = Paint(buttonBackgroundRadiusPaint)
        buttonForegroundRadiusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF212121.toInt()
            style = Paint.Style.STROKE
        }
        legendScalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF00C5F4.toInt()
            style = Paint.Style.STROKE
        }
        legendTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFCCCCCC.toInt()
            typeface = ResourcesCompat.getFont(context, R.font.oswald)
            textAlign = Paint.Align.CENTER
            setShadowLayer(3f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        diskBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF333333.toInt()
            style = Paint.Style.STROKE
            setShadowLayer(12f, 3f, 3f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        backgroundCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF333333.toInt()
            setShadowLayer(40f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        dangerArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        centerCircleShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF212121.toInt()
            style = Paint.Style.FILL_AND_STROKE
            setShadowLayer(50f, 0f, 0f, 0xFF212121.toInt())
            setLayerType(LAYER_TYPE_SOFTWARE, this)
        }
        hzScalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        dbScalePaint = Paint(hzScalePaint)
        hzLevelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            color = levelGauge.color
        }
        legendHzPath = Path()
        buttonBackgroundRectF = RectF()
        oval = RectF()
        dangerArcRectF = RectF()
        scaleRectF = RectF()

        // This init() runs before onSizeChanged. onSizeChanged runs it again with the real size.
        init()
    }

    /**
     * Derives the shared center and scale from the content size, then recomputes all geometry.
     * Every size in init() is a multiple of scale, so the dial fits the smaller side whatever the
     * aspect ratio.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val paddingW = paddingLeft + paddingRight
        val paddingH = paddingTop + paddingBottom
        // Integer division; for a 1080 x 1920 view with no padding, centerX is 540 and centerY is
        // 960.
        centerX = (w - paddingW).div(2)
        centerY = (h - paddingH).div(2)
        // The smaller content side divided by 1000. For 1080 x 1920 this gives 1.08, so a design
        // value of 200 becomes 216 pixels.
        scale = min(h - paddingH, w - paddingW).toFloat() / 1000f
        init()
    }

    /**
     * Converts design units into pixels for radii, stroke widths, text sizes, the button hit box
     * and the needle. The general values come first, and the prefs.style == 0 block then
     * overwrites some of them, so that block must stay last.
     */
    private fun init() {
        centerCircleRadius = scale * 200f
        // With scale 1.08, centerCircleRadius is 216 and this ring radius is 216 + 237.6 = 453.6.
        diskBackgroundRadius = centerCircleRadius + scale * 220f
        levelGauge.textSize = scale * 230f
        diskBackgroundPaint.strokeWidth = scale * 120f
        legendScalePaint.strokeWidth = scale * 4f
        legendRadius = centerCircleRadius + scale * 160f
        legendTextRadius = centerCircleRadius + scale * 240f
        legendHeight = scale * 40f
        legendTextPaint.textSize = scale * 40f
        dangerArcRadius = centerCircleRadius + scale * 170f
        dangerArcPaint.apply {
            strokeWidth = legendHeight / 2f
            // The gradient runs a fixed 100 by 120 pixels from the center, not scaled. CLAMP
            // extends the end color past that point, so most of the arc takes the red end.
            shader = LinearGradient(
                centerX.toFloat(), centerY.toFloat(),
                centerX + 100f, centerY + 120f,
                0xFF333333.toInt(), 0xFFDB0109.toInt(), Shader.TileMode.CLAMP
            )
        }
        // Bounding square for the red arc that style 1 draws from 310 to 390 degrees. That range
        // is the 80 to 120 dB stretch of the 150 + 2 * dB scale.
        dangerArcRectF = RectF().apply {
            set(
                centerX - dangerArcRadius,
                centerY - dangerArcRadius,
                centerX + dangerArcRadius,
                centerY + dangerArcRadius
            )
        }
        centerCircleShadowRadius = scale * 210f
        centerCircleShadowPaint.strokeWidth = scale * 5f
        buttonTextPaint.textSize = scale * 80f
        // The button hit box is 220 units wide and runs from 275 to 370 units below the center,
        // and the text baseline is at 355. With scale 1.08 and center 540,960 the box is x 421.2
        // to 658.8 and y 1257 to 1359.6.
        buttonTextY = centerY + scale * 355f
        buttonLeft = centerX - scale * 110f
        buttonTop = centerY + scale * 275f
        buttonRight = centerX + scale * 110f
        buttonBottom = centerY + scale * 370f
        avgMaxLabelPaint.textSize = scale * 40f
        avgMaxLabelPositionY = scale * 60f
        avgMaxLevelPaint.textSize = scale * 110f
        // Horizontal offset of the average and maximum columns from the center. With centerX 540
        // and scale 1.08 it is 540 / 1.5 * 1.08 = 388.8, which puts the columns at x 151.2 and
        // 928.8.
        avgMaxLevelPositionX = centerX / 1.5f * scale
        avgMaxLevelPositionY = scale * 170f
        dBLabelMargin = scale * 30f
        runtimePaint.textSize = scale * 50f
        buttonRadius = centerCircleRadius + scale * 60f
        buttonBackgroundPaint.strokeWidth = scale * 140f
        buttonBackgroundRadiusPaint.strokeWidth = scale * 40f
        buttonForegroundRadiusPaint.strokeWidth = scale * 40f
        backgroundCircleRadius = scale * 345f
        // Radius 200 + 60 + 80 = 340 units; with a 140-unit stroke the band covers 270 to 410
        // units, around the START/STOP baseline at 355.
        buttonBackgroundRadius = buttonRadius + scale * 80f
        buttonBackgroundRectF = RectF().apply {
            set(
                centerX - buttonBackgroundRadius,
                centerY - buttonBackgroundRadius,
                centerX + buttonBackgroundRadius,
                centerY + buttonBackgroundRadius
            )
        }
        // Radius of the style 1 arc, 320 units. Its 240-degree sweep from 150 degrees ends at 30
        // degrees, leaving the gap at the bottom for the button.
        scaleRadius = centerCircleRadius + scale * 120f
        scalePaint.strokeWidth = scale * 12f
        scaleBackgroundPaint.strokeWidth = scale * 16f
        scaleRectF = RectF().apply {
            set(
                centerX - scaleRadius,
                centerY - scaleRadius,
                centerX + scaleRadius,
                centerY + scaleRadius
            )
        }
        // The needle is vertical at centerX, from 290 units to 380 units above the center. At
        // rotation zero it points straight up, which is 270 degrees in canvas terms.
        indicatorLine[0] = centerX.toFloat()
        indicatorLine[1] = centerY - buttonRadius - scale * 30f
        indicatorLine[2] = centerY - centerCircleRadius - scale * 180f
        indicatorPaint.strokeWidth = scale * 4f
        titlePaint.textSize = scale * 50f

        // First baseline, later replaced in style 0, where the segment font and smaller size need
        // a different offset.
        yLevel = centerY + textHeight(levelGauge).div(2f)
        // Style 0 replaces fonts, colors and sizes set above. The paint changes persist, so this
        // block relies on init() running after the style is known.
        if (prefs.style == 0) {
            levelGauge.apply {
                color = 0xFF00FF00.toInt()
                typeface = ResourcesCompat.getFont(context, R.font.segment)
                textSize = scale * 170f
            }
            diskBackgroundRadius = centerCircleRadius + scale * 280f
            diskBackgroundPaint.apply {
                strokeWidth = scale * 15f
                setShadowLayer(12f, 1f, 1f, 0xFF666666.toInt())
            }
            centerCircleShadowRadius = centerCircleRadius + scale * 260f
            centerCircleShadowPaint.color = 0xFF000000.toInt()
            yLevel = centerY + textHeight(levelGauge)
            avgMaxLabelPositionY = scale * 60f
            // In style 0 the value row sits just one unit above the center, with the labels 60
            // units below it.
            avgMaxLevelPositionY = 1f * scale
            avgMaxLabelPaint.apply {
                color = 0xFF00FF00.toInt()
                textSize = scale * 40f
            }
            avgMaxLevelPaint.apply {
                color = 0xFF00FF00.toInt()
                typeface = ResourcesCompat.getFont(context, R.font.segment)
                textSize = scale * 60f
            }
            runtimePaint.apply {
                color = 0x80FFFF00.toInt()
                typeface = Typeface.DEFAULT
                textSize = scale * 35f
            }
            legendRadius = centerCircleRadius + scale * 150f
            legendScalePaint.color = 0xFFFFFFFF.toInt()
            legendTextPaint.apply {
                typeface = Typeface.DEFAULT_BOLD
                textSize = scale * 30f
            }
            legendHeight = scale * 20f
            hzLevelPaint.textSize = scale * 50f
            scaleHeight = scale * 15f
            // Inner radius of both 121-bar rings in onDraw; the bars extend 2.4 * scaleHeight
            // outward from here.
            scaleRadius = centerCircleRadius + scale * 200f
        }
    }

    /**
     * Paints the static dial before calling super.draw. super.draw calls onDraw, so the live
     * elements are drawn over this decoration. It also computes title and time positions that
     * onDraw reads later in the same pass.
     */
    override fun draw(canvas: Canvas) {
        val style = prefs.style
        when (style) {
            0 -> {
                // In portrait (centerX < centerY) the title hugs the left edge. Otherwise it is
                // centered on the average column: the column x minus half the title width.
                titlePositionX = if (centerX < centerY) {
                    scale * 20f
                } else {
                    centerX - avgMaxLevelPositionX - textWidth(titlePaint, "sound meter").div(2)
                }
                titlePositionY = scale * 50f

                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    diskBackgroundRadius,
                    diskBackgroundPaint
                )
                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    centerCircleShadowRadius,
                    centerCircleShadowPaint
                )
                // Canvas rotation is clockwise about the center. A tick drawn straight up (270
                // degrees) after rotating by r appears at 270 + r degrees.
                canvas.save()
                canvas.rotate(300f, centerX.toFloat(), centerY.toFloat())
                // Seven ticks 20 degrees apart at 210, 230 and so on up to 330 degrees: the upper
                // arc that carries the frequency labels.
                for (i in 0..6) {
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - legendRadius,
                        centerX.toFloat(),
                        centerY - legendRadius - legendHeight,
                        legendScalePaint
                    )
                    canvas.rotate(20f, centerX.toFloat(), centerY.toFloat())
                }
                // After 7 steps the total rotation is 300 + 140 = 440; adding 40 gives 480, so the
                // second set of seven starts at 30 degrees and runs to 150 degrees along the
                // bottom.
                canvas.rotate(40f, centerX.toFloat(), centerY.toFloat())
                for (i in 0..6) {
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - legendRadius,
                        centerX.toFloat(),
                        centerY - legendRadius - legendHeight,
                        legendScalePaint
                    )
                    canvas.rotate(20f, centerX.toFloat(), centerY.toFloat())
                }

                // Restores the unrotated canvas and saves it again, so both label loops start from
                // zero rotation.
                canvas.restore()
                canvas.save()
                oval.set(
                    centerX - legendRadius,
                    centerY - legendRadius,
                    centerX + legendRadius,
                    centerY + legendRadius
                )
                legendHzPath.reset()
                // A 20-degree arc from 210 degrees. Each pass draws one label along it and then
                // rotates 20 degrees, so the six labels start at 210, 230 and so on up to 310
                // degrees.
                legendHzPath.addArc(oval, 210f, 20f)
                var hz = ""
                for (i in 0..5) {
                    when (i) {
                        0 -> hz = "150"
                        1 -> hz = "300"
                        2 -> hz = "500"
                        3 -> hz = "1K"
                        4 -> hz = "10K"
                        5 -> hz = "16K"
                    }
                    canvas.drawTextOnPath(hz, legendHzPath, 0f, 0f, legendTextPaint)
                    canvas.rotate(20f, centerX.toFloat(), centerY.toFloat())
                }

                // The oval for the lower labels is moved up by one text height, and its path is
                // taken from the rotation already accumulated by the six passes above.
                oval.set(
                    centerX - legendRadius,
                    centerY - legendRadius - textHeight(legendTextPaint),
                    centerX + legendRadius,
                    centerY + legendRadius - textHeight(legendTextPaint)
                )
                legendHzPath.reset()
                // The negative sweep runs the path backwards, which along the bottom of the circle
                // moves left to right, so these labels read upright. With the 120 degrees already
                // rotated they start at 50 degrees for 110 and end at 150 degrees for 10.
                legendHzPath.addArc(oval, 290f, -20f)
                for (i in 0..5) {
                    when (i) {
                        0 -> hz = "110"
                        1 -> hz = "90"
                        2 -> hz = "70"
                        3 -> hz = "50"
                        4 -> hz = "30"
                        5 -> hz = "10"
                    }
                    canvas.drawTextOnPath(hz, legendHzPath, 0f, 0f, legendTextPaint)
                    canvas.rotate(20f, centerX.toFloat(), centerY.toFloat())
                }
                canvas.restore()
            }
            1 -> {
                titlePositionX = if (centerX < centerY) {
                    scale * 20f
                } else {
                    centerX - avgMaxLevelPositionX - textWidth(titlePaint, "sound meter").div(2)
                }
                // In portrait the time text sits 580 units below the center; otherwise it sits
                // just outside the center circle at 420 units. The title then goes 1.4 text
                // heights above it.
                if (centerX < centerY) {
                    runtimePositionY = centerY + scale * 580f
                } else {
                    runtimePositionY = centerY + (centerCircleRadius + scale * 220f)
                }
                titlePositionY = runtimePositionY - textHeight(titlePaint) * 1.4f

                runtimePositionX = centerX + avgMaxLevelPositionX

                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    diskBackgroundRadius,
                    diskBackgroundPaint
                )
                // Red arc from 310 to 390 degrees, the 80 to 120 dB stretch of the 150 + 2 * dB
                // mapping.
                canvas.drawArc(dangerArcRectF, 310f, 80f, false, dangerArcPaint)
                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    backgroundCircleRadius,
                    backgroundCirclePaint
                )
                canvas.save()
                // Thirteen major ticks at 150, 170 and so on up to 390 degrees, one every 10 dB.
                canvas.rotate(240f, centerX.toFloat(), centerY.toFloat())
                for (i in 0..12) {
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - legendRadius,
                        centerX.toFloat(),
                        centerY - legendRadius - legendHeight,
                        legendScalePaint
                    )
                    canvas.rotate(20f, centerX.toFloat(), centerY.toFloat())
                }
                // The running rotation is 240 + 13 * 20 = 500; adding 110 gives 610, which is 250
                // degrees, so the 12 half-length minor ticks fall at 160, 180 and so on up to 380
                // degrees, between the major ticks.
                canvas.rotate(110f, centerX.toFloat(), centerY.toFloat())
                for (i in 0..11) {
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - legendRadius,
                        centerX.toFloat(),
                        centerY - legendRadius - legendHeight / 2,
                        legendScalePaint
                    )
                    canvas.rotate(20f, centerX.toFloat(), centerY.toFloat())
                }
                canvas.restore()

                // Labels sit at canvas angle i. (i - 150) / 2 turns the angle back into dB: i =
                // 150 gives 0, i = 270 (the top) gives 60 and i = 390 gives 120. Adding
                // legendHeight / 2.7 lowers each baseline from its point on the circle.
                for (i in 150 until 410 step 20) {
                    canvas.drawText(
                        ((i - 150) / 2 % 130).toString(),
                        (centerX + legendTextRadius * cos(Math.toRadians(i.toDouble()))).toFloat(),
                        (centerY + legendTextRadius * sin(Math.toRadians(i.toDouble())) + legendHeight / 2.7f).toFloat(),
                        legendTextPaint
                    )
                }

                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    buttonRadius,
                    buttonBackgroundRadiusPaint
                )
                // Lower arc from 31 to 149 degrees, symmetric about the bottom at 90 degrees,
                // forming the band behind the START/STOP text.
                canvas.drawArc(buttonBackgroundRectF, 31f, 118f, false, buttonBackgroundPaint)
                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    centerCircleShadowRadius,
                    centerCircleShadowPaint
                )
                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    centerCircleRadius,
                    centerCirclePaint
                )
            }
        }

        // Both title lines use positions set in the branch above. The second line is 1.5 text
        // heights below the first.
        canvas.drawText(
            "sound meter",
            titlePositionX,
            titlePositionY,
            titlePaint
        )
        canvas.drawText(
            "dB sound detector",
            titlePositionX,
            titlePositionY + 1.5f * textHeight(titlePaint),
            titlePaint
        )
        // Must come after the decoration; it draws the view background and then calls onDraw.
        super.draw(canvas)
    }

    /**
     * Draws everything that changes with each reading. Style 0 shows two 121-bar rings: frequency
     * across the top and level across the bottom. Style 1 shows the arc, the needle and the button
     * label.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        when (prefs.style) {
            0 -> {
                canvas.save()
                // Bar i of the frequency ring ends at 210 + i degrees, so i = 60 is at the top.
                // Bars with i < angle use full alpha and the rest use half alpha.
                canvas.rotate(300f, centerX.toFloat(), centerY.toFloat())
                for (i in 0..120) {
                    if (i < angle) {
                        hzScalePaint.color = 0xFF0000FF.toInt()
                    } else {
                        hzScalePaint.color = 0x800000FF.toInt()
                    }
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - scaleRadius,
                        centerX.toFloat(),
                        centerY - scaleRadius - scaleHeight,
                        hzScalePaint
                    )
                    // The outer segment starts at 1.4 * scaleHeight, leaving a gap of 0.4 *
                    // scaleHeight between the two rings of each bar.
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - scaleRadius - scaleHeight * 1.4f,
                        centerX.toFloat(),
                        centerY - scaleRadius - scaleHeight * 2.4f,
                        hzScalePaint
                    )
                    canvas.rotate(1f, centerX.toFloat(), centerY.toFloat())
                }

                // After 121 one-degree steps the rotation is 421; adding 180 gives 601. The -1 at
                // the start of each pass puts bar i at rotation 600 - i, which is canvas angle 150
                // - i degrees: lower left for 0, bottom for 60 and lower right for 120.
                canvas.rotate(180f, centerX.toFloat(), centerY.toFloat())
                for (i in 0..120) {
                    canvas.rotate(-1f, centerX.toFloat(), centerY.toFloat())
                    // Bars 0 to 60 are green, 61 to 100 yellow and 101 to 120 red. Bars with i <
                    // mCurrentGauge are bright. For a level of 75.5, bars 0 to 75 are bright:
                    // green through 60 and yellow from 61 to 75.
                    if (i in 0..60) {
                        if (i < mCurrentGauge) {
                            dbScalePaint.color = 0xFF00FF00.toInt()
                        } else {
                            dbScalePaint.color = 0x8000FF00.toInt()
                        }
                    } else if (i in 61..100) {
                        if (i < mCurrentGauge) {
                            dbScalePaint.color = 0xFFFFFF00.toInt()
                        } else {
                            dbScalePaint.color = 0x80FFFF00.toInt()
                        }
                    } else {
                        if (i < mCurrentGauge) {
                            dbScalePaint.color = 0xFFFF0000.toInt()
                        } else {
                            dbScalePaint.color = 0x80FF0000.toInt()
                        }

                    }
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - scaleRadius,
                        centerX.toFloat(),
                        centerY - scaleRadius - scaleHeight,
                        dbScalePaint
                    )
                    canvas.drawLine(
                        centerX.toFloat(),
                        centerY - scaleRadius - scaleHeight * 1.4f,
                        centerX.toFloat(),
                        centerY - scaleRadius - scaleHeight * 2.4f,
                        dbScalePaint
                    )
                }
                canvas.restore()
                canvas.drawText(
                    avg,
                    centerX - legendRadius,
                    centerY - avgMaxLevelPositionY,
                    avgMaxLevelPaint
                )
                canvas.drawText(
                    "AVG",
                    centerX - legendRadius,
                    centerY + avgMaxLabelPositionY,
                    avgMaxLabelPaint
                )
                canvas.drawText(
                    max,
                    centerX + legendRadius,
                    centerY - avgMaxLevelPositionY,
                    avgMaxLevelPaint
                )
                canvas.drawText(
                    "MAX",
                    centerX + legendRadius,
                    centerY + avgMaxLabelPositionY,
                    avgMaxLabelPaint
                )
                // Style 0 places the time text 250 units below the center, replacing whatever
                // draw() computed.
                runtimePositionX = centerX.toFloat()
                runtimePositionY = centerY + scale * 250f
                canvas.drawText(
                    bandFormat(actualFrequency),
                    centerX.toFloat(),
                    centerY - scale * 200f,
                    hzLevelPaint
                )
            }
            1 -> {
                canvas.drawText(
                    "Average",
                    centerX - avgMaxLevelPositionX,
                    avgMaxLabelPositionY,
                    avgMaxLabelPaint
                )
                canvas.drawText(
                    avg,
                    centerX - avgMaxLevelPositionX,
                    avgMaxLevelPositionY,
                    avgMaxLevelPaint
                )
                // The paint aligns text to the center, so the number's right edge is at x plus
                // half its width. The dB suffix is centered dBLabelMargin past that edge, for
                // example 30 pixels at scale 1.
                canvas.drawText(
                    "dB",
                    centerX - avgMaxLevelPositionX + textWidth(avgMaxLevelPaint, avg) / 2f + dBLabelMargin,
                    avgMaxLevelPositionY,
                    avgMaxLabelPaint
                )

                canvas.drawText(
                    "Maximum",
                    centerX + avgMaxLevelPositionX,
                    avgMaxLabelPositionY,
                    avgMaxLabelPaint
                )
                canvas.drawText(
                    max,
                    centerX + avgMaxLevelPositionX,
                    avgMaxLevelPositionY,
                    avgMaxLevelPaint
                )
                canvas.drawText(
                    "dB",
                    centerX + avgMaxLevelPositionX + textWidth(avgMaxLevelPaint, max) / 2f + dBLabelMargin,
                    avgMaxLevelPositionY,
                    avgMaxLabelPaint
                )
                // Grey background track for the full 240 degrees, then the cyan live arc of
                // gaugeScale degrees over it from the same 150-degree start.
                canvas.drawArc(scaleRectF, 150f, 240f, false, scaleBackgroundPaint)
                canvas.drawArc(scaleRectF, 150f, gaugeScale, false, scalePaint)

                canvas.save()
                // The needle points up (270 degrees); rotating by 240 + gaugeScale aims it at 150
                // + gaugeScale degrees, the end of the live arc. At 0 dB it points at 150 degrees,
                // and at 120 dB at 390, which is 30 degrees.
                canvas.rotate(
                    240 + gaugeScale,
                    centerX.toFloat(),
                    centerY.toFloat()
                )
                drawIndicator(canvas, indicatorLine, indicatorPaint)
                canvas.restore()

                canvas.drawCircle(
                    centerX.toFloat(),
                    centerY.toFloat(),
                    buttonRadius,
                    buttonForegroundRadiusPaint
                )
                // The label shows START when runnableStatus is true and STOP otherwise.
                if (runnableStatus) {
                    canvas.drawText(
                        "START",
                        centerX.toFloat(),
                        buttonTextY,
                        buttonTextPaint
                    )
                } else {
                    canvas.drawText(
                        "STOP",
                        centerX.toFloat(),
                        buttonTextY,
                        buttonTextPaint
                    )
                }
            }
        }
        // Both styles draw the level number and the time last, so they sit on top of the rings and
        // the arc.
        canvas.drawText(gauge, centerX.toFloat(), yLevel, levelGauge)
        canvas.drawText(time, runtimePositionX, runtimePositionY, runtimePaint)
    }

    /**
     * Takes the current level, max, average and a band spectrum, then triggers a redraw. bandData
     * must have at least one element, because element 0 seeds the peak search. thirdOctave must be
     * at least as long as bandData.
     */
    fun onGaugeChanged(
        newGaugeValue: Double,
        max: Double,
        avg: Double,
        bandData: DoubleArray
    ) {
        // The "#" pattern prints whole numbers. DecimalFormat rounds half to even by default, so
        // 72.5 gives "72" and 73.5 gives "74". Locale.ENGLISH fixes the digits and minus sign
        // whatever the device locale is.
        val decimalFormat = DecimalFormat("#", DecimalFormatSymbols(Locale.ENGLISH))

        val newData = bandData.copyOf()

        // max and avg are formatted unclamped; only the current level is limited to 0 to 120.
        this.max = decimalFormat.format(max)
        this.avg = decimalFormat.format(avg)

        // For example, 130 becomes 120 and -5 becomes 0. gaugeScale and the style 0 bars both
        // assume this range.
        mCurrentGauge = when {
            newGaugeValue > 120 -> 120f
            newGaugeValue < 0 -> 0f
            else -> newGaugeValue.toFloat()
        }
        // Two degrees per dB; 60 dB gives a 120-degree sweep that ends at the top of the dial.
        gaugeScale = 2 * mCurrentGauge
        gauge = decimalFormat.format(mCurrentGauge)

        // Finds the loudest band. The comparison is strict, so on ties the first band wins.
        var actualMaxLevel = newData[0]
        // toInt() truncates the band center, so a fractional frequency such as 31.5 becomes 31
        // before the range lookup below.
        actualFrequency = thirdOctave[0].toInt()
        for (z in newData.indices) {
            if (actualMaxLevel < newData[z]) {
                actualMaxLevel = newData[z]
                actualFrequency = thirdOctave[z].toInt()
            }
        }
        // Kotlin's when takes the first matching range, so 50 gives 5 and 100 gives 7 even though
        // they also fall in the next range. A peak at 1250 falls in 1101..1700 and gives 76. A
        // frequency that matches no range leaves angle as it was on the previous call.
        when (actualFrequency) {
            in 0..50 -> angle = 5
            in 50..100 -> angle = 7
            in 100..180 -> angle = 10
            in 181..300 -> angle = 30
            in 301..400 -> angle = 40
            in 401..450 -> angle = 45
            in 451..550 -> angle = 50
            in 551..650 -> angle = 53
            in 651..700 -> angle = 56
            in 701..800 -> angle = 60
            in 801..900 -> angle = 65
            in 901..1000 -> angle = 70
            in 1001..1100 -> angle = 75
            in 1101..1700 -> angle = 76
            in 1701..2500 -> angle = 77
            in 2501..4000 -> angle = 78
            in 4001..4500 -> angle = 79
            in 4501..6300 -> angle = 80
            in 6301..8000 -> angle = 85
            in 8001..10000 -> angle = 90
            in 10001..12500 -> angle = 100
            in 12501..16000 -> angle = 110
            in 16001..20000 -> angle = 120
        }

        // Schedules a redraw, which runs draw() and onDraw with the new values.
        invalidate()
    }

    /**
     * Only style 1 reacts to touches. A press that lands inside the button rectangle from init()
     * calls onStartStop. Returning true for every event keeps this view receiving the rest of each
     * gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (prefs.style == 1) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> if (x >= buttonLeft && y >= buttonTop && x <= buttonRight && y <= buttonBottom) {
                    onStartStop()
                }
            }
            // Redraws after every touch event in style 1, so the START/STOP label picks up any
            // change to runnableStatus.
            invalidate()
        }
        return true
    }

    /**
     * Draws a vertical segment from (lines[0], lines[1]) to (lines[0], lines[2]). It is drawn as a
     * Path, so the fill-and-stroke paint and its shadow apply. Callers rotate the canvas
     * beforehand to aim it.
     */
    private fun drawIndicator(canvas: Canvas, lines: FloatArray, p: Paint) {
        val path = Path()
        path.moveTo(lines[0], lines[1])
        path.lineTo(lines[0], lines[2])
        canvas.drawPath(path, p)
    }
}
