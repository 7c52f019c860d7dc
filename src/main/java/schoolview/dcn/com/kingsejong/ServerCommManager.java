/*
 * Process-wide holder of shared maps, reached through a single lazily created instance. The
 * facebookGoogle map is read and replaced through its getter and setter. The page, detail and row
 * containers and the device IDs are only declared and initialized here.
 */
package schoolview.dcn.com.kingsejong;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerCommManager {

	HashMap<String, Object> pageInfo = new HashMap<String, Object>();
	HashMap<String, Object> detailData = new HashMap<String, Object>();
	ArrayList<HashMap<String, Object>> rowDatas = new ArrayList<HashMap<String, Object>>();

    HashMap<String, Object> facebookGoogle = new HashMap<String, Object>();
    private String mDeviceID = "";
    private String mSecureID = "";
	
	private static ServerCommManager serverCommManager = null;
	
	/**
	 * Builds the instance on the first call, and every later call returns that same object.
	 */
	public static ServerCommManager getInstance() {
		
		if (serverCommManager == null) {
			serverCommManager = new ServerCommManager();
		}
		
		return serverCommManager;
	}

    /**
     * Stores the caller's map reference rather than a copy, so later changes the caller makes to
     * that map show through getFacebookGoogle.
     */
    public void setFacebookGoogle(HashMap<String, Object> sfacebookGoogle) {
        facebookGoogle = sfacebookGoogle;
    }

    public HashMap<String, Object> getFacebookGoogle() {
        return facebookGoogle;
    }
}
