/*
 * Downloads a logo image on a background thread and stores it in the app's files directory under
 * "/uicustom", named by the logo name plus ".png" or ".jpg". getLogoUri finds a stored file, and
 * clearLogos deletes the stored entries. cachedLogoFile builds every path and returns null for a
 * name whose canonical path falls outside the directory.
 */
package app.dynamicui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LogoCache {


    /**
     * Appended to the files directory path as text, hence the leading slash.
     */
    static String cacheDir = "/uicustom";

    /** Callbacks for the caller of loadLogo; loadLogo does not use them. */
    public interface ActivityCallbacks {
    }

    /**
     * Runs one download on a background thread; errors are only logged, and onPostExecute does
     * nothing.
     */
    private class LogoLoadTask extends AsyncTask<Void, Void, Void> {

        public String logoName = "";
        public String logoUrl = "";
        /** Each load keeps its own format, so overlapping loads with different formats do not mix. */
        public Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

        @Override
        protected Void doInBackground(final Void... params) {

            DebugLog.log("","uicustom LoadIconTask doInBackGround");

            try {
                downloadImage(logoUrl, logoName, format);
            } catch (Exception e) {
                 LogSender.logMessage("LoadIconTask exception");
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {  // runs after doInBackGround

        }
    }


    /**
     * The extension is ".jpg" for JPEG and ".png" for every other format. The bitmap is re-encoded
     * in the requested format at quality 95; PNG, being lossless, ignores the quality value.
     */
    private void downloadImage(String url, String name, Bitmap.CompressFormat format) {
        try {


            DebugLog.log("", "uicustom doDownloadImage name:" + name + " url:" + url);

            URL url2 = new URL(url);

            String exptension = ".png";

            if(format == Bitmap.CompressFormat.JPEG){
                exptension = ".jpg";
            }

            // creates the cache directory if missing
            final File newLocation = new File(LanmeliaApp.getAppContext().getFilesDir().toString() + cacheDir);

            newLocation.mkdirs();
            final File newfile = cachedLogoFile(name, exptension);

            // For example, a name such as "../x" resolves outside the cache directory, and nothing
            // is downloaded for it.
            if (newfile == null) {
                LogSender.logMessage("downloadImage invalid name:" + name);
                return;
            }

            // The file is written only for a decodable image, so getLogoUri never reports an
            // empty file as cached.
            InputStream in = url2.openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();

            if(bitmap != null ) {
               FileOutputStream fos = new FileOutputStream(newfile);
               bitmap.compress(format, 95, fos);
               DebugLog.log("","downloadImage successful"+newfile.toString());
               fos.close();
            }

        } catch (Exception e) {
            LogSender.logMessage("downloadImage failed for name:"+name+" exc:"+e.toString());
        }
    }


    /**
     * Looks for the ".png" file first, then for a logo saved as JPEG (".jpg").
     */
    static public Uri getLogoUri(String encodedUrl) {

        // cachedLogoFile returns null for both extensions alike, so a null here ends the lookup
        // with a null result.
        File file = cachedLogoFile(encodedUrl, ".png");
        if (file != null && !file.exists())
            file = cachedLogoFile(encodedUrl, ".jpg");

        if (file != null && file.exists()) {
            return  Uri.fromFile(file);

        } else {
            return null;
        }
    }


    /**
     * The canonical path must start with the directory's canonical path plus a separator.
     * Otherwise, or if resolving fails, null is returned.
     */
    private static File cachedLogoFile(String name, String extension) {
        final File dir = new File(LanmeliaApp.getAppContext().getFilesDir().toString() + cacheDir);
        final File file = new File(dir, name + extension);
        try {
            if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                return file;
        } catch (IOException e) {
            DebugLog.log("", "uicustom path resolve failed:" + e.toString());
        }
        return null;
    }


    /**
     * The callbacks argument is not passed on. Tasks run on the shared thread pool executor, so
     * several loads can run at once.
     */
    public void loadLogo(String logoUrl, String logoName, ActivityCallbacks callbacks, Bitmap.CompressFormat fileFormat){

        final LogoLoadTask task = new LogoLoadTask();

        task.format = fileFormat;
        task.logoUrl = logoUrl;
        task.logoName = logoName;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Deletes each entry in the cache directory but keeps the directory itself; a missing
     * directory makes listFiles return null, and the method returns early.
     */
    public void clearLogos(){

        try{
            File logoCacheDirFile = new File(LanmeliaApp.getAppContext().getFilesDir().toString() + cacheDir);

            File[] files = logoCacheDirFile.listFiles();

            if (files == null)
                return;

            for (File f: files) {
                f.delete();
             }
        }catch(Exception e){
            DebugLog.log("","downloadImage resetIcon failed:"+e.toString());
        }



    }
}
