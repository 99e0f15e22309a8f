/*
 * Backs a Spinner that shows the currently selected key as one item holding its display text, and
 * opens ApolloWSSelectFragment instead of the native dropdown. Touching the spinner opens that
 * dialog on the list query. The chosen key comes back through setKeyValue, which clears the
 * adapter, cancels any running lookup and starts a WsTask. The task fills the key into the lookup
 * query's placeholders and runs it through the web service. On success it adds one item whose text
 * is the display field of the first row.
 */
package info.dataset.apolloapi.data;

import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import info.dataset.commonlib.cl_AsyncTask;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_SpinnerAdapter;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApolloWSSpinnerAdapter extends ArrayAdapter<ApolloWSSpinnerAdapter.MySpinnerItem> implements cl_SpinnerAdapter {

    public static class Builder {

        private Spinner spinner;
        private String sql;
        private String lookUpSql;
        private String keyField;
        private String displayField;
        private String keyValue;
        private int layout;
        private int dropDownLayout;

        public Builder(@NonNull Spinner spinner, @NonNull String sql, @NonNull String keyField, @NonNull String displayField, @NonNull String lookUpSql) {
            this.sql = sql;
            this.spinner = spinner;
            this.keyField = keyField;
            this.displayField = displayField;
            this.lookUpSql = lookUpSql;
            // Defaults are the platform spinner row, and 0 for the dropdown so the select dialog
            // falls back to its own default row.
            this.layout = android.R.layout.simple_spinner_item;
            this.dropDownLayout = 0;
        }

        public ApolloWSSpinnerAdapter build() {
            return new ApolloWSSpinnerAdapter(spinner, layout, dropDownLayout, sql, lookUpSql, keyField, displayField, keyValue);
        }

        public void setLayout(int layout) {
            this.layout = layout;
        }

        public void setDropDownLayout(int dropDownLayout) {
            this.dropDownLayout = dropDownLayout;
        }

        public void setKeyValue(String keyValue) {
            this.keyValue = keyValue;
        }
    }

    public class MySpinnerItem {
        private String mKey;
        private String mValue;

        public MySpinnerItem(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        @NonNull
        @Override
        public String toString() {
            return mValue;
        }
    }

    private Spinner mSpinner;
    private String mKeyValue;
    private String mKeyFieldName;
    private String mDisplayFieldName;
    private String mSql;
    private String mLookupSql;
    private int mDropDownLayout = 0;

    private WsTask mTask;

    protected ApolloWSSpinnerAdapter(@NonNull Spinner spinner, int layout, int dropDownLayout, @NonNull String sql, @NonNull String lookUpSql, @NonNull String keyField, @NonNull String displayField, String keyValue) {
        super(spinner.getContext(), layout);
        mSpinner = spinner;
        mDropDownLayout = dropDownLayout;
        mSql = sql;
        mLookupSql = lookUpSql;
        mKeyFieldName = keyField;
        mDisplayFieldName = displayField;
        // The touch listener replaces the spinner's own dropdown with the select dialog.
        spinner.setOnTouchListener(onTouchListener);
        setKeyValue(keyValue);
    }

    public void setSql(String Value) {
        mSql = Value;
    }

    @Override
    public void setKeyValue(String keyValue) {
        // Objects.equals treats two nulls as equal, so setting the same key, or setting null on a
        // fresh adapter, starts no lookup.
        if (!Objects.equals(mKeyValue, keyValue)) {
            // Only one lookup runs at a time: the one still pending for the old key is cancelled.
            if (mTask != null)
                mTask.cancel(true);
            // The old item is removed at once, leaving the spinner empty until the new lookup
            // succeeds.
            this.clear();
            mKeyValue = keyValue;
            mTask = new WsTask();
            mTask.executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, "");
        }
    }

    @Override
    public String getKeyValue() {
        return mKeyValue;
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only a finger lift opens the dialog. Returning true consumes every event, so the
            // Spinner's own dropdown never opens. Outside a FragmentActivity nothing is shown.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (mSpinner.getContext() instanceof FragmentActivity) {
                    // The dialog lists the rows of mSql, not of the lookup query, and returns the
                    // key column of the picked row.
                    ApolloWSSelectFragment.Builder builder = new ApolloWSSelectFragment.Builder(mSql, mKeyFieldName, mDisplayFieldName);
                    builder.setItemLayout(mDropDownLayout);
                    ApolloWSSelectFragment f = builder.build();
                    f.setOnSelectedKeyListener(new ApolloWSSelectFragment.onSelectedKeyListener() {
                        @Override
                        public void onItemSelected(String Key) {
                            setKeyValue(Key);
                        }
                    });
                    f.showDialog((FragmentActivity) mSpinner.getContext());
                }
            }
            return true;
        }
    };

    /**
     * Lookup for one key; a new instance is created for each key change because an AsyncTask runs
     * once.
     */
    private class WsTask extends AsyncTask<String, Void, String> {

        private ApolloWS WS = new ApolloWS();
        private ApolloWSCursor mCursor;

        @Override
        protected String doInBackground(String... strings) {

            String SQL = mLookupSql;
            // Every :name placeholder receives the same quoted key. The matcher scans the
            // unchanged lookup text while SQL is rewritten. \b keeps :id from matching inside
            // :idx, and quoteReplacement keeps $ or \ in the value literal. For example, key 7
            // with "WHERE a = :id OR b = :id" puts cl_Utils.QuotedStr("7") in both places.
            Pattern pattern = Pattern.compile(":\\w+");
            Matcher matcher = pattern.matcher(SQL);
            while (matcher.find()) {
                SQL = SQL.replaceAll(matcher.group() + "\\b", Matcher.quoteReplacement(cl_Utils.QuotedStr(mKeyValue)));
            }

            mCursor = WS.executeQuery(SQL);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // setKeyValue installs the replacement task before this callback runs, so only the
            // current task may clear the field.
            if (mTask == this)
                mTask = null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A failed status or an empty result adds nothing, so the spinner stays empty.
            if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success) {
                if ((mCursor != null) && (mCursor.moveToFirst())) {
                    MySpinnerItem Item = new MySpinnerItem(mKeyValue, mCursor.getString(mCursor.getColumnIndexOrThrow(mDisplayFieldName)));
                    add(Item);
                }
            }
            // A cancelled task never reaches this point, so this task is the current one.
            mTask = null;
        }
    }
}
