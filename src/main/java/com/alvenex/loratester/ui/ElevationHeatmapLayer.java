/*
 * Draws an elevation raster over a Mapsforge map as one stretched bitmap. setGrid asks
 * ElevationHeatmapBitmap.build for an Android bitmap plus its north-west and south-east corners,
 * and keeps them. draw projects those two corners to screen pixels at the current zoom and scales
 * the whole bitmap into that rectangle. The Mapsforge wrapper bitmap is created on first draw and
 * dropped whenever a new grid is set, so it always wraps the current source bitmap.
 */
package com.alvenex.loratester.ui;

import com.alvenex.loratester.api.ElevationGridResult;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.layer.Layer;

/**
 * Mapsforge-слой: рисует растр высот из {@link ElevationGridResult} поверх карты.
 */
public class ElevationHeatmapLayer extends Layer {

    /**
     * Tile edge in pixels used for the Mercator world size. At zoom 10 the world is 256 × 2^10 =
     * 262144 pixels wide.
     */
    private static final int TILE_SIZE = 256;

    private android.graphics.Bitmap sourceBitmap;
    private LatLong northWest;
    private LatLong southEast;
    private Bitmap mapsforgeBitmap;

    public void setGrid(ElevationGridResult grid) {
        // Both bitmaps are cleared first so an old wrapper is never drawn at new corners. A null
        // raster leaves the layer with no data, and draw then returns at once.
        sourceBitmap = null;
        mapsforgeBitmap = null;

        ElevationHeatmapBitmap.Raster raster = ElevationHeatmapBitmap.build(grid);
        if (raster == null) {
            northWest = null;
            southEast = null;
            return;
        }

        sourceBitmap = raster.bitmap;
        northWest = raster.northWest;
        southEast = raster.southEast;
    }

    public boolean hasData() {
        return sourceBitmap != null && northWest != null && southEast != null;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (!hasData()) {
            return;
        }

        // Mapsforge's constructor order is min latitude, min longitude, max latitude, max
        // longitude. So the south-east latitude is the minimum and the north-west longitude is the
        // minimum.
        BoundingBox rasterBox = new BoundingBox(
                southEast.latitude,
                northWest.longitude,
                northWest.latitude,
                southEast.longitude);
        if (!boundingBox.intersects(rasterBox)) {
            return;
        }

        // Corners become pixel offsets from the view's top-left. Mercator Y grows southward, so
        // the north-west corner gives left and top, and the south-east corner gives right and
        // bottom.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, TILE_SIZE);
        int left = (int) Math.round(
                MercatorProjection.longitudeToPixelX(northWest.longitude, mapSize) - topLeftPoint.x);
        int top = (int) Math.round(
                MercatorProjection.latitudeToPixelY(northWest.latitude, mapSize) - topLeftPoint.y);
        int right = (int) Math.round(
                MercatorProjection.longitudeToPixelX(southEast.longitude, mapSize) - topLeftPoint.x);
        int bottom = (int) Math.round(
                MercatorProjection.latitudeToPixelY(southEast.latitude, mapSize) - topLeftPoint.y);

        int w = right - left;
        int h = bottom - top;
        // Nothing is drawn when the raster rounds to zero pixels at low zoom, or when the corners
        // arrive in reverse order.
        if (w <= 0 || h <= 0) {
            return;
        }

        if (mapsforgeBitmap == null) {
            mapsforgeBitmap = new AndroidBitmap(sourceBitmap);
        }

        // The source rectangle is the whole bitmap and the destination is the projected rectangle,
        // so the raster is stretched to its geographic extent.
        canvas.drawBitmap(
                mapsforgeBitmap,
                0,
                0,
                sourceBitmap.getWidth(),
                sourceBitmap.getHeight(),
                left,
                top,
                right,
                bottom);
    }
}
