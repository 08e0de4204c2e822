/*
 * Supplies raster map tiles by filling the {x}, {y} and {z} placeholders of the configured URL
 * template. The tile width and height from the same TileConfig go to UrlTileProvider. For example,
 * "tiles/{z}/{x}/{y}.png" with x 3, y 5 and zoom 4 becomes "tiles/4/3/5.png".
 */
package app.mapsettings;

import java.net.URL;

import com.google.android.gms.maps.model.UrlTileProvider;

/**
 * class for providing raster based map tiles
 * 
 *
 */
public class TemplateTileProvider extends UrlTileProvider {


	public TileConfig source;
	
	
	public TemplateTileProvider(TileConfig source){
		super(source.tileX,source.tileY);
		this.source=source;
		
	}
	

	
	
	private String buildUrl(int x,int y,int zoom){
		
		String resultUrl = source.url.replace("{x}",Integer.toString(x));
		resultUrl = resultUrl.replace("{y}",Integer.toString(y));
		resultUrl= resultUrl.replace("{z}",Integer.toString(zoom));
		return resultUrl;
	}
	
	
	/**
	 * url for tile in specified coordinates
	 * 
	 */
	@Override
	public URL getTileUrl(int x, int y, int zoom) {
		
		try {
			
			String resultUrl = buildUrl(x,y,zoom);
			return new URL(resultUrl);
		}catch (Exception e) {
			
			// A template that does not form a valid URL yields null, which UrlTileProvider treats
			// as no tile for that position.
			return null;
		}
		
		
		
		
	}
	

}
