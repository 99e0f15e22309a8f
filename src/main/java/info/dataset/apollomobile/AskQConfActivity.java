/*
 * Sets the Q_CONFEZIONE column of the ART_BARCODE row whose barcode is passed in through Show.
 * Tapping Salva reads the text of the quantity field, puts it with the barcode into a
 * ContentValues, binds both into one UPDATE and runs it asynchronously. On success the screen
 * returns RESULT_OK and finishes; otherwise it shows the service error text and stays open.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.data.cl_DataBinder;

public class AskQConfActivity extends AppActivity {

    /**
     * Static copy of the barcode set by Show, taken again from the intent extra in onCreate, so a
     * screen restored after the process was killed updates the same barcode.
     */
    public static String bcode;

    /**
     * Key for the barcode extra; Show writes it and onCreate reads it back.
     */
    public static final String EXTRA_BARCODE = AskQConfActivity.class.getName() + ".Barcode";

    private cl_DataBinder mBinder;

    public static void Show(Activity callingActivity,int requestCode,String Barcode) {
        Intent I = new Intent(callingActivity, AskQConfActivity.class);
        // Sets the static copy before the activity starts, in addition to the extra that onCreate
        // reads.
        bcode=Barcode;
        I.putExtra(EXTRA_BARCODE, Barcode);
        callingActivity.startActivityForResult(I, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_qconf);
        setTitle("Quantità Confezione");
        // Replaces the static copy with the extra's value; getStringExtra gives null when the
        // extra is absent.
        bcode = getIntent().getStringExtra(EXTRA_BARCODE);
        mBinder = new cl_DataBinder(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mnuSalva = menu.add("Salva");
        mnuSalva.setIcon(android.R.drawable.ic_menu_save);
        mnuSalva.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mnuSalva.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                // The binder's content values are not used below; the UPDATE takes both of its
                // parameters from the values built next.
                mBinder.writeContentByViewTag();

                ContentValues values = new ContentValues();
                values.put("BARCODE", bcode);

                // The quantity is put as the field's raw text, so an empty field puts an empty
                // string rather than a number.
                EditText fquantita=(EditText) findViewById(R.id.fld_qConf);
                values.put("QUANTITA", fquantita.getText().toString());

                ApolloWSExecutor WS =
                        new ApolloWSExecutor(2, R.layout.ws_wait_dialog,
                                AskQConfActivity.this, new ApolloWSExecutor.NotifyResult() {
                            @Override
                            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                                // On failure nothing is reset, so the user can correct the
                                // quantity and save again.
                                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                    cl_Dialogs.ShowMessage(AskQConfActivity.this,
                                            "Errore", wsStatistics.getStatusText(), null);
                                } else {
                                    Intent mIntent = new Intent();
                                    setResult(RESULT_OK, mIntent);
                                    finish();
                                }
                            }
                        });

                // buildSql fills :QUANTITA and :BARCODE from values; the statement runs only when
                // executeStatementsAsync is called.
                WS.addStatement(
                        cl_DataBinder.buildSql("UPDATE ART_BARCODE SET Q_CONFEZIONE = :QUANTITA " +
                                        "WHERE BARCODE = :BARCODE",
                                values));

                // Returns at once; finish happens only in the success branch of the callback
                // above.
                WS.executeStatementsAsync();
                return true;
            }
        });
        return true;
    }

}
