/*
 * Keeps app-wide constants: the server host, asset locations and fixed game scoring values. It
 * also keeps static sound and MainActivity state, reached through a lazily created instance.
 * Scoring getters return constants, while the sound flag and activity are shared static fields.
 */
package schoolview.dcn.com.kingsejong;

import android.os.Build;

public class Settings {

    public static boolean RELEASE_MODE = true;

    //세종
    public static final String hosturl = "http://app.learning.example";
    public static final String assets = "/Android/obb/schoolview.dcn.com.kingsejong/assets";
    public static final String assetsslash = "/Android/obb/schoolview.dcn.com.kingsejong/assets/";
    /**
     * On API level R and later the web view loads assets from the app's private files directory,
     * while older devices read them from the sdcard path.
     */
    public static final String webviewurl = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? "file:///data/data/schoolview.dcn.com.kingsejong/files/Android/obb/schoolview.dcn.com.kingsejong/assets" : "file:///mnt/sdcard/Android/obb/schoolview.dcn.com.kingsejong/assets";


    private static Settings mInstance = null;
	
	/**
	 * Creates the instance once. A non-null activity replaces the stored MainActivity, while null
	 * keeps the previous one, so getMainActivity returns null until some call passes an activity.
	 */
	public static Settings getInstance(MainActivity ma) {
		if(mInstance == null)
			mInstance = new Settings();
		if(ma != null) 
			mainActivity = ma;
		
		return mInstance;
	}
	
	public void setSoundOn(boolean value) {
		
		mSoundOn = value;
	}
	
	public boolean getSoundOn() {
		return mSoundOn;
	}
	public MainActivity getMainActivity() {
		return mainActivity;
	}
	
	public int getCompleteGamePoint() {
		return 100;
	}
	
	public int getGameMissionCount() {
		return 10;
	}
	
	public int getMinusGamePoint() {
		return 5;
	}
	
	public int getPlusGamePoint() {
		return 10;
	}
	
	/**
	 * Static, so the sound flag is shared across all getInstance calls and defaults to on.
	 */
	private static boolean mSoundOn = true;
	private static MainActivity mainActivity;


}
