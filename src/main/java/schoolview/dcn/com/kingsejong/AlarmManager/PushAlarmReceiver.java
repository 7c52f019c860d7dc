/*
 * On each broadcast, starts PushIntentService to post the study notification, but skips Saturday
 * and Sunday when the saved weekend-rest flag is on.
 */
package schoolview.dcn.com.kingsejong.AlarmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class PushAlarmReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        System.out.println("리시버가 인텐트를 받음. 서비스한테 인텐트를 주자!");
        Calendar cal = Calendar.getInstance();
        int dayNum = cal.get(Calendar.DAY_OF_WEEK);

        // 주말에 쉬는지 안쉬는지 정보 읽어옴
        SharedPreferences pref = context.getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
        // Only the exact value "Y" turns on the skip; a missing key reads as "N", so the
        // notification goes out every day.
        String isRestOnWeekend = pref.getString("IS_REST_ON_WEEKEND", "N");
        if(isRestOnWeekend.equals("Y")) {
            System.out.println("주말엔 쉽니다 오늘의 요일 측정 들어갑니당");
            System.out.println("오늘의 요일 " + dayNum);
            if (dayNum == Calendar.SUNDAY || dayNum == Calendar.SATURDAY) {
                System.out.println("토욜 일욜이다 건너뛰자");
                return;
            }
        }

        Intent i = new Intent(context, PushIntentService.class);
        // From Android 8.0 the service is started as a foreground service; PushIntentService calls
        // startForeground in onCreate to meet that requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }
}
