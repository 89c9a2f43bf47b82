/*
 * Custom view drawing a fixed-size legend for the elevation-delta heatmap: a translucent rounded
 * panel, a title, a vertical gradient bar and three label rows. The bar's colours are sampled from
 * ElevationColorRamp over a delta range running from +10 at the top to −10 at the bottom, so the
 * bar follows whatever the ramp returns. Layout sizes are given in dp and text sizes in sp, both
 * converted through the current display metrics.
 */
package com.alvenex.loratester.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.alvenex.loratester.R;

/** Легенда дельты высот */
public class ElevationHeatmapLegendView extends View {

    /**
     * Ends of the sampled delta range. sampleRampColors walks from DELTA_MAX down to DELTA_MIN, so
     * the top of the bar shows the highest delta.
     */
    private static final double DELTA_MAX = 10;
    private static final double DELTA_MIN = -10;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private final RectF bgRect = new RectF();

    public ElevationHeatmapLegendView(Context context) {
        super(context);
        init();
    }

    public ElevationHeatmapLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElevationHeatmapLegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        bgPaint.setColor(0xCC0F3460);
        labelPaint.setColor(0xFFEEEEEE);
        labelPaint.setTextSize(sp(9));
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setTextSize(sp(9));
        titlePaint.setFakeBoldText(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred size is a 118 dp square. resolveSize lets an exact or smaller parent spec
        // override it.
        int w = (int) dp(118);
        int h = (int) dp(118);
        setMeasuredDimension(
                resolveSize(w, widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The panel is inset 6 dp from each edge, and the title, bar and rows are all positioned
        // relative to it.
        float pad = dp(6);
        bgRect.set(pad, pad, getWidth() - pad, getHeight() - pad);
        canvas.drawRoundRect(bgRect, dp(4), dp(4), bgPaint);

        float innerLeft = bgRect.left + dp(6);
        float titleY = bgRect.top + dp(12);
        canvas.drawText(getContext().getString(R.string.map_heatmap_legend_title), innerLeft, titleY, titlePaint);

        float barLeft = bgRect.left + dp(8);
        // The bar starts 6 dp below the title baseline, ends 8 dp above the panel bottom and is 14
        // dp wide.
        float barTop = titleY + dp(6);
        float barBottom = bgRect.bottom - dp(8);
        float barRight = barLeft + dp(14);
        barRect.set(barLeft, barTop, barRight, barBottom);

        int[] colors = sampleRampColors(24);
        // Stops are evenly spaced. With 24 colours, stop i sits at i/23, so stop 0 is the top edge
        // and stop 23 is the bottom edge.
        float[] positions = new float[colors.length];
        for (int i = 0; i < colors.length; i++) {
            positions[i] = i / (float) (colors.length - 1);
        }

        barPaint.setShader(new LinearGradient(
                barRect.left, barRect.top, barRect.left, barRect.bottom,
                colors, positions, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(barRect, dp(2), dp(2), barPaint);
        // The shader is rebuilt for the current bar geometry on each draw and cleared afterwards,
        // so the paint keeps no gradient between draws.
        barPaint.setShader(null);

        float textX = barRect.right + dp(6);
        // Rows are anchored at the bar's top, middle and bottom, matching its high, level and low
        // ends.
        drawLegendRow(canvas, textX, barRect.top + dp(4),
                getContext().getString(R.string.map_heatmap_legend_high), "+8 m");
        drawLegendRow(canvas, textX, (barRect.top + barRect.bottom) / 2f,
                getContext().getString(R.string.map_heatmap_legend_level), "0 m");
        drawLegendRow(canvas, textX, barRect.bottom - dp(4),
                getContext().getString(R.string.map_heatmap_legend_low), "-8 m");
    }

    private void drawLegendRow(Canvas canvas, float x, float centerY, String label, String meters) {
        // The label sits just above centerY and the metre value one text-size line below it, so
        // the pair straddles the anchor.
        float lineH = labelPaint.getTextSize();
        canvas.drawText(label, x, centerY - dp(1), labelPaint);
        canvas.drawText(meters, x, centerY + lineH - dp(2), labelPaint);
    }

    private static int[] sampleRampColors(int steps) {
        int[] colors = new int[steps];
        for (int i = 0; i < steps; i++) {
            // t runs from 0 to 1 across the steps. With 24 steps, i = 0 gives delta 10, i = 23
            // gives −10, and i = 11 gives 10 − (11/23)·20 ≈ 0.43. The alpha byte is forced to
            // 0xFF, so the bar is opaque whatever alpha the ramp returns.
            double t = i / (double) (steps - 1);
            double delta = DELTA_MAX + t * (DELTA_MIN - DELTA_MAX);
            colors[i] = ElevationColorRamp.deltaToArgb(delta) | 0xFF000000;
        }
        return colors;
    }
}
