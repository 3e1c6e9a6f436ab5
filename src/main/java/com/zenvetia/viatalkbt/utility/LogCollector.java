/*
 * Dumps the device log by running logcat in a child process and uses the dump in two ways.
 * hasForceCloseHappened reads only error lines and looks for AndroidRuntime stack frames from this
 * app's package. It records each one's time prefix in SharedPreferences so the same crash counts
 * only once. collect saves a full dump in mLastLogs; the send methods then join it with caller
 * text and device details and pass it to a mail app through an intent. The send methods do
 * nothing, or return false or null, until collect has filled mLastLogs.
 */
package com.zenvetia.viatalkbt.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zenvetia.viatalkbt.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCollector {

    private static final String LOG_TAG = "LogCollector";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private Context mContext;
    private SharedPreferences mPrefs;
    private String mPackageName;
    private Pattern mPattern;
    /**
     * Shared by collect and the send methods. It holds the last dump and is cleared and refilled,
     * as the same list, by each collect call.
     */
    private ArrayList<String> mLastLogs;

    public LogCollector(Context context) {
        mContext = context;
        mPackageName = mContext.getPackageName();
        // Matches lines such as "<prefix>E/AndroidRuntime( 1234):   at <package>.Foo...". The
        // package's dots are escaped so they match only literal dots. Group 1 is the text before
        // "E/", which in the time format is the date-and-time stamp.
        mPattern = Pattern.compile(String.format(
                "(.*)E\\/AndroidRuntime\\(\\s*\\d+\\)\\:\\s*at\\s%s.*",
                mPackageName.replace(".", "\\.")));
        // Each key in this private file is a crash time stamp, set to true once that crash has
        // been seen.
        mPrefs = mContext.getSharedPreferences("LogCollector", Context.MODE_PRIVATE);
        mLastLogs = new ArrayList<String>();
    }

    /**
     * Builds the command "logcat -d -v <format> [-b <buffer>] [filters...]". The -d flag makes
     * logcat print the current buffer and exit, so the read loop ends. The list is cleared first,
     * so it comes back empty on an IOException. The format defaults to "time".
     */
    private void collectLog(List<String> logLines, String format, String buffer, String[] filterSpecs) {
        logLines.clear();
        ArrayList<String> cmdLine = new ArrayList<String>();
        if (format == null)
            format = "time";
        cmdLine.add("-v");
        cmdLine.add(format);
        if (buffer != null) {
            cmdLine.add("-b");
            cmdLine.add(buffer);
        }
        if (filterSpecs != null) {
            for (String filterSpec : filterSpecs) {
                cmdLine.add(filterSpec);
            }
        }
        try {
            ArrayList<String> cmd = new ArrayList<String>();
            cmd.add("logcat");
            cmd.add("-d");
            cmd.addAll(cmdLine);

            String[] cmdStr = cmd.toArray(new String[0]);

            Process process = Runtime.getRuntime().exec(cmdStr);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) logLines.add(line);
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("collectAndSendLog failed - format:%s, buffer:%s, filterSpecs:%s",
                    format, buffer, filterSpecs), e);
        }
    }

    public boolean hasForceCloseHappened() {
        // "*:E" keeps lines at error level and above from every tag.
        String[] filterMessageforAllLogLevel = {"*:E"};
        ArrayList<String> logLines = new ArrayList<String>();
        collectLog(logLines, "time", null, filterMessageforAllLogLevel);
        if (logLines.size() > 0) {
            boolean hasForceCloseHappened = false;
            for (String line : logLines) {
                Matcher matcher = mPattern.matcher(line);
                boolean matchedFound = matcher.matches();
                if (matchedFound) {
                    String timeStamp = matcher.group(1);
                    // A stamp seen before is skipped, so a crash that was reported once stays
                    // quiet on later calls. Each new stamp sets the result to true and is stored,
                    // and stored keys are never removed here.
                    if (!mPrefs.getBoolean(timeStamp, false)) {
                        hasForceCloseHappened = true;
                        mPrefs.edit().putBoolean(timeStamp, true).commit();
                    }
                }
            }
            return hasForceCloseHappened;
        } else {
            return false;
        }
    }

    /**
     * Reports Build.BRAND, MODEL and VERSION.RELEASE, one per line, under the labels shown.
     */
    private String collectPhoneInfo() {
        return String.format("Carrier:%s\nModel:%s\nFirmware:%s\n",
                android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
    }

    /**
     * Uses the default "time" format, the default buffers and no filters. Returns true when at
     * least one line came back.
     */
    public boolean collect() {
        ArrayList<String> logLines = mLastLogs;
        collectLog(logLines, null, null, null);
        if (logLines.size() > 0)
            return true;
        return false;
    }

    /**
     * Opens a mailto compose screen whose body is the caller text, a blank line, the device
     * details, then one log line per line. Does nothing when mLastLogs is empty.
     */
    public void sendLog(String emailAddress, String subject, String mindMapContent) {
        ArrayList<String> logLines = mLastLogs;
        if (logLines.size() > 0) {
            Uri uri = Uri.parse(String.format("mailto:%s", emailAddress));
            StringBuilder builder = new StringBuilder(mindMapContent);
            builder.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(collectPhoneInfo());
            for (String line : logLines) builder.append(LINE_SEPARATOR).append(line);
            String message = builder.toString();
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            mContext.startActivity(intent);
        }
    }

    /**
     * Writes the same body to filePath and sends it as an attachment through the fixed mail
     * package. Returns false when that package is absent or mLastLogs is empty. Returns true once
     * the activity is started, even if the file write failed.
     */
    public boolean sendLogFile(String emailAddress, String subject, String emailBody, String mindMapContent, String filePath) {

        if (!isPackageExists("com.google.android.gm"))
            return false;

        boolean isSuccess = false;
        ArrayList<String> logLines = mLastLogs;
        if (logLines.size() > 0) {
            StringBuilder builder = new StringBuilder(mindMapContent);
            builder.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(collectPhoneInfo());
            for (String line : logLines) builder.append(LINE_SEPARATOR).append(line);
            String message = builder.toString();

            try {
                FileWriter fileWriter = new FileWriter(filePath);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(message);
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
            String[] addressee = {emailAddress};
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, addressee);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            File file = new File(filePath);
            if (file.exists()) {
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fileUri = androidx.core.content.FileProvider.getUriForFile(mContext, mContext.getString(R.string.provider_google), new File(filePath));
                } else {
                    fileUri = Uri.parse("file://" + filePath);
                }
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }
            // setPackage limits the intent to the one app that isPackageExists checked above.
            intent.setPackage("com.google.android.gm");
            intent.setType("*/*");
            mContext.startActivity(intent);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Scans the installed applications in order for an exact package-name match.
     */
    public Boolean isPackageExists(String targetPackage) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = mContext.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * Builds the same body and attachment as sendLogFile but returns the intent instead of
     * starting it, and sets no target package or MIME type. Returns null when mLastLogs is empty.
     */
    public Intent sendLogFile2(String emailAddress, String subject, String emailBody, String mindMapContent, String filePath) {

        ArrayList<String> logLines = mLastLogs;
        if (logLines != null && logLines.size() > 0) {
            StringBuilder builder = new StringBuilder(mindMapContent);
            builder.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(collectPhoneInfo());
            for (String line : logLines) builder.append(LINE_SEPARATOR).append(line);
            String message = builder.toString();

            try {
                FileWriter fileWriter = new FileWriter(filePath);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(message);
                bufferedWriter.close();
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("TraceLog20230218", "LogFile write exception, " + e.getMessage(), e);
            }
            String[] addressee = {emailAddress};
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, addressee);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            File file = new File(filePath);
            if (file.exists()) {
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fileUri = androidx.core.content.FileProvider.getUriForFile(mContext, mContext.getString(R.string.provider_google), new File(filePath));
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else {
                    fileUri = Uri.parse("file://" + filePath);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }
            }

            return intent;
        }
        Log.d("TraceLog20230218", "mLastLogs not found(empty), " + mLastLogs);
        return null;
    }
}
