/*
 * Spinner adapter whose cursor comes from an SQL query run through ApolloWS on a background task.
 * Setting a key while no cursor exists stores the key and starts one load. When the service
 * reports success, the cursor is swapped in and the stored key is applied again, which now reaches
 * the base adapter. Until then getKeyValue returns the stored key. setSpinnerSource is a one-call
 * shortcut for a spinner that shows one field and is keyed by another.
 */
package info.dataset.apolloapi.data;

import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Spinner;

import info.dataset.commonlib.data.cl_SpinnerCursorAdapter;

@SuppressWarnings("unused")
public class oldApolloWsSpinnerAdapter extends cl_SpinnerCursorAdapter
{
    /**
     * The key callers asked for; it is kept while no cursor exists and applied again after
     * loading.
     */
    private String mKeyValue;

    private String mSql;

    /**
     * Non-null while a load is pending or after it succeeded, which stops setKeyValue from
     * starting a second query.
     */
    private WsTask mTask;

    // *********************************************************************************************************
    // ** Async Task loading the spinner cursor from the web service
    // *********************************************************************************************************

    private class WsTask extends AsyncTask<String, Void, String>
    {
        private ApolloWS WS = new ApolloWS();
        private ApolloWSCursor mCursor;

        @Override
        protected String doInBackground(String... params)
        {
            // The query runs off the UI thread, and its cursor is used only after onPostExecute
            // checks the service status.
            mCursor = WS.executeQuery(mSql);
            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            changeCursor(null);
            mTask = null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success)
            {
                changeCursor(mCursor);
                // The cursor is now set, so this call passes the stored key on to the base
                // adapter.
                setKeyValue(mKeyValue);
            }
            else
            {
                // On failure the task is dropped, so the next setKeyValue starts a new query.
                changeCursor(null);
                mTask = null;
            }
        }
    }

    // *************************************************************************************************************
    // ** CONSTRUCTORS
    // ************************************************
    public oldApolloWsSpinnerAdapter(Spinner spinner, int layout, Cursor c, String[] from, int[] to, String sqlQuery, String keyFieldName, int flags)
    {
        this(spinner, layout, c, from, to, sqlQuery, keyFieldName, null, flags);
    }

    public oldApolloWsSpinnerAdapter(Spinner spinner, int layout, Cursor c, String[] from, int[] to, String sqlQuery, String keyFieldName, String keyValue, int flags)
    {
        // The layout, c and flags arguments are not passed on: the base gets the simple spinner
        // layout, no cursor and flag 0.
        super(spinner, android.R.layout.simple_spinner_item, null, from, to, keyFieldName, 0);
        mSql = sqlQuery;
        // No cursor exists yet, so this stores the key, which may be null, and starts the web
        // service load.
        setKeyValue(keyValue);
    }

    // *************************************************************************************************************
    // ** QUICK FILL implementation
    // ****************************************************

    public static void setSpinnerSource(Spinner spSpiner, String sqlQuery, String keyFieldValue, String DisplayFieldValue, String InitalKeyValue)
    {
        oldApolloWsSpinnerAdapter mAdapter = new oldApolloWsSpinnerAdapter(spSpiner, android.R.layout.simple_spinner_item, null,
                new String[]{DisplayFieldValue},
                new int[]{android.R.id.text1},
                sqlQuery, keyFieldValue, InitalKeyValue, 0);
        // Only the drop-down layout is set here, since the constructor has already started the
        // load.
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    // *************************************************************************************************************
    // ** key implementation
    // ****************************************************

    @Override
    public void setKeyValue(String value)
    {
        mKeyValue = value;
        // Without a cursor the key is only stored, and at most one load is started.
        if (getCursor() == null)
        {
            if (mTask == null)
            {
                mTask = new WsTask();
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }
        else
            super.setKeyValue(value);
    }

    @Override
    public String getKeyValue()
    {
        String Result = mKeyValue;
        // Once a cursor is loaded, the base adapter's key replaces the stored one.
        if (getCursor() != null)
            Result = super.getKeyValue();
        return Result;
    }
}
