package com.talbefen;

import net.norlalix.map.TileSourceManager;

/**
 * Names the files that map resources are kept in.
 */
public class ResourceManager {

	/**
	 * The tile's file name under the tiles folder, in folders by tile source, zoom and x, e.g.
	 * "Mapnik/16/35374/22213.png.tile".
	 */
	public String calculateTileId(TileSourceManager.TileSourceTemplate tileSource, int x, int y, int zoom) {
		return tileSource.getName() + "/" + zoom + "/" + x + "/" + y + tileSource.getTileFormat() + ".tile";
	}
}
