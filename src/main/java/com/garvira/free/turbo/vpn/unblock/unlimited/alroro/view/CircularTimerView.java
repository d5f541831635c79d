/*
 * Draws a square countdown ring and animates it from a CountDownTimer. startTimer only builds a
 * timer with the duration in seconds, and start() must be called to run it. Each tick maps the
 * elapsed fraction onto progress, and the finish sets progress to maxValue and calls
 * onTimerCompleted. resumeTimer builds and starts at once a timer that continues from the current
 * progress and ends with onTimerFinished. onSizeChanged derives the center and inset that onDraw
 * uses for the disc, ring and arc geometry.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

/**
 * Square circular timer: a filled disc, a full background ring, and an arc covering
 * progress/maxValue of the circle from startingAngle, with optional countdown text. Paints are
 * created in initAttributes, which every constructor calls.
 */
public class CircularTimerView extends View {
    /**
     * Reused on every draw so that onDraw allocates nothing; its bounds are recomputed from inset
     * and center each frame.
     */
    private final RectF arcBounds = new RectF();
    /**
     * The three-argument constructor sets this before initAttributes passes it as the default
     * style attribute; the one-argument constructor leaves it 0.
     */
    int defStyleAttr;
    private CountDownTimer countDownTimer;
    private Paint backgroundPaint;
    private int backgroundColor;
    private Paint progressBackgroundPaint;
    private int progressBackgroundColor;
    private Paint progressPaint;
    private int progressColor;
    /**
     * The stroke widths are plain numbers that initAttributes scales by display density when it
     * builds the paints.
     */
    private float strokeWidthDimension;
    private float backgroundWidth;
    private boolean roundCap;
    private float maxValue;
    private Paint textPaint;
    private float textSize = 18.0f;
    private float inset;
    private float center;
    float progress = 0;
    private String text = "";
    private int textColor = Color.BLACK;
    private Boolean clockwise = true;
    private Boolean showText = false;
    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so 270 is the top of the circle.
     */
    private int startingAngle = 270;

    /**
     * With null attributes, every value falls back to the typed-array defaults in initAttributes.
     */
    public CircularTimerView(Context context) {
        super(context);
        initAttributes(context, null);
    }


    /**
     * This stops ticking but keeps the timer, so start() can run it again from its full duration.
     */
    public void cancelTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
    }

    public float getBackgroundWidth() {
        return backgroundWidth;
    }

    public Boolean getClockwise() {
        return clockwise;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * For example, progress 25 of maxValue 50 gives 50.
     */
    public float getProgressPercentage() {
        return (progress / getMaxValue()) * 100;
    }

    public int getStartingAngle() {
        return startingAngle;
    }

    public float getStrokeWidthDimension() {
        return strokeWidthDimension;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops ticks and callbacks from reaching a view that has left the window.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The disc radius 2*inset equals the ring radius center - inset (both 100 for a 300 px
        // view), so the disc reaches the middle of the ring stroke.
        canvas.drawCircle(center, center, inset * 2, backgroundPaint);
        arcBounds.set(inset, inset, center * 2 - inset, center * 2 - inset);
        // The full background ring is drawn first so the progress arc paints over it.
        canvas.drawArc(arcBounds, 0, 360, false, progressBackgroundPaint);
        // The sweep is 360*progress/maxValue degrees from startingAngle, and a negative sweep runs
        // counterclockwise. For example, progress 25 of 100 sweeps 90 degrees.
        if (clockwise) {
            canvas.drawArc(arcBounds, startingAngle, 360 * (progress / getMaxValue()), false, progressPaint);
        } else {
            canvas.drawArc(arcBounds, startingAngle, -360 * (progress / getMaxValue()), false, progressPaint);
        }
        if (showText && !TextUtils.isEmpty(text)) {
            // Ascent is negative, so subtracting this sum and halving puts the baseline where the
            // glyphs sit vertically centered. The width also serves as the height because the view
            // is square.
            float textHeight = textPaint.descent() + textPaint.ascent();
            float textOffset = (getWidth() - textPaint.measureText(text)) / 2.0f;
            float textOffsetY = (getWidth() - textHeight) / 2.0f;
            canvas.drawText(text, textOffset, textOffsetY, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The smaller of the two spec sizes becomes both sides, which keeps the view square.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldh) {
        super.onSizeChanged(w, h, oldW, oldh);
        // For a 300 by 300 view, center is 150 and inset is 50, which gives the ring a radius of
        // 100.
        this.center = Math.min(w, h) / 2.0f;
        this.inset = center / 3.0f;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // This overrides View.setBackgroundColor, so it recolors the disc paint rather than the
        // View's own background.
        this.backgroundColor = backgroundColor;
        backgroundPaint.setColor(backgroundColor);
        invalidate();
    }

    public void setBackgroundWidth(float backgroundWidth) {
        this.backgroundWidth = backgroundWidth;
        invalidate();
    }

    public void setClockwise(Boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressBackgroundColor(int progressBackgroundColor) {
        this.progressBackgroundColor = progressBackgroundColor;
        progressBackgroundPaint.setColor(progressBackgroundColor);
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
        invalidate();
    }

    public void setStartingAngle(int startingAngle) {
        this.startingAngle = startingAngle;
        invalidate();
    }

    public void setStrokeWidthDimension(float strokeWidthDimension) {
        this.strokeWidthDimension = strokeWidthDimension;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate();
    }


    // Prepares the timer (duration in seconds); start() runs it
    public void startTimer(final TimerCallback callback, long duration, long interval) {
        // The duration is in seconds and is converted here, while interval is the number of
        // milliseconds between ticks, as CountDownTimer takes it.
        long durationMillis = duration * 1000;
        // Any earlier timer is cancelled so that two timers never drive progress at the same time.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(durationMillis, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For a 10 s duration with 4000 ms left and maxValue 100, progress becomes 60.
                progress = (float) (maxValue * ((durationMillis - millisUntilFinished) / (double) durationMillis));
                if (showText)
                    text = String.valueOf((int) Math.ceil(millisUntilFinished / 1000f));
                invalidate();
            }

            @Override
            public void onFinish() {
                // Progress is forced to full because the last tick can land short of the end.
                progress = maxValue;
                callback.onTimerCompleted();

                invalidate();
            }
        };
    }

    private void initAttributes(Context context, AttributeSet attrs) {

        // defStyleAttr must be set before this call for the style default to apply.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CircularTimerView, defStyleAttr, 0);

        progressColor = typedArray.getColor(R.styleable.CircularTimerView_ctv_progressColor, Color.BLUE);
        backgroundColor = typedArray.getColor(R.styleable.CircularTimerView_ctv_backgroundColor, Color.GRAY);
        progressBackgroundColor = typedArray.getColor(R.styleable.CircularTimerView_ctv_progressBackgroundColor, Color.GRAY);
        // This is read with getFloat as a plain number and scaled by density below.
        strokeWidthDimension = typedArray.getFloat(R.styleable.CircularTimerView_ctv_progressStrokeWidth, 0f);
        backgroundWidth = typedArray.getFloat(R.styleable.CircularTimerView_ctv_backgroundWidth, 0f);
        roundCap = typedArray.getBoolean(R.styleable.CircularTimerView_ctv_roundCap, false);
        maxValue = typedArray.getFloat(R.styleable.CircularTimerView_ctv_maxValue, 100f);
        textColor = typedArray.getColor(R.styleable.CircularTimerView_ctv_textColor, Color.BLACK);
        // getDimension returns pixels, already converted from any unit given in XML.
        textSize = typedArray.getDimension(R.styleable.CircularTimerView_ctv_textSize, 10.0f);
        // getString returns null when the attribute is absent, and onDraw's TextUtils.isEmpty
        // check treats that as no text.
        text = typedArray.getString(R.styleable.CircularTimerView_ctv_text);
        clockwise = typedArray.getBoolean(R.styleable.CircularTimerView_ctv_clockwise, true);
        showText = typedArray.getBoolean(R.styleable.CircularTimerView_ctv_showText, false);

        startingAngle = typedArray.getInt(R.styleable.CircularTimerView_ctv_startingAngle, 270);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        // For example, a width of 4 at density 2.75 gives an 11 px stroke.
        progressPaint.setStrokeWidth(strokeWidthDimension * getResources().getDisplayMetrics().density);// set stroke for Progress width
        if (roundCap) progressPaint.setStrokeCap(Paint.Cap.ROUND);
        else progressPaint.setStrokeCap(Paint.Cap.BUTT);

        // The ARGB int is formatted as #AARRGGBB and parsed back, which yields the same ARGB
        // value, alpha included.
        String progressHex = String.format("#%08X", (0xFFFFFFFF & progressColor)); // #AARRGGBB
        progressPaint.setColor(Color.parseColor(progressHex));

        progressBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressBackgroundPaint.setStyle(Paint.Style.FILL);
        progressBackgroundPaint.setColor(progressBackgroundColor);
        progressBackgroundPaint.setStyle(Paint.Style.STROKE);
        progressBackgroundPaint.setStrokeWidth(backgroundWidth * getResources().getDisplayMetrics().density); // set background width
        progressBackgroundPaint.setStrokeCap(Paint.Cap.SQUARE);

        String progressBackgroundHex = String.format("#%08X", (0xFFFFFFFF & progressBackgroundColor)); // #AARRGGBB
        progressBackgroundPaint.setColor(Color.parseColor(progressBackgroundHex));

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        String backgroundHex = String.format("#%08X", (0xFFFFFFFF & backgroundColor)); // #AARRGGBB
        backgroundPaint.setColor(Color.parseColor(backgroundHex));

        // Recycling is safe here because every later step uses only the stored fields.
        typedArray.recycle();

        textPaint = new TextPaint();
        textPaint.setColor(textColor);

        // Only the low 24 bits are formatted, so parseColor yields a fully opaque color and any
        // alpha in textColor is dropped.
        String textHex = String.format("#%06X", (0xFFFFFF & textColor)); // #RRGGBB
        textPaint.setColor(Color.parseColor(textHex));
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

    }

    /**
     * The hex-string overloads change only the paint and not the int field, so getTextColor keeps
     * returning the earlier int. An invalid string makes parseColor throw.
     */
    public void setBackgroundColor(String hexColor) {
        backgroundPaint.setColor(Color.parseColor(hexColor));
        invalidate();
    }

    public void setProgressBackgroundColor(String hexColor) {
        progressBackgroundPaint.setColor(Color.parseColor(hexColor));
        invalidate();
    }

    public void setProgressColor(String hexColor) {
        progressPaint.setColor(Color.parseColor(hexColor));
        invalidate();
    }

    public void setTextColor(String hexColor) {
        textPaint.setColor(Color.parseColor(hexColor));
        invalidate();
    }

    /**
     * Returns false when startTimer has not built a timer yet. Otherwise it starts the countdown
     * from the full duration.
     */
    public boolean start() {
        if (countDownTimer == null) return false;
        countDownTimer.start();
        return true;
    }

    public CircularTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defStyleAttr = defStyle;
        initAttributes(context, attrs);
    }

    public CircularTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // The three-argument constructor already ran initAttributes, so this second call reads the
        // attributes again and rebuilds the paints.
        initAttributes(context, attrs);
    }

    /**
     * Unlike startTimer, the duration here is used directly as milliseconds. For example, duration
     * 10000 with progress 40 and maxValue 100 gives 6000 ms. The new timer starts at once.
     */
    public void resumeTimer(final TimerCallback timerCallback, long duration, long interval) {
        long newDuration = (long) ((duration * (maxValue - progress)) / 100);
        // Captured so that each tick interpolates from the paused point rather than from the value
        // the previous tick updated.
        final float startProgress = progress;
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(newDuration, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The arc runs from the paused progress to full over the remaining time. For
                // progress 40 of 100, halfway through it is at 70. It never moves backward.
                float newProgress = (float) (startProgress + (maxValue - startProgress) * ((newDuration - millisUntilFinished) / (double) newDuration));
                if (newProgress >= progress) {
                    progress = newProgress;
                    invalidate();
                }
                // The text update does not call invalidate itself and appears on the next redraw.
                if (showText)
                    text = String.valueOf((int) Math.ceil(millisUntilFinished / 1000f));
            }

            @Override
            public void onFinish() {
                progress = maxValue;
                // This path reports onTimerFinished, whereas the countdown from startTimer reports
                // onTimerCompleted.
                timerCallback.onTimerFinished();
                invalidate();
            }
        }.start();
    }

    /**
     * This neither calls invalidate nor clears the text, so the emptied arc appears only on the
     * next redraw.
     */
    public void reset() {
        if (countDownTimer != null) countDownTimer.cancel();
        progress = 0;
    }

    /**
     * startTimer's timer calls onTimerCompleted and resumeTimer's timer calls onTimerFinished, so
     * implementers can tell a fresh run from a resumed one.
     */
    public interface TimerCallback {
        void onTimerFinished();

        void onTimerCompleted();
    }

}
