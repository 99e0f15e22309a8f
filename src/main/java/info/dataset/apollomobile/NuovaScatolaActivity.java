/*
 * Shows a form for cutting a new box from an existing barcode, or for re-weighing that box, and
 * saves the result through a web-service function. A static launcher packs the box data into
 * Intent extras. onCreate copies those extras into a ContentValues keyed like the view tags and
 * binds it to the layout. The scale fragment then fills in the weight fields, and the Save menu
 * item reads the form back, checks the weight and calls one of two service functions. On success
 * it sets the result and asks the fragment to print labels, and the fragment's print callbacks
 * close the screen. The mode flag and both barcodes are read once in onCreate and used again by
 * the weight handler and by Save.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSRunnable;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.ArrayList;

public class NuovaScatolaActivity extends AppCompatActivity {

    /**
     * Each extra key starts with the class name, so it cannot clash with keys from other
     * components.
     */
    public static final String EXTRA_RIPESAGGIO = NuovaScatolaActivity.class.getName() + ".Ripesaggio";
    public static final String EXTRA_BARCODE = NuovaScatolaActivity.class.getName() + ".Barcode";
    public static final String EXTRA_COD_ART = NuovaScatolaActivity.class.getName() + ".CodArt";
    public static final String EXTRA_COLORE = NuovaScatolaActivity.class.getName() + ".Colore";
    public static final String EXTRA_PARTITA = NuovaScatolaActivity.class.getName() + ".Partita";
    public static final String EXTRA_SERIE = NuovaScatolaActivity.class.getName() + ".Serie";
    public static final String EXTRA_QUANTITA = NuovaScatolaActivity.class.getName() + ".Quantita";
    public static final String EXTRA_TARA_SCATOLA = NuovaScatolaActivity.class.getName() + ".TaraScatola";
    public static final String EXTRA_NUMERO_CONF = NuovaScatolaActivity.class.getName() + ".NumConfezioni";
    public static final String EXTRA_TARA_CONF = NuovaScatolaActivity.class.getName() + ".TaraConf";
    public static final String EXTRA_BARCODE_DEST = NuovaScatolaActivity.class.getName() + ".barcodeDest";

    /**
     * Set only after a successful save: the barcode the service returns and the barcode the screen
     * was opened with.
     */
    public static final String RESULT_NEW_BARCODE = NuovaScatolaActivity.class.getName() + ".NewBarcode";
    public static final String RESULT_OLD_BARCODE = NuovaScatolaActivity.class.getName() + ".OldBarcode";


    /**
     * Found in onCreate; it supplies weight readings and prints labels, and both of its print
     * callbacks finish this activity.
     */
    private Fragment_Stampanti_Bilance mMonitor;
    /**
     * Taken from EXTRA_RIPESAGGIO in onCreate; it picks the title, the weight handling and the
     * service function used by Save.
     */
    private boolean mRipesaggio = false;
    /**
     * Moves values both ways between the layout's views and a ContentValues whose keys match the
     * view tags.
     */
    private cl_DataBinder mBinder;
    private String mBarcode;
    /**
     * When non-empty, scale readings do not overwrite the box tare and no label is printed for the
     * new barcode.
     */
    private String mBarcodeDest;

    /**
     * Opens the screen in new-box mode: EXTRA_RIPESAGGIO is not set, so onCreate reads false, and
     * with no box tare or pack count passed those fields start blank.
     */
    public static void Show(Activity callingActivity, int requestCode,
                            String barcode, String cod_art, String colore, String partita,
                            String serie, Float quantita, Float taraConf, String barcodeDest) {
        Intent I = new Intent(callingActivity, NuovaScatolaActivity.class);
        I.putExtra(EXTRA_BARCODE, barcode);
        I.putExtra(EXTRA_COD_ART, cod_art);
        I.putExtra(EXTRA_COLORE, colore);
        I.putExtra(EXTRA_PARTITA, partita);
        I.putExtra(EXTRA_SERIE, serie);
        I.putExtra(EXTRA_QUANTITA, quantita);
        I.putExtra(EXTRA_TARA_CONF, taraConf);
        I.putExtra(EXTRA_BARCODE_DEST, barcodeDest);
        callingActivity.startActivityForResult(I, requestCode);
    }

    /**
     * Opens the screen in re-weigh mode with the box tare and pack count needed for the net-weight
     * formula in Save; no destination barcode is passed.
     */
    public static void ShowRipesaggio(Activity callingActivity, int requestCode,
                                      String barcode, String cod_art, String colore, String partita,
                                      String serie, Float quantita, Float taraScatola, Float taraConf, Integer numeroConf) {
        Intent I = new Intent(callingActivity, NuovaScatolaActivity.class);
        I.putExtra(EXTRA_RIPESAGGIO, true);
        I.putExtra(EXTRA_BARCODE, barcode);
        I.putExtra(EXTRA_COD_ART, cod_art);
        I.putExtra(EXTRA_COLORE, colore);
        I.putExtra(EXTRA_PARTITA, partita);
        I.putExtra(EXTRA_SERIE, serie);
        I.putExtra(EXTRA_QUANTITA, quantita);
        I.putExtra(EXTRA_TARA_SCATOLA, taraScatola);
        I.putExtra(EXTRA_NUMERO_CONF, numeroConf);
        I.putExtra(EXTRA_TARA_CONF, taraConf);
        callingActivity.startActivityForResult(I, requestCode);
    }

    /**
     * Looks the barcode up in ART_BARCODE asynchronously, then opens the screen through the first
     * Show. COALESCE turns a null residual quantity or pack tare into 0. The series is passed as
     * "", so onCreate falls back to its default.
     */
    public static void Show(final Activity callingActivity, final int requestCode, final String barcode, final String BarcodeDest) {
        ApolloWS WS = new ApolloWS();
        ContentValues CV = new ContentValues();
        CV.put("BARCODE", barcode);
        String sSql = "SELECT  BARCODE, COD_ART, COLORE, PARTITA, SERIE_SCATOLA, BARCODE_DESTINAZIONE, COALESCE(Q_RESIDUA,0) AS Q_RESIDUA, COALESCE(TARA_CONFEZIONE,0) AS TARA_CONFEZIONE  FROM ART_BARCODE WHERE BARCODE = :BARCODE ";
        // The :BARCODE placeholder lines up with the BARCODE key in CV, and both are passed to
        // buildSql.
        sSql = cl_DataBinder.buildSql(sSql, CV);

        WS.executeQueryAsync(sSql, new ApolloWSRunnable() {
            @Override
            public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat) {
                // Only the first row is used; if no row matches, no screen opens and no message is
                // shown.
                if (cursor.moveToFirst()) {
                    NuovaScatolaActivity.Show(callingActivity, requestCode, barcode,
                            cursor.getString(cursor.getColumnIndexOrThrow("COD_ART")),
                            cursor.getString(cursor.getColumnIndexOrThrow("COLORE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("PARTITA")),
                            "",
                            cursor.getFloat(cursor.getColumnIndexOrThrow("Q_RESIDUA")),
                            cursor.getFloat(cursor.getColumnIndexOrThrow("TARA_CONFEZIONE")), BarcodeDest);
                }
            }

            @Override
            public void onError(ApolloWSStatistics stat) {
                // The error is shown on the calling activity because this screen has not been
                // opened yet.
                cl_Dialogs.ShowMessage(callingActivity, "Errore", stat.getStatusText(), null);
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default title for new-box mode; onCreate replaces it below when re-weigh mode is set.
        setTitle("Taglia Scatola");

        final Intent callingIntent = getIntent();

        setContentView(R.layout.activity_nuova_scatola);
        // The binder works on the layout's views, so it is created after setContentView.
        mBinder = new cl_DataBinder(this);


        if (callingIntent != null) {
            ContentValues values = new ContentValues();

            // Colour and lot rows are hidden when no value was passed for them.
            if (cl_Utils.isEmpty(callingIntent.getStringExtra(EXTRA_COLORE)))
                findViewById(R.id.llColore).setVisibility(View.GONE);

            if (cl_Utils.isEmpty(callingIntent.getStringExtra(EXTRA_PARTITA)))
                findViewById(R.id.llPartita).setVisibility(View.GONE);

            mRipesaggio = callingIntent.getBooleanExtra(EXTRA_RIPESAGGIO, false);
            if (mRipesaggio) {
                // In re-weigh mode the quantity field holds the gross weight, which Save turns
                // into a net weight.
                setTitle("Ripesa Scatola");
                ((TextView) findViewById(R.id.lQuantita)).setText("Peso Lordo");
            }
            mBarcode = callingIntent.getStringExtra(EXTRA_BARCODE);
            mBarcodeDest = callingIntent.getStringExtra(EXTRA_BARCODE_DEST);

            String Serie = callingIntent.getStringExtra(EXTRA_SERIE);
            // When no series is passed, FIL3 is used; the barcode-lookup Show always passes "", so
            // it always lands here.
            if (cl_Utils.isEmpty(Serie))
                Serie = "FIL3";

            values.put("BARCODE", mBarcode);
            values.put("SERIE_SCATOLA", Serie);
            // A missing extra reads as 0 here, and the same holds for both tares and the pack
            // count below.
            values.put("Q_RESIDUA", callingIntent.getFloatExtra(EXTRA_QUANTITA, 0));
            values.put("COD_ART", callingIntent.getStringExtra(EXTRA_COD_ART));
            values.put("COLORE", callingIntent.getStringExtra(EXTRA_COLORE));
            values.put("PARTITA", callingIntent.getStringExtra(EXTRA_PARTITA));
            values.put("TARA_SCATOLA", callingIntent.getFloatExtra(EXTRA_TARA_SCATOLA, 0));
            values.put("TARA_CONF", callingIntent.getFloatExtra(EXTRA_TARA_CONF, 0));
            values.put("N_CONF", callingIntent.getIntExtra(EXTRA_NUMERO_CONF, 0));
            values.put("BARCODE_DEST", mBarcodeDest);

            // A zero tare or pack count becomes null so the field starts blank. For example, Show
            // never sends a box tare, so 0 becomes null. Save later counts null as 0 in the
            // net-weight formula.
            if (values.getAsFloat("TARA_SCATOLA") == 0.0f)
                values.putNull("TARA_SCATOLA");

            if (values.getAsFloat("TARA_CONF") == 0.0f)
                values.putNull("TARA_CONF");

            if (values.getAsInteger("N_CONF") == 0)
                values.putNull("N_CONF");

            // Writes each value into the view whose tag matches its key.
            mBinder.readContentByViewTag(values);
        }
        // The layout must hold this fragment under MonitorBilance; a missing fragment would fail
        // on the next line.
        mMonitor = (Fragment_Stampanti_Bilance) getFragmentManager().findFragmentById(R.id.MonitorBilance);
        mMonitor.setEventListener(new Fragment_Stampanti_Bilance.EventListener() {
            @Override
            public void onWeightReceived(Fragment_Stampanti_Bilance.WeightInfo wInfo, boolean isOK) {
                // Only valid readings are used, and the net weight always goes into QUANTITA. The
                // scale tare replaces the box tare only for a new box with no destination barcode;
                // in re-weigh mode the tare from the launcher stays.
                if (isOK) {
                    ContentValues cValues = new ContentValues();
                    cValues.put("QUANTITA", wInfo.netWeight);
                    if (!mRipesaggio && cl_Utils.isEmpty(mBarcodeDest))
                        cValues.put("TARA_SCATOLA", wInfo.tare);
                    NuovaScatolaActivity.this.mBinder.readContentByViewTag(cValues);
                }
            }

            @Override
            public void onPrintLabelCompleted(ArrayList<String> barCodes, boolean printed) {
                // The screen closes whether or not printing worked, and any result set in Save
                // stays in place.
                NuovaScatolaActivity.this.finish();
            }

            @Override
            public void onPrintError(ArrayList<String> barCodes) {
                NuovaScatolaActivity.this.finish();
            }

        });

        // Both field labels come from configuration, so the wording can change per installation.
        TextView lColore = (TextView) findViewById(R.id.lColore);
        lColore.setText(ApolloConfiguration.getLabelColore());

        TextView lPartita = (TextView) findViewById(R.id.lPartita);
        lPartita.setText(ApolloConfiguration.getLabelPartita());

    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The only menu item; it always shows in the action bar and does the whole save.
        MenuItem mnuSalvaScatola = menu.add("Salva");
        mnuSalvaScatola.setIcon(android.R.drawable.ic_menu_save);
        mnuSalvaScatola.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuSalvaScatola.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                try {

                    // Copies the views into the binder first, so the values read next include what
                    // the user edited.
                    mBinder.writeContentByViewTag();
                    final ContentValues srcValues = mBinder.getContentValues();

                    // Re-weigh calls RIPESAGGIO_SCATOLA, while new-box mode calls
                    // CREA_BARCODE_SCATOLA; each branch has its own argument list and result
                    // column.
                    if (mRipesaggio) {
                        // On success this reads NEW_BARCODE from the cursor, sets the result and
                        // prints one label for the new barcode. The screen then closes through the
                        // fragment's print callback.
                        ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, NuovaScatolaActivity.this, new ApolloWSExecutor.NotifyResult() {
                            @Override
                            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                    cl_Dialogs.ShowMessage(NuovaScatolaActivity.this, "Errore", wsStatistics.getStatusText(), null);
                                } else {
                                    // This cursor is the one Run stores in Tag below; Tag is how
                                    // the worker hands its result to this callback.
                                    ApolloWSCursor c = (ApolloWSCursor) wsStatistics.Tag;
                                    c.moveToFirst();
                                    Intent mIntent = new Intent();

                                    String newBarcode = c.getString(c.getColumnIndexOrThrow("NEW_BARCODE"));
                                    mIntent.putExtra(RESULT_NEW_BARCODE, newBarcode);
                                    mIntent.putExtra(RESULT_OLD_BARCODE, mBarcode);
                                    setResult(RESULT_OK, mIntent);
                                    mMonitor.printLabelAsync(newBarcode, null);
                                }
                            }
                        });

                        // The service function reads its arguments by position: cause code,
                        // barcode, net weight, box tare, pack count, pack tare.
                        final ArrayList<Object> values = new ArrayList<>();

                        values.add(AppConfiguration.getCauRipesaggioScatola());
                        values.add(srcValues.getAsString("BARCODE"));

                        float Quantita = 0, TaraScatola = 0, TaraConf = 0;
                        int n_Conf = 0;
                        if (srcValues.getAsFloat("QUANTITA") != null)
                            Quantita = srcValues.getAsFloat("QUANTITA");
                        if (srcValues.getAsFloat("TARA_SCATOLA") != null)
                            TaraScatola = srcValues.getAsFloat("TARA_SCATOLA");
                        if (srcValues.getAsFloat("TARA_CONF") != null)
                            TaraConf = srcValues.getAsFloat("TARA_CONF");
                        if (srcValues.getAsInteger("N_CONF") != null)
                            n_Conf = srcValues.getAsInteger("N_CONF");
                        // In re-weigh mode the field holds gross weight: net = gross - box tare -
                        // packs * pack tare, e.g. 12.0 - 1.0 - 3*0.2 = 10.4. Any null operand
                        // counts as 0, and a result of 0 or less aborts before any service call.
                        float Q_Netta = Quantita - TaraScatola - (n_Conf * TaraConf);
                        // The exception is caught at the end of the click handler and shown as a
                        // message, so no service call is made.
                        if (Q_Netta <= 0)
                            throw new RuntimeException("Peso Lordo non corretto.");

                        values.add(Q_Netta);
                        // The raw tare and count values go to the service, and these may be null;
                        // only the net-weight formula above treats null as 0.
                        values.add(srcValues.getAsFloat("TARA_SCATOLA"));
                        values.add(srcValues.getAsInteger("N_CONF"));
                        values.add(srcValues.getAsFloat("TARA_CONF"));

                        // Run calls the function and puts the cursor in Tag for onWSStatusResult.
                        WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
                            @Override
                            public void Run(ApolloWS WS) {
                                ApolloWSCursor c = WS.executeFunction("RIPESAGGIO_SCATOLA", values);
                                WS.getStatistics().Tag = c;
                            }
                        });
                    } else {
                        // In new-box mode the field already holds the net weight, so it only has
                        // to be above zero; a blank field counts as 0 and is rejected.
                        float Quantita = 0;
                        if (srcValues.getAsFloat("QUANTITA") != null)
                            Quantita = srcValues.getAsFloat("QUANTITA");
                        if (Quantita <= 0)
                            throw new RuntimeException("Il Peso Netto deve essere maggiore di zero");

                        // Positional arguments for CREA_BARCODE_SCATOLA; changing the order
                        // changes what the function receives.
                        final ArrayList<Object> values = new ArrayList<>();
                        values.add(srcValues.getAsString("COD_ART"));
                        values.add(srcValues.getAsString("COLORE"));
                        values.add(srcValues.getAsString("PARTITA"));
                        values.add(srcValues.getAsFloat("QUANTITA"));
                        values.add(srcValues.getAsString("SERIE_SCATOLA"));
                        values.add(srcValues.getAsFloat("TARA_SCATOLA"));
                        values.add(srcValues.getAsInteger("N_CONF"));
                        values.add(srcValues.getAsFloat("TARA_CONF"));
                        values.add(srcValues.getAsString("BARCODE"));
                        values.add(srcValues.getAsString("BARCODE_DEST"));

                        ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, NuovaScatolaActivity.this, new ApolloWSExecutor.NotifyResult() {
                            @Override
                            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                    cl_Dialogs.ShowMessage(NuovaScatolaActivity.this, "Errore", wsStatistics.getStatusText(), null);
                                } else {
                                    ApolloWSCursor c = (ApolloWSCursor) wsStatistics.Tag;
                                    c.moveToFirst();
                                    Intent mIntent = new Intent();

                                    // Here the new barcode is read from the BARCODE column, unlike
                                    // NEW_BARCODE in re-weigh mode.
                                    String newBarcode = c.getString(c.getColumnIndexOrThrow("BARCODE"));
                                    mIntent.putExtra(RESULT_NEW_BARCODE, newBarcode);
                                    mIntent.putExtra(RESULT_OLD_BARCODE, mBarcode);

                                    setResult(RESULT_OK, mIntent);
                                    ArrayList<String> barCodes = new ArrayList<>();

                                    // The label list depends on two settings. For example, with
                                    // both settings on and no destination barcode it is [new,
                                    // old]; with a destination barcode it holds only the reprint
                                    // of the source box.
                                    if (AppConfiguration.getStampaNuovaEt() && cl_Utils.isEmpty(mBarcodeDest))
                                        barCodes.add(newBarcode);

                                    if (AppConfiguration.getRistampaEt())
                                        barCodes.add(mBarcode);

                                    NuovaScatolaActivity.this.mMonitor.printLabelsAsync(barCodes, null);

                                }
                            }
                        });
                        WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
                            @Override
                            public void Run(ApolloWS WS) {
                                ApolloWSCursor c = WS.executeFunction("CREA_BARCODE_SCATOLA", values);
                                WS.getStatistics().Tag = c;
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Errors from the checks or the binder are shown here and the screen stays
                    // open, so the user can correct the values and save again.
                    cl_Dialogs.ShowMessage(NuovaScatolaActivity.this, "Errore", ex.getMessage(), null);
                }
                // Returning true marks the click as handled whether or not the save started.
                return true;
            }
        });
        return true;
    }


}
