package schoolview.dcn.com.kingsejong.AlarmManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import schoolview.dcn.com.kingsejong.MainActivity;
import schoolview.dcn.com.kingsejong.R;

/**
 * Screen shown when the alarm fires. It lists today's words, passed in as extras STUDY0 to
 * STUDY{COUNT-1}.
 */
public class AlarmActivity extends Activity implements View.OnClickListener {

    TextView messageTitle,alarmTime,messageWords,alarmWords;
    private Handler mHandler = new Handler();
    private NotificationManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 타이틀바 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // xml 파일 캔버스에 접목
        setContentView(R.layout.activity_alarm);

        Intent intent = getIntent();
        // COUNT defaults to 0 when absent, so the label stays empty.
        int count = intent.getIntExtra("COUNT", 0);
        String alarmString = "";
        for(int i=0;i<count;i++){
            String study = intent.getStringExtra("STUDY" + i);
             // Puts ", " only between entries. For example, COUNT=3 with A, B, C gives "A, B, C".
             if(alarmString.length()==0){
                alarmString = study;
            }else{
                alarmString+= ", " + study;
            }
        }

        //현재 시간 설정
        Calendar c = Calendar.getInstance();

        String nowTime = "";
        // Pads hour and minute to two digits, so 9:05 shows as "09:05".
        if(c.get(Calendar.HOUR_OF_DAY)<10) nowTime += "0" + c.get(Calendar.HOUR_OF_DAY) + ":";
        else nowTime += c.get(Calendar.HOUR_OF_DAY) + ":";
        if(c.get(Calendar.MINUTE)<10) nowTime += "0" + c.get(Calendar.MINUTE);
        else nowTime += c.get(Calendar.MINUTE);


        messageTitle = findViewById(R.id.messageTitle);
        alarmTime = findViewById(R.id.alarmTime);
        messageWords = findViewById(R.id.messageWords);
        alarmWords = findViewById(R.id.alarmWords);

        alarmWords.setText(alarmString);
        alarmTime.setText(nowTime);

        alarmWords.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 클릭 시 Main Activity 실행
        if(v.getId()==R.id.alarmWords) {
            // Starts MainActivity only when the app is not running. The screen closes in either
            // case.
            if (isAppRunning(this) == false) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
    }

    /**
     * Matches running processes by exact package name. This screen runs in the app's own process,
     * so the app counts as running only when the screen was put on top of the app's existing task.
     */
    private boolean isAppRunning(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals(context.getPackageName()) && !isTaskRoot()) {
                return true;
            }
        }

        return false;
    }

}
