/*
 * Screen that only inflates the server-communication layout and holds no logic or state of its
 * own.
 */
package schoolview.dcn.com.kingsejong;

import android.app.Activity;
import android.os.Bundle;

public class ServerCommActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_comm);
    }
}
