/*
 * Picks the root directory that the app's data files are read under: on Android 11 (API 30) and
 * later it is the app's internal files directory, set once by init, and on older versions it is
 * the external storage root. On API 30+, init must run before getEsdir, because until then
 * android11Root is null and the print in getEsdir throws.
 */
package schoolview.dcn.com.kingsejong.FileManager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class FileManager {

    public static File android11Root;

    public static void init(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(FileManager.android11Root == null){
                File assets = new File(context.getFilesDir(), "assets");
                if(!assets.exists()){
                    assets.mkdirs();
                }
                // The root is the files directory itself, not the assets folder created just above
                // it.
                FileManager.android11Root = context.getFilesDir();
            }
        }
    }

    public static File getEsdir(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            System.out.println("getEsdir :: " + android11Root.getPath());
            return FileManager.android11Root;
        }else{
            System.out.println("getEsdir :: " + Environment.getExternalStorageDirectory());
            return Environment.getExternalStorageDirectory();
        }
    }

}
