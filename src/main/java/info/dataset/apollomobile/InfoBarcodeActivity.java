/*
 * Shows the details of a scanned or typed barcode for the warehouse picked in a spinner, and from
 * its menu opens the box cut and reweigh screens. The Enter key, a warehouse change and each
 * result coming back from those screens all end in SearchBarcode. SearchBarcode builds one SQL
 * query from the field text and the selected warehouse code, runs it asynchronously, and its
 * callback fills the views through the shared data binder and sets which panels, prices and
 * quantities are visible. The menu handlers read the binder's values back, so they only act after
 * a search has filled a BARCODE.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import info.dataset.apolloapi.app.ApolloOptions;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSRunnable;
import info.dataset.apolloapi.data.ApolloWSSpinnerAdapter;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.Objects;

public class InfoBarcodeActivity extends AppActivity {
    /**
     * Starts the screen without a request code; nothing is returned to the caller.
     */
    public static void Show(Context context) {
        Intent I = new Intent(context, InfoBarcodeActivity.class);
        context.startActivity(I);
    }

    private EditText fBarcode;
    /**
     * Holds the last searched code, after any short-code expansion, so that a warehouse change can
     * put it back in the field and search again even though SearchBarcode clears the field.
     */
    private String barc;
    Spinner spMagazzino;
    /**
     * One adapter per screen, built in onCreate.
     */
    ApolloWSSpinnerAdapter spAMag;
    /**
     * Shared by the search callback, which fills the tagged views from the result row, and by the
     * menu handlers, which read those views back as ContentValues.
     */
    private cl_DataBinder mBinder;

    /**
     * Request codes for the two NuovaScatolaActivity launches; onActivityResult uses them to tell
     * the results apart.
     */
    private static final int REQUEST_NUOVA_SCATOLA = 1;
    private static final int REQUEST_RIPESAGGIO_SCATOLA = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_barcode);
        setTitle("Info Barcode");

        mBinder = new cl_DataBinder(this);

        // The stock and box panels stay hidden until a search picks one of them; nothing in this
        // class shows the box series views again.
        findViewById(R.id.llGiacenza).setVisibility(View.GONE);
        findViewById(R.id.llScatola).setVisibility(View.GONE);
        findViewById(R.id.fSerieScatola).setVisibility(View.GONE);
        findViewById(R.id.lSerieScatola).setVisibility(View.GONE);

        fBarcode = findViewById(R.id.fld_Barcode);
        fBarcode.requestFocus();
        // Searches only on the Enter key's ACTION_UP, so one press runs one search; returning
        // false leaves the key event to the EditText as well.
        fBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        SearchBarcode();
                    }
                }
                return false;
            }
        });

        spMagazzino = findViewById(R.id.spMagazzino);
        spAMag = new ApolloWSSpinnerAdapter.Builder(spMagazzino, "SELECT CODICE, DESCRIZIONE FROM MAGAZZINI", "CODICE", "DESCRIZIONE", "SELECT DESCRIZIONE FROM MAGAZZINI WHERE CODICE = :CODICE").build();
        spMagazzino.setAdapter(spAMag);

        // Preselects the warehouse with code "00", so the first search has a COD_MAG even if the
        // user never touches the spinner.
        spAMag.setKeyValue("00");
        // Any warehouse selection reruns the last search for the new warehouse. On the first
        // selection barc is still null, setText(null) leaves the field empty, and the empty check
        // skips the search.
        spMagazzino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fBarcode.setText(barc);
                if (fBarcode.getText().toString().compareTo("") != 0)
                    SearchBarcode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    private void SearchBarcode() {
        ApolloWS WS = new ApolloWS();
        ContentValues CV = new ContentValues();
        barc = fBarcode.getText().toString();
        // A trailing "@" marks a short code: it is stripped and "2000000" is prefixed before
        // lookup, so "1234@" is searched as "20000001234". barc keeps that code for a warehouse
        // change.
        if (fBarcode.getText().toString().endsWith("@")) {
            barc = "2000000" + barc.substring(0, barc.length() - 1);
            fBarcode.setText(barc);
        }


        // Reads the field after the short-code rewrite above, so "1234@" is sent as CODICE
        // "20000001234", with COD_MAG taken from the spinner's key.
        CV.put("CODICE", cl_DataBinder.getViewAsString(fBarcode));
        CV.put("COD_MAG", spAMag.getKeyValue());

        // The colour price, when present, replaces the article price, and the VAT price adds
        // ALIQUOTA percent: a price of 10 with ALIQUOTA 22 gives 10 + 10*22/100 = 12.2. PLORDO is
        // Q_RESIDUA + TARA_SCATOLA + TARA_CONFEZIONE*N_CONF_RESIDUE, so 10 + 0.5 + 0.1*4 = 10.9.
        // DISPONIBILE sums GIACENZA minus IMPEGNATO over the stock rows of the selected warehouse
        // and is NULL when the left join matches none; the long GROUP BY is needed because that
        // SUM sits beside plain columns.
        String sSql = "SELECT " +
                " BC.BARCODE," +
                " UPPER(BC.COD_ART) AS COD_ART," +
                " A.DESCRIZIONE," +
                " A.DESCR_INT," +
                " A.POSIZIONE," +
                " BC.COLORE," +
                " BC.PARTITA," +
                " BC.SERIE_SCATOLA," +
                " COALESCE(BC.SERIE_SCATOLA,'') || BC.NUMERO_SCATOLA AS SERIE_NUMERO," +
                " BC.NUMERO_SCATOLA," +
                " BC.Q_RESIDUA," +


                " BC.TARA_SCATOLA," +
                " BC.TARA_CONFEZIONE," +
                " BC.N_CONF_RESIDUE," +
                "(BC.Q_RESIDUA + BC.TARA_SCATOLA +(TARA_CONFEZIONE*N_CONF_RESIDUE)) AS PLORDO," +


                " BC.ID_RIGO_ORDINE," +
                " BC.NUM_CONFEZIONI," +
                " BC.NOTE," +
                " COALESCE(COL.PREZZO_VEND,A.PREZZO_VENDITA) as PREZZO_VENDITA," +
                " COALESCE(COL.PREZZO_VEND,A.PREZZO_VENDITA) + (COALESCE(COL.PREZZO_VEND,A.PREZZO_VENDITA) *ALIQUOTA / 100) as PREZZO_VENDITA_IVA," +
                " SUM(G.GIACENZA-G.IMPEGNATO) AS DISPONIBILE," +
                " GIACENZA," +
                " C.ALIQUOTA, " +
                "  A.COD_UM," +
                "  U.DECIMALI" +

                " FROM ART_BARCODE BC" +
                " LEFT JOIN ARTICOLI A ON (BC.COD_ART = A.CODICE)" +
                " LEFT JOIN ART_COLORI COL ON (BC.COD_ART = COL.COD_ART AND BC.COLORE = COL.COLORE)" +
                " LEFT JOIN GIACENZE G ON BC.COD_ART = G.COD_ART AND COALESCE(BC.COLORE,'') = G.COLORE AND COALESCE(BC.PARTITA,'') = G.PARTITA AND G.COD_MAG = :COD_MAG" +
                " LEFT JOIN CODIVA C ON C.CODICE = A.COD_IVA" +
                " LEFT JOIN UM U ON U.CODICE = A.COD_UM" +
                " WHERE BC.BARCODE= :CODICE" +
                " GROUP BY BC.BARCODE, BC.COD_ART, A.DESCRIZIONE,A.DESCR_INT,A.POSIZIONE," +
                " BC.COLORE, BC.PARTITA,BC.SERIE_SCATOLA,COALESCE(BC.SERIE_SCATOLA,'') || BC.NUMERO_SCATOLA," +
                "BC.NUMERO_SCATOLA,BC.Q_RESIDUA,BC.TARA_SCATOLA,TARA_CONFEZIONE,N_CONF_RESIDUE," +
                "(BC.Q_RESIDUA + BC.TARA_SCATOLA +(TARA_CONFEZIONE*N_CONF_RESIDUE))," +
                "BC.ID_RIGO_ORDINE,BC.NUM_CONFEZIONI,BC.NOTE," +
                "COALESCE(COL.PREZZO_VEND,A.PREZZO_VENDITA),A.PREZZO_VENDITA,C.ALIQUOTA,GIACENZA, A.COD_UM,U.DECIMALI " ;

        // buildSql merges the CV values into the :CODICE and :COD_MAG placeholders; the callback
        // runs later, after the field has already been cleared.
        WS.executeQueryAsync(cl_DataBinder.buildSql(sSql, CV), new ApolloWSRunnable() {
            @Override
            public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stats) {
                // Only the first row is used; with no row at all, the else branch clears the views
                // and reports the article as not found.
                if (cursor.moveToFirst()) {
                    mBinder.readContentByViewTag(cursor);

                    // With box handling on, a barcode without a box number is rejected: the fields
                    // are cleared, a message is shown and nothing more of it is shown.
                    if (ApolloOptions.GestioneScatole() && cl_Utils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("NUMERO_SCATOLA")))) {
                        mBinder.clearContentByViewTag(cursor);
                        cl_Dialogs.ShowMessage(InfoBarcodeActivity.this, "Errore", "il Barcode letto non appartiene ad una scatola", null);
                        return;
                    }

                    // When box handling is on, any row that gets this far has a box number, so the
                    // box panel is the one shown.
                    findViewById(R.id.lDescrizione).setVisibility(View.VISIBLE);
                    findViewById(R.id.lQuantita).setVisibility(View.VISIBLE);

                    if (!cl_Utils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("NUMERO_SCATOLA")))) {
                        findViewById(R.id.llGiacenza).setVisibility(View.GONE);
                        findViewById(R.id.llScatola).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.llGiacenza).setVisibility(View.VISIBLE);
                        findViewById(R.id.llScatola).setVisibility(View.GONE);
                    }

                    if (!cl_Utils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("DESCR_INT")))) {
                        findViewById(R.id.lDescrInt).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.lDescrInt).setVisibility(View.GONE);
                    }

                    if (!cl_Utils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow("POSIZIONE")))) {
                        findViewById(R.id.fPosizione).setVisibility(View.VISIBLE);
                        findViewById(R.id.lPosizione).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.fPosizione).setVisibility(View.GONE);
                        findViewById(R.id.lPosizione).setVisibility(View.GONE);
                    }

                    // With VAT-inclusive prices the net price views are hidden, otherwise the VAT
                    // views are hidden. The block below must run after this one, because it hides
                    // every price view again when prices are not to be shown.
                    if (AppConfiguration.getPrezziIvati()) {
                        findViewById(R.id.fld_PrezzoU).setVisibility(View.GONE);
                        findViewById(R.id.lPrezzoU).setVisibility(View.GONE);

                        findViewById(R.id.lPrezzoUIVA).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.fld_PrezzoUIVA).setVisibility(View.GONE);
                        findViewById(R.id.lPrezzoUIVA).setVisibility(View.GONE);

                        findViewById(R.id.lPrezzoU).setVisibility(View.VISIBLE);
                    }

                    if (!AppConfiguration.getVisualizzaPrezzo()) {
                        findViewById(R.id.fld_PrezzoU).setVisibility(View.GONE);
                        findViewById(R.id.fld_PrezzoUIVA).setVisibility(View.GONE);

                        findViewById(R.id.lPrezzoU).setVisibility(View.GONE);
                        findViewById(R.id.lPrezzoUIVA).setVisibility(View.GONE);
                    }

                    // Both texts default to "0" when the column is NULL, for example when the
                    // warehouse has no matching stock row.
                    String disp = "0";
                    String giac = "0";
                    // A unit of measure with DECIMALI "S" shows quantities with 2 decimals, any
                    // other value shows them with 0, so 3.5 pieces of a unit without decimals is
                    // shown with no decimal part.
                    if (Objects.equals(cursor.getString(cursor.getColumnIndexOrThrow("DECIMALI")), "S")) {


                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("DISPONIBILE"))) {
                            disp = cl_Utils.FormatFloat(cursor.getFloat(cursor.getColumnIndexOrThrow("DISPONIBILE")), 2);
                        }
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("GIACENZA"))) {
                            giac = cl_Utils.FormatFloat(cursor.getFloat(cursor.getColumnIndexOrThrow("GIACENZA")), 2);
                        }


                    } else {


                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("DISPONIBILE"))) {
                            disp = cl_Utils.FormatFloat(cursor.getFloat(cursor.getColumnIndexOrThrow("DISPONIBILE")), 0);
                        }
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("GIACENZA"))) {
                            giac = cl_Utils.FormatFloat(cursor.getFloat(cursor.getColumnIndexOrThrow("GIACENZA")), 0);
                        }


                    }

                    TextView fquantita = findViewById(R.id.fld_Disp);
                    // The value is followed by the article's unit code; the text turns the danger
                    // colour only when the value exists and is below zero, otherwise it is reset
                    // to the normal font colour, because the view keeps its colour from the
                    // previous search.
                    fquantita.setText(disp + " " + cursor.getString(cursor.getColumnIndexOrThrow("COD_UM")));
                    if ((!cursor.isNull(cursor.getColumnIndexOrThrow("DISPONIBILE"))) && (cursor.getFloat(cursor.getColumnIndexOrThrow("DISPONIBILE")) < 0))
                        fquantita.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorDanger, null));
                    else
                        fquantita.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorFont, null));


                    TextView fgiac = findViewById(R.id.fld_giac);
                    fgiac.setText(giac + " " + cursor.getString(cursor.getColumnIndexOrThrow("COD_UM")));
                    if ((!cursor.isNull(cursor.getColumnIndexOrThrow("GIACENZA"))) && (cursor.getFloat(cursor.getColumnIndexOrThrow("GIACENZA")) < 0))
                        fgiac.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorDanger, null));
                    else
                        fgiac.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorFont, null));


                } else {
                    mBinder.clearContentByViewTag(cursor);
                    cl_Dialogs.ShowMessage(InfoBarcodeActivity.this, "Errore", "Articolo non trovato", null);
                }

            }

            @Override
            public void onError(ApolloWSStatistics stat) {
                // Any query failure is shown with the status text, and the views keep whatever the
                // previous search left in them.
                cl_Dialogs.ShowMessage(InfoBarcodeActivity.this, "Errore", stat.getStatusText(), null);
            }
        });


        // Cleared as soon as the query is queued, so the next scan starts from an empty field;
        // barc still holds the code for a rerun.
        fBarcode.setText("");

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both requests are handled the same way: the barcode returned by NuovaScatolaActivity
        // under RESULT_NEW_BARCODE is put in the field and searched, so the screen shows the box
        // that was just created.
        if (requestCode == REQUEST_NUOVA_SCATOLA && resultCode == Activity.RESULT_OK) {
            final String newBarcode = data.getStringExtra(NuovaScatolaActivity.RESULT_NEW_BARCODE);

            fBarcode.setText(newBarcode);

            SearchBarcode();
        }

        if (requestCode == REQUEST_RIPESAGGIO_SCATOLA && resultCode == Activity.RESULT_OK) {
            final String newBarcode = data.getStringExtra(NuovaScatolaActivity.RESULT_NEW_BARCODE);

            fBarcode.setText(newBarcode);

            SearchBarcode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The cut action is offered only with box handling on. Its handler first writes the views
        // into the binder, so getContentValues returns what the last search showed; with no
        // BARCODE, meaning no successful search yet, the tap does nothing.
        MenuItem mnuTaglia = menu.add("Taglia");
        mnuTaglia.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuTaglia.setVisible(ApolloOptions.GestioneScatole());
        mnuTaglia.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mBinder.writeContentByViewTag();
                ContentValues values = mBinder.getContentValues();

                if (!cl_Utils.isEmpty(values.getAsString("BARCODE"))) {
                    // The cut screen gets the row's keys, residual quantity and package tare, with
                    // null as the last argument.
                    NuovaScatolaActivity.Show(InfoBarcodeActivity.this,REQUEST_NUOVA_SCATOLA,
                            values.getAsString("BARCODE"),
                            values.getAsString("COD_ART"),
                            values.getAsString("COLORE"),
                            values.getAsString("PARTITA"),
                            values.getAsString("SERIE_SCATOLA"),
                            values.getAsFloat("Q_RESIDUA"),
                            values.getAsFloat("TARA_CONFEZIONE"),
                            null
                    );
                }
                return true;
            }
        });

        MenuItem mnuRipesaggio = menu.add("Ripesaggio");
        mnuRipesaggio.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Reweighing also needs a reweigh reason to be configured; an empty one hides the item.
        mnuRipesaggio.setVisible(ApolloOptions.GestioneScatole() && !TextUtils.isEmpty(AppConfiguration.getCauRipesaggioScatola()));
        mnuRipesaggio.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mBinder.writeContentByViewTag();
                ContentValues values = mBinder.getContentValues();

                if (!cl_Utils.isEmpty(values.getAsString("BARCODE"))) {
                    Float TaraScatola = values.getAsFloat("TARA_SCATOLA");
                    // Unlike the cut screen, reweighing also receives the box tare and the number
                    // of remaining packages, the other terms of the PLORDO sum in the query.
                    NuovaScatolaActivity.ShowRipesaggio(InfoBarcodeActivity.this,REQUEST_RIPESAGGIO_SCATOLA,
                            values.getAsString("BARCODE"),
                            values.getAsString("COD_ART"),
                            values.getAsString("COLORE"),
                            values.getAsString("PARTITA"),
                            values.getAsString("SERIE_SCATOLA"),
                            values.getAsFloat("Q_RESIDUA"),
                            TaraScatola,
                            values.getAsFloat("TARA_CONFEZIONE"),
                            values.getAsInteger("N_CONF_RESIDUE")
                    );
                }
                return true;
            }
        });

        return true;

    }
}
