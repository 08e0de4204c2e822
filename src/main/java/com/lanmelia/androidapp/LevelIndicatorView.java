/*
 * Draws a level gauge as an overlay. addSample averages the last five level values and requests a
 * redraw, and onDraw renders a trapezoid whose edge widths and colour follow that average. The
 * average, the sample buffer and the reused Path are state shared between the two methods.
 * Visibility is set on each sample from how the orientation is classified.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LevelIndicatorView  extends RelativeLayout {
    Paint paint = null;
    /**
     * Static, so shared by every instance; it scales how far each level unit stretches the
     * trapezoid's top edge, as a percent of the base width.
     */
    private static float widthScale = 2.1f;
    private Point screenSize = null;
    private int averageLevel = 0;
    private ArrayList<Integer> recentValues = new ArrayList<Integer>();
    /**
     * Fraction of full deflection (15 level units) where the colour stops moving toward yellow and
     * starts moving toward red; static and shared as well.
     */
    static float threshold = 0.66666f;
    private Path path = new Path();
    private boolean compact = FeatureUtils.isSteepSlopesEnabled();

    public LevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE); // For texts also.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        this.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        super.setWillNotDraw(false);
    }

    /**
     * Takes a new level value as an input.
     * Saves values to local average buffer and calls view for a redraw to trigger onDraw()
     */
    public void addSample(int newValue, int[] orientation) {
        this.setVisibility(VISIBLE);
        this.recentValues.add(newValue);
        if (this.recentValues.size() > 5)
            this.recentValues.remove(0);

        float sum = 0;
        for (Integer val : this.recentValues)
            sum+=val;
        // The sum is taken as a float and then truncated toward zero; e.g. samples 3, 4, 4 give
        // 11/3 = 3.67, stored as 3.
        this.averageLevel = (int)(sum/this.recentValues.size());

        // orientation needs at least three entries; the indicator stays visible only when the
        // classifier returns 1, which overrides the VISIBLE set at the top.
        int sampleType = AppUtils.classifySampleType(orientation[0], orientation[1], orientation[2]);
        if (sampleType != 1)
            this.setVisibility(INVISIBLE);
        else
            this.setVisibility(VISIBLE);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw on Canvas in proportion to the screen size.

        if (this.screenSize == null)
            this.screenSize = AppUtils.getScreenSize();

        super.onDraw(canvas);
        float width = (float)this.screenSize.x;
        float wp = width/12; // Width as a proportion
        float halfbar_width = width/12;
        // Bar height keeps a 16:9 width-to-height ratio against width/12.
        float halfbar_height = (halfbar_width/(16/9f));

        float cx = width /6; // Center X
        float cy = (this.screenSize.y / 13f); // Center Y
        paint.setColor(0x88000000);
        canvas.drawRoundRect(cx-(halfbar_width/1.4f), cy-(halfbar_height/1.4f), cx+(halfbar_width/1.4f), cy+(halfbar_height/1.4f), 10, 10, paint);

        float localWidthScale = widthScale;
        if (this.compact)
            localWidthScale = localWidthScale * 0.8f;
        // The width factor is 1 + scale*average/100. With scale 2.1 and average 10 it is 1.21, so
        // the top edge is 1.21*width/12 and the bottom edge, width/6 minus that, is 0.79*width/12.
        // The two edges always sum to width/6, and a negative average makes the bottom edge the
        // wider one.
        float newWidth = (100+(localWidthScale*averageLevel))/100;
        float movingWidth = (width/12)*newWidth;
        float backgroundWidth = (width/6)-movingWidth;
        // Deflection as a fraction of 15 units, clamped to 1, so any |average| of 15 or more draws
        // the same colour.
        float percent = (float)Math.abs(averageLevel)/15;
        if (percent > 1)
            percent = 1;

        float rgbMax = 255;
        float rgbMin = 0;
        float t = threshold;
        int r = 0;
        int g = 0;
        if (this.compact)
            t = (float) (threshold * 1.15);
        // Channel pairs (g, r): percent 0 gives (0, 255), percent t gives (255, 255), percent 1
        // gives (255, 0); e.g. average 5 gives percent 0.333, so g = 0.333*1.5*255 = 127 and r =
        // 255.
        if (percent <= t) {
            g = (int) ((percent * (1.0f / t) * rgbMax) + rgbMin);
            r = 255;
        } else if (percent > t) {
            r = (int) (((1.0f - percent) * rgbMax / (1.0f - t)) + rgbMin);
            g = 255;
        } else {
            g = 0;
            r = 255;
        }

        int opacity = 255;
        // g goes into the red channel and r into green, so the bar is green at level zero, yellow
        // at the threshold and red at full deflection.
        int color = Color.argb(opacity, g, r, 0);
        paint.setColor(color);

        paint.setStrokeWidth(2);
        path.reset();
        path.moveTo(cx-movingWidth/2, cy-halfbar_height/2);
        path.lineTo(cx+movingWidth/2, cy-halfbar_height/2);
        path.lineTo(cx+backgroundWidth/2, cy+halfbar_height/2);
        path.lineTo(cx-backgroundWidth/2, cy+halfbar_height/2);
        path.lineTo(cx-movingWidth/2, cy-halfbar_height/2);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        // White reference marks are a centre line and two end ticks spanning width/12, the edge
        // width at level zero, so the trapezoid's departure from them shows the tilt.
        canvas.drawLine(cx-wp/2, cy, cx+wp/2, cy, paint);
        canvas.drawLine(cx-wp/2, cy-halfbar_height/2, cx-wp/2, cy+halfbar_height/2, paint);
        canvas.drawLine(cx+wp/2, cy-halfbar_height/2, cx+wp/2, cy+halfbar_height/2, paint);
    }

}
