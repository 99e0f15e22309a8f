/*
 * Lists the boxes of one packing list that still have no BARCODE_APOLLO, and lets the user filter
 * them by box number, print a barcode label for a box and load the whole list through a stored
 * procedure. The list id arrives in the intent extra that Show sets. The search field drives a
 * delayed reload through myAdapter, whose loadMoreData starts the loader that onCreateLoader and
 * onLoadFinished serve. Tapping a row runs a database function through ApolloWSExecutor, hands the
 * returned barcode to mMonitor for printing and clears the search text, which in turn reloads the
 * list.
 */
package info.dataset.apollomobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSCursorAdapter;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;

import java.util.ArrayList;

public class PackingListActivity extends AppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent key prefixed with the class name so it stays distinct from extras keyed by other
     * classes.
     */
    public final static String  EXTRA_ID_PACKING_LIST   = PackingListActivity.class.getName() + '.' + "IdPackingList";

    private myAdapter        mAdapter;
    /**
     * Used only to delay search reloads, so removeCallbacksAndMessages(null) in the text watcher
     * clears only reloads that are still pending.
     */
    private Handler          mHandler       = new Handler();
    private EditText         fCerca;
    /**
     * Id of the packing list shown. It stays 0 when the intent carries no extra, and it is
     * concatenated into both the list query and the load procedure call.
     */
    private int              mIDPackingList;
    /**
     * Fragment found in the layout by R.id.MonitorBilance; its hasPrinter and printLabelAsync
     * handle label printing.
     */
    private Fragment_Stampanti_Bilance mMonitor;


    /**
     * Entry point for callers: starts this activity for the given packing list id.
     */
    public static void Show(Context context, int IDPackingList) {
        Intent I = new Intent(context, PackingListActivity.class);
        I.putExtra(EXTRA_ID_PACKING_LIST, IDPackingList);
        context.startActivity(I);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Importa Packing List");

        setContentView(R.layout.activity_packing_list);

        Intent callingIntent = getIntent();

        if (callingIntent != null) {
            // A missing extra gives 0.
            mIDPackingList = callingIntent.getIntExtra(EXTRA_ID_PACKING_LIST, 0);
        }

        fCerca = (EditText) findViewById(R.id.fNumeroScatola);

        fCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending reload and schedules a new one 1000 ms later,
                // so typing 123 quickly runs one query, one second after the last digit.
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
                }, 1000);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // Looked up through the platform fragment manager, while the list loader uses the support
        // loader manager.
        mMonitor = (Fragment_Stampanti_Bilance) getFragmentManager().findFragmentById(R.id.MonitorBilance);

        // The values 200 and 15 and the row layout go to ApolloWSCursorAdapter, which requests
        // data through loadMoreData.
        mAdapter = new myAdapter(PackingListActivity.this, 200, 15, R.layout.list_item_lista_scatole_pl);
        mAdapter.registerSwipeRefreshLayout((SwipeRefreshLayout) this.findViewById(R.id.swRefresh));

        ListView lvResults = (ListView) findViewById(R.id.lvPackingList);

        lvResults.setAdapter(mAdapter);
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The printer check comes first, so no barcode is created on the server unless a
                // label can be printed for it.
                if (mMonitor.hasPrinter()) {
                    Cursor c = mAdapter.getCursor();

                    if (c.moveToPosition(position)) {
                        // Row id kept in a final local so the background runnable can still use it
                        // after the cursor moves.
                        final int IDRigoPackingList = c.getInt(c.getColumnIndexOrThrow("ID"));

                        ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, PackingListActivity.this, new ApolloWSExecutor.NotifyResult() {
                            @Override
                            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {


                                // Runs on completion. Any status other than Success shows the
                                // server's status text and prints nothing.
                                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                    cl_Dialogs.ShowMessage(PackingListActivity.this, "Errore", wsStatistics.getStatusText(), null);
                                } else {
                                    // The function's result cursor comes through Tag, which Run
                                    // sets below; its first row holds the BARCODE column that gets
                                    // printed.
                                    Cursor c = (Cursor) wsStatistics.Tag;

                                    c.moveToFirst();
                                    // Clearing the search fires the text watcher, so the list
                                    // reloads a second later, and boxes that now have
                                    // BARCODE_APOLLO set no longer match the query.
                                    fCerca.setText("");

                                    mMonitor.printLabelAsync(c.getString(c.getColumnIndexOrThrow("BARCODE")), null);

                                    cl_Dialogs.ShowMessage(PackingListActivity.this, "Salvataggio", "Scatola generata correttamente", null);
                                }

                            }
                        });
                        WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
                            @Override
                            public void Run(ApolloWS WS) {

                                // Parameter order matters: the packing list row id comes first,
                                // then the terminal id from AppConfiguration.
                                ArrayList<Object> params = new ArrayList<>();
                                params.add(IDRigoPackingList);
                                params.add(AppConfiguration.getTermID());

                                ApolloWSCursor c = WS.executeFunction("USR$_CREA_BARCODE_PL", params);

                                // Storing the cursor in the statistics Tag is how the result
                                // reaches onWSStatusResult.
                                WS.getStatistics().Tag = c;
                            }


                        });

                    }
                } else {
                    cl_Dialogs.ShowMessage(PackingListActivity.this, "Attenzione", "Non è stata selezionata la stampante.",  null);
                }
            }
        });

        mAdapter.loadData(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean Result = super.onCreateOptionsMenu(menu);

        { /* ------ Pulisce il campo di ricerca
          ------ */
            MenuItem mnuClearSearch = menu.add("Pulisci");
            mnuClearSearch.setIcon(android.R.drawable.ic_menu_edit);
            // Always shown in the action bar. Clearing the text goes through the text watcher and
            // reloads the unfiltered list after the delay.
            mnuClearSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            mnuClearSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    fCerca.setText("");
                    return true;
                }

            });
        }

        { /* ------ Genera il carico della packing list
          ------ */
            MenuItem mnuSalvaLista = menu.add("Genera Carico");
            mnuSalvaLista.setIcon(android.R.drawable.ic_menu_save);
            mnuSalvaLista.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mnuSalvaLista.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Runs the load procedure for the whole packing list, then closes the activity
                    // once the user confirms the success dialog.
                    ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, PackingListActivity.this, new ApolloWSExecutor.NotifyResult() {
                        @Override
                        public void onWSStatusResult(ApolloWSStatistics wsStatistics) {

                            if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                cl_Dialogs.ShowMessage(PackingListActivity.this, "Errore", wsStatistics.getStatusText(), null);
                            } else {
                                cl_Dialogs.ShowMessage(PackingListActivity.this, "Salvataggio", "Carico effettuato correttamente", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Finishing only from the dialog's button keeps the
                                        // success message on screen until the user acknowledges
                                        // it.
                                        finish();
                                    }
                                });
                            }
                        }
                    });

                    ArrayList<Object> values = new ArrayList<Object>();
                    values.add(AppConfiguration.getTermID());

                    WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
                        @Override
                        public void Run(ApolloWS WS) {
                            // mIDPackingList is an int, so concatenating it produces a plain
                            // numeric argument in the statement.
                            WS.executeStatement("EXECUTE PROCEDURE USR$_CARICA_PACKING_LIST(" + mIDPackingList + ")");

                        }
                    });


                    return true;
                }

            });

        }




        return Result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The layout resource id doubles as the loader id; any other id throws.
        if (id == R.layout.activity_packing_list) {
            mAdapter.updateSwipeRefershing(true);

            String sWhere = "";

            // Selects rows of this list that have no BARCODE_APOLLO and whose N_SCATOLA ends with
            // the search text, since the pattern has only a leading %. Typing 12 gives LIKE '%12',
            // which matches 0012 and 512 but not 120. sWhere is empty and adds nothing.
            String sql =
                 "SELECT\n"
               + "  *\n"
               + "FROM\n"
               + "  USR$_PACKING_LIST_RIGHE\n"
               +  "WHERE\n" + "  " + "ID_PACKING_LIST = "+ mIDPackingList + '\n' + "  AND "
               + "BARCODE_APOLLO IS NULL\n"
               + "  AND N_SCATOLA LIKE "+cl_Utils.QuotedStr("%"+fCerca.getText().toString()) + '\n'
               + sWhere
               + "ORDER BY\n"
               + "  N_SCATOLA";

            // The query runs inside ApolloWSCursorLoader; the args from loadMoreData are passed
            // through.
            return new ApolloWSCursorLoader(this, sql, args);

        } else {
            throw new RuntimeException("Loader ID not supported");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == R.layout.activity_packing_list) {
            // Stops the refresh indicator that onCreateLoader started.
            mAdapter.updateSwipeRefershing(false);

            // The caret is moved to the end after each load, so typing goes on after the text.
            fCerca.setSelection(fCerca.getText().length());

            // A loader may deliver the same cursor again, and then only the views are refreshed;
            // otherwise the adapter switches to the new cursor.
            if (data == mAdapter.getCursor()) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.changeCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (loader.getId() == R.layout.activity_packing_list) {
            // While the adapter is loading more data the current cursor is kept, so rows already
            // on screen do not vanish.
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
            // With reload true, restartLoader makes onCreateLoader rebuild the query with the
            // current search text. Otherwise initLoader reuses an existing loader and its data.
            if (reload) {
                getSupportLoaderManager().restartLoader(R.layout.activity_packing_list, args, PackingListActivity.this);
            } else {
                getSupportLoaderManager().initLoader(R.layout.activity_packing_list, args, PackingListActivity.this);
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cursor cursor = getCursor();

            // The cursor is positioned before the view is built so that bindViewsByTag reads this
            // position's row.
            cursor.moveToPosition(position);

            View Result = super.getView(position, convertView, parent);

            ((ApolloWSCursor) cursor).bindViewsByTag(Result);

            return Result;
        }

    }
}
