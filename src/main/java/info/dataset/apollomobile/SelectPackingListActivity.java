/*
 * Lets the user pick a packing list that still has rows with no ID_MOVIMENTO_CARICO, and returns
 * that list's numeric ID as RESULT_ID. The list loads through the LoaderManager, with the layout
 * ID used as the loader ID. There is no search, no query parameter and no swipe refresh; the
 * cursor comes from one fixed query handed to the adapter in onLoadFinished.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import info.dataset.apolloapi.data.ApolloWSCursorAdapter;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;

public class SelectPackingListActivity extends AppActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Carries the chosen ID as an int, read from the ID column with getInt.
     */
    public static final String RESULT_ID            = SelectPackingListActivity.class.getName() + ".Id";

    private myAdapter           mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_packinglist);

        setTitle("Seleziona Packing List");

        // Rows use the article list item layout; the two numbers go to the paging adapter as page
        // size and page margin.
        mAdapter = new myAdapter(this, 200, 15, R.layout.list_item_select_articoli);

        ListView lvPackingList = (ListView) findViewById(R.id.lvPackingList);

        lvPackingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = mAdapter.getCursor();

                // A tap on a position the cursor cannot reach is ignored, and the activity stays
                // open.
                if (c != null && c.moveToPosition(position)) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra(RESULT_ID, c.getInt(c.getColumnIndexOrThrow("ID")));
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        });

        lvPackingList.setAdapter(mAdapter);

        // The only load this screen requests; nothing in it asks for a reload.
        mAdapter.loadData(false);
    }

    /**
     * The caller gets RESULT_ID back under its own requestCode; leaving with Back gives
     * RESULT_CANCELED and no data.
     */
    public static void Show(Activity callingActivity, int requestCode) {
        Intent I = new Intent(callingActivity, SelectPackingListActivity.class);
        callingActivity.startActivityForResult(I, requestCode);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == R.layout.activity_select_packinglist) {
            // Starts from packing list rows with a null ID_MOVIMENTO_CARICO and joins each to its
            // header. DISTINCT then collapses several open rows of one list, so three such rows of
            // list 7 give a single line for list 7.
            String sql =
                    "SELECT DISTINCT \n" +
                    "  P.ID,\n" +
                    "  P.DATA,\n" +
                    "  P.DESCRIZIONE\n" +
                    "FROM\n" +
                    "  USR$_PACKING_LIST_RIGHE PR\n" +
                    "  LEFT JOIN USR$_PACKING_LIST P ON (P.ID = PR.ID_PACKING_LIST)\n" +
                    "WHERE\n" +
                    "  PR.ID_MOVIMENTO_CARICO IS NULL " ;

            // The query has no placeholders, so it is passed as is, without buildSql.
            return new ApolloWSCursorLoader(this, sql, args);
        } else {
            throw new RuntimeException("Loader ID not supportred");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == R.layout.activity_select_packinglist) {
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
        if (loader.getId() == R.layout.activity_select_packinglist) {
            // The cursor is cleared only when the adapter reports no paging load in progress.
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
            // restartLoader runs the query again; initLoader reuses an existing loader with this
            // ID.
            if (reload) {
                getSupportLoaderManager().restartLoader(R.layout.activity_select_packinglist, args, SelectPackingListActivity.this);
            } else {
                getSupportLoaderManager().initLoader(R.layout.activity_select_packinglist, args, SelectPackingListActivity.this);
            }
        }
    }

}
