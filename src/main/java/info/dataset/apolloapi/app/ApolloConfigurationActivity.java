/*
 * Provides the settings screen that ApolloConfiguration.Show opens in local mode; it edits the
 * same default SharedPreferences that local reads use. onBuildHeaders lists a single web-service
 * section, and isValidFragment limits which fragment names may be loaded through the show-fragment
 * extra. While the activity exists, a preference listener forwards each changed key to
 * ApolloConfiguration's listeners and clears the device-enabled flag when the server address or
 * connection name changes. Text fields show their current value as a summary through one shared
 * listener.
 */
package info.dataset.apolloapi.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import info.dataset.commonlib.cl_AppCompatPreferenceActivity;

import java.util.List;
import java.util.Objects;

public class ApolloConfigurationActivity extends cl_AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle("Impostazioni");

        // Registered here and removed in onDestroy, so forwarding covers only the activity's
        // lifetime. The listener is held in a field because SharedPreferences keeps its change
        // listeners only weakly, and an anonymous instance with no other reference could be
        // collected.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(sPreferenceChangeListener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuItem mnuSave = menu.add("Salva");
        mnuSave.setIcon(android.R.drawable.ic_menu_save);
        mnuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mnuSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ApolloConfigurationActivity.this);
                p.getAll();
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(sPreferenceChangeListener);
        super.onDestroy();
    }


    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        super.onBuildHeaders(target);

        PreferenceActivity.Header hWebService = new PreferenceActivity.Header();
        hWebService.id = PreferenceActivity.HEADER_ID_UNDEFINED;
        hWebService.title = "Server di Apollo";
        // Uses the same fragment name that Show passes by default, so the header and a direct
        // launch open the same screen.
        hWebService.fragment = ApolloConfiguration.EXTRA_SECTION_WEBSERVICE;
        target.add(hWebService);
    }

    /**
     * PreferenceActivity calls this before loading any fragment named in the launch intent. It
     * accepts a plain PreferenceFragment, the nested web-service fragment, and names added through
     * ApolloConfiguration.registerPreferenceFragment; anything else is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        boolean Result = false;

        if (PreferenceFragment.class.getName().equals(fragmentName)) Result = true;

        if (WebServicePreferenceFragment.class.getName().equals(fragmentName)) Result = true;

        if (ApolloConfiguration.isValidPreferenceFragment(fragmentName)) Result = true;

        return Result;
    }


    /**
     * The screen is built in code, and its keys are ApolloConfiguration's constants, so saved
     * values land exactly where local-mode reads look for them.
     */
    public static class WebServicePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            EditTextPreference  pWS_Address = new EditTextPreference(getActivity());
            pWS_Address.setKey(ApolloConfiguration.KEY_WS_ADDRESS);
            pWS_Address.setTitle("Indirizzo Server Apollo");
            pWS_Address.setDialogTitle(pWS_Address.getTitle());
            // A URI variation gives the address field a URL-friendly keyboard.
            pWS_Address.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

            EditTextPreference  pWS_Username = new EditTextPreference(getActivity());
            pWS_Username .setKey(ApolloConfiguration.KEY_WS_USERNAME);
            pWS_Username .setTitle("Nome Utente");
            pWS_Username.setDialogTitle(pWS_Username.getTitle());

            EditTextPreference  pWS_Password = new EditTextPreference(getActivity());
            pWS_Password .setKey(ApolloConfiguration.KEY_WS_PASSWORD);
            pWS_Password .setTitle("Password");
            pWS_Password.setDialogTitle(pWS_Password.getTitle());
            pWS_Password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            EditTextPreference  pWS_Connection = new EditTextPreference(getActivity());
            pWS_Connection .setKey(ApolloConfiguration.KEY_WS_CONNECTION);
            pWS_Connection .setTitle("Nome Connessione (Opzionale)");
            pWS_Connection.setDialogTitle(pWS_Connection.getTitle());


            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            preferenceScreen.addPreference(pWS_Address);
            preferenceScreen.addPreference(pWS_Username);
            preferenceScreen.addPreference(pWS_Password);
            preferenceScreen.addPreference(pWS_Connection);
            setPreferenceScreen(preferenceScreen);

            // Binding happens after setPreferenceScreen because findPreference searches the
            // attached screen. The password is not bound, so its value never appears as a summary.
            bindPreferenceSummaryToValue(findPreference(ApolloConfiguration.KEY_WS_ADDRESS));
            bindPreferenceSummaryToValue(findPreference(ApolloConfiguration.KEY_WS_USERNAME));
            bindPreferenceSummaryToValue(findPreference(ApolloConfiguration.KEY_WS_CONNECTION));

        }

    }


    private SharedPreferences.OnSharedPreferenceChangeListener sPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
            ApolloConfiguration.NotifyListeners(key);

            // Goes through setDeviceEnabled, so the write follows whichever store
            // useLocalConfiguration selects. In local mode, if the flag was true, the write fires
            // this listener again with the device_enabled key, which only notifies.
            if (Objects.equals(key, ApolloConfiguration.KEY_WS_CONNECTION)) ApolloConfiguration.setDeviceEnabled(false);
            if (Objects.equals(key, ApolloConfiguration.KEY_WS_ADDRESS)) ApolloConfiguration.setDeviceEnabled(false);
        }
    };


    /**
     * Static and shared by every bound preference. A ListPreference shows the entry label for its
     * value, or no summary when the value is not in its list; any other preference shows the raw
     * text. Returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object value){
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;

                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    public static void bindPreferenceSummaryToValue(Preference preference){
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Called once with the stored value so the summary is filled before any edit. getString
        // throws ClassCastException for a key stored as a non-string, so only string preferences
        // should be bound.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

}
