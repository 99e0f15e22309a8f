/*
 * Reads and writes configuration values through one of two stores, chosen by the static
 * useLocalConfiguration flag: a content provider at CONTENT_URI when it is false, or this app's
 * default SharedPreferences when it is true. Initialize must run first, because it stores the
 * Context and every read, write and Show call goes through checkInit. Each typed getter and setter
 * is bound to one fixed key and delegates to getConfigurationValue or setConfigurationValue, which
 * swallow exceptions and return null or write nothing on failure. Registered
 * OnConfigChangeListeners are called through NotifyListeners: in provider mode from the content
 * observer, in local mode straight from the setter when the stored value really changes.
 */
package info.dataset.apolloapi.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import info.dataset.commonlib.cl_Debug;
import info.dataset.commonlib.cl_Utils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

public class ApolloConfiguration {

    /**
     * Set by Initialize and held for the life of the process; while it is null, checkInit throws
     * on any read, write or Show.
     */
    private static Context mContext;

    /**
     * Read on every call rather than cached, so switching it takes effect at once; the content
     * observer also ignores provider notifications while it is true.
     */
    public static boolean useLocalConfiguration = false;

    public static final String CONTENT_AUTORITY = "info.dataset.apollo.provider.settings";
    /**
     * Reads append the key as a path segment, for example .../ws_address, while writes append
     * key=value as a query parameter.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTORITY);

    public static String ACTION_SHOW = "info.dataset.apollo.action.Config";
    /**
     * Binary name of the nested fragment class, with '$' before the inner class name; it must
     * match exactly for isValidFragment and the activity header to resolve it.
     */
    public static String EXTRA_SECTION_WEBSERVICE = "info.dataset.apolloapi.app.ApolloConfigurationActivity$WebServicePreferenceFragment";

    public static final String KEY_WS_CONNECTION = "ws_connection";
    public static final String KEY_WS_ADDRESS = "ws_address";
    public static final String KEY_WS_USERNAME = "ws_user_name";
    public static final String KEY_WS_PASSWORD = "ws_password";

    public static final String KEY_DEVICE_ENABLED = "device_enabled";

    /**
     * Joined with the numeric option ID, so option 7 is stored under "option_7".
     */
    public static final String KEY_OPTIONS_PREFIX = "option_";

    public static final String KEY_ACTIVATION_KEY = "activation_key";

    public static final String KEY_USER_MEMBERSHIP = "user_membership";
    public static final String KEY_USER_COD_NOME = "user_cod_nome";
    public static final String KEY_USER_COD_OPERATORE = "user_cod_operatore";

    public static final String KEY_USER_TIPO_NOME = "user_tipo_nome";
    public static final String KEY_USER_RAGSOC = "user_ragsoc";

    public static final String KEY_LABEL_COLORE = "label_colore";
    public static final String KEY_LABEL_COLORI = "label_colori";
    public static final String KEY_LABEL_PARTITA = "label_partita";
    public static final String KEY_LABEL_PARTITE = "label_partite";

    /**
     * With notifyForDescendants set to true, changes on any URI under the authority are delivered.
     * If registration throws, the exception is only logged: reads and writes still work, but
     * provider-side changes reach no listener.
     */
    public static void Initialize(Context context){
        mContext = context;

        try {
            mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, mChangeObserver);
        } catch (Exception ex) {
            cl_Debug.logCat(ex);
        }
    }


    /**
     * Built with new Handler() during class initialisation, so it is bound to the looper of the
     * thread that first loads this class, and that thread must have one.
     */
    private static ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (!useLocalConfiguration) {
                // Key names are taken from the query parameters of the changed URI, which is where
                // setConfigurationValue puts them; a URI without query parameters notifies nobody.
                Set<String> keys = uri.getQueryParameterNames();
                for (String key : keys) {
                    NotifyListeners(key);
                }
            }
        }
    };


    /**
     * Called in registration order. Duplicates are allowed, and remove drops only the first equal
     * entry.
     */
    private static ArrayList<OnConfigChangeListener> mChangeListeners = new ArrayList<>();
    public static void registerChangeListener(OnConfigChangeListener listener){
        mChangeListeners.add(listener);
    }
    public static void unregisterChangeListener(OnConfigChangeListener listener){
        mChangeListeners.remove(listener);
    }


    /**
     * Extra fragment class names that ApolloConfigurationActivity.isValidFragment accepts besides
     * its own.
     */
    private static ArrayList<String> mRegisteredPreferenceFragments = new ArrayList<>();
    public static void registerPreferenceFragment(String FragmentName){ mRegisteredPreferenceFragments.add(FragmentName); }
    public static boolean isValidPreferenceFragment(String FragmentName){
        return mRegisteredPreferenceFragments.contains(FragmentName);
    }

    /**
     * Address, user name and password must all be non-empty by cl_Utils.isEmpty, while the
     * connection name is optional; each check is a separate store read.
     */
    public static boolean isConfigurationValid(){
        boolean Result = true;
        if (cl_Utils.isEmpty(getWSAddress())) Result = false;
        if (cl_Utils.isEmpty(getWSUserName())) Result = false;
        if (cl_Utils.isEmpty(getWSPassword())) Result = false;

        return Result;
    }

    /**
     * In provider mode the intent is implicit, so any activity that handles ACTION_SHOW opens; in
     * local mode it targets ApolloConfigurationActivity explicitly. FLAG_ACTIVITY_NEW_TASK is
     * required because mContext may not be an Activity. Returns false only when startActivity
     * throws, for example when no activity handles the action.
     */
    public static boolean Show(String sectionName){
        boolean Result = true;
        checkInit();

        Intent i = new Intent();
        if (!useLocalConfiguration) {
            i.setAction(ACTION_SHOW);
        } else {
            i.setClass(mContext, ApolloConfigurationActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty section name falls back to the web-service fragment; either way headers are
        // hidden, so only the chosen fragment appears.
        if (cl_Utils.isEmpty(sectionName)) {
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EXTRA_SECTION_WEBSERVICE);
            i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        } else {
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, sectionName);
            i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }

        try {
            mContext.startActivity(i);
        } catch (Exception ex){
            cl_Debug.logCat(ex);
            Result = false;
        }

        return Result;
    }

    public static String getWSConnectionName(){ return getConfigurationValue(KEY_WS_CONNECTION); }

    public static String getWSAddress(){
        return getConfigurationValue(KEY_WS_ADDRESS);
    }
    public static void setWSAddress(String address){
        setConfigurationValue(KEY_WS_ADDRESS, address);
    }

    public static String getWSUserName(){
        return getConfigurationValue(KEY_WS_USERNAME);
    }
    public static void setWSUserName(String userName){
        setConfigurationValue(KEY_WS_USERNAME, userName);
    }

    public static String getWSPassword(){
        return getConfigurationValue(KEY_WS_PASSWORD);
    }
    public static void setWSPassword(String password){
        setConfigurationValue(KEY_WS_PASSWORD, password);
    }

    public static boolean getDeviceEnabled(){
        boolean Result = false;
        // True only for the exact text "true": null, "" or "True" all give false.
        if (Objects.equals(getConfigurationValue(KEY_DEVICE_ENABLED), "true")) Result =true;
        return Result;
    }
    public static void setDeviceEnabled(boolean value){
        // The boolean is passed as an Object: the provider receives the text "true" or "false",
        // while local mode stores a real boolean.
        setConfigurationValue(KEY_DEVICE_ENABLED, value);
    }

    public static String getApolloOption(int IDOption){
        return getConfigurationValue(KEY_OPTIONS_PREFIX + String.valueOf(IDOption));
    }
    public static void setApolloOption(int IDOption, String Value){
        setConfigurationValue(KEY_OPTIONS_PREFIX + String.valueOf(IDOption), Value);
    }

    public static String getActivationKey(){ return getConfigurationValue(KEY_ACTIVATION_KEY); }
    public static void setActivationKey(String value){
        setConfigurationValue(KEY_ACTIVATION_KEY, value);
    }

    public static String getUserMembership() { return getConfigurationValue(KEY_USER_MEMBERSHIP); }
    public static void setUserMembership(String value){
        setConfigurationValue(KEY_USER_MEMBERSHIP, value);
    }

    public static String getUserCodNome() { return getConfigurationValue(KEY_USER_COD_NOME); }
    public static void setUserCodNome(String value){ setConfigurationValue(KEY_USER_COD_NOME, value); }

    public static String getUserTipoNome() { return getConfigurationValue(KEY_USER_TIPO_NOME); }
    public static void setUserTipoNome(String value){ setConfigurationValue(KEY_USER_TIPO_NOME, value); }

    public static String getUserRagsoc() { return getConfigurationValue(KEY_USER_RAGSOC); }
    public static void setUserRagsoc(String value){ setConfigurationValue(KEY_USER_RAGSOC, value); }

    public static String getLabelColore() { return getConfigurationValue(KEY_LABEL_COLORE); }
    /**
     * Empty input is replaced by a default label, so this setter never stores an empty label. The
     * getter still returns the raw value, which is null or "" if nothing was ever set.
     */
    public static void setLabelColore(String value){ setConfigurationValue(KEY_LABEL_COLORE, cl_Utils.isEmpty(value) ? "Colore" : value); }

    public static String getLabelColori() { return getConfigurationValue(KEY_LABEL_COLORI); }
    public static void setLabelColori(String value){ setConfigurationValue(KEY_LABEL_COLORI, cl_Utils.isEmpty(value) ? "Colori" : value); }

    public static String getLabelPartita() { return getConfigurationValue(KEY_LABEL_PARTITA); }
    public static void setLabelPartita(String value){ setConfigurationValue(KEY_LABEL_PARTITA, cl_Utils.isEmpty(value) ? "Partita" : value); }

    public static String getLabelPartite() { return getConfigurationValue(KEY_LABEL_PARTITE); }
    public static void setLabelPartite(String value){ setConfigurationValue(KEY_LABEL_PARTITE, cl_Utils.isEmpty(value) ? "Partite" : value); }

    public static String getUserCodOperatore(){ return getConfigurationValue(KEY_USER_COD_OPERATORE); }
    public static void setUserCodOperatore(String value){ setConfigurationValue(KEY_USER_COD_OPERATORE, value); }


    private static void checkInit(){
        if (mContext == null) throw cl_Debug.runTimeException("Initialize must be called.");
    }

    /**
     * Provider mode returns the "value" column of the first row, or null when there is no cursor,
     * no row, or an exception. Local mode returns "" for a missing string key, so the two modes
     * report "not set" differently.
     */
    private static String getConfigurationValue(String key){
        checkInit();
        String Result = null;

        try {

            if (!useLocalConfiguration) {
                Uri uri = CONTENT_URI.buildUpon().appendPath(String.valueOf(key)).build();
                Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    Result = c.getString(c.getColumnIndexOrThrow("value"));
                }
                // Closed whether or not a row was found.
                if (c != null) c.close();

            } else {
                // device_enabled is kept as a boolean in local preferences, so it is read with
                // getBoolean and turned into "true" or "false" to match the provider's text form.
                if (Objects.equals(key, KEY_DEVICE_ENABLED)) {
                    Boolean b = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, false);
                    Result = String.valueOf(b);
                } else {
                    Result = PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return Result;
    }

    private static void setConfigurationValue(String key, Object value){
        checkInit();

        try {
            if (!useLocalConfiguration) {
                // The pair is sent twice: as a query parameter, which is what the observer later
                // reads as key names, and in the ContentValues. A null value becomes the text
                // "null" through String.valueOf.
                Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(key, String.valueOf(value)).build();

                ContentValues CV = new ContentValues();
                CV.put(key, String.valueOf(value));
                mContext.getContentResolver().update(uri, CV, null, null);
            } else {
                SharedPreferences.Editor e;
                boolean isChanged = false;
                if (Objects.equals(key, KEY_DEVICE_ENABLED)) {
                    // Boolean.valueOf(String) is true only for "true", ignoring case, and the
                    // comparison uses a default of false. Setting false on a key that was never
                    // stored therefore counts as unchanged: nothing is written and no listener is
                    // called.
                    isChanged = (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, false) != Boolean.valueOf(String.valueOf(value)));
                } else {
                    // The stored String is compared with the raw Object. A null value never equals
                    // the default "", so it is treated as a change and stored as "null".
                    isChanged = !Objects.equals(PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, ""), value);
                }
                if (isChanged) {
                    e = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    if (Objects.equals(key, KEY_DEVICE_ENABLED)) {
                        e.putBoolean(key, Boolean.valueOf(String.valueOf(value)));
                    } else {
                        e.putString(key, String.valueOf(value));
                    }
                    // apply updates the in-memory preferences at once, so listeners called next
                    // already read the new value, while the disk write finishes later.
                    e.apply();

                    // If ApolloConfigurationActivity is open, this apply also fires its preference
                    // listener, which calls NotifyListeners again, so listeners can receive the
                    // same key twice.
                    NotifyListeners(key);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Runs on the caller's thread: the observer's handler thread, or whichever thread called a
     * setter. A listener that throws has its exception printed, and the remaining listeners are
     * still called.
     */
    public static void NotifyListeners(String key){
        for(OnConfigChangeListener l : mChangeListeners) {
            try {
                l.onChange(key);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }


    /**
     * Only the key name is passed, so a listener reads the new value through the getters.
     */
    public interface OnConfigChangeListener{
        public void onChange(String key);
    }

}
