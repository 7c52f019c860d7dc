/*
 * Registers the daily study alarm again after the device boots, since alarms registered with
 * AlarmManager are cleared on reboot; when alarms are switched off, setAlarm cancels instead.
 */
package schoolview.dcn.com.kingsejong.AlarmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/***********************************************************************************
 *
 * 디바이스 부팅 완료(재부팅 포함) 후, AlarmManager 에 등록해줄 BroadcastReceiver
 *
 ***********************************************************************************/
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Alarm Receiver 등록
        AlarmManagerReceiver receiver = new AlarmManagerReceiver();
        receiver.setAlarm(context);
    }

}
