/*
 * Parses one tile layer description from JSON: url, id, tileX and tileY are required; minZoom,
 * visual name, type and license text and links are optional. Parsing stops at the first error,
 * which is logged, and the fields not yet set keep their defaults, so a bad entry still yields an
 * object.
 */
package app.mapsettings;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.networking.LogSender;

public class TileConfig {
    public int tileX =0;
    public int tileY = 0;
    /**
     * -1 means no minimum; activateCustom only applies values above 0.
     */
    public int minZoom = -1;
    public String url = "";
    public String displayName = "";
    public String layerId = "";
    public String licenseText = "";
    public JSONArray licenseLinks = null;
    public String tileType = "";
    public TileConfig(JSONObject config){
        DebugLog.log("", "MapTileConfig() added map tile config:" + config.toString());
        try {
            this.url = config.getString("url");
            this.layerId= config.getString("id");
            // Read with getString and then parsed, so both JSON numbers and numeric strings work;
            // text that is not a number throws and ends parsing here.
            this.tileX  = Integer.parseInt(config.getString("tileX"));
            this.tileY  =  Integer.parseInt(config.getString("tileY"));
            if(!config.isNull("minZoom")){
                this.minZoom = Integer.parseInt(config.getString("minZoom"));
            }
            //use visual name as display name
            if(!config.isNull("visual")){
                this.displayName = config.getString("visual");
            }
            if(!config.isNull("type")){
                this.tileType = config.getString("type");
            }
            if(!config.isNull("license")){
                final JSONObject licenseConfig = config.getJSONObject("license");
                if(!licenseConfig.isNull("text")){
                    this.licenseText = licenseConfig.getString("text");
                }
                if(!licenseConfig.isNull("links")){
                    // The links array is kept as JSON, not converted.
                    this.licenseLinks = licenseConfig.getJSONArray("links");
                }
            }
        }catch(Exception e){
            LogSender.logMessage("addMapConfig fail/error:"+e.toString());
        }
    }
}
