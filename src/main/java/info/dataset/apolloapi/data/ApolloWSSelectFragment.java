/*
 * Shows a full-screen dialog listing the rows of a SQL query run through the web service, with an
 * optional search box. It reports the key column of the tapped row to a listener, then closes.
 * Builder packs the query, item layout and field names into the arguments; onCreateView restores
 * them, builds the view once and starts the first load. Loads go through the activity's
 * LoaderManager under a fixed id: the adapter calls loadMoreData, onCreateLoader puts the current
 * search text into the query, and onLoadFinished hands the cursor back to the adapter. Typed text
 * triggers a reload after a 500 ms pause.
 */
package info.dataset.apolloapi.data;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.dataset.commonlib.data.cl_DataBinder;

public class ApolloWSSelectFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARGS_SQL = "sql";
    private static final String ARGS_DROPDOWN_LAYOUT = "dropdown_layout";
    private static final String ARGS_KEY_FIELDNAME = "key_field_name";
    private static final String ARGS_DISPLAY_FIELDNAME = "display_field_name";

    /**
     * Collects the dialog's settings; build() stores them in the fragment's arguments bundle.
     */
    public static class Builder {

        private String mSqlQuery;
        /**
         * Zero means the default simple_list_item_1 row, which is bound by the display field name.
         */
        private int mItemLayout = 0;
        private String mKeyFieldName;
        private String mDefaultDisplayFieldName;

        /**
         * With no display field name, the default row's tag becomes "fld_null" by string
         * concatenation. A custom layout set through setItemLayout is bound by its own tags
         * instead.
         */
        public Builder(@NonNull String SqlQuery, String KeyFieldName) {
            this(SqlQuery, KeyFieldName, null);
        }

        public Builder(@NonNull String SqlQuery, String KeyFieldName, String DefaultDisplayFieldName) {
            mSqlQuery = SqlQuery;
            mKeyFieldName = KeyFieldName;
            mDefaultDisplayFieldName = DefaultDisplayFieldName;
        }

        public void setSqlQuery(@NonNull String sqlQuery) {
            this.mSqlQuery = sqlQuery;
        }

        public void setItemLayout(int itemLayout) {
            this.mItemLayout = itemLayout;
        }

        public void setKeyFieldName(String KeyFieldName) {
            this.mKeyFieldName = KeyFieldName;
        }

        public void setDefaultDisplayFieldName(String DefaultDisplayFieldName) {
            this.mDefaultDisplayFieldName = DefaultDisplayFieldName;
        }

        public ApolloWSSelectFragment build() {
            ApolloWSSelectFragment Result = new ApolloWSSelectFragment();
            Bundle args = new Bundle();
            args.putString(ARGS_SQL, mSqlQuery);
            args.putInt(ARGS_DROPDOWN_LAYOUT, mItemLayout);
            args.putString(ARGS_KEY_FIELDNAME, mKeyFieldName);
            args.putString(ARGS_DISPLAY_FIELDNAME, mDefaultDisplayFieldName);
            Result.setArguments(args);
            return Result;
        }
    }

    /**
     * These four fields are set in onCreateView from the saved state or from the arguments, and
     * are saved again in onSaveInstanceState.
     */
    private int mItemLayout = 0;
    private String mSqlQuery;
    private SearchView mSearchView;
    private String mKeyFieldName;
    private String mDefaultDisplayFieldName;
    private LinearLayout mContentView;
    /**
     * Current search text, which onCreateLoader puts into the query; it stays empty until the user
     * types or submits.
     */
    private String mSearchText = "";
    /**
     * Handler for the delayed search reloads; built with the fragment, so it posts to the looper
     * of the thread that created it.
     */
    private Handler mHandler = new Handler();
    private myAdapter mAdapter;
    private onSelectedKeyListener mOnSelectedKeyListener;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_SQL, mSqlQuery);
        outState.putInt(ARGS_DROPDOWN_LAYOUT, mItemLayout);
        outState.putString(ARGS_KEY_FIELDNAME, mKeyFieldName);
        outState.putString(ARGS_DISPLAY_FIELDNAME, mDefaultDisplayFieldName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once per fragment instance. Later calls return the same layout
        // without rereading state or reloading.
        if (mContentView == null) {

            Bundle args = getArguments();

            // Saved state takes precedence over the arguments when the fragment is being
            // recreated.
            if (savedInstanceState == null) {
                if (args != null) {
                    mSqlQuery = args.getString(ARGS_SQL);
                    mItemLayout = args.getInt(ARGS_DROPDOWN_LAYOUT, 0);
                    mKeyFieldName = args.getString(ARGS_KEY_FIELDNAME);
                    mDefaultDisplayFieldName = args.getString(ARGS_DISPLAY_FIELDNAME);
                }
            } else {
                mSqlQuery = savedInstanceState.getString(ARGS_SQL);
                mItemLayout = savedInstanceState.getInt(ARGS_DROPDOWN_LAYOUT, 0);
                mKeyFieldName = savedInstanceState.getString(ARGS_KEY_FIELDNAME);
                mDefaultDisplayFieldName = savedInstanceState.getString(ARGS_DISPLAY_FIELDNAME);
            }

            mContentView = new LinearLayout(getContext());
            mContentView.setOrientation(LinearLayout.VERTICAL);
            mContentView.setPadding(5, 5, 5, 5);

            mSearchView = new SearchView(getContext());
            mSearchView.setQueryHint("Cerca");
            mSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setOnQueryTextListener(onQueryListener);
            mContentView.addView(mSearchView);

            // Search is hidden when cl_DataBinder.checkSqlGenericParams returns false for the
            // query. Otherwise, typed text reaches the SQL only through onCreateLoader.
            if (!cl_DataBinder.checkSqlGenericParams(mSqlQuery)) mSearchView.setVisibility(View.GONE);

            SwipeRefreshLayout swRefresh = new SwipeRefreshLayout(getContext());
            swRefresh.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mContentView.addView(swRefresh);

            ListView lwQuery = new ListView(getContext());
            lwQuery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            lwQuery.setOnItemClickListener(onItemClickListener);
            swRefresh.addView(lwQuery);

            mAdapter = new myAdapter(getActivity(), 50,15);
            mAdapter.registerSwipeRefreshLayout(swRefresh);
            lwQuery.setAdapter(mAdapter);

            // The refresh indicator is switched on before the first load and switched off again in
            // onLoadFinished or onLoaderReset.
            mAdapter.updateSwipeRefershing(true);
            mAdapter.loadData(true);
        }

        return mContentView;
    }

    final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Cursor cursor = mAdapter.getCursor();
            // A missing cursor or an out-of-range position skips the listener, but the dialog is
            // still dismissed.
            if ((cursor != null) && cursor.moveToPosition(i)) {
                if (mOnSelectedKeyListener != null) {
                    // getColumnIndexOrThrow throws if the query has no column with the key field's
                    // name.
                    String keyValue = cursor.getString(cursor.getColumnIndexOrThrow(mKeyFieldName));
                    mOnSelectedKeyListener.onItemSelected(keyValue);
                }
            }
            dismiss();
        }
    };

    final SearchView.OnQueryTextListener onQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting reloads at once with the submitted text and takes focus off the search
            // box.
            mSearchText = s;
            mAdapter.loadData(true);
            if (mSearchView != null) mSearchView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(final String s) {
            // Debounce: each keystroke drops the pending reload and schedules a new one 500 ms
            // later. Typing "abc" quickly therefore triggers a single reload, with "abc".
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                // The text is captured for each keystroke, so the delayed run uses the value
                // present at posting time.
                final String query = s;

                @Override
                public void run() {
                    try {
                        mSearchText = query;
                        mAdapter.loadData(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
            return true;
        }
    };

    public void setOnSelectedKeyListener(onSelectedKeyListener l) {
        mOnSelectedKeyListener = l;
    }

    /**
     * Builds and binds the rows by view tags and routes page loads to the fragment's loader.
     */
    private class myAdapter extends ApolloWSCursorAdapter {

        public myAdapter(Context context, int pageSize, int backgroundThreshold) {
            super(context, pageSize, backgroundThreshold);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View Result;
            if (mItemLayout == 0) {
                Result = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                // bindView fills views through cl_DataBinder.readContentByViewTag, so the default
                // row is tagged "fld_" plus the display field name.
                Result.setTag("fld_" + mDefaultDisplayFieldName);
            } else {
                Result = getLayoutInflater().inflate(mItemLayout, null);
            }
            return Result;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            cl_DataBinder binder = new cl_DataBinder(view);
            binder.readContentByViewTag(cursor);
        }

        @Override
        public void loadMoreData(Bundle Parameters, boolean isReload) {
            // The first load calls initLoader, which reuses any existing loader with this id. A
            // reload restarts the loader, so onCreateLoader rebuilds the query with the current
            // search text.
            if (!isReload)
                getActivity().getSupportLoaderManager().initLoader(123456789, Parameters, ApolloWSSelectFragment.this);
            else
                getActivity().getSupportLoaderManager().restartLoader(123456789, Parameters, ApolloWSSelectFragment.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to fill the screen again on every resume. This expects the
        // fragment to be shown as a dialog, since getDialog() must be non-null here.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    public void showDialog(FragmentActivity activity) {
        // Removes any fragment already shown under the same tag before showing this one. The
        // transaction goes on the back stack, so Back pops it.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("apollows_spinner_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("apollows_spinner_dialog");
        this.show(ft, "apollows_spinner_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A closed dialog loads nothing more: the pending search and its activity-level loader go.
        mHandler.removeCallbacksAndMessages(null);
        getActivity().getSupportLoaderManager().destroyLoader(123456789);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The query is rebuilt from the search text on each load. args is the Bundle the adapter
        // passed to loadMoreData, forwarded to ApolloWSCursorLoader.
        ContentValues genericParams = cl_DataBinder.buildSqlGenericParams(mSearchText);
        String query = cl_DataBinder.buildSql(mSqlQuery, genericParams);
        return new ApolloWSCursorLoader(getActivity(), query, args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ApolloWSCursorLoader Loader = (ApolloWSCursorLoader) loader;
        Loader.getWebServiceStats();

        mAdapter.updateSwipeRefershing(false);
        // A loader that returns the same cursor object only needs a refresh; a different cursor
        // replaces the old one through changeCursor.
        if (data == mAdapter.getCursor()) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // On reset, the adapter drops its cursor so the list no longer refers to the loader's
        // data.
        mAdapter.updateSwipeRefershing(false);
        mAdapter.changeCursor(null);
    }

    /**
     * Receives the key column value of the row the user tapped.
     */
    public interface onSelectedKeyListener {
        void onItemSelected(String Key);
    }
}
