package app.mapsettings;

import com.google.android.gms.maps.model.Tile;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage the map tiles on disk
 * 
 *
 */
public abstract class CustomTileCache {
	static String tileDir = "/maptiles";
	
	
	
	/**
	 * cache cleanup, gets stats of cache and evicts oldest files from
	 * cache if the cache is too big or the disk is running out of space
	 */
	public static void cleanUp(){
		
		// Cleanup starts when the tiles take more than 1000 MB or when under 50 MB of the disk is
		// free.
		double cacheUsedLimit = 1000.0; // max 1000 MB
		double minFreeLimit = 50.0;// min 50 MB free left on disk
		try{
			long availableSizeBytes=0;
			
			// Usable space is in bytes; dividing by 1048576 gives whole megabytes, rounded down.
			availableSizeBytes = getCacheDir().getUsableSpace();
			long mbsAvailable = availableSizeBytes/(1024*1024);
			Map cacheStats = getCacheStats();
			// Assumes getCacheStats always puts an Integer under "MB".
			int mb = (Integer)cacheStats.get("MB");
			
			
			
			if(mb>cacheUsedLimit || mbsAvailable<minFreeLimit){
				// Each cleanup tries to free about 300 MB, oldest tiles first.
				long amount=300;
				LogSender.logMessage("CustomTileCache cleaning, disk left:"+mbsAvailable + " tiles in disk:"+mb+" MB");
				float freed = CustomTileCache.evictOldest(amount);
				LogSender.logMessage("CustomTileCache cleaned:"+freed+" MB");
				
			}else{
				LogSender.logMessage("CustomTileCache cleanUp() no need to cleanUp, disk left:"+mbsAvailable + " tiles in disk:"+mb+" MB");
			}
			
			
		}catch(Exception e){
			LogSender.logMessage("CustomTileCache cleanUp() failed, exception: "+e.toString());
		}
		
	}
	
	/**
	 * delete oldest files until given amount of megabytes have been 
	 * freed up or no files present
	 * 
	 * @param megabytesToFree
	 * @return megabytes deleted
	 */
	public static float evictOldest(long megabytesToFree){
		//No place to go? Get outta town!

	    File directory =  getCacheDir();
	    // getCacheDir never returns null, so this check never triggers.
	    if( directory == null ) return 0; 

	    // listFiles returns null on an I/O error; nothing is deleted in that case.
	    File[] files = directory.listFiles();
	    float bytesDeleted =0;

	    //No files here? Get outta town!
	    if( files != null ){
	        // Sorts by last modified time, oldest first.
	        Arrays.sort(files, new Comparator() 
	        {
	                public int compareFiles(File f1, File f2)
	                {           
	                    return Long.valueOf(f1.lastModified()).compareTo
	                      (f2.lastModified());
	                }

	            public int compare(Object o1, Object o2) {
	                return compareFiles((File)o1,(File)o2);
	            }

	        });

	        //Delete stuff until we hit the limit
	        for (File f : files ){
	            // Size is counted before deletion even if the delete fails, so the freed total can
	            // be too high.
	            bytesDeleted += f.length();
	            f.delete();

	            float kbytesDeletedF = bytesDeleted/(1024) ; 
	            // Stops only after exceeding the target, so a bit more than asked may go. A target
	            // of 0 or less deletes every file.
	            if( (kbytesDeletedF / 1024)  > (megabytesToFree)  && megabytesToFree>0 ) break;
	        }
	    }
	
	    return bytesDeleted/(1024*1024) ;
		
	}
	/**
	 * 
	 * @return File instance pointing to a directory for map tiles on disk
	 */
	private static File getCacheDir(){
		
		// Tiles are kept under the app's private files directory; mkdirs makes sure it exists.
		File dir = new File(LanmeliaApp.getAppContext().getFilesDir()+tileDir+"/");
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * Name format type_x_y_zoom.image; for example "sat", 3, 5, 12 gives sat_3_5_12.image.
	 */
	private static String tileFileName(String type, int x,int y,int zoom){
		return LanmeliaApp.getAppContext().getFilesDir()+tileDir+"/"+type+"_"+x+"_"+y+"_"+zoom+".image";
	}
	
	/**
	 * iterates through current cache items folder and
	 * counts how many items there are and how many megabytes they
	 * use in total
	 * 
	 * @return map with "file count" and "MB" entries
	 */
	public static Map getCacheStats(){
		Map map = new HashMap();
		File directory =  getCacheDir();
		int count = 0;
		double sizeSum=0;
		
		if( directory != null ){
		    File[] files = directory.listFiles();
		    
		    if( files != null ){
		    	
		    	// Counts every directory entry, not only tile files.
		    	count = count + files.length;
		    	// calculate total mbs
		    	for (File f : files ) sizeSum+=f.length();
		    	
		    }
		}
		
		map.put("file count", count);
		// Megabytes are truncated, so 1.9 MB is reported as 1.
		map.put("MB",(int)(sizeSum/(1024*1024)));
			
		return map;
	}
	
	
	/**
	 * checks for tile existence and returns File instance 
	 * pointing to it or null
	 * 
	 * 
	 * @param type
	 * @param x
	 * @param y
	 * @param zoom
	 * @return tile file or null
	 */
	public static File getTileFile(String type, int x,int y,int zoom){
		File result = null;
		String fileName = tileFileName(type,x,y, zoom);
		File file = new File(fileName);
		if(file.exists()){
			result=file;
		}else{
			result=null;
		}
		return result;
		
	}
	
	
	/**
	 * loads map tile from disk
	 * 
	 * @param type
	 * @param x
	 * @param y
	 * @param zoom
	 * @param width
	 * @param height
	 * @return tile or null
	 */
	public static Tile loadTile(String type, int x,int y,int zoom,int width, int height){
		Tile tile=null;
		File file = CustomTileCache.getTileFile(type,x,y,zoom);
		
		try{
			if(file!=null){
				try(FileInputStream fis = new FileInputStream(file)){
					// Reads the whole file in one go, sized by its length. A single read call may
					// return fewer bytes.
					byte[] buffer = new byte[(int) file.length()];
					fis.read(buffer);
					tile = new Tile(width,height,buffer);
				}
			}
		}catch(Exception e){
			DebugLog.log("", "loadTile exception:"+e.toString());
		}
		
		
		return tile;
	}
	
	public static void saveTile(String type, int x,int y,int zoom, Tile tile){
		
		// ensures cache directory is ok
		getCacheDir();
		
		String fileName = CustomTileCache.tileFileName(type,x,y, zoom);
		File file = new File(fileName);
		
		try(FileOutputStream os = new FileOutputStream(file)){
			// Writes the tile's raw image bytes, overwriting any existing file with the same name.
			os.write(tile.data);
		}catch(Exception e){
			// A partly written tile is removed, so it is fetched again rather than served broken.
			file.delete();
			DebugLog.log("", "CustomTileCache saveTile failed:"+e.toString());
		}
	}
	
	
}
