/*
 * Drives a home-screen widget that shows one vocabulary word at a time from a daily set of words
 * and lets the user page through the set, hear the current word, or open the app. On each update
 * it works out the study day number from the install date for the current memory level and
 * compares it with the day stored in shared preferences. On a new day it rebuilds the word list
 * from WordArray, caches it as a JSON string and resets to the first page; otherwise it reads the
 * cached list back. Arrow and voice taps arrive as broadcasts in onReceive, which changes the
 * stored index or plays a sound and then redraws every instance. The preference keys widgetToday,
 * widgetCurrentIndex and widgetWordList carry the state between these calls.
 */
package schoolview.dcn.com.kingsejong.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;
import schoolview.dcn.com.kingsejong.Game.WordArray;
import schoolview.dcn.com.kingsejong.Game.WordInfo;
import schoolview.dcn.com.kingsejong.MainActivity;
import schoolview.dcn.com.kingsejong.R;

/**
 * Implementation of App Widget functionality.
 */
public class NewAppWidget extends AppWidgetProvider {

    /**
     * Broadcast actions that getViews attaches to the widget buttons through PendingIntents aimed
     * at this class; onReceive matches the incoming action against them.
     */
    private static final String LEFT_CLICK  = "schoolview.dcn.com.kingsejong.LEFT_CLICK";
    private static final String RIGHT_CLICK = "schoolview.dcn.com.kingsejong.RIGHT_CLICK";
    private static final String GO_CLICK  = "schoolview.dcn.com.kingsejong.GO_CLICK";
    private static final String VOICE = "schoolview.dcn.com.kingsejong.VOICE";

    /**
     * Study day number, where the install date itself is day 1; generateOrderDay sets it, and it
     * stays 0 if the stored install date is not eight characters long.
     */
    int mOrderDay = 0;

    @Override
    public void onEnabled(Context context) {
        System.out.println("onEnabled!");

        SharedPreferences settings = context.getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
        settings.edit().putInt("widgetToday", -1).commit();
        settings.edit().putInt("widgetCurrentIndex", 0).commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        System.out.println("onUpdate!!");

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds the complete RemoteViews for one widget. Install info must be read before
     * generateOrderDay, which looks up the install date for the current memory level.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        System.out.println("updateAppWidget!!");

        WordArray.getInstance().readInstallInfo();

        generateOrderDay();

        SharedPreferences settings = context.getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);

        int today = settings.getInt("widgetToday", -1);

        System.out.println("today " + today);
        System.out.println("mOrderDay " + mOrderDay);

        RemoteViews views = getViews(context);

        // Same study day as the last build, so the cached list is reused and the page the arrows
        // selected is shown.
        if(today == mOrderDay){

            String wordList = settings.getString("widgetWordList", null);

            if(wordList != null) {
                try {
                    JSONArray ja = new JSONArray(wordList);

                    System.out.println(ja.toString());
                    System.out.println(ja.getJSONObject(0));


                    System.out.println(settings.getInt("widgetCurrentIndex",0));
                    // A stored index beyond the cached list throws JSONException; the catch below
                    // logs it, and the text fields are left unset.
                    JSONObject wordObj = ja.getJSONObject(settings.getInt("widgetCurrentIndex",0));
                    System.out.println(wordObj.toString());

                    String appLang = settings.getString("lang", "");

                    // Picks the translation by app language; KOR and any unrecognised value show
                    // the English field, while the Korean field always goes to widget_korean.
                    if (appLang.equals("ENG") || appLang.equals("KOR") ) { //영어
                        views.setTextViewText(R.id.widget_word, wordObj.getString("VOCA_ENG"));
                    } else if (appLang.equals("CHN") ) { //중국어
                        views.setTextViewText(R.id.widget_word, wordObj.getString("VOCA_CHN"));
                    } else if (appLang.equals("SPN") ) { //스페인어
                        views.setTextViewText(R.id.widget_word, wordObj.getString("VOCA_SPN"));
                    } else {
                        views.setTextViewText(R.id.widget_word, wordObj.getString("VOCA_ENG"));
                    }

                    views.setTextViewText(R.id.widget_korean, wordObj.getString("VOCA_HAN"));
                    // The stored index is zero-based, so index 2 shows as 3/5.
                    views.setTextViewText(R.id.widget_page,  (settings.getInt("widgetCurrentIndex",0) + 1) + "/5");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{

            // On a new day the day is stored first and the page reset to the first word, so later
            // taps index into the list built below.
            settings.edit().putInt("widgetToday", mOrderDay).commit();
            settings.edit().putInt("widgetCurrentIndex", 0).commit();

            System.out.println("배열 초기화 현재 인덱스도 초기화");

            try {

                // Word data is loaded only when none is in memory yet.
                if (WordArray.getInstance().getItems().size() == 0) {
                    WordArray.getInstance().readWorddatas();
                }

                ArrayList<JSONObject> wordArray = new ArrayList<>();
                JSONObject wordObject = null;

                ArrayList<WordInfo> wordList = WordArray.getInstance().getItems();

                Integer memoryLevel = WordArray.getInstance().getMemoryLevel();
                System.out.println("memoryLevel " + memoryLevel);

                for (int i = 0; i < wordList.size(); i++) {
                    WordInfo word = wordList.get(i);

                    // Keeps only words whose level matches the current memory level and whose
                    // assigned day equals today's number; on day 3 at level 1, only level-1 words
                    // tagged day 3 are taken, in list order.
                    if (memoryLevel.intValue() == word.getLevel() ) {
                        if(mOrderDay == word.getToday()) {
                            wordObject = new JSONObject();
                            wordObject.put("VOCA_HAN", word.getWordHan());
                            wordObject.put("VOCA_ENG", word.getWordEng());
                            wordObject.put("VOCA_CHN", word.getWordChn());
                            wordObject.put("VOCA_SPN", word.getWordSpn());
                            wordObject.put("VOICE", word.getSoundFile());
                            System.out.println(wordObject.toString());
                            wordArray.add(wordObject);
                        }
                    }
                }

                System.out.println(wordArray.toString());

                // The list is cached as a JSON array string so that later updates and the voice
                // tap can read it back without scanning the word data again.
                SharedPreferences.Editor edit = settings.edit();
                edit.putString("widgetWordList", wordArray.toString());
                edit.commit();

                String appLang = settings.getString("lang", "");

                if (appLang.equals("ENG") || appLang.equals("KOR") ) { //영어
                    // If no word matched, wordArray.get(0) throws IndexOutOfBoundsException; the
                    // broad catch below logs it and the layout is pushed without word text.
                    views.setTextViewText(R.id.widget_word, wordArray.get(0).getString("VOCA_ENG"));
                } else if (appLang.equals("CHN") ) { //중국어
                    views.setTextViewText(R.id.widget_word, wordArray.get(0).getString("VOCA_CHN"));
                } else if (appLang.equals("SPN") ) { //스페인어
                    views.setTextViewText(R.id.widget_word, wordArray.get(0).getString("VOCA_SPN"));
                } else {
                    views.setTextViewText(R.id.widget_word, wordArray.get(0).getString("VOCA_ENG"));
                }

                views.setTextViewText(R.id.widget_korean, wordArray.get(0).getString("VOCA_HAN"));
                views.setTextViewText(R.id.widget_page,  "1/5");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs even if a JSON or lookup step failed, so the click handlers are reattached on every
        // update.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // The base class dispatches standard widget actions such as updates to onUpdate; custom
        // actions fall through to the checks below.
        super.onReceive(aContext, aIntent);

        String TAG = "widget!!";

        Log.i(TAG, "======================= onReceive() action : " + aIntent.getAction());

        String action = aIntent.getAction();
        int index = 0;
        SharedPreferences settings = aContext.getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
        // Paging wraps around: a left tap at 0 stores 4, and a right tap at 4 stores the initial
        // value 0 of index.
        int currentIndex = settings.getInt("widgetCurrentIndex", 0);
        if( action.equals(LEFT_CLICK)) {
            System.out.println("왼쪽 화살표 클릭!");

            if(currentIndex == 0){
                index = 4;
                System.out.println("가장 처음임. 왼쪽 클릭 무시!");
            }else{
                index =  currentIndex - 1;
            }

            SharedPreferences.Editor edit = settings.edit();
            edit.putInt("widgetCurrentIndex", index);
            edit.commit();
        }else if(action.equals(RIGHT_CLICK)) {

            System.out.println("오른쪽 화살표 클릭!");


            if(currentIndex == 4 ){
                System.out.println("맨끝임. 오른쪽 클릭 무시!");
            }else{
                index =  currentIndex + 1;
            }

            SharedPreferences.Editor edit = settings.edit();
            edit.putInt("widgetCurrentIndex", index);
            edit.commit();

        }else if(action.equals(VOICE)) {

            System.out.println("보이스 클릭");


            // Plays the sound for the current word from a fixed path under the directory from
            // FileManager.getEsdir; a VOICE value of 123 gives word_123.mp3.
            File esdir = FileManager.getEsdir();

            String wordList = settings.getString("widgetWordList", null);

            if(wordList != null) {
                try {
                    JSONArray ja = new JSONArray(wordList);

                    JSONObject wordObj = ja.getJSONObject(settings.getInt("widgetCurrentIndex", 0));

                    String voiceFile = wordObj.getString("VOICE");

                    System.out.println(voiceFile);

                    String audioFilePath = esdir.getAbsolutePath() + "/Android/obb/schoolview.dcn.com.kingsejong/assets/resource/sounds/word/word_" + voiceFile + ".mp3";

                    System.out.println(audioFilePath);

                    // Prepared asynchronously so the broadcast thread does not wait on loading;
                    // playback starts in onPrepared, and the player releases itself when playback
                    // completes.
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(audioFilePath);

                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });

                    mp.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Every tap, voice included, ends by redrawing all instances of this widget so they show
        // the current index.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(aContext);
        onUpdate(aContext, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(aContext,NewAppWidget.class)));
    }

    /**
     * All four PendingIntents use request code 0; the three broadcast ones stay distinct because
     * their intents carry different actions. Tapping the main layout opens MainActivity.
     */
    private RemoteViews getViews(Context context) {
        System.out.println("makeRemoteViews!");

        PendingIntent pendingLeft = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NewAppWidget.class).setAction(LEFT_CLICK), 0);

        PendingIntent pendingRight = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NewAppWidget.class).setAction(RIGHT_CLICK), 0);

        PendingIntent pendingVoice = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NewAppWidget.class).setAction(VOICE), 0);

        PendingIntent pendingGo = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.activity_widget);
        views.setOnClickPendingIntent(R.id.widget_left, pendingLeft);
        views.setOnClickPendingIntent(R.id.widget_right, pendingRight);
        views.setOnClickPendingIntent(R.id.widget_voice, pendingVoice);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingGo);

        return views;
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Computes the day number counted from the install date of the current memory level, which is
     * day 1. The date is expected as yyyyMMdd, and the month is made zero-based to match
     * Calendar.MONTH.
     */
    public void generateOrderDay(){
        Integer memoryLevel = WordArray.getInstance().getMemoryLevel();
        String mInstallDT = WordArray.getInstance().getInstallDate(memoryLevel.toString());
        System.out.println("mInstallDT " + mInstallDT);
        if (mInstallDT.length() == 8) {
            int yy = Integer.parseInt(mInstallDT.substring(0, 4));
            int mm = Integer.parseInt(mInstallDT.substring(4, 6)) - 1;
            int dd = Integer.parseInt(mInstallDT.substring(6, 8));

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // Both dates are built at midnight with the same constructor, so their difference
            // spans only the whole days between the install day and today.
            Date currentDate = new Date(year, month, day, 0, 0, 0);

            Date startDate = new Date(yy, mm, dd, 0, 0, 0);

            long diff = currentDate.getTime() - startDate.getTime();
            // Example: 48 hours between the two midnights gives 2 days, plus 1, so day 3. Rounded,
            // since a daylight-saving change between the two makes the gap an hour short or long.
            mOrderDay = (int) Math.round(diff / (double) DateUtils.DAY_IN_MILLIS) + 1;
        }
    }
}
