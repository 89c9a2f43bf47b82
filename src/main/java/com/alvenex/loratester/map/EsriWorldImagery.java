/*
 * Describes a satellite imagery tile server for the mapsforge map view as one shared singleton:
 * HTTPS on port 443, 256-pixel PNG tiles, zoom levels 0 to 18 and at most four parallel requests.
 */
package com.alvenex.loratester.map;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

/**
 * Esri World Imagery satellite tile source.
 */
public final class EsriWorldImagery extends OnlineTileSource {

    public static final EsriWorldImagery INSTANCE = new EsriWorldImagery();

    private EsriWorldImagery() {
        // The host list has a single entry, so every tile is fetched from the same server.
        super(new String[]{"server.arcgisonline.com"}, 443);
        setName("Esri.WorldImagery")
                .setAlpha(false)
                .setBaseUrl("/ArcGIS/rest/services/World_Imagery/MapServer/tile/")
                .setExtension("png")
                .setParallelRequestsLimit(4)
                .setProtocol("https")
                .setTileSize(256)
                .setZoomLevelMax((byte) 18)
                .setZoomLevelMin((byte) 0);
        setUserAgent("LoraTester/1.0");
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        StringBuilder sb = new StringBuilder(48);
        sb.append(getBaseUrl());
        sb.append(tile.zoomLevel).append('/');
        sb.append(tile.tileY).append('/');
        // The path puts the row before the column. For example, zoom 5, tileX 10 and tileY 12 give
        // the base path followed by 5/12/10.png.
        sb.append(tile.tileX).append('.').append(getExtension());
        return new URL(getProtocol(), getHostName(), 443, sb.toString());
    }
}
