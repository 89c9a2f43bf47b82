/*
 * Creates mapsforge drawing objects for the map overlays through AndroidGraphicFactory.INSTANCE,
 * which LoraApp creates at startup. dot draws a filled circle on a transparent bitmap for markers,
 * and both linePaint forms share one stroke setup and differ only in how the colour is given.
 */
package com.alvenex.loratester.ui;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Marker dots and line paints for the map overlays.
 */
final class MapsforgeBitmaps {

    private MapsforgeBitmaps() {
    }

    /** A filled circle of the given colour on a transparent square. */
    static Bitmap dot(int argb, int diameterPx) {
        // The transparent flag keeps the corners outside the circle clear.
        Bitmap bitmap = AndroidGraphicFactory.INSTANCE.createBitmap(diameterPx, diameterPx, true);
        Canvas canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
        canvas.setBitmap(bitmap);
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(argb);
        paint.setStyle(Style.FILL);
        // Integer division: a diameter of 9 gives radius 4 and centre (4,4), so the last column
        // and row stay empty.
        int radius = diameterPx / 2;
        canvas.drawCircle(radius, radius, radius, paint);
        // Only the canvas is released; the bitmap goes to the caller.
        canvas.destroy();
        return bitmap;
    }

    static Paint linePaint(int argb, float width) {
        Paint paint = strokePaint(width);
        paint.setColor(argb);
        return paint;
    }

    static Paint linePaint(Color color, float width) {
        Paint paint = strokePaint(width);
        paint.setColor(color);
        return paint;
    }

    /**
     * Colour is left to the caller, as an ARGB int or a mapsforge Color.
     */
    private static Paint strokePaint(float width) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(width);
        return paint;
    }
}
