/*
 * Shows the box barcode readings taken on this terminal for one article, colour and lot, and lets
 * the user delete a box, cut it into a new one, or reprint its label. Show passes the filter as
 * intent extras, and onCreate normalises them and starts the first page load. The adapter's
 * loadMoreData routes each load through the loader manager, always under the layout id, to
 * onCreateLoader, which builds the remote SQL; onLoadFinished then hands the cursor back to the
 * adapter. The cut action stores the row id in mIdTaglio, and onActivityResult uses it after
 * NuovaScatolaActivity returns.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursorAdapter;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

public class ListaScatoleActivity extends AppActivity  implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra keys that onCreate reads back; Show writes them under the same keys, so callers
     * should start this screen through Show.
     */
    public static final String EXTRA_COD_ART    = SelectColoreActivity.class.getName() + ".CodArt";
    public static final String EXTRA_COLORE     = SelectColoreActivity.class.getName() + ".Colore";
    public static final String EXTRA_PARTITA    = SelectColoreActivity.class.getName() + ".Partita";

    /**
     * Matched in onActivityResult to recognise the return from NuovaScatolaActivity opened by the
     * cut action.
     */
    private static final int REQUEST_NUOVA_SCATOLA = 1;

    /**
     * Binds view contents by tag: onCreate pushes the filter values into it, and onCreateLoader
     * reads its content values as the base of the query parameters.
     */
    private cl_DataBinder mBinder;
    /**
     * Filter fields, set once in onCreate, where empty extras become null; onCreateLoader reads
     * them again on every load.
     */
    String mCodArt;
    String mColore;
    String mPartita;
    // ID of the reading whose box is being cut, deleted once the new box is read
    int mIdTaglio;

    /**
     * Paging adapter whose loadMoreData callback drives the loader in this activity.
     */
    private myAdapter mAdapter;

    /**
     * Printer and scale monitor fragment taken from the layout, used by the reprint action.
     */
    private Fragment_Stampanti_Bilance mMonitor;

    /**
     * Starts the list for a result; the caller receives RESULT_OK after any successful delete from
     * the context menu.
     */
    public static void Show(Activity callingActivity, int requestCode, String cod_art, String colore, String partita)
    {
        Intent intent = new Intent(callingActivity, ListaScatoleActivity.class);

        intent.putExtra(EXTRA_COD_ART, cod_art);
        intent.putExtra(EXTRA_COLORE, colore);
        intent.putExtra(EXTRA_PARTITA, partita);

        callingActivity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate, so the base activity already sees it.
        setTitle("Lista Scatole");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_scatole);
        mBinder = new cl_DataBinder(this);

        Intent callingIntent = getIntent();
        if (callingIntent != null) {

            // A missing or empty extra becomes null, so a blank colour or lot is treated the same
            // as no value when it is bound into the query.
            if(cl_Utils.isEmpty(mCodArt = callingIntent.getStringExtra(EXTRA_COD_ART )))
                mCodArt = null;
            if(cl_Utils.isEmpty(mColore = callingIntent.getStringExtra(EXTRA_COLORE )))
                mColore = null;
            if(cl_Utils.isEmpty(mPartita = callingIntent.getStringExtra(EXTRA_PARTITA )))
                mPartita = null;

            // Hands the three filter values to the binder under the same column names the query
            // uses.
            ContentValues values = new ContentValues();
            values.put("COD_ART",mCodArt);
            values.put("COLORE",mColore);
            values.put("PARTITA",mPartita);
            mBinder.readContentByViewTag(values);
        }

        mMonitor = (Fragment_Stampanti_Bilance) getFragmentManager().findFragmentById(R.id.MonitorBilance);

        // Passes 200 as the pageSize and 15 as the pageMargin parameters of the adapter
        // constructor, with one row layout per box.
        mAdapter = new myAdapter(this,200,15,R.layout.list_item_lista_scatole);
        // The adapter owns the swipe-to-refresh widget; the loader callbacks switch its spinner on
        // in onCreateLoader and off in onLoadFinished.
        mAdapter.registerSwipeRefreshLayout((SwipeRefreshLayout)findViewById(R.id.swRefresh));
        ListView lvScatole = findViewById(R.id.lvScatole);

        lvScatole.setAdapter(mAdapter);
        // Without this registration a long press would never reach onCreateContextMenu.
        registerForContextMenu(lvScatole);

        // reload=false goes to initLoader, so a recreated activity reattaches to an existing
        // loader instead of querying again.
        mAdapter.loadData(false);
    }


    /**
     * Builds three actions for the pressed row. The row id and barcodes are read from the cursor
     * when the menu opens, and the handlers capture them, so each action works on that row even if
     * the list reloads before the click.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ListView lwItems = (ListView) findViewById(R.id.lvScatole);
        if (lwItems != null) {
            if (v == lwItems) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                Cursor c = mAdapter.getCursor();
                if (c != null) {
                    // If the cursor cannot reach the pressed position, no menu items are added.
                    if (c.moveToPosition(info.position)) {
                        int id         = c.getInt(c.getColumnIndexOrThrow("ID"));
                        final String barCode        = c.getString(c.getColumnIndexOrThrow("BARCODE"));
                        final String barCodeDest    = c.getString(c.getColumnIndexOrThrow("BARCODE_DESTINAZIONE"));

                        MenuItem mDelete = menu.add("Elimina");
                        mDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Runs the delete on the web service behind a wait dialog; the
                                // callback either shows the error text or reports success.
                                ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaScatoleActivity.this, new ApolloWSExecutor.NotifyResult() {
                                    @Override
                                    public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                                        if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                            cl_Dialogs.ShowMessage(ListaScatoleActivity.this, "Errore", wsStatistics.getStatusText(), null);
                                        }
                                        else {
                                            // Marks the result as changed for the caller but keeps
                                            // the screen open; loadData(true) restarts the loader
                                            // so the deleted row disappears.
                                            Intent mIntent = new Intent();
                                            setResult(Activity.RESULT_OK, mIntent);
                                            mAdapter.loadData(true);
                                        }
                                    }
                                });

                                // The id is bound by name through buildSql rather than
                                // concatenated into the statement.
                                ContentValues values = new ContentValues();
                                values.put("ID",id);
                                WS.addStatement( cl_DataBinder.buildSql("DELETE FROM LETTURE_BARCODE WHERE ID = :ID",values));
                                WS.executeStatementsAsync();
                                return true;
                            }
                        });

                        MenuItem mTaglia = menu.add("Taglia scatola");
                        mTaglia.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Remembered for onActivityResult, which deletes this reading once
                                // the new box has been read.
                                mIdTaglio = id;
                                // Opens the new-box screen with this row's barcode and destination
                                // barcode; the answer comes back with REQUEST_NUOVA_SCATOLA.
                                NuovaScatolaActivity.Show(ListaScatoleActivity.this,REQUEST_NUOVA_SCATOLA,barCode,barCodeDest);
                                return true;
                            }
                        });

                        MenuItem mRistampa = menu.add("Ristampa etichetta");
                        mRistampa.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Reprints the label for this row's barcode through the monitor
                                // fragment.
                                mMonitor.printLabelAsync(barCode, null);
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }



    /**************************************************************************************
     *
     * Creazione del loader della lista scatole
     *
     **************************************************************************************/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is the layout resource id, the same one loadMoreData passes and the other
        // two callbacks check.
        if(id == R.layout.activity_lista_scatole) {
            mAdapter.updateSwipeRefershing(true);
            // PLORDO is the gross weight: residual quantity, plus box tare, plus pack tare times
            // remaining packs, with a missing tare or count counted as 0. For example, 10 + 0.5 +
            // 0.02 × 25 = 11.0, while a null Q_RESIDUA gives a null PLORDO. Although ART_BARCODE
            // is LEFT JOINed, the WHERE conditions on BC.COD_ART drop readings with no barcode
            // row. IS NOT DISTINCT FROM lets a null colour or lot match rows where that column is
            // null. The newest readings come first.
            String sql = "SELECT\n" +
                    "  L.ID,\n" +
                    "  L.BARCODE,\n" +
                    "  BC.BARCODE_DESTINAZIONE,\n" +
                    "  BC.Q_RESIDUA,\n" +
                    "  BC.TARA_SCATOLA,\n" +
                    "  BC.TARA_CONFEZIONE,\n" +
                    "  BC.N_CONF_RESIDUE,\n" +
                    "  BC.SERIE_SCATOLA,\n" +
                    "  (BC.Q_RESIDUA + COALESCE(BC.TARA_SCATOLA,0) +(COALESCE(TARA_CONFEZIONE,0)*COALESCE(N_CONF_RESIDUE,0))) AS PLORDO,\n" +
                    "  COALESCE(BC.SERIE_SCATOLA,'') || BC.NUMERO_SCATOLA AS SERIE_NUMERO\n" +
                    "FROM LETTURE_BARCODE L \n" +
                    "  LEFT JOIN ART_BARCODE BC ON BC.BARCODE = L.BARCODE \n" +
                    "  LEFT JOIN ARTICOLI A ON (BC.COD_ART = A.CODICE) \n" +
                    "  LEFT JOIN ART_COLORI COL ON (BC.COD_ART = COL.COD_ART AND BC.COLORE = COL.COLORE) \n" +
                    "  LEFT JOIN CODIVA C ON C.CODICE = A.COD_IVA \n" +
                    "WHERE\n" +
                    "  L.QUANTITA > 0\n" +
                    "  AND L.ID_LISTA IS NULL AND PROVVISORIO IN ('S','X')\n" +
                    "  AND ID_TERM = :ID_TERM\n" +
                    "  AND BC.COD_ART = :COD_ART\n" +
                    "  AND BC.COLORE IS NOT DISTINCT FROM :COLORE\n" +
                    "  AND BC.PARTITA IS NOT DISTINCT FROM :PARTITA\n" +
                    "ORDER BY\n" +
                    "  L.DATA DESC";
            // Reads the views into the binder first, then overwrites the filter keys with the
            // fields, so the query always uses the intent's filter and this terminal's id.
            mBinder.writeContentByViewTag();
            ContentValues params = mBinder.getContentValues();
            params.put("ID_TERM", AppConfiguration.getTermID());
            params.put("COD_ART", mCodArt);
            params.put("COLORE", mColore);
            params.put("PARTITA", mPartita);

            // The adapter's args are forwarded unchanged to the loader along with the bound SQL.
            return new ApolloWSCursorLoader(this, cl_DataBinder.buildSql(sql,params) , args);
        }
        // Any other id cannot come from this activity, so it fails loudly.
        throw new RuntimeException("Loader ID not supportred");
    }

    /**************************************************************************************
     *
     * Associazione del risultato del loader all'addapter
     *
     **************************************************************************************/
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == R.layout.activity_lista_scatole) {
            mAdapter.updateSwipeRefershing(false);
            // When the loader delivers the cursor already shown, only a refresh notice is needed;
            // otherwise the adapter switches to the new cursor.
            if(data == mAdapter.getCursor())
                mAdapter.notifyDataSetChanged();
            else
                mAdapter.changeCursor(data);
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == R.layout.activity_lista_scatole) {
            // While a further page is loading, the current cursor is kept so the rows already
            // shown stay visible.
            if(!mAdapter.isLoadingMoreData())
                mAdapter.changeCursor(null);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the new-box screen does anything; a cancel leaves the list
        // unchanged.
        if (requestCode == REQUEST_NUOVA_SCATOLA) {
            if (resultCode == Activity.RESULT_OK) {

                ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaScatoleActivity.this, new ApolloWSExecutor.NotifyResult() {
                    @Override
                    public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                        if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success)
                            cl_Dialogs.ShowMessage(ListaScatoleActivity.this, "Errore", wsStatistics.getStatusText(), null);
                        else
                            mAdapter.loadData(true);
                    }
                });

                // The second statement deletes the reading of the row that was cut, so the
                // original box reading is removed only after the new barcode has been inserted by
                // the procedure.
                ContentValues values = new ContentValues();
                // A single set of values serves both statements; each statement binds only the
                // names it contains, and option 510 is passed as OPT_SCATOLE.
                values.put("TERMID", AppConfiguration.getTermID());
                // The new barcode comes back from NuovaScatolaActivity under its result key.
                values.put("BARCODE", data.getStringExtra(NuovaScatolaActivity.RESULT_NEW_BARCODE));
                values.put("USERNAME", ApolloConfiguration.getWSUserName());
                values.put("OPT_SCATOLE", ApolloConfiguration.getApolloOption(510));
                values.put("ID", mIdTaglio);

                WS.addStatement(cl_DataBinder.buildSql("EXECUTE PROCEDURE INSERT_LETTURE_BARCODE(:BARCODE,:TERMID,:USERNAME,NULL,1,'S',:OPT_SCATOLE)", values));
                WS.addStatement(cl_DataBinder.buildSql("DELETE FROM LETTURE_BARCODE WHERE ID = :ID", values));
                // Both statements go in one asynchronous call; the list reloads only if the whole
                // call reports success.
                WS.executeStatementsAsync();

            }
        }
    }



    /**
     * Bridges the base adapter's paging requests to this activity's loader.
     */
    private class myAdapter extends ApolloWSCursorAdapter{

        public myAdapter(Context context, int pageSize, int pageMargin, int layout) {
            super(context, pageSize, pageMargin, layout);
        }
        @Override
        public void loadMoreData(Bundle args, boolean reload) {
            // A reload restarts the loader so the query runs again; otherwise initLoader reuses
            // the running loader and its last result.
            if(reload)
                getSupportLoaderManager().restartLoader(R.layout.activity_lista_scatole, args, ListaScatoleActivity.this);
            else
                getSupportLoaderManager().initLoader(R.layout.activity_lista_scatole, args, ListaScatoleActivity.this);
        }
    }

}
