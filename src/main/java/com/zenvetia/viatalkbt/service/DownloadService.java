/*
 * Runs a one-off download job as a started service. onStartCommand posts a download notification
 * and a toast, then StartDownload runs on a worker thread: it copies the URL in mUrlStr to
 * mDirectoryPath + mFileName, then copies a second file from a fixed URL into the same directory.
 * The static path and URL fields are the only input, so a caller sets them before starting the
 * service. When the worker finishes, its finally block replaces the notification with a done or
 * failed one, stores the outcome in preferences, messages SettingsActivity's handler when its
 * mAlive flag is set, and stops the service.
 */
package com.zenvetia.viatalkbt.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.SettingsActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService extends Service
{
    private final String TAG = "DownloadService";

    /**
     * Starts at 0 for each service instance and is only ever set to -1, by any failed step. It is
     * read once, in the worker's finally block, to choose the done or failed outcome.
     */
    private int mResultStatus;
    /**
     * The worker thread reads these when it runs, so they must hold their values before the
     * service starts. Directory and file names are joined by plain concatenation with no separator
     * added.
     */
    public static String mPath;
    public static String mDirectoryPath;
    public static String mFileName;
    public static String mUrlStr;
    /**
     * 当Service第一次被创建后立即回调该方法
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Reads nothing from the intent, so every start shows the notification and launches a new
     * download thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification notification;
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = android.R.drawable.stat_sys_download;
        String title = getString(R.string.Com_download);
        String text = getString(R.string.Com_downloading);
        // setProgress with indeterminate set to true shows a moving bar, so the 0 and 50 values
        // are not drawn.
        notification = new Notification.Builder(getApplicationContext())
                .setTicker(getString(R.string.Com_notify_bar_download_text))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(notificationSound)
                .setProgress(0, 50, true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .build();

        // The done and failed notifications reuse id 1, so they replace this one instead of
        // stacking.
        nm.notify(1, notification);

        Toast.makeText(this, text,
                Toast.LENGTH_SHORT).show();

        StartDownload();

        // If the process is killed mid-download, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    private void stopServiceSelf()
    {
        stopSelf();
    }

    /**
     * Service被回收，回收前被回调该方法
     */
    @Override
    public void onDestroy()
    {
        log("DownloadService onDestroy");
        super.onDestroy();
    }

    private void StartDownload()
    {
        log("StartDownload");
        // Network access is moved off the main thread, where Android throws
        // NetworkOnMainThreadException.
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                InputStream inputStream = null;
                boolean isException = false;
                try {
                    if (mDirectoryPath != null)
                        log("run mDirectoryPath: " + mDirectoryPath + " mPath: " + mPath + " mFileName: " + mFileName);
                    else
                        log("run null");
                    FileUtils fileUtils = new FileUtils();

                    // An existing file is deleted first. If the delete fails, the run is marked
                    // failed, but the download still goes on and opening the file for writing
                    // truncates it.
                    if (fileUtils.isFileExist( mDirectoryPath + mFileName) && !fileUtils.isFileExistDelete(mDirectoryPath + mFileName))
                    {
                        mResultStatus = -1;
                    }
                    inputStream = getInputStreamFromUrl( mUrlStr );

                    File resultFile = fileUtils.write2SDFromInput(mDirectoryPath, mFileName, inputStream);
                    // A null result means a step in the copy threw. The failure is recorded, but
                    // the second download still runs.
                    if (resultFile == null)
                        mResultStatus = -1;
                    inputStream.close();

                    // The second file goes through the same delete-then-download steps. Its name
                    // carries its own leading slash, so with mDirectoryPath "/data/x" it lands at
                    // "/data/x/s_2_InputMethod".
                    if (fileUtils.isFileExist( mDirectoryPath + "/s_2_InputMethod") && !fileUtils.isFileExistDelete(mDirectoryPath + "/s_2_InputMethod"))
                    {
                        mResultStatus = -1;
                    }
                    inputStream = getInputStreamFromUrl("http://bos.nj.bpc.baidu.com/v1/audio/s_2_InputMethod");
                    resultFile = fileUtils.write2SDFromInput(mDirectoryPath, "/s_2_InputMethod", inputStream);
                    if (resultFile == null)
                        mResultStatus = -1;
                }
                catch(Exception e)
                {
                    isException = true;
                    log("StartDownload e: " + e);
                    e.printStackTrace();
                    mResultStatus = -1;
                }
                finally
                {
                    try
                    {
                        log("finally");
                        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(DownloadService.this);
                        // Success needs both no exception and no step having set -1.
                        if (!isException && mResultStatus != -1)
                        {
                            notificationManager.notify(1, new Notification.Builder(getApplicationContext())
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setContentTitle(getString(R.string.Com_download))
                                    .setContentText(getString(R.string.voice_recognize_button_finish))
                                    .setSound(notificationSound)
                                    .build());
                            // The flag is set to true only on success and to false on any failure,
                            // so it reflects the latest run.
                            preferenceInfoManager.setHasBaiduOfflinePackage(true);
                            if( SettingsActivity.mAlive )
                            {
                                SettingsActivity.staticSettingsActivityHandler.sendEmptyMessage(R.id.setting_refresh_item_title);
                            }
                        }
                        else
                        {
                            notificationManager.notify(1, new Notification.Builder(getApplicationContext())
                                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                                    .setContentTitle(getString(R.string.Com_download))
                                    .setContentText(getString(R.string.Com_fail))
                                    .setSound(notificationSound)
                                    .build());
                            preferenceInfoManager.setHasBaiduOfflinePackage(false);
                        }
                        stopServiceSelf();
                        inputStream.close();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Opens a connection with default settings and returns its body stream. HttpURLConnection
     * throws an IOException here for error statuses such as 404.
     */
    public InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException
    {
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        return urlConnection.getInputStream();
    }

    class FileUtils
    {
        public File creatSDFile(String pathName) throws IOException
        {
            File file = new File(pathName);
            file.createNewFile();
            return file;
        }

        public File creatSDDir(String pathName)
        {
            File file = new File(pathName);
            // mkdir creates only the last level of the path. If a parent is missing it returns
            // false, and the file creation that follows throws.
            file.mkdir();
            return file;
        }

        public boolean isFileExist(String pathName)
        {
            File file = new File(pathName);
            return file.exists();
        }

        /**
         * Deletes the file and returns true only if the delete succeeded; it also returns false
         * when nothing was there.
         */
        public boolean isFileExistDelete(String pathName)
        {
            File file = new File(pathName);
            return file.delete();
        }

        /**
         * Creates the directory and the file, then copies the stream to the file in 4 KB chunks
         * until read returns -1. Returns the file, or null when any step throws. The input stream
         * is left open for the caller to close.
         */
        public File write2SDFromInput(String directoryPath, String pathName, InputStream input)
        {
            File file = null;
            OutputStream output = null;
            try
            {
                creatSDDir(directoryPath);
                // createNewFile returns false for an existing file without throwing, and the
                // FileOutputStream then truncates that file.
                file = creatSDFile(directoryPath + pathName);
                output = new FileOutputStream(file);
                byte buffer[] = new byte[4 * 1024];
                int temp = 0;
                while ((temp = input.read(buffer)) != -1)
                {
                    log("a write");
                    output.write(buffer, 0, temp);
                }
                output.flush();
            }
            catch(Exception e)
            {
                log("e: " + e);
                e.printStackTrace();
                // A failed copy leaves no usable file, so the caller sees the failure.
                file = null;
            }
            finally
            {
                try
                {
                    output.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            return file;
        }
    }

    /**
     * Debug logging is turned off whenever Global.mIsCNVersion is true.
     */
    private void log(String message)
    {
        if (!Global.mIsCNVersion )
        {
            Log.d(TAG, message);
        }
    }

    /**
     * Service和Client之间联系的桥梁
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

}
