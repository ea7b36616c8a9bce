package com.htc.album.mapview.htcgmapview.v2;

/**
 * Map scale tables for an xxhdpi screen (3 pixels per dp, 256 dp tiles), laid out as the
 * hdpi tables of the first map version: row 0 holds the latitude bands, row z the degrees of
 * latitude per pixel at zoom level z; the longitude table gives degrees per pixel by zoom level.
 */
class MapViewConstants {
    private static final int MAX_ZOOM_LEVEL = 21;
    private static final double XXHDPI_TILE_PIXELS = 256 * 3.0;

    static final double[][] XXHDPI_LATITUDE_PER_PIXEL = latitudePerPixel(5);
    static final double[][] XXHDPI_LATITUDE_PER_PIXEL_NEGATIVE = latitudePerPixel(-5);
    static final double[] XXHDPI_LONGITUDE_PER_PIXEL = longitudePerPixel();

    /** In Mercator a pixel spans 360 * cos(latitude) / worldPixels degrees of latitude. */
    private static double[][] latitudePerPixel(int bandStep) {
        int bands = 85 / Math.abs(bandStep) + 1;
        double[][] table = new double[MAX_ZOOM_LEVEL + 1][bands];
        for (int b = 0; b < bands; b++) {
            table[0][b] = b * bandStep;
        }
        for (int z = 1; z <= MAX_ZOOM_LEVEL; z++) {
            for (int b = 0; b < bands; b++) {
                table[z][b] = longitudePerPixel(z) * Math.cos(Math.toRadians(table[0][b]));
            }
        }
        return table;
    }

    private static double longitudePerPixel(int zoomLevel) {
        return 360 / (XXHDPI_TILE_PIXELS * Math.pow(2, zoomLevel));
    }

    private static double[] longitudePerPixel() {
        double[] table = new double[MAX_ZOOM_LEVEL + 1];
        for (int z = 0; z <= MAX_ZOOM_LEVEL; z++) {
            table[z] = longitudePerPixel(z);
        }
        return table;
    }
}
