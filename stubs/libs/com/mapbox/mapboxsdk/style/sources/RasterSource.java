// Stand-in for the Mapbox Maps SDK 9 RasterSource: keeps its tile set; tiles are not fetched.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {
    private final TileSet tileSet;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
    }
}
