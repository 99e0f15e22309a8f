/*
 * Runs an SQL query through ApolloWS on a background thread, either unpaged (startRow 0) or for a
 * start/end row range. When a cursor to append to is given, deliverResult merges each fetched page
 * into that cursor and hands out the same object again. The last delivered cursor is cached and
 * redelivered on restart. Stopping aborts the running web service call, and the statistics of the
 * last run stay readable.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

public class ApolloWSCursorLoader extends AsyncTaskLoader<Cursor> {

    private static final String lTAG = "ApolloWSCursorLoader";

    /**
     * Bundle keys shared with ApolloWSCursorAdapter.buildLoaderArgs and read by the Bundle
     * constructor.
     */
    public static final String STARTROW = ApolloWSCursorLoader.class.getName() + ".start_row";
    public static final String ENDROW = ApolloWSCursorLoader.class.getName() + ".end_row";
    public static final String APPEND_TO_CURSOR_REF = ApolloWSCursorLoader.class.getName() + ".append_to_cursor";

    private String mSQL;
    private ApolloWS mWebService;
    private ApolloWSStatistics mWebServiceStats;
    private ApolloWSCursor mAppendToCursor = null;
    private Cursor mLastCursor = null;
    private int mStartRow = 0;
    private int mEndRow = 0;

    /**
     * Leaves mStartRow at 0, which makes loadInBackground run the unpaged query.
     */
    public ApolloWSCursorLoader(Context context, String aSQL) {
        super(context);
        mSQL = aSQL;
    }

    /**
     * With no cursor, rows 1 to bufferedRowCount are requested. With a 20-row cursor and
     * bufferedRowCount 10, it requests rows 21 to 31 and appends them to that cursor.
     */
    public ApolloWSCursorLoader(Context context, String aSQL, int bufferedRowCount, ApolloWSCursor actualCursor) {
        this(context,aSQL);
        mStartRow = 1;
        mEndRow = bufferedRowCount;
        if (actualCursor != null) {
            mAppendToCursor = actualCursor;
            mStartRow = actualCursor.getCount()+1;
            mEndRow = mStartRow + bufferedRowCount;
        }
    }

    public ApolloWSCursorLoader(Context context, String aSQL, Bundle args) {
        this(context,aSQL);
        // Missing keys read as 0, which selects the unpaged query.
        mStartRow = args.getInt(STARTROW);
        mEndRow = args.getInt(ENDROW);
        mAppendToCursor = null;
        ApolloWSCursorRef ref = args.getParcelable(APPEND_TO_CURSOR_REF);
        if (ref != null)
            mAppendToCursor = ref.get();
    }

    public ApolloWSCursorLoader(Context context, String aSQL, int startRow, int endRow, ApolloWSCursor appendToCursor) {
        this(context,aSQL);
        mStartRow = startRow;
        mEndRow = endRow;
        mAppendToCursor = appendToCursor;
    }

    @Override
    public Cursor loadInBackground() {
        Log.d(lTAG, "Load data from webservice");
        // A new ApolloWS is created for each load and kept in a field, so onStopLoading can abort
        // the call in flight.
        mWebService = new ApolloWS();
        mWebService.setRetryCount(2);
        mWebServiceStats = null;
        ApolloWSCursor Result;
        if (mStartRow == 0)
            Result = mWebService.executeQuery(mSQL);
        else {
            Result = mWebService.executeQuery(mSQL,mStartRow,mEndRow);
        }
        mWebServiceStats = mWebService.getStatistics();
        return Result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // A cached cursor is delivered again instead of starting a new request; a load is forced
        // only when nothing was delivered yet.
        if (mLastCursor!= null)
            deliverResult(mLastCursor);
        else
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        if (mWebService != null)
            mWebService.abort();
    }

    /**
     * Results arriving after stop are dropped. When appending, the new page is merged into the old
     * cursor and closed, so the same cursor object is delivered again; a redelivered cached cursor
     * is already that cursor and goes out as it is.
     */
    @Override
    public void deliverResult(Cursor data) {
        if (isStarted()) {
            if ((mAppendToCursor != null) && (data != mAppendToCursor) && (data instanceof ApolloWSCursor)) {
                mAppendToCursor.appendFrom((ApolloWSCursor) data);
                data.close();
                data = mAppendToCursor;
            }
            mLastCursor = data;
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        // Stops any call in flight and drops the cache, so the next start forces a fresh load.
        super.onReset();
        onStopLoading();
        mLastCursor = null;
    }

    public ApolloWSStatistics getWebServiceStats() {
        return mWebServiceStats;
    }

}
