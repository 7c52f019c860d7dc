/*
 * Fires at the user's chosen daily time, gathers the words due today, shows them in AlarmActivity
 * and then schedules the next firing. getUserAlarmSetting reloads the saved settings and works out
 * the next alarm date into the mAlarm fields. setAlarm reads those fields and calls
 * getUserAlarmSetting itself first. generateOrderDay turns the stored install date into a day
 * number that, with the memory level, picks which words are due. releaseAlarm cancels by building
 * a matching PendingIntent, so cancelling and then setting replaces the old registration.
 */
package schoolview.dcn.com.kingsejong.AlarmManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import schoolview.dcn.com.kingsejong.Game.WordArray;
import schoolview.dcn.com.kingsejong.Game.WordInfo;

/***************************************************
 *
 *  알람매니저
 *  Alarm이 울린 후 다시 알람을 다음날 올림 예약
 *
 ****************************************************/
public class AlarmManagerReceiver extends BroadcastReceiver {
    private static final String INTENT_ACTION = "schoolview.dcn.com.kingsejong.alarmmanager";

    /**
     * Written by getUserAlarmSetting and read by setAlarm; they stay at -1 until a settings read
     * succeeds.
     */
    private boolean mUseAlarm = false;
    private int mAlarmYear = -1;
    private int mAlarmMonth = -1;
    private int mAlarmDay = -1;
    private int mAlarmHour = -1;
    private int mAlarmMinute = -1;

    ArrayList<String> studyList = new ArrayList<>();

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * Expected as eight digits, year, month, day, e.g. 20240101; any other length leaves mOrderDay
     * unchanged.
     */
    String mInstallDT = "";
    /**
     * Day number counted from the install date, 1 on the install day itself; it stays 0 if no
     * valid date was read.
     */
    int mOrderDay = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns false when the alarm is switched off or the settings can't be read; then nothing
        // is shown and nothing is rescheduled here.
        if(!getUserAlarmSetting(context)){
            return;
        }
        if(!mUseAlarm){
            return;
        }

        try {
            // Word data is loaded only when the list is empty, but install info is re-read on
            // every firing so level and install date are current.
            if(WordArray.getInstance().getItems().size() == 0){
                WordArray.getInstance().readWorddatas();
            }
            WordArray.getInstance().readInstallInfo();

            Integer memoryLevel =  WordArray.getInstance().getMemoryLevel();
            mInstallDT = WordArray.getInstance().getInstallDate(memoryLevel.toString());
            generateOrderDay();
            studyList = new ArrayList<>();

            // 등급이 동일하고 오늘의 암기회차와 generateOrderDay에서 계산한 값이 동일할 경우 암기단어 목록을 담아둔다.
            ArrayList<WordInfo> list = WordArray.getInstance().getItems();
            // A word is due when its level equals the current memory level and its day value
            // equals today's day number.
            for(int i=0;i<list.size();i++) {
                WordInfo info = list.get(i);
                if(memoryLevel == info.getLevel() && mOrderDay == info.getToday()) {
                    studyList.add(info.getWordHan());
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            // 오늘의 암기단어 studyList를 AlarmActivity로 넘긴다.
            if(studyList.size() > 0) {
                // 알람 Activity더 넘긴수 화면 표시
                Intent maintent = new Intent(context, AlarmActivity.class);
                // Extras STUDY0 to STUDY(n-1) plus COUNT are exactly what AlarmActivity reads
                // back, so the key names must match on both sides.
                for(int i=0; i<studyList.size();i++){
                    maintent.putExtra("STUDY" + i, studyList.get(i));
                }
                maintent.putExtra("COUNT", studyList.size());
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code, so today's list is never an older one.
                PendingIntent pi = PendingIntent.getActivity(context, 0, maintent, PendingIntent.FLAG_UPDATE_CURRENT);
                pi.send();
            }
        } catch(Exception e){
            Toast.makeText(context, "학습 알림 실행 오류", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // The alarm time has just passed, and an equal time counts as passed, so
        // getUserAlarmSetting dates the new alarm tomorrow. For example, firing at 07:30 schedules
        // 07:30 on the next day.
        releaseAlarm(context);
        setAlarm(context);
    }

    // 암기회차 계산
    public void generateOrderDay() {
        if (mInstallDT.length() != 8) {
            return;
        }

        String year = mInstallDT.substring(0, 4);
        String month = mInstallDT.substring(4, 6);
        String day = mInstallDT.substring(6, 8);

        // 시스템 날짜 가져와서 일자 차이 구하기
        Calendar c = Calendar.getInstance();
        int nYear = c.get(Calendar.YEAR);
        int nMonth = c.get(Calendar.MONTH);
        int nDay = c.get(Calendar.DAY_OF_MONTH);

        // 두개의 날짜 객체를 생성한다.
        // 현재와 설치일의 시간의 차이를 구한다.
        Date d1 = new Date(nYear, nMonth, nDay, 0, 0, 0);
        // Both dates go through the same deprecated Date constructor with the same kind of year
        // value, so only their difference matters; change both or neither.
        Date d2 = new Date(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), 0, 0, 0);

        // Day count is 1 on the install day. For example, install date 20240101 seen on Jan 3
        // gives 2 days difference, so mOrderDay 3. Rounded, since a daylight-saving change between
        // the two dates makes the gap an hour short or long.
        mOrderDay = (int) Math.round((d1.getTime() - d2.getTime()) / (double) DateUtils.DAY_IN_MILLIS);
        mOrderDay += 1;
    }

    public void setAlarm(Context context) {
        // 사용자의 사용 설정값을 확인하고 더이상 알람이 울려서는 안된다면, 알람 설정을 Release 하고 끝냄
        if(!getUserAlarmSetting(context)){
            releaseAlarm(context);
            return;
        }

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();

        // 알람 세팅
        calendar.setTimeInMillis(System.currentTimeMillis());
        // These values come from the getUserAlarmSetting call just above; when it fails the method
        // has already returned.
        calendar.set(Calendar.YEAR, mAlarmYear);
        calendar.set(Calendar.MONTH, mAlarmMonth);
        calendar.set(Calendar.DATE, mAlarmDay);
        calendar.set(Calendar.HOUR_OF_DAY, mAlarmHour);
        calendar.set(Calendar.MINUTE, mAlarmMinute);
        calendar.set(Calendar.SECOND, 0);

        // The wall-clock time wakes the device. The alarm repeats every minute until it is
        // cancelled, and onReceive cancels and re-registers it, which moves the next trigger to
        // the following day.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, alarmIntent);
    }

    public boolean getUserAlarmSetting(Context context){
        try{
            // 설정값 읽어오기
            WordArray.getInstance().readInstallInfo();
            mUseAlarm = WordArray.getInstance().getUseAlarmYn();

            // 알람 빠져나가기
            if(!mUseAlarm){
                return false;
            }

            // 알람시간 가져오기
            int alarmHour     = WordArray.getInstance().getUseAlarmHour();
            int alarmMinute   = WordArray.getInstance().getUseAlarmMinute();
            // True means AM. Worked through the branches below: 12 AM becomes 0, 7 AM stays 7, 12
            // PM stays 12, 7 PM becomes 19.
            int alarmAm       = WordArray.getInstance().getUseAlarmAm() ? 0 : 12;

            if(alarmAm == 0){
                if(alarmHour == 12){
                    alarmHour = 0;
                }
                else{
                    // 그대로..
                }
            }
            else{
                if(alarmHour == 12){
                    // 그대로...
                }
                else{
                    alarmHour += 12;
                }
            }

            int alarmSecond   = alarmHour * 60 * 60 + alarmMinute * 60;
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // The current second is added on both sides and cancels out, so this compares hours
            // and minutes only. With an alarm at 07:30, the check at 08:00 gives tomorrow and the
            // check at 07:00 gives today.
            if(alarmSecond + second <= hour * 60 * 60 + minute * 60 + second){
                // 알람 시간이 현재 시간보다 작은 경우
                // 다음 알람은 내일
                calendar = Calendar.getInstance();
                // add rolls over month and year, so Dec 31 gives Jan 1 of the next year.
                calendar.add(Calendar.DATE, 1);

                mAlarmYear   = calendar.get(Calendar.YEAR);
                mAlarmMonth  = calendar.get(Calendar.MONTH);
                mAlarmDay    = calendar.get(Calendar.DAY_OF_MONTH);
                mAlarmHour   = alarmHour;
                mAlarmMinute = alarmMinute;
            }
            else{
                // 아직 알람이 울릴 시간이 남은 경우
                mAlarmYear   = calendar.get(Calendar.YEAR);
                mAlarmMonth  = calendar.get(Calendar.MONTH);
                mAlarmDay    = calendar.get(Calendar.DAY_OF_MONTH);
                mAlarmHour   = alarmHour;
                mAlarmMinute = alarmMinute;
            }

            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same component, request code 0 and no extras as in setAlarm, so cancel removes that
     * registration; cancel does nothing when none is registered.
     */
    public void releaseAlarm(Context context)
    {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        manager.cancel(sender);
    }
}
