/*
 * Builds a JSON crash report for any uncaught exception, holding the device ID, configured user
 * name and activation key, app name and version, OS release, exception text, thread name and full
 * stack trace. It POSTs the report and then passes the exception to the handler that was the
 * default when this object was constructed. Because that handler is captured in the constructor,
 * this object must be created before it is installed as the default.
 */
package info.dataset.apolloapi.app;

import android.os.Build;

import info.dataset.apolloapi.data.ApolloWS;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ApolloExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String ERROR_REPORT_URL = "https://updates.vendor.example/Crash_Report/Android_Report.aspx";
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private String mAppName = "";
    private String mAppVersion = "";

    public ApolloExceptionHandler(String appName, String appVersion) {
        // If this object were already the default when constructed, it would capture itself and
        // loop on every crash.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        mAppName = appName;
        mAppVersion = appVersion;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Any failure while building or sending is swallowed, including config reads that throw
        // when ApolloConfiguration was never initialised, so the default handler below still runs.
        try {

            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                e.printStackTrace(pw);
            }

            final JSONObject crashData = new JSONObject();
            crashData.put("DeviceID", ApolloWS.getDeviceID());
            crashData.put("UserName", ApolloConfiguration.getWSUserName());
            crashData.put("ActivationKey", ApolloConfiguration.getActivationKey());
            crashData.put("ApplicationName", mAppName);
            crashData.put("ApplicationVersion", mAppVersion);
            crashData.put("OsVersion", "Android " + Build.VERSION.RELEASE);
            crashData.put("Exception", e.toString());
            crashData.put("ThreadName", t.getName());
            crashData.put("StackTrace", sw.toString());

            // The POST runs on its own thread because Android refuses network I/O on the main
            // thread, and the crash may have happened there.
            Thread sendCrashReportThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(ERROR_REPORT_URL);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setUseCaches(false);
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.connect();

                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                        out.write(crashData.toString());
                        out.close();

                        // Reading the response code makes the request complete; the response body
                        // is ignored.
                        urlConnection.getResponseCode();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            sendCrashReportThread.start();
            // The default handler ends the process: the report is sent first (its timeouts bound the wait).
            sendCrashReportThread.join();
        } catch (Exception e1){
        }

        mDefaultHandler.uncaughtException(t, e);
    }

}
