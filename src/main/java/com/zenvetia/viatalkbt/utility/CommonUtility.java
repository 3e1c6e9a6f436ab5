package com.zenvetia.viatalkbt.utility;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.zenvetia.viatalkbt.main.Define;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Static helpers shared by the activities, fragments and managers.
 */
public class CommonUtility {
    private static final String TAG = "CommonUtility";
    /**
     * Input methods and running processes are matched against this package name.
     */
    private static final String GOOGLE_SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";
    private static final String GOOGLE_RECOGNITION_SERVICE =
            GOOGLE_SEARCH_PACKAGE + "/com.google.android.voicesearch.serviceapi.GoogleRecognitionService";
    /**
     * Matched as a substring of lower-cased input-method ids.
     */
    private static final String FREE_WRITER_IME = "freewriter";
    private static final String VIATALK_IME = "viatalk";
    private static final String FEEDBACK_ADDRESS = "support@vendor.example";
    /**
     * Written by the build (src/main/resources/build.properties).
     */
    private static final Properties BUILD_INFO = loadBuildInfo();
    /**
     * HID usages of a US keyboard for the printable ASCII codes 0x20 to 0x7E; a negative value
     * means the key is pressed with Shift. For example '!' is Shift + usage 30.
     */
    private static final int[] ASCII_TO_HID = {
            44, -30, -52, -32, -33, -34, -36, 52, -38, -39, -37, -46, 54, 45, 55, 56,    // ' ' .. '/'
            39, 30, 31, 32, 33, 34, 35, 36, 37, 38, -51, 51, -54, 46, -55, -56,          // '0' .. '?'
            -31, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13, -14, -15, -16, -17, -18,    // '@' .. 'O'
            -19, -20, -21, -22, -23, -24, -25, -26, -27, -28, -29, 47, 49, 48, -35, -45, // 'P' .. '_'
            53, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,                    // '`' .. 'o'
            19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, -47, -49, -48, -53               // 'p' .. '~'
    };
    /**
     * Keys with no printable ASCII code; all are sent without a modifier.
     */
    private static final byte HID_ENTER = 40;
    private static final byte HID_ESCAPE = 41;
    private static final byte HID_BACKSPACE = 42;
    private static final byte HID_TAB = 43;

    /**
     * Cuts data into consecutive pieces of at most n bytes, in order and without a header.
     * For example, 45 bytes with n = 19 give pieces of 19, 19 and 7. Null gives no pieces.
     */
    public static ArrayList<byte[]> splitData(byte[] data, int n) {
        ArrayList<byte[]> pieces = new ArrayList<>();
        if (data == null)
            return pieces;
        // n must be at least 1, since the loop steps by n. An empty array gives no pieces.
        for (int start = 0; start < data.length; start += n)
            pieces.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + n)));
        return pieces;
    }

    /**
     * Both arrays must be non-null. The result is first's bytes followed by second's; for example,
     * 3 and 2 bytes give 5.
     */
    public static byte[] concatByteArray(byte[] first, byte[] second) {
        // copyOf pads the tail with zeros, which arraycopy then overwrites with second.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Bytes as hex pairs separated by spaces, e.g. "02 04 01"; null gives "null".
     */
    public static String getReadableHexValue(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0)
                sb.append(' ');
            // The mask gives 0 to 255, so a byte of -1 prints as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Bytes as hex digits with no separator, e.g. "020401".
     */
    public static String toHexString(byte[] data) {
        // Null still gives "null", since no space is in it.
        return getReadableHexValue(data).replace(" ", "");
    }

    /**
     * The key a US keyboard types the given code with, as {modifier, HID usage}. Besides the
     * printable ASCII codes, '\n', '\t' and the Define.Keyboard codes ENTER, ESC and DELETE
     * (Backspace) have keys; anything else gives {0, 0}.
     */
    public static byte[] convertAsciiToHidCode(byte ascii) {
        // These cases come before the range check, so '\n' and '\t', which are below 0x20, still
        // get keys.
        switch (ascii) {
            case '\n':
            case Define.Keyboard.ENTER:
                return new byte[]{0, HID_ENTER};
            case Define.Keyboard.ESC:
                return new byte[]{0, HID_ESCAPE};
            case Define.Keyboard.DELETE:
                return new byte[]{0, HID_BACKSPACE};
            case '\t':
                return new byte[]{0, HID_TAB};
            default:
                break;
        }
        // byte is signed, so codes 0x80 and above are negative and end up here too.
        if (ascii < 0x20 || ascii > 0x7E)
            return new byte[]{0, 0};
        // Index 0 is ' ' (0x20), so '!' (0x21) reads entry 1.
        int usage = ASCII_TO_HID[ascii - 0x20];
        byte modifier = usage < 0 ? Define.Modifier.KEY_MODIFIER_LSHIFT : 0;
        // The sign has been used for Shift, so only the magnitude is the usage.
        return new byte[]{modifier, (byte) Math.abs(usage)};
    }

    /**
     * Cuts a string into pieces of at most n characters; null or "" gives none.
     */
    public static String[] splitStringWith128(String text, int n) {
        if (text == null || text.isEmpty())
            return new String[0];
        // Rounds up, so a short last piece still gets a slot. n must be at least 1.
        String[] pieces = new String[(text.length() + n - 1) / n];
        for (int i = 0; i < pieces.length; i++)
            pieces[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
        return pieces;
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service or no active network.
        return info != null && info.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
            // "" when the package cannot be found.
            return "";
        }
    }

    /**
     * The day the app was built, as yyyyMMdd.
     */
    public static String getBuildDate() {
        return BUILD_INFO.getProperty("build.date", "");
    }

    public static String getBuildYear() {
        String date = getBuildDate();
        // The yyyy part of yyyyMMdd; "" when the date is missing or shorter.
        return date.length() >= 4 ? date.substring(0, 4) : "";
    }

    /**
     * The two-letter region of a time-zone id, e.g. "TW" for "Asia/Taipei"; "" when the id has
     * no single region.
     */
    public static String convertIDToCode(String timeZoneId) {
        if (timeZoneId == null)
            return "";
        try {
            // android.icu needs API 24 or later. An unknown id throws IllegalArgumentException.
            String region = android.icu.util.TimeZone.getRegion(timeZoneId);
            // A code that is not two capital letters, such as the world code "001", gives "".
            return region != null && region.matches("[A-Z]{2}") ? region : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static Bitmap getBitmapFromID(Context context, int id) {
        // Null when the resource cannot be decoded as a bitmap.
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Drops the drawables and children of a view tree, so its bitmaps can be freed.
     */
    public static void unbindDrawables(View view) {
        if (view == null)
            return;
        // Clearing the callback lets the drawable let go of the view.
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are handled first, before the group drops them.
            for (int i = 0; i < group.getChildCount(); i++)
                unbindDrawables(group.getChildAt(i));
            // AdapterView does not support removeAllViews, so its children stay attached.
            if (!(view instanceof AdapterView))
                group.removeAllViews();
        }
    }

    public static boolean isOpenGps(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either GPS or network location is on.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Opens an e-mail to support with the app's version and build date, the phone, its Android
     * version and whether the dongle is connected.
     */
    public static void sendAppInfo(Context context, ContentResolver resolver, boolean isConnected) {
        String body = "App version: " + getVersionName(context) + "." + getBuildDate() + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Android ID: " + Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) + "\n"
                + "Dongle connected: " + isConnected + "\n";
        // ACTION_SENDTO with a mailto URI lets only mail apps answer.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()) + " feedback");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // NEW_TASK is needed when the context is not an Activity; the chooser intent, which is
        // what gets started, carries it too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static boolean isRecognitionGoogleSearchAvailable(Context context) {
        // Matches any recognition service from the Google search package.
        for (ResolveInfo info : getRecognitionServices(context))
            if (GOOGLE_SEARCH_PACKAGE.equals(info.serviceInfo.packageName))
                return true;
        return false;
    }

    /**
     * The flattened component of Google's recognition service, or of the first recognition
     * service when Google's is not installed.
     */
    public static String getGoogleRecognitionServiceName(Context context) {
        List<ResolveInfo> services = getRecognitionServices(context);
        // Google's service wins even when it is not first in the list.
        for (ResolveInfo info : services)
            if (GOOGLE_SEARCH_PACKAGE.equals(info.serviceInfo.packageName))
                return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name).flattenToString();
        if (!services.isEmpty())
            return new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name).flattenToString();
        return GOOGLE_RECOGNITION_SERVICE;
    }

    public static void logRecognitionServices(Context context) {
        for (ResolveInfo info : getRecognitionServices(context))
            log("recognition service: " + info.serviceInfo.packageName + "/" + info.serviceInfo.name);
    }

    public static boolean isRecognitionAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Whether the Google search app's process runs.
     */
    public static boolean isProcessRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null)
            for (ActivityManager.RunningAppProcessInfo p : processes)
                if (p.processName != null && p.processName.startsWith(GOOGLE_SEARCH_PACKAGE))
                    return true;
        return false;
    }

    /**
     * Whether Google voice input is enabled as an input method.
     */
    public static boolean isGoogleVoiceIME(Context context) {
        // Only enabled input methods count here.
        for (InputMethodInfo info : getInputMethods(context, true))
            if (GOOGLE_SEARCH_PACKAGE.equals(info.getPackageName()))
                return true;
        return false;
    }

    /**
     * Whether this maker's ViaTalk input method is the one in use.
     */
    public static boolean isViatalkIME(Context context) {
        // Lower-cased substring match on the id of the default input method.
        return currentInputMethod(context).contains(VIATALK_IME);
    }

    public static boolean hasInstallFreeWriter(Context context) {
        // Every installed input method, enabled or not.
        for (InputMethodInfo info : getInputMethods(context, false))
            if (info.getId().toLowerCase(Locale.US).contains(FREE_WRITER_IME))
                return true;
        return false;
    }

    public static boolean isUsingFreeWriter(Context context) {
        return currentInputMethod(context).contains(FREE_WRITER_IME);
    }

    private static String currentInputMethod(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // No default input method gives "", so the contains checks are false.
        return id == null ? "" : id.toLowerCase(Locale.US);
    }

    private static List<InputMethodInfo> getInputMethods(Context context, boolean enabledOnly) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> list = imm == null ? null
                : enabledOnly ? imm.getEnabledInputMethodList() : imm.getInputMethodList();
        // Never returns null, so callers can loop directly.
        return list == null ? new ArrayList<InputMethodInfo>() : list;
    }

    private static List<ResolveInfo> getRecognitionServices(Context context) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(
                new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        return list == null ? new ArrayList<ResolveInfo>() : list;
    }

    private static Properties loadBuildInfo() {
        Properties properties = new Properties();
        // The leading slash looks at the classpath root. A missing file leaves the properties
        // empty, so getBuildDate gives "".
        try (InputStream in = CommonUtility.class.getResourceAsStream("/build.properties")) {
            if (in != null)
                properties.load(in);
        } catch (IOException e) {
            log(e.getMessage());
        }
        return properties;
    }

    private static void log(String msg) {
        // e.getMessage() may be null; valueOf turns it into "null" before logging.
        Log.d(TAG, String.valueOf(msg));
    }
}
