/*
 * Draws a circular progress arc, optionally with a line of text centred inside it. setProgress
 * turns a 0–100 value into sweep degrees and honours the reverse flag, while the arc starts at the
 * top. onLayout builds the arc rectangle and recomputes the text baseline from the measured size,
 * and onDraw paints both. onDraw reads arcBounds, which only onLayout creates, and textBounds and
 * textPaint, which only setText creates, so text has to come in through setText before it is
 * drawn.
 */
package com.evtatro.android_independent_video_sdk.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evtatro.android_independent_video_sdk.util.DisplayUtil;

public class CircleProgressBar extends View {
    private int strokeWidth = 5;
    private Paint paint;
    /**
     * Angles follow Canvas.drawArc, measured clockwise from three o'clock, so -90 starts the arc
     * at twelve o'clock.
     */
    private float startAngle = -90;
    private float sweepAngle;
    private RectF arcBounds;
    private Rect textBounds;
    private String text = null;
    private int textSize = 28;
    private Paint textPaint;
    private int textY = 0;

    public CircleProgressBar(Context context) {
        super(context);
        initPaint(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        // The stroke is 2dp converted to pixels; onLayout insets the arc by this same width on
        // every side.
        strokeWidth = DisplayUtil.dp2px(context, 2.0F);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(0, 161, 234));
        paint.setStrokeWidth(strokeWidth);
    }

    public void reset() {
        sweepAngle = 0;
        startAngle = -90;
        invalidate();
    }

    /**
     * @param progress 0-100
     */
    public void setProgress(int progress) {
        // With reverse set, the arc is the remaining part, 360 - progress * 3.6. For progress 30
        // that is 360 - 108 = 252 degrees. reverse only takes effect on the next setProgress call.
        if (reverse) {
            this.sweepAngle = 360 - (float) (progress * 3.6);
        } else {
            this.sweepAngle = (float) (progress * 3.6);
        }
        invalidate();
    }

    public void setText(String text) {
        if (!TextUtils.isEmpty(text)) {
            // True only when earlier non-empty text exists and the new text differs in length,
            // e.g. "9" to "10"; "10" to "11" keeps the old paint and bounds, so centring still
            // uses the width measured for the earlier text.
            boolean needupdate =
                    !TextUtils.isEmpty(this.text) ? this.text.length() != text.length() : false;
            this.text = text;
            if (textPaint == null || needupdate) {
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(3);
                textPaint.setTextSize(33);
                textPaint.setColor(Color.rgb(0, 161, 234));
                textBounds = new Rect();
                textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
                textPaint.getFontMetricsInt();
                // Vertical baseline for centred text, from the measured height at the time of the
                // call; onLayout computes it again once the size is known.
                textY = (getMeasuredHeight() + textBounds.height()) / 2;
            }
        }
    }

    private boolean reverse;

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        if (!TextUtils.isEmpty(text)) {
            // Centres by half the measured text width and then shifts 6px left: a 200px-wide view
            // with 40px-wide text starts at 100 - 20 - 6 = 74.
            canvas.drawText(text, getMeasuredWidth() / 2 - textBounds.width() / 2 - 6, textY,
                    textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Insetting by the stroke width keeps the whole stroke inside the view; a 100px square
        // with a 5px stroke gives the rectangle 5,5 to 95,95.
        arcBounds =
                new RectF(0 + strokeWidth, 0 + strokeWidth, getMeasuredWidth() - strokeWidth, getMeasuredHeight() - strokeWidth);
        if (textBounds != null) {
            textY = (getMeasuredHeight() + textBounds.height()) / 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
