/*
 * Lets the user pick a non-obsolete article by searching its code or descriptions, and returns its
 * code and description to the caller along with the barcode the caller passed in. Show starts it
 * for a result. The SearchView listener reloads the list right away on submit and 500 ms after the
 * last change. myAdapter.loadMoreData copies the query text into the loader args, which
 * onCreateLoader turns into SQL, and a row tap sets RESULT_OK and finishes.
 */
package info.dataset.apollomobile;

import android.app.Activity;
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
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

public class SelectArticoliActivity extends AppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Barcode supplied by the caller. The search does not use it; it is only echoed back as
     * RESULT_BARCODE.
     */
    public static final String EXTRA_BARCODE = SelectArticoliActivity.class.getName() + ".BarcodeI";

    public static final String RESULT_CODICE      = SelectArticoliActivity.class.getName() + ".Codice";
    public static final String RESULT_DESCRIZIONE = SelectArticoliActivity.class.getName() + ".Descrizione";
    public static final String RESULT_BARCODE     = SelectArticoliActivity.class.getName() + ".Barcode";

    /**
     * Bundle key that carries the search text from loadMoreData to onCreateLoader.
     */
    private static final String LOADER_PARAM_COD_ART = SelectArticoliActivity.class.getName()+".CodArt";

    private myAdapter         mAdapter;
    private cl_DataBinder     mBinder;
    private SearchView        mSearchView;
    private String            mBarcode;


    private Handler           mHandler = new Handler();




    /**
     * Both callbacks call loadData(true), so the loader restarts with the current query.
     */
    final SearchView.OnQueryTextListener onQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            mAdapter.loadData(true);

            if (mSearchView != null) {
                mSearchView.clearFocus();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Each change cancels the pending reload and schedules one 500 ms later, so the query
            // runs only after a pause in typing.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdapter.loadData(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);

            return true;
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_articoli);

        setTitle("Seleziona Articolo");

        mBinder = new cl_DataBinder(this);

        mAdapter = new myAdapter(this, 200, 15, R.layout.list_item_select_articoli);
        mAdapter.registerSwipeRefreshLayout((SwipeRefreshLayout) findViewById(R.id.swRefresh));

        ListView lvNomi =  (ListView)findViewById(R.id.lvNomi);

        lvNomi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Cursor c = mAdapter.getCursor();

                if ((c != null) && (c.moveToPosition(position))) {
                    Intent callingIntent = getIntent();
                    Intent mIntent = new Intent();

                    // The caller's barcode is passed back unchanged; it is null when the calling
                    // intent has no such extra.
                    mBarcode = callingIntent.getStringExtra(EXTRA_BARCODE);

                    mIntent.putExtra(RESULT_CODICE, c.getString(c.getColumnIndexOrThrow("CODICE")));
                    mIntent.putExtra(RESULT_DESCRIZIONE, c.getString(c.getColumnIndexOrThrow("DESCRIZIONE")));
                    mIntent.putExtra(RESULT_BARCODE, mBarcode);


                    // The activity that called Show receives RESULT_OK with the row's CODICE and
                    // DESCRIZIONE under its requestCode.
                    setResult(RESULT_OK, mIntent);

                    finish();
                }
            }
        });

        lvNomi.setAdapter(mAdapter);
        // mSearchView is assigned only after this call, which is why loadMoreData checks it for
        // null; onCreateLoader then falls back to an empty search.
        mAdapter.loadData(false);

        mSearchView = (SearchView) findViewById(R.id.searchNome);

        mSearchView.setIconified(false);

        // On a fresh start the listener is attached here. After recreation, onRestoreInstanceState
        // attaches it once the saved query text is back, so restoring the text does not fire
        // onQueryTextChange.
        if (savedInstanceState == null) {
            mSearchView.setOnQueryTextListener(onQueryListener);
        }
    }

    public static void Show(Activity callingActivity, final int requestCode, String barcode) {
        Intent I = new Intent(callingActivity, SelectArticoliActivity.class);

        I.putExtra(EXTRA_BARCODE, barcode);

        callingActivity.startActivityForResult(I, requestCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mSearchView.setOnQueryTextListener(onQueryListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the loader keyed by this layout id is served.
        if (id != R.layout.activity_select_articoli) {
            throw new RuntimeException("Loader ID not supportred");
        }


        mAdapter.updateSwipeRefershing(true);

        // Case-insensitive match of :COD_ART anywhere in the code or in either description column,
        // for articles with OBSOLETO = 'N'. For example, abc matches the code XABC1.
        String sql =
    "SELECT " +
    " CODICE, DESCRIZIONE " +
         " FROM ARTICOLI" +
         " WHERE OBSOLETO = 'N' AND" +
        	" (UPPER(CODICE_UCASE) LIKE UPPER('%'||:COD_ART||'%') OR" +
        		  " UPPER(DESCRIZIONE_UCASE) LIKE UPPER('%'||:COD_ART||'%') OR" +
        		  " UPPER(DESCR_INT_UCASE) LIKE UPPER('%'||:COD_ART||'%')" +
        	")" +
        	"  ORDER BY CODICE ";

        ContentValues params = mBinder.getContentValues();

        // COD_ART defaults to an empty string, giving '%'||''||'%', which keeps any article whose
        // three columns are not all null.
        params.put("COD_ART", "");

        if (!cl_Utils.isEmpty(args.getString(LOADER_PARAM_COD_ART))) {
            params.put("COD_ART", args.getString(LOADER_PARAM_COD_ART));
        }

        // The param values from mBinder go to cl_DataBinder.buildSql together with the SQL, and
        // the loader runs the resulting statement.
        return new ApolloWSCursorLoader(this, cl_DataBinder.buildSql(sql, params), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == R.layout.activity_select_articoli) {
            mAdapter.updateSwipeRefershing(false);

            // A cursor delivered again only needs a redraw; a new one replaces the adapter's
            // cursor.
            if (data == mAdapter.getCursor()) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.changeCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == R.layout.activity_select_articoli) {
            // Rows stay on screen while the adapter is loading more data.
            if (!(mAdapter.isLoadingMoreData())) {
                mAdapter.changeCursor(null);
            }
        }
    }

    //=== Classi private ===

    private class myAdapter extends ApolloWSCursorAdapter {
        public myAdapter(Context context, int pageSize, int pageMargin, int layout) {
            super(context, pageSize, pageMargin, layout);
        }

        @Override
        public void loadMoreData(Bundle args, boolean reload) {
            // The query text travels in the loader args. It is absent when this runs before
            // onCreate has assigned mSearchView.
            if (mSearchView != null) {
                args.putString(LOADER_PARAM_COD_ART, mSearchView.getQuery().toString());
            }

            if (reload) {
                getSupportLoaderManager().restartLoader(R.layout.activity_select_articoli, args, SelectArticoliActivity.this);
            } else {
                getSupportLoaderManager().initLoader(R.layout.activity_select_articoli, args, SelectArticoliActivity.this);
            }
        }
    }
}
