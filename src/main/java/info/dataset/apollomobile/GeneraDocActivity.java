/*
 * Builds a new document header and asks the server to create it. onCreate wires five server-backed
 * spinners: the document type picks the causale list and its default causale, the causale decides
 * which name types the sender and recipient lists offer, and the recipient narrows the job and
 * destination lists and may lock the document type. An optional origin document given at launch
 * prefills sender, recipient and destination. The Save item stays hidden until the recipient check
 * succeeds or the causale's recipient type is "I"; it then sends the collected values as an
 * ordered argument list to INSERT_DOC_ANDROID and closes with RESULT_OK once the returned message
 * is dismissed.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSRunnable;
import info.dataset.apolloapi.data.ApolloWSSpinnerAdapter;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Screen that collects header data for a new document and saves it through the server function
 * INSERT_DOC_ANDROID. The origin document, when there is one, comes as an intent extra and is read
 * in onCreate.
 */
public class GeneraDocActivity extends AppActivity {

    /**
     * The adapters and binder are static, so every instance of this screen shares them and each
     * onCreate replaces them; the listeners below reach them through these fields.
     */
    static ApolloWSSpinnerAdapter spAComm;
    static ApolloWSSpinnerAdapter spACausale;
    static ApolloWSSpinnerAdapter spADestinazione;
    /**
     * Filled from the chosen recipient's DEF_TIPODOC_V; it keeps its last value when a later
     * recipient has a null one.
     */
    static Integer TipoDocVDef;
    static ApolloWSSpinnerAdapter spAMitt;
    static ApolloWSSpinnerAdapter spADest;
    private MenuItem mnuSalvaDoc;
    /**
     * Name types read from the selected causale; a value of "I" hides the matching spinner.
     */
    String MTipoMitt;
    String MTipoDest;
    /**
     * Moves values between the form and query rows: three server replies are read into it, and
     * Save writes the views out through it before reading its ContentValues.
     */
    private  static cl_DataBinder mBinder;

    Spinner spTipoDoc;
    Switch swStampaDoc;


    /**
     * The key is prefixed with the class name; a missing extra reads as 0, which means no origin
     * document.
     */
    public static final String EXTRA_ID_DOC_ORIGINE = GeneraDocActivity.class.getName() + ".IdDocOrigine";

    /**
     * The caller gets RESULT_OK only after a document was saved and the returned message was
     * dismissed.
     */
    public static void Show(Activity callingActivity, int requestCode, int IdDocOrigine){
        // costruisco l'intent per il cambio activity
        Intent I = new Intent(callingActivity,GeneraDocActivity.class);
        I.putExtra(EXTRA_ID_DOC_ORIGINE, IdDocOrigine);

        // e parto con la nuova activity, chiedendo il risultato
        callingActivity.startActivityForResult(I, requestCode);

    }

    /**
     * :TIPO is replaced by the code derived from the document-type spinner, so only causali of
     * that kind are listed.
     */
    private static final String sqlCausale = "SELECT CODICE, DESCRIZIONE FROM CAUSALI_MAG WHERE TIPO =:TIPO ORDER BY DESCRIZIONE";
    /**
     * Matches the typed key against both name and code, ignoring case; :TIPO is filled from the
     * causale's sender or recipient type, while :KeyLike stays in the text handed to the adapter.
     */
    private static String sqlNome = "SELECT CODICE, RAGSOC,POSITION(:KeyLike IN RAGSOC_UCASE)  AS IPOS FROM NOMI WHERE  TIPO = :TIPO AND (UPPER(RAGSOC) LIKE UPPER(:KeyLike) OR UPPER(CODICE) LIKE UPPER(:KeyLike) )  ORDER BY RAGSOC";
    /**
     * Only open jobs, with no DATA_CHIUSURA, of the selected recipient; :COD_NOME is bound
     * whenever the recipient changes.
     */
    private static String sqlCommessa = "SELECT CODICE, DESCRIZIONE FROM COMMESSE WHERE DATA_CHIUSURA IS NULL AND  COD_NOME = :COD_NOME ORDER BY DESCRIZIONE";
    /**
     * Only active destinations of the selected recipient, bound the same way as the job list.
     */
    private static String sqlDestinazione = "SELECT ID, DESCRIZIONE FROM DESTINAZIONI WHERE ATTIVO = 'S' AND COD_NOME = :COD_NOME ORDER BY DESCRIZIONE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // e richiamo il metodo originale
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_genera_doc);

        mBinder = new cl_DataBinder(this);

        Spinner spCommessa = (Spinner) findViewById(R.id.spCommessa);

        swStampaDoc = (Switch) findViewById(R.id.swStampaDoc);

        // When the configuration disables printing the switch is hidden and unchecked, so Save
        // then sends "N" for the print flag.
        if (AppConfiguration.getStampaDoc()) {
            swStampaDoc.setVisibility(View.VISIBLE);
            swStampaDoc.setChecked(true);
        } else {
            swStampaDoc.setChecked(false);
            swStampaDoc.setVisibility(View.GONE);
        }

        ApolloWS AWS = new ApolloWS();
        // A CHK of "N" hides the job spinner and its label; a null or any other value leaves them
        // visible, and an error only shows a message.
        String sSql = "SELECT CHK FROM SYS_CHK_MODULE(22)";
        AWS.executeQueryAsync(sSql, new ApolloWSRunnable() {
            @Override
            public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat) {
                if (cursor.moveToFirst()){
                    mBinder.readContentByViewTag(cursor);

                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("CHK"))){
                        if (cursor.getString(cursor.getColumnIndexOrThrow("CHK")).equals("N")){
                            spCommessa.setVisibility(View.GONE);
                            findViewById(R.id.lCommessa).setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onError(ApolloWSStatistics stat) {
                cl_Dialogs.ShowMessage(GeneraDocActivity.this, "Errore", stat.getStatusText(), null);
            }
        });



        // Each adapter gets a list query, its key and text columns, and a lookup query that
        // resolves the text for one key; the list queries keep unbound parameters until a
        // selection binds them.
        spCommessa.setAdapter(
                spAComm =
                        new ApolloWSSpinnerAdapter.Builder(spCommessa, sqlCommessa, "CODICE", "DESCRIZIONE", "SELECT DESCRIZIONE FROM COMMESSE WHERE CODICE = :CODICE").build());
        Spinner spDestinazione = (Spinner) findViewById(R.id.spDestinazione);

        spDestinazione.setAdapter(
                spADestinazione =
                        new ApolloWSSpinnerAdapter.Builder(spDestinazione, sqlDestinazione, "ID", "DESCRIZIONE", "SELECT DESCRIZIONE FROM DESTINAZIONI WHERE ID = :ID").build());



        final Spinner spMittente = (Spinner) findViewById(R.id.spMittente);
        spMittente.setAdapter(spAMitt = new ApolloWSSpinnerAdapter.Builder(spMittente, sqlNome, "CODICE", "RAGSOC", "SELECT RAGSOC FROM NOMI WHERE CODICE = :CODICE").build());

        final Spinner spDestinatario = (Spinner) findViewById(R.id.spDestinatario);
        spDestinatario.setAdapter(spADest= new ApolloWSSpinnerAdapter.Builder(spDestinatario, sqlNome, "CODICE", "RAGSOC", "SELECT RAGSOC FROM NOMI WHERE CODICE = :CODICE").build());


        // Changing the recipient re-scopes the job and destination lists and reads its default
        // document type; Save is hidden while that read runs and shown again when it succeeds,
        // even if no row comes back.
        spDestinatario.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The job adapter is cleared so a job of the previous recipient cannot stay
                // selected; the destination adapter only gets its new query.
                spAComm.clear();
                ContentValues v = new ContentValues();

                v.put("COD_NOME", spADest.getKeyValue());
                spAComm.setSql(cl_DataBinder.buildSql(sqlCommessa,v));

                spADestinazione.setSql(cl_DataBinder.buildSql(sqlDestinazione,v));



                final ApolloWSRunnable r = new ApolloWSRunnable() {

                    @Override
                    public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat) {
                        if(cursor.moveToFirst()) {


                            mBinder.readContentByViewTag(cursor);

                            // Example: DEF_TIPODOC_V 0 leaves the type spinner free; 1 locks it on
                            // position 0 and 5 locks it on position 1, which Save sends as types 1
                            // and 5. Any other positive value locks the spinner on its current
                            // selection.
                            if (!cursor.isNull(cursor.getColumnIndexOrThrow("DEF_TIPODOC_V"))){
                                TipoDocVDef = cursor.getInt(cursor.getColumnIndexOrThrow("DEF_TIPODOC_V"));

                           spTipoDoc.setEnabled(TipoDocVDef == 0);

                           if (TipoDocVDef > 0) {
                               if (TipoDocVDef == 1)
                                   spTipoDoc.setSelection(0);
                               if (TipoDocVDef == 5)
                                   spTipoDoc.setSelection(1);
                           }
                            }
                        }

                        // Reached on every successful reply, with or without a row; on error Save
                        // stays hidden.
                        mnuSalvaDoc.setVisible(true);
                    }

                    @Override
                    public void onError(ApolloWSStatistics stat) {
                        cl_Dialogs.ShowMessage(GeneraDocActivity.this, "Errore", stat.getStatusText(), null);
                    }
                };

                // Re-enabled before the query, so a lock set for the previous recipient does not
                // carry over when the new one's default is null.
                spTipoDoc.setEnabled(true);
                ApolloWS AWS = new ApolloWS();

                mnuSalvaDoc.setVisible(false);

                String sSql = "SELECT DEF_TIPODOC_V FROM NOMI WHERE CODICE = :COD_NOME";
                AWS.executeQueryAsync(cl_DataBinder.buildSql(sSql,v), r);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //spACausale dato dalla selezione della causale
        Spinner spCodCausale = (Spinner) findViewById(R.id.spCod_Causale);

        // spTipoDoc is only assigned further down in onCreate; these listeners read it when they
        // fire.
        spCodCausale.setAdapter(spACausale = new ApolloWSSpinnerAdapter.Builder(spCodCausale, sqlCausale, "CODICE", "DESCRIZIONE", "SELECT DESCRIZIONE FROM CAUSALI_MAG WHERE CODICE = :CODICE").build());

        // The causale's reply rebuilds both name queries for its sender and recipient types and
        // toggles the visibility of those spinners.
        spCodCausale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, final View view, int i, long l) {

                ApolloWS WS = new ApolloWS();
                final ApolloWSRunnable r = new ApolloWSRunnable() {

                    @Override
                    public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stats) {

                        if (cursor.moveToFirst()) {

                            // Both types are compared with Objects.equals, so a null type counts
                            // as not "I" and leaves the spinner visible.
                            MTipoMitt = cursor.getString(cursor.getColumnIndexOrThrow("U_TIPONOME"));
                            MTipoDest = cursor.getString(cursor.getColumnIndexOrThrow("E_TIPONOME"));

                            ContentValues vNomi = new ContentValues();
                            vNomi.put("TIPO", MTipoMitt);
                            spAMitt.setSql(cl_DataBinder.buildSql(sqlNome, vNomi));
                            // With sender type "I" the sender spinner and label are hidden and the
                            // adapter's key is set to the fixed all-asterisk key instead of a
                            // chosen name.
                            if (Objects.equals(MTipoMitt, "I")){
                                spAMitt.setKeyValue("**********");
                                spMittente.setVisibility(View.GONE);
                                findViewById(R.id.lMittente).setVisibility(View.GONE);
                            } else {
                                spMittente.setVisibility(View.VISIBLE);
                                findViewById(R.id.lMittente).setVisibility(View.VISIBLE);

                            }

                            // The same ContentValues serves the recipient query, so it is cleared
                            // first to leave only the recipient's TIPO.
                            vNomi.clear();
                            vNomi.put("TIPO", MTipoDest);
                            spADest.setSql(cl_DataBinder.buildSql(sqlNome, vNomi));

                            // With type "I" on the recipient, the references block llRefs is shown
                            // in place of the recipient field. The hidden spinner reports no
                            // selection, and the company needs no default type, so Save is shown here.
                            if (Objects.equals(MTipoDest, "I")){
                                spADest.setKeyValue("**********");
                                spDestinatario.setVisibility(View.GONE);
                                findViewById(R.id.lDestinatario).setVisibility(View.GONE);
                                findViewById(R.id.llRefs).setVisibility(View.VISIBLE);
                                mnuSalvaDoc.setVisible(true);

                            } else {
                                spDestinatario.setVisibility(View.VISIBLE);
                                findViewById(R.id.lDestinatario).setVisibility(View.VISIBLE);
                                findViewById(R.id.llRefs).setVisibility(View.GONE);
                            }



                        } else
                            cl_Dialogs.ShowMessage(GeneraDocActivity.this, "Errore", "Causale non trovata", null);

                    }


                    @Override
                    public void onError(ApolloWSStatistics stat) {
                        cl_Dialogs.ShowMessage(GeneraDocActivity.this, "Errore", stat.getStatusText(), null);
                    }
                };

                // The key comes from the adapter, which the type spinner may just have set to a
                // configured default.
                ContentValues CV = new ContentValues();
                CV.put("CODICE", spACausale.getKeyValue());

                String sSql = "SELECT U_TIPONOME,E_TIPONOME FROM CAUSALI_MAG WHERE CODICE= :CODICE ";
                WS.executeQueryAsync(cl_DataBinder.buildSql(sSql, CV), r);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        //SpTipologia dettate dalla selezione del tipo documento
        spTipoDoc = (Spinner) findViewById(R.id.spTipologia);
        // Maps the spinner position to the causale TIPO and the configured default causale.
        // Example: position 1 binds TIPO 4 with getCauFatt's causale, while Save sends type 5 for
        // that position; positions 0 and 2 both bind TIPO 1.
        spTipoDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A position outside 0 to 6 binds TIPO 0 and leaves the causale key as it was.
                Integer Tipo = 0; // se non entro in nessun if Tipo resta 0
                if (spTipoDoc.getSelectedItemId() == 0) {
                    Tipo = 1;
                    spACausale.setKeyValue(AppConfiguration.getCauDDT());
                }

                if (spTipoDoc.getSelectedItemId() == 1) {
                    Tipo = 4;
                    spACausale.setKeyValue(AppConfiguration.getCauFatt());
                }
                if (spTipoDoc.getSelectedItemId() == 2) {
                    Tipo = 1;
                    spACausale.setKeyValue(AppConfiguration.getCauMandato());
                }
                if (spTipoDoc.getSelectedItemId() == 3) {
                    Tipo = 6;
                    spACausale.setKeyValue(AppConfiguration.getCauNDC());
                }
                if (spTipoDoc.getSelectedItemId() == 4) {
                    Tipo = 2;
                    spACausale.setKeyValue(AppConfiguration.getCauOrdA());
                }
                if (spTipoDoc.getSelectedItemId() == 5) {
                    Tipo = 3;
                    spACausale.setKeyValue(AppConfiguration.getCauOrdV());
                }
                if (spTipoDoc.getSelectedItemId() == 6) {
                    Tipo = 10;
                    spACausale.setKeyValue(AppConfiguration.getCauPrev());
                }

                // buildSql produces the list query from sqlCausale and this TIPO; the default key
                // was already set above.
                ContentValues v = new ContentValues();
                v.put("TIPO", Tipo);
                spACausale.setSql(cl_DataBinder.buildSql(sqlCausale, v));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The origin document is read once this instance's binder and adapters exist, so its
        // reply fills this screen.
        int IdDocOrigine = getIntent().getIntExtra(EXTRA_ID_DOC_ORIGINE, 0);
        // The default 0 of a missing extra skips the lookup, as does any negative id.
        if (IdDocOrigine > 0){
            ApolloWS AWSOrigine = new ApolloWS();
            ContentValues CV = new ContentValues();

            CV.put("ID" ,IdDocOrigine);
            String sSqlOrigine = "SELECT COD_NOME_O,COD_NOME_D,IDDESTINAZIONE FROM DOCUMENTI WHERE ID = :ID";
            AWSOrigine.executeQueryAsync(cl_DataBinder.buildSql(sSqlOrigine,CV), new ApolloWSRunnable() {
                @Override
                public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat) {
                    if (cursor.moveToFirst()) {
                        // The row goes to the binder first; a null destination id leaves the
                        // destination adapter as it is, and sender or recipient keys equal to the
                        // fixed all-asterisk key are not copied into their adapters.
                        mBinder.readContentByViewTag(cursor);

                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("IDDESTINAZIONE")))
                            spADestinazione.setKeyValue(cursor.getString(cursor.getColumnIndexOrThrow("IDDESTINAZIONE")));
                        if (!"**********".equals(cursor.getString(cursor.getColumnIndexOrThrow("COD_NOME_O"))))
                        spAMitt.setKeyValue(cursor.getString(cursor.getColumnIndexOrThrow("COD_NOME_O")));
                        if (!"**********".equals(cursor.getString(cursor.getColumnIndexOrThrow("COD_NOME_D"))))
                        spADest.setKeyValue(cursor.getString(cursor.getColumnIndexOrThrow("COD_NOME_D")));
                    }
                }

                @Override
                public void onError(ApolloWSStatistics stat) {
                    cl_Dialogs.ShowMessage(GeneraDocActivity.this, "Errore", stat.getStatusText(), null);
                }
            });

        }
    }

    /**
     * The Save item is added in code, pinned to the action bar but hidden at creation; the
     * recipient reply and the "I" recipient case make it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        mnuSalvaDoc =  menu.add("Salva");
        mnuSalvaDoc.setIcon(android.R.drawable.ic_menu_save);

        mnuSalvaDoc.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuSalvaDoc.setVisible(false);

        // personalizzo l'event handler
        mnuSalvaDoc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Invoca Funzione che genera un nuovo documento

                final ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, GeneraDocActivity.this, new ApolloWSExecutor.NotifyResult() {

                    @Override
                    public void onWSStatusResult(final ApolloWSStatistics wsStatistics) {

                        // Eseguo solo se il processo precedente e' consistito
                        if(wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                            cl_Dialogs.ShowMessage(GeneraDocActivity.this,"Errore",wsStatistics.getStatusText(),null);
                            return;
                        }

                        // The first row's MSG column is shown as given; RESULT_OK is set and the
                        // screen finished only when that dialog is closed.
                        ApolloWSCursor c = (ApolloWSCursor) wsStatistics.Tag;
                        c.moveToFirst();

                        // mostro il messaggio restituito dalla generazione
                                            cl_Dialogs.ShowMessage(GeneraDocActivity.this,
                                                "Generazione documento",
                                                c.getString(c.getColumnIndexOrThrow("MSG")),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // reimposto il result, senza dati aggiuntivi
                                                        Intent mIntent = new Intent();
                                                        GeneraDocActivity.this.setResult(Activity.RESULT_OK, mIntent);

                                                        // e chiudo la finestra
                                                        finish();
                                                    }
                                                });


                    }
                });


                // The views must be written into the binder before getContentValues is read, or
                // srcValues would not hold what is on the form.
                mBinder.writeContentByViewTag();
                ContentValues srcValues = mBinder.getContentValues();

                // The list order is the argument order of INSERT_DOC_ANDROID: terminal id,
                // document type, COD_COMMESSA, COD_CAUSALE, COD_NOME_O, COD_NOME_D, RIF_DOC,
                // RIF_DATA, IDDESTINAZIONE, ANNOTAZIONI, NCOLLI, print flag, PostGeneraDoc, then
                // the EvadiOrdV and EvadiOrdA flags.
                final ArrayList<Object> values = new ArrayList<Object>();

                values.add(AppConfiguration.getTermID());



                // Save codes differ from the causale TIPO codes: positions 0 to 6 send 1, 5, 4, 8,
                // 2, 3 and 13. Example: position 3 lists causali with TIPO 6 but saves as type 8.
                if (spTipoDoc.getSelectedItemId() == 0) {

                    values.add(1);
                }
                if (spTipoDoc.getSelectedItemId() == 1) {

                    values.add(5);
                }
                if (spTipoDoc.getSelectedItemId() == 2) {

                    values.add(4);
                }
                if (spTipoDoc.getSelectedItemId() == 3) {

                    values.add(8);
                }
                if (spTipoDoc.getSelectedItemId() == 4) {

                    values.add(2);
                }
                if (spTipoDoc.getSelectedItemId() == 5) {

                    values.add(3);
                }
                if (spTipoDoc.getSelectedItemId() == 6) {

                    values.add(13);
                }

                values.add(srcValues.getAsString("COD_COMMESSA"));
                values.add(srcValues.getAsString("COD_CAUSALE"));
                values.add(srcValues.getAsString("COD_NOME_O"));
                values.add(srcValues.getAsString("COD_NOME_D"));
                values.add(srcValues.getAsString("RIF_DOC"));
                values.add(srcValues.getAsString("RIF_DATA"));
                // IDDESTINAZIONE is sent as an Integer; the other form fields go as strings.
                values.add(srcValues.getAsInteger("IDDESTINAZIONE"));
                values.add(srcValues.getAsString("ANNOTAZIONI"));
                values.add(srcValues.getAsString("NCOLLI"));
                // Flags go to the server as the strings "S" or "N", not booleans.
                if(swStampaDoc.isChecked())
                    values.add("S");
                else
                    values.add("N");
                values.add(AppConfiguration.getPostGeneraDoc());

                if(AppConfiguration.getEvadiOrdV())
                    values.add("S");
                else
                    values.add("N");

                if(AppConfiguration.getEvadiOrdA())
                    values.add("S");
                else
                    values.add("N");



                // The function runs inside the executor's Run with the ApolloWS it supplies;
                // values is final so the Runnable can capture it.
                WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
                    @Override
                    public void Run(ApolloWS WS) {

                        ApolloWSCursor c = WS.executeFunction("INSERT_DOC_ANDROID", values);// restituisce un cursore che contiene un messaggio di errore o di successo
                        WS.getStatistics().Tag = c;
                    }
                });

                 return true;

        }
        });

        return true;

    }

}
