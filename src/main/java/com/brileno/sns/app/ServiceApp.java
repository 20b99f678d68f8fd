/*
 * Installs a process-wide crash handler at start-up, then initializes the Frontia SDK and Tencent
 * MTA statistics with debug output turned off. On an uncaught exception the handler formats the
 * stack trace, reports the exception, and sends a "crash" key-value event carrying the user info
 * from MtaEvent plus the message. It then kills the process that Binder reports. recordError
 * appends timestamped entries to a per-day log file on external storage. Each new day's file
 * starts with the device and app summary built by toString from getPackageInfo.
 */
package com.brileno.sns.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.baidu.frontia.FrontiaApplication;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class ServiceApp extends Application {

    /**
     * Root folder for error logs; recordError writes one file per day inside it.
     */
    private static final String LOG_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Lianai/logs";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK calls below so that an exception thrown during their setup on this
        // thread also reaches the handler.
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        FrontiaApplication. initFrontiaApplication(this);
        StatConfig.setDebugEnable(false);
    }

    /**
     * Created by the field initializer during construction, so it is already non-null when
     * onCreate installs it.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String errorMsg = sw.toString();
          StatService.reportException(ServiceApp.this, throwable);
            Log.d("ServiceApp", errorMsg);
            Properties errorProp = MtaEvent.getUserInfo();
            // String.valueOf turns a null message into the text "null"; Properties is a Hashtable
            // and would throw on a null value.
            errorProp.put("error", String.valueOf(throwable.getMessage()));
            StatService.trackCustomKVEvent(ServiceApp.this, "crash", errorProp);
            // No previous handler is chained, so the event above is the last thing recorded before
            // the process ends.
            android.os.Process.killProcess(Binder.getCallingPid());
        }
    };

    public void recordError(String log) {
        // The file name comes from the yyyy-MM-dd pattern, so all calls on the same day share one
        // file.
        File file = new File(LOG_DIRECTORY, Utils.formatTime(System.currentTimeMillis(),
                "yyyy-MM-dd") + ".log");
        // The mkdirs result is unchecked; if it fails, createNewFile throws an IOException, which
        // is silently swallowed below.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        OutputStream os = null;
        boolean newfile = false;
        try {
            if (!file.exists()) {
                file.createNewFile();
                newfile = true;
            }
            // Append mode keeps earlier entries written on the same day.
            os = new FileOutputStream(file, true);
            // The header is written only when this call created the file.
            if (newfile) {
                os.write(this.toString().getBytes());
                os.write("\r\n".getBytes());
                os.write("\r\n".getBytes());
            }
            // Entry layout: timestamp, a blank line, the log text, then four CRLFs separating it
            // from the next entry.
            os.write(Utils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss").getBytes());
            os.write("\r\n".getBytes());
            os.write("\r\n".getBytes());
            os.write(log.getBytes());
            os.write("\r\n".getBytes());
            os.write("\r\n".getBytes());
            os.write("\r\n".getBytes());
            os.write("\r\n".getBytes());
        } catch (FileNotFoundException e) {
            // ignore.
        } catch (IOException e) {
            // ignore.
        } finally {
            // The stream is closed even after a failed write, and errors from close are ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        PackageInfo pi = getPackageInfo();
        // Summary used as the header of each new log file.
        sb.append("Version code is ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("Model is ").append(Build.MODEL).append("\n");
        sb.append("Application version is ").append(pi.versionCode).append("\n");
        sb.append("Application name is ").append(pi.versionName).append("\n");
        return sb.toString();
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo pi = null;

        try {
            PackageManager pm = getPackageManager();

            pi = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return pi;
    }

}
