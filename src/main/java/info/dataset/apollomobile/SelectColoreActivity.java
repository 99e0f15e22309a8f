/*
 * Lets the user pick a colour for one article and hands it back to the calling activity as a
 * result. Show packs the article code, row ID and barcode into the launching intent. onCreate
 * reads them back, and it wires the list and starts loading only when an article code is present.
 * Loading goes through the LoaderManager, with the layout ID used as the loader ID: the adapter's
 * loadMoreData starts or restarts that loader, onCreateLoader builds the web-service query, and
 * onLoadFinished hands the cursor to the adapter. Tapping a row sets RESULT_OK with the colour,
 * article, row ID and barcode, then finishes the activity.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWSCursorAdapter;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

public class SelectColoreActivity extends AppActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Extra keys carry the class name as prefix, so they stay distinct from extras used by other
     * activities.
     */
    public static final String EXTRA_COD_ART    = SelectColoreActivity.class.getName() + ".CodArt";
    public static final String EXTRA_ID_RIGO    = SelectColoreActivity.class.getName() + ".IDRigo";
    public static final String EXTRA_BARCODE    = SelectColoreActivity.class.getName() + ".Barcode";

    /**
     * Result keys differ from the input keys (RCodArt, RIDRigo, RBarcode), so a caller must read
     * the RESULT_ constants, not the EXTRA_ ones.
     */
    public static final String RESULT_COLORE    = SelectColoreActivity.class.getName() + ".Colore";
    public static final String RESULT_COD_ART   = SelectColoreActivity.class.getName() + ".RCodArt";
    public static final String RESULT_ID_RIGO   = SelectColoreActivity.class.getName() + ".RIDRigo";
    public static final String RESULT_BARCODE   = SelectColoreActivity.class.getName() + ".RBarcode";

    /**
     * Request code for AddColoreActivity; onActivityResult reloads the list only for this code
     * together with RESULT_OK.
     */
    private static final int REQUEST_ADD_COLORE = 1;

    private cl_DataBinder mBinder;

    private String          mCodArt;
    /**
     * Defaults to 0 when the extra is missing; like mBarcode, it plays no part in the query and is
     * only echoed back in the result.
     */
    private int             mIDRigo;
    private String          mBarcode;

    private myAdapter mAdapter;

    private FloatingActionButton btAddColore;

    public static void Show(Activity callingActivity, int requestCode, String cod_art, int IDRigo, String barcode){
        Intent I = new Intent(callingActivity, SelectColoreActivity.class);
        I.putExtra(EXTRA_COD_ART, cod_art);
        I.putExtra(EXTRA_ID_RIGO, IDRigo);
        I.putExtra(EXTRA_BARCODE, barcode);
        callingActivity.startActivityForResult(I, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Lista " + ApolloConfiguration.getLabelColori());

        setContentView(R.layout.activity_select_colore);

        Intent callingIntent = getIntent();

        btAddColore = (FloatingActionButton) findViewById(R.id.btAddColore);
        // The add button shows only when the configuration allows creating colours; its click
        // handler is still attached below either way.
        if (!AppConfiguration.getCreaColore()) {
            btAddColore.setVisibility(View.GONE);
        }

        if (callingIntent != null) {
            mCodArt     = callingIntent.getStringExtra(EXTRA_COD_ART);
            mIDRigo     = callingIntent.getIntExtra(EXTRA_ID_RIGO, 0);
            mBarcode    = callingIntent.getStringExtra(EXTRA_BARCODE);
        }

        // Without an article code no binder, adapter or list listener is created, and the error
        // branch closes the activity.
        if (!cl_Utils.isEmpty(mCodArt)) {
            mBinder = new cl_DataBinder(this);

            ContentValues values = new ContentValues();
            values.put("COD_ART", mCodArt);
            mBinder.readContentByViewTag(values);

            mAdapter = new myAdapter(this, 200, 15, R.layout.list_item_select_colore);

            mAdapter.registerSwipeRefreshLayout((SwipeRefreshLayout) findViewById(R.id.swRefresh));

            ListView lvColori = (ListView) findViewById(R.id.lvColori);

            lvColori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Cursor c = mAdapter.getCursor();

                    // moveToPosition fails for a position outside the loaded rows, so such a tap
                    // is ignored and no result is set.
                    if (c != null && c.moveToPosition(position)) {
                        Intent mIntent = new Intent();
                        mIntent.putExtra(RESULT_COLORE, c.getString(c.getColumnIndexOrThrow("COLORE")));
                        // The returned article code is read back from the fArticolo view, not
                        // taken from mCodArt.
                        mIntent.putExtra(RESULT_COD_ART, cl_DataBinder.getViewAsString(findViewById(R.id.fArticolo)));
                        mIntent.putExtra(RESULT_ID_RIGO, mIDRigo);
                        mIntent.putExtra(RESULT_BARCODE, mBarcode);
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                }
            });

            lvColori.setAdapter(mAdapter);

            registerForContextMenu(lvColori);

            mAdapter.loadData(false);
        } else {
            // The dialog's button finishes the activity, so the caller gets back no result data.
            cl_Dialogs.ShowMessage(this, "Errore", "Il codice Articolo non è stato specificato", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        btAddColore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new colour is created for the article shown in fArticolo; its outcome comes
                // back through onActivityResult.
                AddColoreActivity.Show(SelectColoreActivity.this, REQUEST_ADD_COLORE, cl_DataBinder.getViewAsString(findViewById(R.id.fArticolo)));
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_ADD_COLORE) && (resultCode == RESULT_OK)) {
            // Reloading with true restarts the loader, so the query runs again and the new colour
            // appears in the list.
            mAdapter.loadData(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader ID is the layout resource ID; any other ID is rejected with a
        // RuntimeException.
        if (id == R.layout.activity_select_colore) {
            // The refresh indicator is switched on here and off again in onLoadFinished.
            mAdapter.updateSwipeRefershing(true);

            // Lists only the article's colours whose OBSOLETO is 'N', sorted by COLORE; buildSql
            // fills the named placeholder :COD_ART from params.
            String sql = "SELECT " +
                    " COLORE " +
                    "FROM ART_COLORI " +
                    "WHERE OBSOLETO = 'N' and COD_ART = :COD_ART " +
                    "ORDER BY COLORE " ;

            ContentValues params = new ContentValues();
            params.put("COD_ART", mCodArt);

            return new ApolloWSCursorLoader(this, cl_DataBinder.buildSql(sql, params), args);
        } else {
            throw new RuntimeException("Loader ID not supportred");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == R.layout.activity_select_colore) {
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
        if (loader.getId() == R.layout.activity_select_colore) {
            // The cursor is detached only when the adapter reports no paging load in progress, so
            // rows already shown stay bound while more are fetched.
            if (!mAdapter.isLoadingMoreData()) {
                mAdapter.changeCursor(null);
            }
        }
    }

    /**
     * Paging adapter whose only override maps load requests onto this activity's single loader.
     */
    private class myAdapter extends ApolloWSCursorAdapter {

        public myAdapter(Context context, int pageSize, int pageMargin, int layout) {
            super(context, pageSize, pageMargin, layout);
        }

        @Override
        public void loadMoreData(Bundle args, boolean reload) {
            // restartLoader discards the loader's data and calls onCreateLoader again; initLoader
            // reuses a loader with this ID and creates one only if none exists.
            if (reload) {
                getSupportLoaderManager().restartLoader(R.layout.activity_select_colore, args, SelectColoreActivity.this);
            } else {
                getSupportLoaderManager().initLoader(R.layout.activity_select_colore, args, SelectColoreActivity.this);
            }
        }
    }

}
