// Stand-in for the Mapbox Maps SDK 9 TileSet: keeps the tile URLs.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }
}
