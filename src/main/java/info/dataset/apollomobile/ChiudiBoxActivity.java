/*
 * Saves a box tare for the barcode passed in through Show and then prints its label. A scale
 * monitor fragment in the layout sends weight readings, and each reading marked OK puts net weight
 * plus tare into the TARA view. Tapping Salva adds two statements to one executor: update
 * TARA_SCATOLA on the ART_BARCODE row, then delete this terminal's LETTURE_BARCODE rows for that
 * barcode. On success it sets RESULT_OK and starts an asynchronous label print, and the screen
 * finishes only when the fragment reports the print completed.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.ArrayList;

/**
 * Extends AppCompatActivity directly, so unlike AppActivity screens it is neither locked to
 * portrait nor given the hidden soft-keyboard mode.
 */
public class ChiudiBoxActivity extends AppCompatActivity {

    /**
     * Static copy of the barcode set by Show and taken again from the intent extra in onCreate;
     * both statements and the label print use it.
     */
    public static String BarcodeDest;

    private cl_DataBinder mBinder;
    /**
     * Found in the layout by the MonitorBilance id; it supplies the weight readings and prints the
     * label.
     */
    private Fragment_Stampanti_Bilance mMonitor;

    private static final int SCALE_STATUS_OFF_LINE = 1;
    private static final int SCALE_STATUS_ON_LINE = 2;
    private static final int SCALE_UPDATE_DISPLAY = 3;

    /**
     * Key for the barcode extra; Show writes it and onCreate reads it, so both must use this same
     * constant.
     */
    public static final String EXTRA_BARCODE = SelectColoreActivity.class.getName() + ".BarcodeDest";

    public static void Show(Activity callingActivity, int requestCode, String barcode) {
        Intent I = new Intent(callingActivity, ChiudiBoxActivity.class);
        BarcodeDest = barcode;
        I.putExtra(EXTRA_BARCODE,barcode);
        callingActivity.startActivityForResult(I, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chiudi_box);
        BarcodeDest = getIntent().getStringExtra(EXTRA_BARCODE);
        mBinder = new cl_DataBinder(this);

        //Fragment monitor
        mMonitor = (Fragment_Stampanti_Bilance)getFragmentManager().findFragmentById(R.id.MonitorBilance);

        // The listener decides when the screen closes: only onPrintLabelCompleted calls finish,
        // whether printed is true or false, while onPrintError leaves the screen open.
        mMonitor.setEventListener(new Fragment_Stampanti_Bilance.EventListener() {
            @Override
            public void onWeightReceived(Fragment_Stampanti_Bilance.WeightInfo wInfo, boolean isOK) {
                if (isOK) {
                    ContentValues cValues = new ContentValues();
                    // Net weight 1.2 with tare 0.3 puts 1.5 into TARA; a reading with isOK false
                    // is ignored and the shown value stays.
                    cValues.put("TARA", wInfo.netWeight + wInfo.tare);
                    mBinder.readContentByViewTag(cValues);
                }
            }
            @Override
            public void onPrintLabelCompleted(ArrayList<String> barCodes, boolean printed) {
                finish();
            }
            @Override
            public void onPrintError(ArrayList<String> barCodes) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mnuSalva = menu.add("Salva");
        mnuSalva.setIcon(android.R.drawable.ic_menu_save);
        mnuSalva.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mnuSalva.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                mBinder.writeContentByViewTag();

                // getAsFloat gives null when TARA is missing or cannot be converted to a number.
                ContentValues srcValues = mBinder.getContentValues();
                ContentValues values = new ContentValues();

                // ID_TERM limits the DELETE below to the rows read on this terminal.
                values.put("ID_TERM", AppConfiguration.getTermID());
                values.put("BARCODE", BarcodeDest);
                values.put("TARA", srcValues.getAsFloat("TARA"));

                ApolloWSExecutor WS =
                        new ApolloWSExecutor(2, R.layout.ws_wait_dialog,
                                ChiudiBoxActivity.this, new ApolloWSExecutor.NotifyResult() {
                            @Override
                            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                    cl_Dialogs.ShowMessage(ChiudiBoxActivity.this,
                                            "Errore", wsStatistics.getStatusText(), null);
                                } else {
                                    Intent mIntent = new Intent();
                                    // The result is set before printing; the caller receives it
                                    // only when finish runs after the print completes.
                                    setResult(RESULT_OK, mIntent);
                                    //Stampa etichetta!
                                    mMonitor.printLabelAsync(BarcodeDest,AppConfiguration.getReportStampaPKL());
                                }
                            }
                        });


                // The UPDATE is added before the DELETE, and both bind BARCODE from the same
                // values.
                WS.addStatement(
                        cl_DataBinder.buildSql("UPDATE ART_BARCODE SET TARA_SCATOLA = :TARA " +
                                              "WHERE BARCODE = :BARCODE", values));

                WS.addStatement(
                        cl_DataBinder.buildSql("DELETE FROM LETTURE_BARCODE " +
                                        "WHERE ID_TERM = :ID_TERM AND BARCODE = :BARCODE", values));

                // Returns at once; the print starts only from the success branch of the callback
                // above.
                WS.executeStatementsAsync();

                return true;
            }
        });
        return true;
    }

}
