package com.htc.album.mapview;

/**
 * Map scale tables for an hdpi screen (1.5 pixels per dp, 256 dp tiles). Row 0 of a latitude table
 * holds the latitude bands (north tables ascend from 0, south tables descend from 0); row z holds
 * the degrees of latitude one pixel spans in each band at zoom level z. The ratio tables give the
 * degrees of longitude one tile spans at each zoom level; index 0 is not a zoom level.
 */
class MapViewConstants {
    private static final int MAX_ZOOM_LEVEL = 21;
    private static final double HDPI_TILE_PIXELS = 256 * 1.5;

    static final double[][] HDPI_LATITUDE_PER_PIXEL = latitudePerPixel(HDPI_TILE_PIXELS, 5);
    static final double[][] HDPI_LATITUDE_PER_PIXEL_NEGATIVE = latitudePerPixel(HDPI_TILE_PIXELS, -5);
    static final float[] HDPI_ZOOM_LEVEL_TO_RATIO = tileSpans();
    static final float[] HDPI_RATIO_TO_ZOOM_LEVEL = HDPI_ZOOM_LEVEL_TO_RATIO;

    /** In Mercator a pixel spans 360 * cos(latitude) / worldPixels degrees of latitude. */
    static double[][] latitudePerPixel(double tilePixels, int bandStep) {
        int bands = 85 / Math.abs(bandStep) + 1;
        double[][] table = new double[MAX_ZOOM_LEVEL + 1][bands];
        for (int b = 0; b < bands; b++) {
            table[0][b] = b * bandStep;
        }
        for (int z = 1; z <= MAX_ZOOM_LEVEL; z++) {
            double worldPixels = tilePixels * Math.pow(2, z);
            for (int b = 0; b < bands; b++) {
                table[z][b] = 360 * Math.cos(Math.toRadians(table[0][b])) / worldPixels;
            }
        }
        return table;
    }

    private static float[] tileSpans() {
        float[] spans = new float[MAX_ZOOM_LEVEL + 1];
        for (int z = 0; z <= MAX_ZOOM_LEVEL; z++) {
            spans[z] = (float) (360 / Math.pow(2, z));
        }
        return spans;
    }
}
