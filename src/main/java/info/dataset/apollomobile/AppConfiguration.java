/*
 * Builds the app's advanced settings as a tree of preference screens in code, and offers static
 * getters that read the same values back from the default SharedPreferences. onCreate creates
 * checkbox and text preferences under fixed string keys and nests them into sub-screens. The
 * getters look up those same keys through the application context, so the settings UI writes to
 * one shared store that the rest of the app reads. Booleans are stored natively, while every
 * number is stored as a string and parsed on read. Per-scale settings use keys with a numeric
 * suffix, and their screens are rebuilt whenever the scale count changes.
 */
package info.dataset.apollomobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import info.dataset.apolloapi.app.ApolloConfigurationActivity;
import info.dataset.apolloapi.data.ApolloWS;

public class AppConfiguration extends ApolloConfigurationActivity.WebServicePreferenceFragment {
    /**
     * Holds the fully qualified name of this class.
     */
    public static String EXTRA_SECTION_GLOBAL = AppConfiguration.class.getName();

    /**
     * Preference keys shared by the screens built in onCreate and the static getters below;
     * renaming one orphans any value already stored under the old key.
     */
    public static final String KEY_INFO_TERMID = "app_termID";
    public static final String KEY_INFO_VISUALIZZA_PREZZO = "app_visualizza_prezzi";
    public static final String KEY_INFO_PREZZI_IVATI = "app_prezzi_ivati";
    public static final String KEY_INFO_ASSEGNA_POSIZIONI = "app_assegna_posizioni";
    public static final String KEY_INFO_CONTROLLA_DDT = "app_ChekDDT";
    public static final String KEY_INFO_CHECK_DDT = "app_check_ddt";
    public static final String KEY_INFO_CAUDOC_DDT = "app_CaudocDDT";
    public static final String KEY_INFO_STAMPA_ETIC = "app_StampaEtichetta";
    public static final String KEY_INFO_CAUDOC_MANDATO = "app_CaudocMandato";
    public static final String KEY_INFO_CAUDOC_FATTURA = "app_CaudocFattura";
    public static final String KEY_INFO_CAUDOC_NDC = "app_CaudocNdc";
    public static final String KEY_INFO_CAUDOC_ORDA = "app_CaudocOrdA";
    public static final String KEY_INFO_CAUDOC_ORDV = "app_CaudocOrdV";
    public static final String KEY_INFO_CAUDOC_PREV = "app_CaudocPrev";
    public static final String KEY_INFO_POST_GENERA_DOC = "app_PostGeneraDoc";
    public static final String KEY_INFO_CREA_COLORE = "app_CreaColore";
    public static final String KEY_INFO_FREEC1_COLORE = "app_FreeC1_Colore";
    public static final String KEY_INFO_EVADI_ORDA = "app_EvadiOrdA";
    public static final String KEY_INFO_EVADI_ORDV = "app_EvadiOrdV";
    public static final String KEY_INFO_STAMPA_DOC = "app_StampaDoc";
    public static final String KEY_INFO_CONFERMA_STAMPA_ETICHETTA = "app_ConfermaStampaEtichetta";
    public static final String KEY_INFO_RISTAMPA_ETICHETTA = "app_RistampaEtichetta";
    public static final String KEY_INFO_STAMPA_NUOVA_ETICHETTA = "app_StampaNuovaEtichetta";
    public static final String KEY_INFO_IDSTAMPANTE_ETICHETTA = "app_IDStampante_Etichetta";
    public static final String KEY_INFO_REPORT_STAMPA_ET = "app_ReportStampa_Etichetta";
    public static final String KEY_INFO_IDSTAMPANTE_PKLIST = "app_IDStampante_PKList";
    public static final String KEY_INFO_REPORT_STAMPA_PKLIST = "app_ReportStampa_PKList";
    public static final String KEY_INFO_ARTICOLO_BOX = "app_ArticoloBox";
    public static final String KEY_INFO_PROPONI_QUANTITA = "app_ProponiQ";
    public static final String KEY_INFO_CAUDOC_RIPESAGGIO_SC = "app_CaudocRipesaggioSc";
    public static final String KEY_INFO_NUMERO_BILANCE = "app_NumBilance";
    public static final String KEY_INFO_CURRENT_BILANCIA = "app_Current_Bilancia";
    /**
     * These three keys are prefixes that get the scale number appended, so scale 2 uses
     * app_IP_Bilancia_2, app_Port_Bilancia_2 and app_ID_Stampante_2.
     */
    public static final String KEY_INFO_IP_BILANCIA = "app_IP_Bilancia_";
    public static final String KEY_INFO_PORT_BILANCIA = "app_Port_Bilancia_";
    public static final String KEY_INFO_ID_STAMPANTE = "app_ID_Stampante_";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fragments must call through to super.onCreate, otherwise Android throws
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);

        // Each createPreferenceScreen call yields a nested screen that opens as its own page when
        // tapped; these screens form the menu hierarchy assembled at the end of onCreate.
        PreferenceScreen PGImpAvanzate = this.getPreferenceManager().createPreferenceScreen(getActivity());
        PGImpAvanzate.setTitle("Impostazioni Avanzate");

        PreferenceScreen PGDoc = this.getPreferenceManager().createPreferenceScreen(getActivity());
        PGDoc.setTitle("Genera Documento");

        PreferenceScreen PGPrezzi = this.getPreferenceManager().createPreferenceScreen(getActivity());
        PGPrezzi.setTitle("Gestione Prezzo Vendita");

        PreferenceScreen PGLiv2 = this.getPreferenceManager().createPreferenceScreen(getActivity());
        PGLiv2.setTitle("Gestione 2° livello");

        PreferenceScreen PGestScatole = this.getPreferenceManager().createPreferenceScreen(getActivity());
        PGestScatole.setTitle("Gestione Scatole");

        // Declared final because the anonymous change listener below captures it to rebuild the
        // per-scale entries.
        final PreferenceScreen PImpostazioneBilance = this.getPreferenceManager().createPreferenceScreen(getActivity());
        PImpostazioneBilance.setTitle("Impostazione Stampanti e Bilance");
        PImpostazioneBilance.setSummary("Consente di gestire le impostazioni di ogni bilancia attiva");


        CheckBoxPreference pPIvati = new CheckBoxPreference(getActivity());
        pPIvati.setKey(KEY_INFO_PREZZI_IVATI);
        pPIvati.setTitle("Prezzi Iva Compresa");
        // The default is the value currently stored, read through the static getter, so for an
        // unset key the checkbox starts unchecked because the getter falls back to false.
        pPIvati.setDefaultValue(getPrezziIvati());

        CheckBoxPreference pVisualizzaPrezzo = new CheckBoxPreference(getActivity());
        pVisualizzaPrezzo.setKey(KEY_INFO_VISUALIZZA_PREZZO);
        pVisualizzaPrezzo.setTitle("Visualizza Prezzo di vendita");
        pVisualizzaPrezzo.setDefaultValue(getVisualizzaPrezzo());


        CheckBoxPreference pAssegnaPos = new CheckBoxPreference(getActivity());
        pAssegnaPos.setKey(KEY_INFO_ASSEGNA_POSIZIONI);
        pAssegnaPos.setTitle("Assegna Posizioni");
        pAssegnaPos.setDefaultValue(getAssegnaPos());

        EditTextPreference pTermID = new EditTextPreference(getActivity());
        pTermID.setKey(KEY_INFO_TERMID);
        pTermID.setTitle("Identificativo Terminale");
        pTermID.setDialogTitle(pTermID.getTitle());
        // The device ID is the value this preference starts with when nothing is stored yet;
        // getTermID itself falls back to an empty string if the key is absent.
        pTermID.setDefaultValue(ApolloWS.getDeviceID());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pTermID);

        EditTextPreference pCauDocDDT = new EditTextPreference(getActivity());
        pCauDocDDT.setKey(KEY_INFO_CAUDOC_DDT);
        pCauDocDDT.setTitle("Causale per DDT");
        pCauDocDDT.setDialogTitle(pCauDocDDT.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCauDocDDT);

        EditTextPreference pCauDocMandato = new EditTextPreference(getActivity());
        pCauDocMandato.setKey(KEY_INFO_CAUDOC_MANDATO);
        pCauDocMandato.setTitle("Causale per Mandato");
        pCauDocMandato.setDialogTitle(pCauDocMandato.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCauDocMandato);

        EditTextPreference pCauDocFatt = new EditTextPreference(getActivity());
        pCauDocFatt.setKey(KEY_INFO_CAUDOC_FATTURA);
        pCauDocFatt.setTitle("Causale per Fattura ");
        pCauDocFatt.setDialogTitle(pCauDocFatt.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCauDocFatt);

        EditTextPreference pCauDocNC = new EditTextPreference(getActivity());
        pCauDocNC.setKey(KEY_INFO_CAUDOC_NDC);
        pCauDocNC.setTitle("Causale per Nota di Credito ");
        pCauDocNC.setDialogTitle(pCauDocNC.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCauDocNC);

        EditTextPreference pCauDocOrdA = new EditTextPreference(getActivity());
        pCauDocOrdA.setKey(KEY_INFO_CAUDOC_ORDA);
        pCauDocOrdA.setTitle("Causale per Ordine di Acquisto");
        pCauDocOrdA.setDialogTitle(pCauDocOrdA.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCauDocOrdA);

        EditTextPreference pCauDocOrdV = new EditTextPreference(getActivity());
        pCauDocOrdV.setKey(KEY_INFO_CAUDOC_ORDV);
        pCauDocOrdV.setTitle("Causale per Ordine di Vendita ");
        pCauDocOrdV.setDialogTitle(pCauDocOrdV.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCauDocOrdV);

        EditTextPreference pCauDocPrev = new EditTextPreference(getActivity());
        pCauDocPrev.setKey(KEY_INFO_CAUDOC_PREV);
        pCauDocPrev.setTitle("Causale per Preventivo");
        pCauDocPrev.setDialogTitle(pCauDocPrev.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCauDocPrev);

        CheckBoxPreference pStampaEtic = new CheckBoxPreference(getActivity());
        pStampaEtic.setKey(KEY_INFO_STAMPA_ETIC);
        pStampaEtic.setTitle("Stampa Etichetta Barcode");
        pStampaEtic.setDefaultValue(getStampaEtic());

        CheckBoxPreference pCreaColore = new CheckBoxPreference(getActivity());
        pCreaColore.setKey(KEY_INFO_CREA_COLORE);
        pCreaColore.setTitle("Creazione 2° Livello");
        pCreaColore.setDefaultValue(getCreaColore());

        CheckBoxPreference pFreeC1_Colore = new CheckBoxPreference(getActivity());
        pFreeC1_Colore.setKey(KEY_INFO_FREEC1_COLORE);
        pFreeC1_Colore.setTitle("Assegna FREE_C1 durante creazione");
        pFreeC1_Colore.setDefaultValue(getFreeC1_colore());

        CheckBoxPreference pEvadiOrdA = new CheckBoxPreference(getActivity());
        pEvadiOrdA.setKey(KEY_INFO_EVADI_ORDA);
        pEvadiOrdA.setTitle("Evadi Ordine Acq.");
        pEvadiOrdA.setDefaultValue(getEvadiOrdA());

        CheckBoxPreference pEvadiOrdV = new CheckBoxPreference(getActivity());
        pEvadiOrdV.setKey(KEY_INFO_EVADI_ORDV);
        pEvadiOrdV.setTitle("Evadi Ordine Ven.");
        pEvadiOrdV.setDefaultValue(getEvadiOrdV());

        CheckBoxPreference pStampaDoc = new CheckBoxPreference(getActivity());
        pStampaDoc.setKey(KEY_INFO_STAMPA_DOC);
        pStampaDoc.setTitle("Stampa Doc.");
        pStampaDoc.setDefaultValue(getStampaDoc());

        CheckBoxPreference pStampaEtConferma = new CheckBoxPreference(getActivity());
        pStampaEtConferma.setKey(KEY_INFO_CONFERMA_STAMPA_ETICHETTA);
        pStampaEtConferma.setTitle("Stampa Etichetta con Conferma");
        pStampaEtConferma.setDefaultValue(getConfermaStampaEt());

        CheckBoxPreference pRistampaEt = new CheckBoxPreference(getActivity());
        pRistampaEt.setKey(KEY_INFO_RISTAMPA_ETICHETTA);
        pRistampaEt.setTitle("Ristampa Etichetta Scatola Tagliata");
        pRistampaEt.setDefaultValue(getRistampaEt());

        CheckBoxPreference pStampaNuovaEt = new CheckBoxPreference(getActivity());
        pStampaNuovaEt.setKey(KEY_INFO_STAMPA_NUOVA_ETICHETTA);
        pStampaNuovaEt.setTitle("Stampa Nuova Etichetta");
        pStampaNuovaEt.setDefaultValue(getStampaNuovaEt());

        // Printer IDs and report names in this group are kept as free text, unlike the per-scale
        // printer ID, which uses a numeric input.
        EditTextPreference pIDStampanteEt = new EditTextPreference(getActivity());
        pIDStampanteEt.setKey(KEY_INFO_IDSTAMPANTE_ETICHETTA);
        pIDStampanteEt.setTitle("ID Stampante Etichetta");
        pIDStampanteEt.setDialogTitle(pIDStampanteEt.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pIDStampanteEt);

        EditTextPreference pReportStampaEt = new EditTextPreference(getActivity());
        pReportStampaEt.setKey(KEY_INFO_REPORT_STAMPA_ET);
        pReportStampaEt.setTitle("Nome report Etichetta");
        pReportStampaEt.setDialogTitle(pReportStampaEt.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pReportStampaEt);

        EditTextPreference pIDStampantePKL = new EditTextPreference(getActivity());
        pIDStampantePKL.setKey(KEY_INFO_IDSTAMPANTE_PKLIST);
        pIDStampantePKL.setTitle("ID Stampante Et.Box");
        pIDStampantePKL.setDialogTitle(pIDStampantePKL.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pIDStampantePKL);

        EditTextPreference pReportStampaPKL = new EditTextPreference(getActivity());
        pReportStampaPKL.setKey(KEY_INFO_REPORT_STAMPA_PKLIST);
        pReportStampaPKL.setTitle("Nome report Et.Box");
        pReportStampaPKL.setDialogTitle(pReportStampaPKL.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pReportStampaPKL);

        EditTextPreference pPostGeneraDOC = new EditTextPreference(getActivity());
        pPostGeneraDOC.setKey(KEY_INFO_POST_GENERA_DOC);
        pPostGeneraDOC.setTitle("Procedura Post Genera Doc.");
        pPostGeneraDOC.setDialogTitle(pPostGeneraDOC.getTitle());
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pPostGeneraDOC);

        EditTextPreference pArticoloBOX = new EditTextPreference(getActivity());
        pArticoloBOX.setKey(KEY_INFO_ARTICOLO_BOX);
        pArticoloBOX.setTitle("Cod.Articolo per Box");
        pArticoloBOX.setDialogTitle(pArticoloBOX.getTitle());
        // SCATOLA is the starting value for this preference only; getArticoloBox returns an empty
        // string while no value is stored under the key.
        pArticoloBOX.setDefaultValue("SCATOLA");
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pArticoloBOX);

        EditTextPreference pCausaleRipesaggio = new EditTextPreference(getActivity());
        pCausaleRipesaggio.setKey(KEY_INFO_CAUDOC_RIPESAGGIO_SC);
        pCausaleRipesaggio.setTitle("Causale Ripesaggio Scatola");
        pCausaleRipesaggio.setDialogTitle(pCausaleRipesaggio.getTitle());
        pCausaleRipesaggio.setDefaultValue("");
        ApolloConfigurationActivity.bindPreferenceSummaryToValue(pCausaleRipesaggio);

        final EditTextPreference pNumeroBilance = new EditTextPreference(getActivity());
        // Requests a numeric keyboard for the count dialog; the listener below still parses
        // defensively because the stored value is a string.
        pNumeroBilance.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        pNumeroBilance.setKey(KEY_INFO_NUMERO_BILANCE);
        pNumeroBilance.setTitle("Numero Bilance");
        pNumeroBilance.setDialogTitle(pNumeroBilance.getTitle());
        // The count is kept as a string, like every EditTextPreference value, so the current
        // number is converted back to text for the default.
        pNumeroBilance.setDefaultValue(String.valueOf(getNumeroBilance()));

        // Handles count changes here instead of through the summary helper, because a new count
        // must also regenerate the per-scale sub-screens.
        pNumeroBilance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // Set the summary
                preference.setSummary(newValue.toString());

                // Return true to update the state and store the property.

                int nBilance = 0;
                // A value that does not parse as an integer, for example an empty entry, leaves
                // nBilance at 0 and only prints the stack trace.
                try {
                    nBilance = Integer.parseInt(newValue.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Rebuilds with the parsed count: 3 yields three scale sub-screens, while 0 or a
                // negative number yields none and disables the parent screen.
                rebuildBilancePreferences(PImpostazioneBilance, nBilance);
                // Returning true lets the preference persist newValue as typed, so the stored text
                // and the generated screens come from the same input.
                return true;

            }
        });

        // The summary is set by hand because this preference has its own listener, which only
        // updates the summary on later changes.
        pNumeroBilance.setSummary(String.valueOf(getNumeroBilance()));

        // Builds the initial per-scale entries from the stored count, so opening the settings
        // shows one sub-screen per configured scale before any edit.
        rebuildBilancePreferences(PImpostazioneBilance, getNumeroBilance());

        CheckBoxPreference pProponiQ = new CheckBoxPreference(getActivity());
        pProponiQ.setKey(KEY_INFO_PROPONI_QUANTITA);
        pProponiQ.setTitle("Proponi l'ultima quantità letta");
        pProponiQ.setDefaultValue(getProponiQ());


        // The order of the addPreference calls sets the display order inside each screen.
        PGImpAvanzate.addPreference(pTermID);
        PGImpAvanzate.addPreference(PGDoc);
        PGImpAvanzate.addPreference(PGPrezzi);
        PGImpAvanzate.addPreference(PGLiv2);
        PGImpAvanzate.addPreference(PGestScatole);
        PGImpAvanzate.addPreference(pStampaEtic);
        PGImpAvanzate.addPreference(pAssegnaPos);
        PGImpAvanzate.addPreference(pProponiQ);

        PGDoc.addPreference(pCauDocDDT);
        PGDoc.addPreference(pCauDocMandato);
        PGDoc.addPreference(pCauDocFatt);
        PGDoc.addPreference(pCauDocNC);
        PGDoc.addPreference(pCauDocOrdA);
        PGDoc.addPreference(pCauDocOrdV);
        PGDoc.addPreference(pCauDocPrev);
        PGDoc.addPreference(pPostGeneraDOC);
        PGDoc.addPreference(pEvadiOrdA);

        PGDoc.addPreference(pEvadiOrdV);
        PGDoc.addPreference(pStampaDoc);

        PGPrezzi.addPreference(pPIvati);
        PGPrezzi.addPreference(pVisualizzaPrezzo);
        PGLiv2.addPreference(pCreaColore);
        PGLiv2.addPreference(pFreeC1_Colore);

        // The count preference and the scale screen it controls sit side by side in the box
        // settings.
        PGestScatole.addPreference(pNumeroBilance);
        PGestScatole.addPreference(PImpostazioneBilance);
        PGestScatole.addPreference(pIDStampanteEt);
        PGestScatole.addPreference(pReportStampaEt);
        PGestScatole.addPreference(pIDStampantePKL);
        PGestScatole.addPreference(pReportStampaPKL);
        PGestScatole.addPreference(pStampaEtConferma);
        PGestScatole.addPreference(pRistampaEt);

        PGestScatole.addPreference(pStampaNuovaEt);
        PGestScatole.addPreference(pArticoloBOX);
        PGestScatole.addPreference(pCausaleRipesaggio);


        // Attaching the finished tree last puts the whole hierarchy under the fragment's screen in
        // one step.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.addPreference(PGImpAvanzate);

    }

    // Recreates one settings sub-screen (IP, port, printer ID) per scale
    private void rebuildBilancePreferences(PreferenceScreen pImpostazioniBilance, int NumBilance) {

        // Clearing first drops the entries of a previous count; without it, lowering the count
        // from 3 to 2 would keep the old screens and stack new ones after them.
        pImpostazioniBilance.removeAll();
        // Scales are numbered from 1, matching the key suffixes read by getIPBilancia,
        // getPortBilancia and getIDStampanteBilancia with the same index.
        for (int i = 1; i <= NumBilance; i++) {
            PreferenceScreen PImpostazioneBilancia = this.getPreferenceManager().createPreferenceScreen(getActivity());
            PImpostazioneBilancia.setTitle("Impostazione Bilancia " + String.valueOf(i));

            EditTextPreference pIPBilancia = new EditTextPreference(getActivity());
            pIPBilancia.setKey(KEY_INFO_IP_BILANCIA + String.valueOf(i));
            pIPBilancia.setTitle("Indirizzo IP bilancia");
            pIPBilancia.setDialogTitle("Indirizzo IP bilancia " + String.valueOf(i));
            // Defaults come from the values stored for scale i, so a rebuild keeps previously
            // entered settings; values for scales beyond a lowered count remain stored but are no
            // longer shown.
            pIPBilancia.setDefaultValue(getIPBilancia(i));
            ApolloConfigurationActivity.bindPreferenceSummaryToValue(pIPBilancia);

            EditTextPreference pPortBilancia = new EditTextPreference(getActivity());
            pPortBilancia.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            pPortBilancia.setKey(KEY_INFO_PORT_BILANCIA + String.valueOf(i));
            pPortBilancia.setTitle("Porta TCP bilancia");
            pPortBilancia.setDialogTitle("Porta TCP bilancia " + String.valueOf(i));
            // The port is read as an int (4001 when unset) and turned back into text, since
            // EditTextPreference stores strings that getConfigurationValueInt later parses.
            pPortBilancia.setDefaultValue(String.valueOf(getPortBilancia(i)));
            ApolloConfigurationActivity.bindPreferenceSummaryToValue(pPortBilancia);

             EditTextPreference pIDStampante = new EditTextPreference(getActivity());
            pIDStampante.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            pIDStampante.setKey(KEY_INFO_ID_STAMPANTE + String.valueOf(i));
            pIDStampante.setTitle("ID stampante per le etichette");
            pIDStampante.setDialogTitle("ID Stampante etichette bilancia " + String.valueOf(i));
            pIDStampante.setDefaultValue(String.valueOf(getIDStampanteBilancia(i)));
            ApolloConfigurationActivity.bindPreferenceSummaryToValue(pIDStampante);

            PImpostazioneBilancia.addPreference(pIPBilancia);
            PImpostazioneBilancia.addPreference(pPortBilancia);
            PImpostazioneBilancia.addPreference(pIDStampante);

            pImpostazioniBilance.addPreference(PImpostazioneBilancia);
        }

        // With zero or a negative count the loop adds nothing and the screen is disabled, so it
        // cannot be opened empty.
        pImpostazioniBilance.setEnabled(NumBilance > 0);

    }

    /**
     * Reads an integer saved as text: the default is converted to a string for the lookup, then
     * the result is parsed. An absent key yields defaultValue, e.g. 4001 for a port; a stored
     * value that fails to parse, such as "abc", or that is not a string yields 0 rather than
     * defaultValue.
     */
    private static int getConfigurationValueInt(String key, int defaultValue) {
        String sResult;
        int Result = 0;
        try {
            sResult = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).getString(key, String.valueOf(defaultValue));
            Result = Integer.parseInt(sResult);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Result;
    }

    /**
     * Writes any value as its String.valueOf text, the same form EditTextPreference uses, so
     * passing 3 stores "3" for getConfigurationValueInt to parse; commit writes synchronously
     * before returning.
     */
    private static void setConfigurationValue(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit();
        e.putString(key, String.valueOf(value));
        e.commit();
    }

    /**
     * A null default is replaced by an empty string before the lookup. If the read throws, for
     * example because the key holds a boolean, the result stays null.
     */
    private static String getConfigurationValueStr(String key, String defaultValue) {
        String Result = null;
        String s;
        try {
            s = defaultValue;
            if (s == null) s = "";

            Result = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).getString(key, s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Result;
    }

    /**
     * Reads a natively stored boolean; if the read throws, such as for a key saved as a string,
     * the result is false regardless of defaultValue.
     */
    private static boolean getConfigurationValueBool(String key, boolean defaultValue) {
        boolean Result = false;
        try {
            Result = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).getBoolean(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Result;
    }

    /**
     * Each boolean getter in this group reads a fixed key and falls back to false when nothing has
     * been saved under it.
     */
    public static boolean getPrezziIvati() {
        return getConfigurationValueBool(KEY_INFO_PREZZI_IVATI, false);
    }

    public static boolean getVisualizzaPrezzo() {
        return getConfigurationValueBool(KEY_INFO_VISUALIZZA_PREZZO, false);
    }

    public static boolean getStampaEtic() {
        return getConfigurationValueBool(KEY_INFO_STAMPA_ETIC, false);
    }

    public static boolean getAssegnaPos() {
        return getConfigurationValueBool(KEY_INFO_ASSEGNA_POSIZIONI, false);
    }

    /**
     * No preference built in onCreate uses this key, so it reads false unless the key is written
     * by some other means.
     */
    public static boolean getCheckDDT() {
        return getConfigurationValueBool(KEY_INFO_CHECK_DDT, false);
    }

    public static boolean getCreaColore() {
        return getConfigurationValueBool(KEY_INFO_CREA_COLORE, false);
    }

    public static boolean getFreeC1_colore() {
        return getConfigurationValueBool(KEY_INFO_FREEC1_COLORE, false);
    }

    public static boolean getEvadiOrdV() {
        return getConfigurationValueBool(KEY_INFO_EVADI_ORDV, false);
    }

    public static boolean getEvadiOrdA() {
        return getConfigurationValueBool(KEY_INFO_EVADI_ORDA, false);

    }

    public static boolean getStampaDoc() {
        return getConfigurationValueBool(KEY_INFO_STAMPA_DOC, false);
    }

    public static boolean getConfermaStampaEt() {
        return getConfigurationValueBool(KEY_INFO_CONFERMA_STAMPA_ETICHETTA, false);
    }

   public static boolean getStampaNuovaEt() {
        return getConfigurationValueBool(KEY_INFO_STAMPA_NUOVA_ETICHETTA, false);
    }

    public static boolean getRistampaEt() {
        return getConfigurationValueBool(KEY_INFO_RISTAMPA_ETICHETTA, false);
    }


    /**
     * Like every string getter below, returns an empty string for an absent key and null only if
     * reading the key throws.
     */
    public static String getTermID() {
        String TermID = getConfigurationValueStr(KEY_INFO_TERMID, "");
        return TermID;
    }

    public static String getCauDDT() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_DDT, "");
    }

    public static String getCauNDC() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_NDC, "");
    }

    public static String getCauFatt() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_FATTURA, "");
    }

    public static String getCauOrdV() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_ORDV, "");
    }

    public static String getCauOrdA() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_ORDA, "");

    }

    public static String getCauPrev() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_PREV, "");

    }

    public static String getCauMandato() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_MANDATO, "");
    }

    public static String getPostGeneraDoc() {
        return getConfigurationValueStr(KEY_INFO_POST_GENERA_DOC, "");
    }

    public static String getIDStampanteEt() {
        return getConfigurationValueStr(KEY_INFO_IDSTAMPANTE_ETICHETTA, "");
    }

    public static String getReportStampaEt() {
        return getConfigurationValueStr(KEY_INFO_REPORT_STAMPA_ET, "");
    }

    public static String getIDStampantePKL() {
        return getConfigurationValueStr(KEY_INFO_IDSTAMPANTE_PKLIST, "");
    }

    public static String getReportStampaPKL() {
        return getConfigurationValueStr(KEY_INFO_REPORT_STAMPA_PKLIST, "");
    }

    public static String getArticoloBox() {
        return getConfigurationValueStr(KEY_INFO_ARTICOLO_BOX, "");
    }

    public static String getCauRipesaggioScatola() {
        return getConfigurationValueStr(KEY_INFO_CAUDOC_RIPESAGGIO_SC, "");
    }

    /**
     * Parses the count saved by the Numero Bilance preference; both an unset key and a non-numeric
     * entry give 0.
     */
    public static int getNumeroBilance() {
        return getConfigurationValueInt(KEY_INFO_NUMERO_BILANCE, 0);
    }

    public static boolean getProponiQ() {
        return getConfigurationValueBool(KEY_INFO_PROPONI_QUANTITA, false);
    }

    /**
     * The selected scale is stored separately from the count, so it can point past the end after
     * the count is lowered.
     */
    public static int getCurrentBilancia() {
        int Result =  getConfigurationValueInt(KEY_INFO_CURRENT_BILANCIA, 0);
        // An index past the count falls back to 0: with 2 scales configured and 3 stored, the
        // result is 0. A stored value within range is returned unchanged.
        if (Result > getNumeroBilance()) Result = 0;
        return Result;
    }

    /**
     * Stores the index as text through setConfigurationValue, which getCurrentBilancia parses; no
     * range check happens here, and the bound is applied only on read.
     */
    public static void setCurrentBilancia(int nBilancia) {
        setConfigurationValue(KEY_INFO_CURRENT_BILANCIA, nBilancia);
    }

    /**
     * Builds the key from prefix and index, so nBilancia must be the same 1-based number used in
     * rebuildBilancePreferences.
     */
    public static String getIPBilancia(int nBilancia) {
        return getConfigurationValueStr(KEY_INFO_IP_BILANCIA + String.valueOf(nBilancia), "");
    }

    /**
     * Returns 4001 when no port has been saved for this scale, and 0 if the saved text is not a
     * number.
     */
    public static int getPortBilancia(int nBilancia) {
        return getConfigurationValueInt(KEY_INFO_PORT_BILANCIA+ String.valueOf(nBilancia), 4001);
    }

    /**
     * Printer ID for the given scale, or 0 when it is unset or its saved text does not parse.
     */
    public static int getIDStampanteBilancia(int nBilancia) {
        return getConfigurationValueInt(KEY_INFO_ID_STAMPANTE + String.valueOf(nBilancia), 0);
    }


}
