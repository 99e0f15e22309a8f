/*
 * Lists documents with TIPO = 1 and opens the barcode list for the one the user taps. A search
 * field filters the rows by document reference or company name. Each keystroke schedules a reload
 * 500 ms later on a Handler, while submit reloads at once. Both call loadData(true), and for
 * reloads loadMoreData restarts the loader, so onCreateLoader reads the current query text. The
 * cursor from the loader is handed to the adapter in onLoadFinished, with the layout ID used as
 * the loader ID.
 */
package info.dataset.apollomobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.dataset.apolloapi.data.ApolloWSCursorAdapter;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.commonlib.data.cl_DataBinder;

public class SelectDDTActivity extends AppActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private cl_DataBinder           mBinder;
    private myAdapter mAdapter;
    private SearchView              mSearchView;

    /**
     * Handler on the thread that builds the activity; since every change clears it before posting,
     * it holds at most one pending search reload.
     */
    private Handler mHandler = new Handler();

    final SearchView.OnQueryTextListener onQueryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit reloads at once and drops focus from the field; a reload already
                    // queued by onQueryTextChange is not cancelled and still runs.
                    mAdapter.loadData(true);
                    if (mSearchView != null)
                        mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Debounce: each change cancels the queued reload and queues a new one, so
                    // typing "abc" with 100 ms gaps gives a single reload, 500 ms after the "c".
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An error from the delayed reload is printed instead of being thrown
                            // on the thread running the Handler.
                            try {
                                mAdapter.loadData(true);
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 500);
                    return true;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_ddt);

        setTitle("Seleziona DDT");

        mBinder = new cl_DataBinder(this);

        mAdapter = new myAdapter(this, 200, 15, R.layout.list_item_select_ddt);

        mAdapter.registerSwipeRefreshLayout((SwipeRefreshLayout) findViewById(R.id.swRefresh));

        ListView lvDDT = (ListView) findViewById(R.id.lvDDT);
        lvDDT.setAdapter(mAdapter);
        // The first load is requested before mSearchView is assigned, which is why onCreateLoader
        // copes with a null search view.
        mAdapter.loadData(false);

        mSearchView = (SearchView) findViewById(R.id.searchNome);
        // Shows the search field expanded rather than collapsed to an icon.
        mSearchView.setIconified(false);

        // The listener is attached on every start, recreation included.
        mSearchView.setOnQueryTextListener(onQueryListener);

        lvDDT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = mAdapter.getCursor();
                if (c != null && c.moveToPosition(position)) {
                    // Opens the barcode list for the tapped document's ID without finishing, so
                    // Back returns to this list.
                    ListaBarcodeActivity.ShowDDT(SelectDDTActivity.this, c.getString(c.getColumnIndexOrThrow("ID")));
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader ID is the layout resource ID; any other ID throws.
        if (id == R.layout.activity_select_ddt) {
            mAdapter.updateSwipeRefershing(true);


            // Selects documents of type 1 with the fixed COD_NOME_D value and a different
            // COD_NOME_O. The LEFT JOIN keeps documents with no matching name, leaving their
            // RAGSOC null. Rows are sorted newest date first, then by reference.
            String sql = "SELECT " +
                    " D.ID," +
                    " D.RIF_DOC, " +
                    " D.RIF_DATA, " +
                    " N.RAGSOC " +
                    " FROM DOCUMENTI D" +
                    " LEFT JOIN NOMI N ON N.CODICE = D.COD_NOME_O " +
                    " WHERE D.TIPO = 1 and d.COD_NOME_D = '**********' AND d.COD_NOME_O <>'**********'" +
                    " AND (UPPER(RIF_DOC) LIKE UPPER('%'||:PAR||'%') OR UPPER(RAGSOC) LIKE UPPER('%'||:PAR||'%'))" +
                    " ORDER BY RIF_DATA DESC,RIF_DOC ";

            // Starts from the values bound to the views and adds PAR, the search text used in both
            // case-insensitive LIKE patterns.
            ContentValues params = mBinder.getContentValues();

            // An empty PAR turns both patterns into '%%', so every row with a non-null RIF_DOC or
            // RAGSOC passes.
            if (mSearchView != null)
                params.put("PAR", mSearchView.getQuery().toString());
            else
                params.put("PAR", "");

            return new ApolloWSCursorLoader(this, cl_DataBinder.buildSql(sql, params), args);
        } else {
            throw new RuntimeException("Loader ID not supportred");
        }
    }

    /**
     * Starts the screen without a request code; this activity sets no result.
     */
    public static void Show(Context context) {
        Intent I = new Intent(context, SelectDDTActivity.class);
        context.startActivity(I);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == R.layout.activity_select_ddt) {
            mAdapter.updateSwipeRefershing(false);
            // A cursor the adapter already holds only needs a redraw; a different cursor replaces
            // the current one.
            if (data == mAdapter.getCursor()) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.changeCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == R.layout.activity_select_ddt) {
            // Leaves the rows bound while the adapter reports a paging load in progress.
            if (!mAdapter.isLoadingMoreData()) {
                mAdapter.changeCursor(null);
            }
        }
    }

    private class myAdapter extends ApolloWSCursorAdapter {

        public myAdapter(Context context, int pageSize, int pageMargin, int layout) {
            super(context, pageSize, pageMargin, layout);
        }

        @Override
        public void loadMoreData(Bundle args, boolean reload) {
            // restartLoader reruns onCreateLoader with the current search text; initLoader reuses
            // an existing loader with this ID.
            if (reload) {
                getSupportLoaderManager().restartLoader(R.layout.activity_select_ddt, args, SelectDDTActivity.this);
            } else {
                getSupportLoaderManager().initLoader(R.layout.activity_select_ddt, args, SelectDDTActivity.this);
            }
        }
    }

}
