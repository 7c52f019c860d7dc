/*
 * Holds the word list and the install and alarm settings in static fields behind a lazily created
 * singleton, so every caller of getInstance shares one state. readWorddatas fills the list from a
 * text file and readInstallInfo loads the settings from another file; both files sit under the
 * root from FileManager.getEsdir. The getters then hand this data to the rest of the app.
 * getInstance must run before any other member, because it is what creates the list and the
 * Random.
 */
package schoolview.dcn.com.kingsejong.Game;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;

public class WordArray {

    private static Random random;
    private static WordArray instance = null;
    private static ArrayList<WordInfo> items;

    public static WordArray getInstance() {
        if (instance == null) {
            // items and random are created only here, together with the instance.
            instance = new WordArray();
            items = new ArrayList<WordInfo>();
            random = new Random();
        }

        return instance;
    }

    public void addItem(WordInfo item) {
        System.out.println("add idx" + item.getIndex());
        items.add(item);
    }

    /**
     * Any index other than "1" or "2", null included, writes the third slot. getInstallDate reads
     * the slots by the same rule.
     */
    public void setInstallDate(String index, String installDate) {
        if ("1".equals(index)) {
            installDate1 = installDate;
        }else if ("2".equals(index)) {
            installDate2 = installDate;
        }else {
            installDate3 = installDate;
        }
    }

    public String getInstallDate(String index) {
        if ("1".equals(index)) {
            return installDate1;
        }else if ("2".equals(index)) {
            return installDate2;
        }else {
            return installDate3;
        }
    }

    public int getMemoryLevel() { return memoryLevel;}

    public boolean getUseAlarmYn() { return useAlarmYn;}

    public void setUseAlarmYn(boolean b) { useAlarmYn = b;}

    public boolean getUseAlarmAm() { return useAlarmAm;}

    public int getUseAlarmHour() { return useAlarmHour;}

    public int getUseAlarmMinute() { return useAlarmMinute;}

    public WordInfo getRandom(WordInfo oldItem) {
        // Draws uniformly and draws again when the pick has the same index as oldItem; words are
        // compared by index, not by reference. An empty list makes nextInt(0) throw
        // IllegalArgumentException.
        int randnum = random.nextInt(items.size());
        WordInfo item = items.get(randnum);
        // With one word only, that word is returned even if it is oldItem.
        if(oldItem!=null && item.getIndex()==oldItem.getIndex() && items.size() > 1)
        {
            return getRandom(oldItem);
        }
        return item;
    }

    public WordInfo getItem(int idx) {
        // Only the upper bound is checked. An index past the end gives null, while a negative
        // index throws IndexOutOfBoundsException from ArrayList.
        if(idx >= items.size()) return null;
        return items.get(idx);
    }

    public ArrayList<WordInfo> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    public void deleteAll() {
        // Replaces the list rather than clearing it, so a list taken earlier from getItems still
        // holds the old words.
        items = new ArrayList<WordInfo>();
    }

    private static String installDate1 = "";
    private static String installDate2 = "";
    private static String installDate3 = "";

    private static int memoryLevel = 1;
    private static boolean useAlarmYn = false;
    private static boolean useAlarmAm = true;
    private static int     useAlarmHour = 9;
    private static int     useAlarmMinute = 0;

    public void readWorddatas() {
        FileInputStream fis =null;
        BufferedReader reader = null;

        try {

            File file = new File(FileManager.getEsdir().getAbsolutePath() + "/Android/obb/schoolview.dcn.com.kingsejong/assets/worddatas.txt");
            // If the file cannot be opened, this throws before deleteAll runs, so any words
            // already loaded stay in place.
            fis =new FileInputStream(file);

            reader =new BufferedReader(new InputStreamReader(fis));
            String str;

            deleteAll();

            while ((str = reader.readLine()) != null) {
                str = str.replace("\r\n", "");
                // Fields may be separated by tabs or by '|', which is turned into a tab before the
                // split.
                str = str.replace("|", "\t");
                String[] sorc_array = str.split("\t");

                try {
                    // Expected fields are index, level and today as integers, then four strings. A
                    // line with fewer than seven fields or a non-numeric number throws here, and
                    // only that line is skipped.
                    WordInfo wordInfo = new WordInfo(Integer.parseInt(sorc_array[0].trim()), Integer.parseInt(sorc_array[1].trim()), Integer.parseInt(sorc_array[2].trim()), sorc_array[3].trim(), sorc_array[4].trim(), sorc_array[5].trim(), sorc_array[6].trim());
                    System.out.println(wordInfo.getIndex() + " " + wordInfo.getLevel() + " " + wordInfo.getToday() + " " + wordInfo.getWordHan() + " " + wordInfo.getWordEng() + " " + wordInfo.getSoundFile());
                    addItem(wordInfo);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    continue;
                }

            }

            reader.close();
            fis.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeQuietly(reader, fis);
        }
    }

    /**
     * Each line overwrites all settings, so the last line wins. Fields are tab-separated: memory
     * level, three install dates, "Y" for alarm on, "AM" for morning, hour, minute.
     */
    public void readInstallInfo() {

        FileInputStream fis =null;
        BufferedReader reader = null;

        try {
            File file = new File(FileManager.getEsdir().getAbsolutePath() + "/Android/obb/schoolview.dcn.com.kingsejong/assets/instinfo.bin");
            fis =new FileInputStream(file);

            reader =new BufferedReader(new InputStreamReader(fis));
            String str;

            while ((str = reader.readLine()) != null) {
                String[] sorc_list = str.split("\t");
                try {
                    // An unparsable number keeps its previous value; the same holds for hour and
                    // minute below.
                    memoryLevel = Integer.parseInt(sorc_list[0]);
                } catch(Exception exc) {

                }
                // If a line has fewer than six fields, an exception here or in the next checks
                // ends all reading. Settings already set from that line are kept. A missing hour
                // or minute is swallowed by its own catch instead.
                installDate1 = sorc_list[1];
                installDate2 = sorc_list[2];
                installDate3 = sorc_list[3];
                if (sorc_list[4].equals("Y")) {
                    useAlarmYn = true;
                }
                else {
                    useAlarmYn = false;
                }
                if (sorc_list[5].equals("AM")) {
                    useAlarmAm = true;
                }
                else {
                    useAlarmAm = false;
                }
                try {
                    useAlarmHour = Integer.parseInt(sorc_list[6]);
                } catch(Exception exc) {

                }
                try {
                    useAlarmMinute = Integer.parseInt(sorc_list[7]);
                } catch(Exception exc) {

                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeQuietly(reader, fis);
        }

    }

    /**
     * Closing the BufferedReader also closes the stream it wraps, so the FileInputStream is closed
     * directly only when the reader was never built.
     */
    private static void closeQuietly(BufferedReader reader, FileInputStream fis) {
        try {
            if (reader != null) reader.close();
            else if (fis != null) fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
