/*
 * Sets up the process once at start: keeps the application context for static access, installs a
 * crash handler, tags web-service calls with the APK name and version code, optionally enables
 * statement logging, and initialises the configuration with local settings and the global
 * preference section.
 */
package info.dataset.apollomobile;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.app.ApolloExceptionHandler;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.commonlib.cl_Utils;

public class MainApplication extends Application {

    /**
     * Read only in onCreate, so changing it later has no effect on the current process.
     */
    public static boolean DEBUG_WS = false;
    private static Context mContext = null;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new ApolloExceptionHandler("ApolloMobile", cl_Utils.getAppVersion(getApplicationContext())));

        ApolloWS.AppName = MainActivity.APPLICATION_APK_NAME;
        ApolloWS.AppVersionCode = cl_Utils.getAppVersionCode(mContext);

        if (DEBUG_WS) {
            ApolloWS.debugExecuteStatementsToLog = true;
            Toast.makeText(getApplicationContext(), "Using ApolloWS in debug mode", Toast.LENGTH_LONG).show();
        }

        // The configuration is initialised before local configuration is selected and the global
        // section is registered.
        ApolloConfiguration.Initialize(getApplicationContext());
        ApolloConfiguration.useLocalConfiguration = true;
        ApolloConfiguration.registerPreferenceFragment(AppConfiguration.EXTRA_SECTION_GLOBAL);

    }
}
