package schoolview.dcn.com.kingsejong;

import android.app.Application;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;

/**
 * Runs first in every process the host starts for this app, so FileManager.getEsdir works in each
 * activity, receiver, widget and service.
 */
public class KingSejongApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FileManager.init(this);
    }
}
