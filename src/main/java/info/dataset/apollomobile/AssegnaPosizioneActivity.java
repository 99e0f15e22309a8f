/*
 * Looks up an article from a barcode entered in the barcode field and inserts a position row for
 * it into USR$_ART_POSIZIONI. Pressing Enter runs a query that joins ART_BARCODE to ARTICOLI, and
 * the binder either copies the found CODICE and DESCRIZIONE into the bound views or clears them.
 * The Assegna menu item copies the form into the binder and inserts CODICE, POSIZIONE and
 * PREDEFINITA from its values. After a successful insert the barcode, position and checkbox are
 * reset and focus goes back to the barcode field for the next entry.
 */
package info.dataset.apollomobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import info.dataset.apolloapi.app.ApolloOptions;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSRunnable;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.data.cl_DataBinder;

public class AssegnaPosizioneActivity extends AppActivity {

    private EditText fBarcode;
    private Button btAssegna;
    private cl_DataBinder mBinder;

    /**
     * Started with plain startActivity, so no result is sent back to the caller.
     */
    public static void Show(Context context) {
        Intent I = new Intent(context, AssegnaPosizioneActivity.class);
        context.startActivity(I);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assegna_posizione);
        setTitle("Assegna Posizione");
        mBinder = new cl_DataBinder(this);

        fBarcode = (EditText) findViewById(R.id.fld_Barcode);
        // Focus starts on the barcode field so the first input lands there.
        fBarcode.requestFocus();
        // Returning false from the listener lets the EditText still handle the key normally after
        // the lookup starts.
        fBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only the key release is matched, so one Enter press starts one lookup instead of
                // one on down and one on up.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    SearchBarcode();
                return false;
            }
        });

    }

    /**
     * Binds the barcode text as :CODICE and runs the query asynchronously. Because of the LEFT
     * JOIN, a barcode whose article is missing from ARTICOLI still returns one row with null
     * CODICE and DESCRIZIONE; only a barcode absent from ART_BARCODE reaches the not-found branch.
     */
    private void SearchBarcode() {

        ApolloWS WS = new ApolloWS();
        ContentValues CV = new ContentValues();
        CV.put("CODICE", fBarcode.getText().toString());
        String sSql = "SELECT A.CODICE,A.DESCRIZIONE FROM ART_BARCODE BC " +
                "LEFT JOIN ARTICOLI A ON (BC.COD_ART = A.CODICE) " +
                "WHERE BC.BARCODE= :CODICE ";

        WS.executeQueryAsync(cl_DataBinder.buildSql(sSql, CV), new ApolloWSRunnable() {
            @Override
            public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stats) {
                // Only the first row is copied into the bound views.
                if (cursor.moveToFirst())
                    mBinder.readContentByViewTag(cursor);
                else {
                    // Clearing stops an earlier article's CODICE from staying on screen and being
                    // inserted for the new barcode.
                    mBinder.clearContentByViewTag(cursor);
                    cl_Dialogs.ShowMessage(AssegnaPosizioneActivity.this, "Errore",
                            "Articolo non trovato", null);
                }
            }
            @Override
            public void onError(ApolloWSStatistics stat) {
                cl_Dialogs.ShowMessage(AssegnaPosizioneActivity.this, "Errore",
                        stat.getStatusText(), null);
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mnuAssegna = menu.add("Assegna");
        mnuAssegna.setIcon(android.R.drawable.ic_menu_save);
        mnuAssegna.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The item is hidden when ApolloOptions.GestioneScatole() returns true; the option is read
        // once, when the menu is built.
        mnuAssegna.setVisible(!ApolloOptions.GestioneScatole());

        mnuAssegna.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                // Declared final so the success callback below can reset these views after the
                // insert.
                final CheckBox cbScorta = (CheckBox) findViewById(R.id.cbScorta);
                final TextView fPosizione = (TextView) findViewById(R.id.fld_Posizione);

                if(cbScorta.isChecked()){

                }

                // Must run before getContentValues below, so the INSERT gets the CODICE filled in
                // by the last lookup together with the current form values.
                mBinder.writeContentByViewTag();

                ApolloWSExecutor WS =
                        new ApolloWSExecutor(2, R.layout.ws_wait_dialog,
                                AssegnaPosizioneActivity.this, new ApolloWSExecutor.NotifyResult() {
                            @Override
                            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                    cl_Dialogs.ShowMessage(AssegnaPosizioneActivity.this, "Errore",
                                            wsStatistics.getStatusText(), null);
                                } else {
                                    // The form is reset only on success; after an error every
                                    // field keeps its value so the user can retry.
                                    fBarcode.setText("");
                                    fBarcode.requestFocus();
                                    cbScorta.setChecked(false);
                                    fPosizione.setText("");
                                }
                            }
                        });


                // All three parameters are bound from the binder's values; the statement runs only
                // when executeStatementsAsync is called.
                WS.addStatement(
                        cl_DataBinder.buildSql("INSERT INTO USR$_ART_POSIZIONI" +
                                        " (COD_ART,POSIZIONE,PREDEFINITA)" +
                                        "VALUES (:CODICE,:POSIZIONE,:PREDEFINITA)",
                                mBinder.getContentValues()));

                WS.executeStatementsAsync();
                return true;
            }
        });
        return true;
    }

}
