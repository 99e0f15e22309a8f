/*
 * Lets the user change the quantity of one LETTURE_BARCODE row. Show stores the row id and starts
 * the screen for a result; onCreate takes the id again from the intent. The Save menu item sends
 * an UPDATE through the web service. On success it returns RESULT_OK and closes; on failure it
 * shows the error and stays open for another try.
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

public class ModificaQuantitaActivity extends AppActivity {
    /**
     * The row id is also kept in a static field, which the save handler reads; Show sets it and
     * onCreate takes it again from the intent extra, so a restored screen keeps its row.
     */
    public static int IDR;
    /**
     * Intent key for the row id, written by Show and read in onCreate.
     */
    public static final String EXTRA_IDRIGO = SelectColoreActivity.class.getName()+".IdRigo";
    private cl_DataBinder mBinder;

    /**
     * The caller receives RESULT_OK only after the update succeeds.
     */
    public static void Show(Activity callingActivity, int requestCode,int IdRigo)
    {
        Intent intent = new Intent(callingActivity, ModificaQuantitaActivity.class);
        IDR=IdRigo;
        intent.putExtra(EXTRA_IDRIGO, IdRigo);


        callingActivity.startActivityForResult(intent, requestCode);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_quantita);
        setTitle("Modifica Quantità");
        // If the extra is missing, the id becomes 0.
        IDR = getIntent().getIntExtra(EXTRA_IDRIGO, 0);
        mBinder = new cl_DataBinder(this);

    }
    /**
     * A single Save action is shown in the action bar when there is room.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem mnuSalva = menu.add("Salva");
        mnuSalva.setIcon(android.R.drawable.ic_menu_save);
        mnuSalva.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mnuSalva.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mBinder.writeContentByViewTag();
                ContentValues values = new ContentValues();

                values.put("ID",IDR);
                EditText fquantita=(EditText) findViewById(R.id.fld_newquantita);
                // The quantity is sent as the text typed in the field, bound by name together with
                // the row id.
                values.put("QUANTITA",fquantita.getText().toString());

                ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ModificaQuantitaActivity.this, new ApolloWSExecutor.NotifyResult() {
                    @Override
                    public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                        if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
                            cl_Dialogs.ShowMessage(ModificaQuantitaActivity.this, "Errore", wsStatistics.getStatusText(), null);
                        else{
                            Intent mIntent = new Intent();
                            setResult(Activity.RESULT_OK, mIntent);
                            // The screen closes only on success, so after an error the user can
                            // correct the value and save again.
                            finish();
                        }
                    }
                });

                WS.addStatement( cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE SET QUANTITA = :QUANTITA WHERE ID = :ID",values));




                WS.executeStatementsAsync();
                return true;
            }
        });


        // Returning true makes the menu visible.
        return true;
    }
}
