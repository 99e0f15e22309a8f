/*
 * Runs web-service work on a background pool while optionally showing a progress dialog that the
 * user cannot cancel. The work is either a Runnable supplied by the caller or SQL statements
 * queued with addStatement. doInBackground creates a fresh ApolloWS with the retry count. On
 * completion, onPostExecute closes the dialog and hands that instance's statistics to the
 * callback. As an AsyncTask, an instance can be executed only once, so it carries one queue or one
 * Runnable.
 */
package info.dataset.apolloapi.data;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import info.dataset.commonlib.cl_AsyncTask;

import java.util.ArrayList;

/**
 * Esegue un set di statement all'interno di un AsychTask con possibilità di visualzzare un dialog personalizzato
 * <p>
 * Vedi {@link ApolloWS}
 */
public class ApolloWSExecutor extends AsyncTask<Integer, Void, String> {

    public interface NotifyResult {

        /**
         * Notifica del risultato dell'esecuzione di statement
         *
         * @param WSStatistics
         */
        void onWSStatusResult(ApolloWSStatistics WSStatistics);

    }

    public interface Runnable {
        void Run(ApolloWS WS);
    }

    private ApolloWS WS;
    private Runnable mRunnable;
    private ArrayList<String> mStatements = new ArrayList<>();
    private NotifyResult mCallBack;
    private int mRetryCount;
    private int mProgressLayout;
    private Context mContext;
    private AlertDialog mDialog = null;

    public ApolloWSExecutor(int RetryCount, int ProgressLayout, Context context, NotifyResult pCallBack) {
        mRetryCount = RetryCount;
        mCallBack = pCallBack;
        mProgressLayout = ProgressLayout;
        mContext = context;
    }

    /**
     * Without a layout or a context, onPreExecute shows no dialog.
     */
    public ApolloWSExecutor(int RetryCount, NotifyResult pCallBack) {
        this(RetryCount, 0, null, pCallBack);
    }

    /**
     * Aggiunge uno statement alla coda
     *
     * @param Statement <code>String</code> istruzione SQL
     */
    public void addStatement(String Statement) {
        mStatements.add(Statement);
    }

    public int getStatementCount() {
        return mStatements.size();
    }

    /**
     * Esegue la coda di statement in manera asincrona.
     */
    public void executeStatementsAsync() {
        executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, 0);
    }

    public void executeRunnableAsync(Runnable pRunnable) {
        // A Runnable, once set, takes precedence: doInBackground then skips the statement queue.
        mRunnable = pRunnable;
        executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, 0);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = null;
        // Both a layout id and a context are needed. The dialog cannot be cancelled by the user,
        // so it stays until onPostExecute or onCancelled dismisses it.
        if ((mProgressLayout != 0) && (mContext != null)) {
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setCancelable(false);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(mProgressLayout, null);
            b.setView(v);
            mDialog = b.show();
        }
    }

    @Override
    protected String doInBackground(Integer... integers) {
        WS = new ApolloWS();
        WS.setRetryCount(mRetryCount);
        if (mRunnable != null) {
            mRunnable.Run(WS);
        } else {
            // With an empty queue and no Runnable, nothing is sent, yet the callback still
            // receives the fresh instance's statistics.
            if (mStatements.size() > 0) {
                WS.executeStatements(mStatements);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String resultString) {
        super.onPostExecute(resultString);
        if (mDialog != null) {
            // Any exception from dismissing is swallowed so that the callback below still runs.
            try {
                mDialog.dismiss();
            } catch (Exception ignored) {
            }
            mDialog = null;
        }
        if (mCallBack != null) mCallBack.onWSStatusResult(WS.getStatistics());
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so only the dialog is closed here and the callback
        // is not called.
        super.onCancelled();
        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Exception ignored) {
            }
            mDialog = null;
        }
    }
}
