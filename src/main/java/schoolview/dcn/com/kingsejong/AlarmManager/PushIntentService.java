/*
 * Posts a study-time notification that opens MainActivity when tapped. PushAlarmReceiver starts
 * it. On Android 8.0 and later, onCreate first puts the service in the foreground with an empty
 * notification on the "channel_id" channel. onHandleIntent then builds the visible notification on
 * a second channel and posts it. onDestroy leaves the foreground state after the IntentService has
 * handled its queue and stopped itself.
 */
package schoolview.dcn.com.kingsejong.AlarmManager;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import schoolview.dcn.com.kingsejong.MainActivity;
import schoolview.dcn.com.kingsejong.R;

public class PushIntentService extends IntentService {

    /**
     * Channel for the visible notification; it is separate from the "channel_id" channel used for
     * the foreground notification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10000";
    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "channel_id";
            String CHANNEL_NAME = getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is created only once; after that the existing one is reused.
            if(notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            }
            // 오레오 이상에서는 포그라운드 서비스로 실행
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID).build());
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        System.out.println("서비스가 인텐트를 받음! 알림을 띄우자!");
        Intent mainIntent = new Intent(this, MainActivity.class);
        // Tapping opens MainActivity; setAutoCancel below removes the notification at the same
        // time.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
        NotificationManager manager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_voca))
                .setContentTitle("세종학당 어휘학습 초급ㆍ중급")//상단 타이틀
                .setContentText("학습 시간이 되었습니다!") //설명 타이틀
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(mainPendingIntent)
                .setAutoCancel(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Oreo 이상에서는 작은 아이콘과 알림 채널을 설정
            builder.setSmallIcon(R.drawable.push_sj_logo);
            // Runs on every notification; registering an existing channel id again updates it
            // rather than adding a second channel.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "세종학당 어휘학습 초급ㆍ중급", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("");
            manager.createNotificationChannel(notificationChannel);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        // A fixed id means each new notification replaces the previous one instead of stacking.
        manager.notify(1234, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 오레오 이상에서는 포그라운드 서비스 종료
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the foreground notification with id 1 posted in onCreate.
            stopForeground(true);
        }
    }
}
