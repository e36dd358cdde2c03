/*
 * Static helpers for saving and sharing PNG bytes, checking whether a package is installed,
 * reading and writing whole files, scheduling repeating notification alarms, reading a VIEW
 * intent's data, and fetching a URL into a stream. The image methods write bytes through
 * writeFile. For sharing, they expose the file through FileProvider and open a chooser whose pick
 * is reported to ShareReceiver. The notification methods keep their settings in default
 * SharedPreferences and register or replace AlarmManager broadcasts to AlarmReceiver, each
 * identified by its channel name set as the intent action.
 */
package mivara.nativeservices;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import util.NameValuePair;

public class Util {

    /**
     * 4 KB chunk size used by both stream copy loops.
     */
    private static final int DEFAULT_BUFFER_LENGTH = 1024 * 4;
    private static final String POST_METHOD = "POST";
    /**
     * Timeouts in milliseconds: 60 s to read, 30 s to connect.
     */
    private static final int READ_TIME_OUT = 1000 * 60;
    private static final int CONNECTION_TIME_OUT = 1000 * 30;
    public static final String ENCODING = "utf-8";

    /**
     * Writes the bytes unchanged to a new random-UUID .png file in a subfolder of the shared
     * Pictures directory, creating the folder when it is missing. Returns an empty string on
     * success, a directory error text, or the exception message.
     */
    public static String SaveImageToExternalFolder(String folderName, byte[] imageBytes){
        try {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File folder = new File(picturesDir, folderName);
            if (!folder.exists()){
                if (!folder.mkdirs()){
                    return "CREATE DIRECTORY ERROR: " + folderName;
                }
            }

            String filename = UUID.randomUUID().toString() + ".png";
            File imageFile = new File(folder, filename);
            writeFile(imageFile, imageBytes);
            return "";
        } catch (Exception e){
            return e.getMessage();
        }
    }

    /**
     * Writes the bytes to one fixed file in app-private storage, replacing any earlier share, and
     * sends it as image/png through a content URI. The authority is the package name, so
     * getUriForFile throws unless a provider with that authority is declared, and the message is
     * returned.
     */
    public static String ShareImage(Context context, String chooseTitle, String text, byte[] imageBytes){
        try {
            File filesDir = context.getFilesDir();
            File targetFile = new File(filesDir, "tmp_ShareImage.png");
            writeFile(targetFile, imageBytes);
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName(), targetFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("image/png");
            context.startActivity(Intent.createChooser(intent, chooseTitle, shareCallback(context)));
            return "";
        } catch (Exception e){
            return e.getMessage();
        }
    }

    /**
     * Works like ShareImage, but returns appNotInstalledMessage when the package is absent and
     * limits the intent to that package. It uses its own file name, so the two share methods never
     * write the same file.
     */
    public static String ShareImageToApp(Context context, String packageName, String chooseTitle, String text, String appNotInstalledMessage, byte[] imageBytes){
        try {
            boolean isExisted = isPackageExisted(context, packageName);
            if (!isExisted){
                return appNotInstalledMessage;
            }

            File filesDir = context.getFilesDir();
            File targetFile = new File(filesDir, "ShareImage.png");
            writeFile(targetFile, imageBytes);
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName(), targetFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setPackage(packageName);
            intent.setType("image/png");
            context.startActivity(Intent.createChooser(intent, chooseTitle, shareCallback(context)));
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * The chooser sends this to ShareReceiver once the user picks a share target.
     */
    static IntentSender shareCallback(Context context){
        Intent intent = new Intent(context, ShareReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }

    public static boolean isPackageExisted(Context context, String targetPackage){
        List<ApplicationInfo> packageList = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packageList){
            // Exact, case-sensitive match on the package name.
            if (packageInfo.packageName.equals(targetPackage)){
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the stream to its end into memory and closes it in the finally, even when a read
     * fails. An empty stream yields an empty array.
     */
    public static byte[] readFileContent(InputStream inStream) throws Exception{
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
        int len;
        try {
            while ((len = inStream.read(buffer)) != -1){
                outputStream.write(buffer, 0, len);
            }
        } finally {
            inStream.close();
        }
        outputStream.flush();
        outputStream.close();
        return outputStream.toByteArray();
    }

    public static byte[] readFileContent(String filePath) throws Exception{
        // The stream is closed by the overload it is passed to.
        FileInputStream inStream = new FileInputStream(new File(filePath));
        return readFileContent(inStream);
    }

    public static void writeFile(String filePath, byte[] fileBytes) throws Exception{
        writeFile(new File(filePath), fileBytes);
    }

    /**
     * Creates or truncates the file and writes all the bytes; try-with-resources closes the stream
     * even if the write throws.
     */
    public static void writeFile(File file, byte[] fileBytes) throws Exception{
        try (FileOutputStream outStream = new FileOutputStream(file)){
            outStream.write(fileBytes);
            outStream.flush();
        }
    }

    public static void ScheduleNotification(){}

    /**
     * Settings are kept in default SharedPreferences. The first call registers the alarm; later
     * calls reschedule only when a value differs from the stored one. The title and content keys
     * are the same ones StartRepeatTimeNotification writes; the hour and minute are this alarm's own.
     */
    public static void StartRepeatDayNotification(Context caller, String channelName, int hour, int minute, String title, String content){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(caller);
        boolean registerAlarm = prefs.getBoolean("register_day_alarm", false);
        if (!registerAlarm){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("register_day_alarm", true);
            editor.putInt("notify_day_hour", hour);
            editor.putInt("notify_day_minute", minute);

            editor.putString("notify_title", title);
            editor.putString("notify_content", content);

            editor.putString("notify_day_channel", channelName);

            editor.commit();

            SetDayAlarm(caller, channelName, hour, minute);
        } else {
            // Missing values come back as -1, which never equals a real hour or minute, so the
            // alarm is rescheduled.
            int alarmHour = prefs.getInt("notify_day_hour", -1);
            int alarmMin = prefs.getInt("notify_day_minute", -1);

            String alarmTitle = prefs.getString("notify_title", null);
            String alarmContent = prefs.getString("notify_content", null);

            String alarmChannel = prefs.getString("notify_day_channel", null);

            // Any change in time, text or channel reschedules. A null title, content or
            // channelName throws here.
            if (hour != alarmHour ||
                minute != alarmMin ||
                !title.equals(alarmTitle) ||
                !content.equals(alarmContent) ||
                !channelName.equals(alarmChannel)){

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("notify_day_hour", hour);
                editor.putInt("notify_day_minute", minute);
                editor.putString("notify_title", title);
                editor.putString("notify_content", content);
                editor.putString("notify_day_channel", channelName);
                editor.commit();

                // The old alarm is cancelled under its stored channel, because that channel is the
                // action that identifies its PendingIntent.
                if (alarmChannel != null && alarmChannel.length() > 0){
                    CancelAlarm(caller, alarmChannel);
                }

                SetDayAlarm(caller, channelName, hour, minute);
            }
        }
    }

    /**
     * Counterpart of the day version, with its own flag, time and channel keys plus a repeat
     * interval in minutes. It shares notify_title and notify_content with the day version, so a
     * text change made through one shows up as a difference on the other's next call.
     */
    public static void StartRepeatTimeNotification(Context caller, String channelName, int hour, int minute, int minuteInterval, String title, String content){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(caller);
        boolean registerAlarm = prefs.getBoolean("register_time_alarm", false);
        if (!registerAlarm){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("register_time_alarm", true);
            editor.putInt("notify_hour", hour);
            editor.putInt("notify_minute", minute);
            editor.putInt("notify_delay", minuteInterval);

            editor.putString("notify_title", title);
            editor.putString("notify_content", content);

            editor.putString("notify_time_channel", channelName);
            editor.commit();

            SetTimeAlarm(caller, channelName, hour, minute, minuteInterval);
        } else {
            int alarmHour = prefs.getInt("notify_hour", -1);
            int alarmMin = prefs.getInt("notify_minute", -1);
            int alarmDelay = prefs.getInt("notify_delay", -1);

            String alarmTitle = prefs.getString("notify_title", null);
            String alarmContent = prefs.getString("notify_content", null);

            String alarmChannel = prefs.getString("notify_time_channel", null);

            if (hour != alarmHour ||
                    minute != alarmMin ||
                    minuteInterval != alarmDelay ||
                    !title.equals(alarmTitle) ||
                    !content.equals(alarmContent) ||
                    !channelName.equals(alarmChannel)){

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("register_time_alarm", true);
                editor.putInt("notify_hour", hour);
                editor.putInt("notify_minute", minute);
                editor.putInt("notify_delay", minuteInterval);
                editor.putString("notify_title", title);
                editor.putString("notify_content", content);
                editor.putString("notify_time_channel", channelName);
                editor.commit();

                if (alarmChannel != null && alarmChannel.length() > 0){
                    CancelAlarm(caller, alarmChannel);
                }

                SetTimeAlarm(caller, channelName, hour, minute, minuteInterval);
            }
        }
    }

    /**
     * Builds a PendingIntent that matches the ones SetDayAlarm and SetTimeAlarm create: same
     * receiver, same action and request code 0, which is what cancel compares. Day and time alarms
     * on the same channel therefore map to one PendingIntent.
     */
    static void CancelAlarm(Context caller, String channelName){
        Intent intent = new Intent(caller, AlarmReceiver.class);
        intent.setAction(channelName);
        PendingIntent sender = PendingIntent.getBroadcast(caller, 0, intent, 0);
        AlarmManager am = (AlarmManager)caller.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * The first trigger is today at hour:minute, keeping the current seconds. Called at 14:30:15
     * with 9 and 0, it gives today 09:00:15, a time already past, which AlarmManager fires at once
     * and then roughly daily.
     */
    static void SetDayAlarm(Context caller, String channelName, int hour, int minute){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        AlarmManager am = (AlarmManager) caller.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(caller, AlarmReceiver.class);
        intent.setAction(channelName);
        PendingIntent pi = PendingIntent.getBroadcast(caller, 0, intent, 0);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Uses the same start rule with exact-interval setRepeating; 30 minutes becomes 1,800,000 ms.
     * The product is computed as an int, so only intervals up to 35,791 minutes fit.
     */
    static void SetTimeAlarm(Context caller, String channelName, int hour, int minute, int minuteInterval){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        AlarmManager am = (AlarmManager)caller.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(caller, AlarmReceiver.class);
        intent.setAction(channelName);
        PendingIntent pi = PendingIntent.getBroadcast(caller, 0, intent, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), minuteInterval * 60 * 1000, pi);
    }

    /**
     * Returns the data URI string only when the launch intent's action is ACTION_VIEW, as for a
     * deep link. Any other action, or no intent, gives null.
     */
    public static String resolveIntentAction(Activity caller){
        Intent intent = caller.getIntent();
        if (intent == null){
            return null;
        }

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)){
            return intent.getDataString();
        }

        return null;
    }

    /**
     * Sends the request with the given method and copies the whole response body into
     * outputStream, which it closes along with the connection. Non-empty postParams are sent as a
     * UTF-8, URL-encoded body.
     */
    public static final void downloadWebSite(String urlPath, List<NameValuePair> postParams, String method, OutputStream outputStream) throws Exception{
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setReadTimeout(READ_TIME_OUT);
        conn.setConnectTimeout(CONNECTION_TIME_OUT);
        conn.setRequestMethod(method);
        // Only the exact upper-case string enables output.
        if (method.equals(POST_METHOD)){
            conn.setDoOutput(true);
        }

        if (postParams != null && postParams.size() > 0){
            conn.setDoInput(true);
            conn.connect();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING));
            writer.write(getQuery(postParams));
            writer.flush();
            writer.close();
            os.close();
        } else {
            conn.connect();
        }

        try {
            // For an HTTP error status getInputStream throws an IOException, so no body is copied
            // and the exception propagates once the finally has run.
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[DEFAULT_BUFFER_LENGTH];
            while (true){
                int bytesRead = in.read(buf, 0, DEFAULT_BUFFER_LENGTH);
                // read returns -1 at end of stream; 0 is treated as the end too.
                if (bytesRead <= 0){
                    break;
                }

                outputStream.write(buf, 0, bytesRead);
            }

            in.close();
            outputStream.flush();
        } finally {
            // An error status or a timeout still closes the output stream and the connection.
            outputStream.close();
            conn.disconnect();
        }
    }

    /**
     * Uri.Builder percent-encodes each name and value and joins the pairs with &: name q with
     * value a b gives q=a%20b.
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException{
        Uri.Builder uri = new Uri.Builder();
        for (NameValuePair param : params){
            uri.appendQueryParameter(param.getName(), param.getValue());
        }

        return uri.build().getEncodedQuery();
    }
}
