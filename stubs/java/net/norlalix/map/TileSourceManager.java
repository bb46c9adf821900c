/*
 * Replacement for the map library's tile source manager (stubs/): only the Mapnik source that the
 * app downloads its tiles from, at the public OpenStreetMap tile address.
 */
package net.norlalix.map;

public class TileSourceManager {

	public static class TileSourceTemplate {
		private final String name;
		private final String urlTemplate;
		private final String tileFormat;

		public TileSourceTemplate(String name, String urlTemplate, String tileFormat) {
			this.name = name;
			this.urlTemplate = urlTemplate;
			this.tileFormat = tileFormat;
		}

		public String getName() {
			return name;
		}

		public String getTileFormat() {
			return tileFormat;
		}

		/** The template with {0} replaced by the zoom, {1} by x and {2} by y. */
		public String getUrlToLoad(int x, int y, int zoom) {
			return urlTemplate.replace("{0}", String.valueOf(zoom)).replace("{1}", String.valueOf(x))
					.replace("{2}", String.valueOf(y));
		}
	}

	private static final TileSourceTemplate MAPNIK =
			new TileSourceTemplate("Mapnik", "https://tile.openstreetmap.org/{0}/{1}/{2}.png", ".png");

	public static TileSourceTemplate getMapnikSource() {
		return MAPNIK;
	}
}
