/*
 * Polls the Apollo web service on a background thread at a fixed interval until cancelled. On each
 * tick that is not paused, it builds a status snapshot from the device, service, user and app-info
 * calls and publishes it to the UI thread. It then runs a series of queries whose results are
 * copied into ApolloConfiguration: activation key, group membership, user identity, operator code,
 * labels and options. Almost every step checks the statistics status of the last call, so the
 * order of calls and checks matters. Start must be called once to begin; Pause, Resume and Stop
 * control the loop.
 */
package info.dataset.apolloapi.data;

import android.os.AsyncTask;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.commonlib.cl_AsyncTask;
import info.dataset.commonlib.cl_Debug;
import info.dataset.commonlib.cl_Utils;

public class ApolloWSStatusTask extends AsyncTask<String, ApolloWSStatusInfo, Void>
{
    public final static int EVENT_DEVICE_DISABLED = 0;
    public final static int EVENT_DEVICE_ENABLED = 1;

    public interface NotifyResult
    {
        void onWSStatusResult( ApolloWSStatusInfo wsInfo );
    }

    private ApolloWS WS;
    private boolean mPaused = false;
    private int mInterval = 0;

    private NotifyResult mCallBack;
    private int mDeviceEnableCheckCount = 0;

    /**
     * Interval is in milliseconds and must be in 500..60000 inclusive; a callback is required
     * because onProgressUpdate calls it without a null check.
     */
    public void Start( int Interval, NotifyResult callBack )
    {
        if( Interval < 500 || Interval > 60000 )
            throw new RuntimeException("Invalid interval. Interval must be between 500 and 60000");

        if( callBack == null )
            throw new RuntimeException("Callback is required.");

        mInterval = Interval;
        mCallBack = callBack;

        // The empty string is an unused parameter; doInBackground ignores its params.
        this.executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, "");
    }

    public void Pause()
    {
        mPaused = true;
    }

    public void Resume()
    {
        mPaused = false;
    }

    public void Stop()
    {
        // WS exists only after doInBackground has started; aborting it stops a request in
        // progress, and cancel(true) interrupts the sleep so the loop sees isCancelled and exits.
        if( WS != null )
            WS.abort();

        cancel( true );
    }

    @Override
    protected Void doInBackground( String... params )
    {
        // One ApolloWS instance is reused for every call, and its statistics describe only the
        // most recent call, so each status check must come straight after the call it judges.
        WS = new ApolloWS();

        while (isCancelled() == false && mInterval > 0)
        {
            try
            {
                if( !mPaused )
                {
                    ApolloWSStatusInfo ssInfo = new ApolloWSStatusInfo();
                    ssInfo.WebServiceName = ApolloWS.getWebserviceUrl();
                    ssInfo.DeviceStatus = WS.getDeviceStatus();

                    // The service status is read right after getDeviceStatus, so it reflects that
                    // call.
                    ssInfo.ServiceStatus = WS.getStatistics().getStatus();

                    // User status is fetched only when the service responded and the device is
                    // enabled. Otherwise UserStatus stays Unknown, which later blocks the user
                    // identity and operator code from being written to the configuration.
                    if( ssInfo.ServiceStatus == info.dataset.apolloapi.data.ApolloWS.ServiceStatus.Success &&
                            ssInfo.DeviceStatus == info.dataset.apolloapi.data.ApolloWS.DeviceStatus.Enabled )
                    {
                        ssInfo.UserStatus = WS.getUserStatus();
                        ssInfo.ServiceStatus = WS.getStatistics().getStatus();
                    }

                    if (!cl_Utils.isEmpty(ApolloWS.AppName))
                    {
                        ApolloWSAppInfo appInfo = WS.getAppInfo();
                        if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && appInfo != null)
                            ssInfo.RemoteAppInfo = appInfo;
                    }

                    // The snapshot is published before the configuration queries run, so the
                    // callback sees status that is current but configuration that was refreshed on
                    // the previous tick.
                    publishProgress(ssInfo);

                    /**
                     * set the database Activation Key into the Apollo Configuration
                     */
                    ApolloWSCursor c = WS.executeQuery( "/*NO_LOG*/ SELECT FIRST 1 DB_ACTIVATION_CODE FROM SYSTEM_CFG" );
                    if( WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && c != null && c.moveToFirst() )
                    {
                        String activationKey = c.getString( c.getColumnIndexOrThrow("DB_ACTIVATION_CODE") );

                        if( !cl_Utils.isEmpty( activationKey ) )
                        {
                            String fmtActivationKey = "";
                            // Inserts a dash before every fourth character after the first, e.g.
                            // "ABCDEFGHIJ": dashes go in at i=4 and i=8, giving "ABCD-EFGH-IJ".
                            for( int i = 0; i < activationKey.length(); i ++ )
                            {
                                if( i > 0 && i % 4 == 0 )
                                    fmtActivationKey += "-";

                                fmtActivationKey += activationKey.charAt(i);
                            }

                            activationKey = fmtActivationKey;
                        }

                        ApolloConfiguration.setActivationKey( activationKey );
                    }

                    /**
                     * Save the User Membership
                     */
                    c = WS.executeQuery("/*NO_LOG*/ SELECT GROUPNAME FROM SYSTEM_MEMBERSHIP WHERE LOWER(USERNAME) = LOWER(" + cl_Utils.QuotedStr(ApolloWS.getUserName()) + ")");
                    if( WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && c != null )
                    {
                        String userMembership = "";
                        int idxGroupName = c.getColumnIndexOrThrow("GROUPNAME");

                        // Joins every GROUPNAME with commas, e.g. ADMIN and SALES give
                        // "ADMIN,SALES"; a successful query with no rows stores an empty string.
                        while (c.moveToNext())
                        {
                            if (userMembership.length() > 0)
                                userMembership += ",";

                            userMembership += c.getString(idxGroupName);
                        }

                        ApolloConfiguration.setUserMembership(userMembership);
                    }

                    /**
                     * Save the Informations about the app User
                     */
                    String CodNome = "";
                    String TipoNome = "";
                    String RagSoc  = "";
                    c = WS.executeQuery("/*NO_LOG*/ SELECT " +
                            "  NA.COD_NOME,\n" +
                            "  N.TIPO,\n" +
                            "  N.RAGSOC\n" +
                            "FROM\n" +
                            "  NOMI_ACCOUNTS NA\n" +
                            "  LEFT JOIN NOMI N ON (N.CODICE = NA.COD_NOME)\n" +
                            "WHERE\n" +
                            "  LOWER(NA.USER_NAME) = LOWER(" + cl_Utils.QuotedStr(ApolloWS.getUserName()) + ") \n" +
                            "  AND NA.PWD = " + cl_Utils.QuotedStr(cl_Utils.EncodeStr(ApolloWS.getPassword())));

                    if( WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success )
                    {
                        if( c != null && c.moveToFirst() )
                        {
                            CodNome = c.getString(c.getColumnIndexOrThrow("COD_NOME"));
                            TipoNome = c.getString(c.getColumnIndexOrThrow("TIPO"));
                            RagSoc = c.getString(c.getColumnIndexOrThrow("RAGSOC"));
                        }

                        // A valid user with no matching account row gets fixed placeholder values
                        // instead of blanks.
                        if( cl_Utils.isEmpty( CodNome ) && ssInfo.UserStatus == ApolloWS.UserStatus.Valid )
                        {
                            /**
                             * No COD_NOME found, but the user is authenticated, in this case force CodNome = '**********' and Tipo = 'I'
                             */
                            CodNome = "**********";
                            TipoNome = "I";
                            RagSoc = "";
                        }
                    }

                    // The status checked here is still that of the user query, so a failed query
                    // leaves the stored identity unchanged.
                    if( ssInfo.UserStatus != ApolloWS.UserStatus.Unknown && WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success )
                    {
                        ApolloConfiguration.setUserCodNome( CodNome );
                        ApolloConfiguration.setUserTipoNome( TipoNome );
                        ApolloConfiguration.setUserRagsoc( RagSoc );
                    }

                    /**
                     * Save the CodOperatore of the app User
                     */
                    String CodOperatore = "";
                    c = WS.executeQuery("/*NO_LOG*/ SELECT O.CODICE FROM OPERATORI O LEFT JOIN SYSTEM_USERS U ON (LOWER(O.USER_NAME) = LOWER(U.USERNAME)) WHERE LOWER(U.USERNAME) = LOWER(" + cl_Utils.QuotedStr(ApolloWS.getUserName()) + ") AND PWD = " + cl_Utils.QuotedStr(ApolloWS.getPassword()));
                    if( WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && c != null && c.moveToFirst() )
                    {
                        CodOperatore = c.getString( c.getColumnIndexOrThrow("CODICE") );
                    }

                    if( ssInfo.UserStatus != ApolloWS.UserStatus.Unknown && WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success )
                    {
                        ApolloConfiguration.setUserCodOperatore(CodOperatore);
                    }

                    /**
                     * Set the System Label Colori and Partite
                     */
                    String LabelColore  = "";
                    String LabelPartita = "";
                    String LabelColori  = "";
                    String LabelPartite = "";

                    c = WS.executeQuery("/*NO_LOG*/ SELECT " +
                            "  APPLABEL_COLORE,\n" +
                            "  APPLABEL_PARTITA,\n" +
                            "  APPLABEL_COLORI,\n" +
                            "  APPLABEL_PARTITE \n" +
                            "FROM\n" +
                            "  SYSTEM_CFG\n");

                    // Once the query succeeds, all four labels are written even when no row came
                    // back, resetting them to empty strings.
                    if( WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success )
                    {
                        if( c != null && c.moveToFirst() )
                        {
                            LabelColore  = c.getString(c.getColumnIndexOrThrow("APPLABEL_COLORE"));
                            LabelPartita = c.getString(c.getColumnIndexOrThrow("APPLABEL_PARTITA"));
                            LabelColori  = c.getString(c.getColumnIndexOrThrow("APPLABEL_COLORI"));
                            LabelPartite = c.getString(c.getColumnIndexOrThrow("APPLABEL_PARTITE"));
                        }

                        ApolloConfiguration.setLabelColore( LabelColore );
                        ApolloConfiguration.setLabelPartita( LabelPartita );
                        ApolloConfiguration.setLabelColori( LabelColori );
                        ApolloConfiguration.setLabelPartite( LabelPartite );
                    }

                    /**
                     * Set the App Options
                     */
                    c = WS.executeQuery("/*NO_LOG*/ SELECT " +
                            "  ID,\n" +
                            "  VALUE_STR\n" +
                            "FROM\n" +
                            "  OPTIONS\n" +
                            " WHERE ID IN (510) ");

                    if( WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success )
                    {
                        if( c != null )
                        {
                            // Each returned row becomes one option keyed by its ID; only ID 510 is
                            // requested.
                            while( c.moveToNext() )
                            {
                                ApolloConfiguration.setApolloOption( c.getInt( c.getColumnIndexOrThrow("ID") ), c.getString( c.getColumnIndexOrThrow("VALUE_STR") ) );
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure in one tick is logged and the loop goes on to sleep and retry on the
                // next interval.
                cl_Debug.logCat(e);
            }

            try
            {
                // Sleep runs even while paused, so a paused task wakes each interval just to check
                // the flag. Interruption from cancel(true) is swallowed, and the loop condition
                // then ends the task.
                Thread.sleep(mInterval);
            }
            catch (Exception w)
            {

            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate( ApolloWSStatusInfo... values )
    {
        try
        {
            super.onProgressUpdate(values);

            ApolloWSStatusInfo wsInfo = values[0];

            if (wsInfo.DeviceStatus == info.dataset.apolloapi.data.ApolloWS.DeviceStatus.Disabled)
                ApolloConfiguration.setDeviceEnabled(false);

            // Disabling takes effect on the first Disabled report, but re-enabling needs two
            // Enabled reports while the configuration still says disabled. The counter is cleared
            // only when re-enabling happens, so those two reports need not be consecutive.
            if (wsInfo.DeviceStatus == ApolloWS.DeviceStatus.Enabled && !ApolloConfiguration.getDeviceEnabled())
            {
                if( ++ mDeviceEnableCheckCount >= 2 )
                {
                    mDeviceEnableCheckCount = 0;
                    ApolloConfiguration.setDeviceEnabled(true);
                }
            }

            // Runs on the UI thread after the device flag has been updated, so the callback sees
            // the updated configuration.
            mCallBack.onWSStatusResult( wsInfo );
        }
        catch( Exception e )
        {
            cl_Debug.logCat( e );
        }
    }
}
