/*
 * Static helpers used by the other classes: SQL literal building, permission checks, file
 * extension and MIME lookups, number and date formatting, app version and clipboard access, a
 * reversible character substitution, and parsing of /Date(ms)/ strings. isEmpty underlies most
 * checks and treats null and whitespace-only text alike. The permission path pairs with
 * cl_AppCompatActivity: CheckPermissions stores its callback on that activity before requesting,
 * and the activity answers once the system replies, keyed by the shared request code 1.
 */
package info.dataset.commonlib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class cl_Utils {

    /**
     * Matched by cl_AppCompatActivity.onRequestPermissionsResult, so other permission requests in
     * that activity need different codes to avoid triggering the stored callback.
     */
    public static final int CL_REQUEST_PERMISSION_REQUEST_CODE = 1;

    /**
     * Exactly one of the two methods is called per check, either at once or after the system
     * dialog.
     */
    public interface OnPermissionCallBack {
        void onPermissionGranted();

        void onPermissionRevoked();
    }

    /**
     * Builds an SQL string literal by doubling embedded single quotes: it's becomes 'it''s', and
     * null becomes ''.
     */
    public static String QuotedStr(String Value) {
        String Result = (Value == null ? "" : Value);
        return "'" + Result.replace("'", "''") + "'";
    }

    public static String QuotedStrNull(String Value) {
        return QuotedStrNull(Value, false);
    }

    /**
     * Blank input becomes the NULL keyword. IncludeIS_EQ adds the comparison operator so the
     * result can follow a column name, giving ' IS NULL' or ' = 'x''.
     */
    public static String QuotedStrNull(String Value, boolean IncludeIS_EQ) {
        String Result;
        if (isEmpty(Value)) {
            Result = "NULL";
            if (IncludeIS_EQ)
                Result = " IS " + Result;
        } else {
            Result = QuotedStr(Value);
            if (IncludeIS_EQ)
                Result = " = " + Result;
        }
        return Result;
    }

    /**
     * Formats the instant in the JVM default time zone, not the Calendar's own zone, as a quoted
     * MM/dd/yyyy literal; null gives NULL.
     */
    public static String CalendarToSQLDate(Calendar date) {
        String Result = null;
        if (date != null) {
            SimpleDateFormat DF = new SimpleDateFormat("MM/dd/yyyy");
            Result = DF.format(date.getTime());
        }
        return QuotedStrNull(Result);
    }

    public static String CalendarToSQLTime(Calendar date) {
        String Result = null;
        if (date != null) {
            // 24-hour time with milliseconds.
            SimpleDateFormat TF = new SimpleDateFormat("HH:mm:ss.SSS");
            Result = TF.format(date.getTime());
        }
        return QuotedStrNull(Result);
    }

    public static String CalendarToSQLDateTime(Calendar date) {
        String Result = null;
        if (date != null) {
            SimpleDateFormat DF = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat TF = new SimpleDateFormat("HH:mm:ss.SSS");
            // Both patterns are joined with a space, giving 'MM/dd/yyyy HH:mm:ss.SSS' in quotes.
            Result = DF.format(date.getTime()) + " " + TF.format(date.getTime());
        }
        return QuotedStrNull(Result);
    }

    public static boolean CheckPermission(final Activity activity, String permission) {
        return (CheckPermissions(activity, new String[]{permission}));
    }

    public static void CheckPermission(final Activity activity, String permission, OnPermissionCallBack callBack) {
        CheckPermissions(activity, new String[]{permission}, callBack);
    }

    public static void CheckPermission(final Activity activity, String permission, boolean askMissingPermission, OnPermissionCallBack callBack) {
        CheckPermissions(activity, new String[]{permission}, askMissingPermission, callBack);
    }

    public static void CheckPermissions(final Activity activity, String[] permissions, OnPermissionCallBack callBack) {
        CheckPermissions(activity, permissions, false, callBack);
    }

    /**
     * True only when every listed permission is granted, and an empty array counts as granted. The
     * user is never asked.
     */
    public static boolean CheckPermissions(final Activity activity, String[] permissions) {
        ArrayList<String> MissingPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
                MissingPermissions.add(permission);
        }
        return MissingPermissions.size() == 0;
    }

    /**
     * Calls back at once when nothing is missing or when asking is off. Otherwise it requests only
     * the missing permissions and leaves the answer to cl_AppCompatActivity.
     */
    public static void CheckPermissions(final Activity activity, String[] permissions, boolean askMissingPermissions, OnPermissionCallBack callBack) {
        ArrayList<String> MissingPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
                MissingPermissions.add(permission);
        }
        if (MissingPermissions.size() > 0) {
            if (askMissingPermissions) {
                // Asking needs cl_AppCompatActivity, since only it routes the result back to the
                // callback; any other activity gets a RuntimeException.
                if (activity instanceof cl_AppCompatActivity) {
                    ((cl_AppCompatActivity) activity).mPermissionCallBack = callBack;
                    // The callback is set before requesting so it is in place when the result
                    // comes back.
                    ActivityCompat.requestPermissions(activity, MissingPermissions.toArray(new String[1]), CL_REQUEST_PERMISSION_REQUEST_CODE);
                } else
                    throw (cl_Debug.runTimeException("activity must be a cl_AppCompatActivity in order to ask for missing permissions"));
            } else
                callBack.onPermissionRevoked();
        } else
            callBack.onPermissionGranted();
    }

    public static String getFileExtension(String FileName) {
        String Result = null;
        if (!isEmpty(FileName)) {
            // Returns the lowercased text after the last dot, or null when there is none. a.tar.GZ
            // gives gz and name gives null. file. also gives null, because split drops the
            // trailing empty piece.
            String[] filenameArray = FileName.split("\\.");
            if (filenameArray.length > 1)
                Result = filenameArray[filenameArray.length - 1].toLowerCase();
        }
        return Result;
    }

    public static Drawable getFileTypeIcon(Context context, String fileExtension) {
        Drawable Result = null;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(fileExtension);
        if (!cl_Utils.isEmpty(type)) {
            Intent I = new Intent();
            I.setAction(Intent.ACTION_VIEW);
            // The file name is a placeholder used only to build a matchable VIEW intent; no file
            // is read.
            I.setDataAndType(Uri.fromFile(new File("dummy_name." + fileExtension)), type);
            I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(I, 0);
            if (matches.size() > 0) {
                // Uses the icon of the first matching activity. The result is null when the type
                // is unknown or nothing matches.
                Result = matches.get(0).loadIcon(pm);
            }
        }
        return Result;
    }

    /**
     * Pads or rounds to exactly nDecimals using the default locale's separators and grouping:
     * 1234.5 with 2 gives 1,234.50 in an English locale. Null input gives null.
     */
    public static String FormatFloat(Float value, int nDecimals) {
        String Result = null;
        if (value != null) {
            DecimalFormat NumFmt = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
            NumFmt.setMinimumFractionDigits(nDecimals);
            NumFmt.setMaximumFractionDigits(nDecimals);
            Result = NumFmt.format(value);
        }
        return Result;
    }

    /**
     * Returns versionName, or an empty string if the package lookup throws.
     */
    public static String getAppVersion(Context context) {
        String Result = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo apkInfo = manager.getPackageInfo(context.getPackageName(), 0);
            Result = apkInfo.versionName;
        } catch (Exception e) {
            ;
        }
        return Result;
    }

    /**
     * Returns versionCode, or 0 if the package lookup throws.
     */
    public static int getAppVersionCode(Context context) {
        int Result = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo apkInfo = manager.getPackageInfo(context.getPackageName(), 0);
            Result = apkInfo.versionCode;
        } catch (Exception e) {
            ;
        }
        return Result;
    }

    public static void copyToClipboard(Context context, String label, String textToCopy) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Does nothing when the clipboard service is unavailable.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(label, textToCopy);
            clipboard.setPrimaryClip(clip);
        }
    }

    public static String EncodeStr(String aText) {
        return cryptStr(aText, true);
    }

    /**
     * Runs cryptStr in its decoding mode.
     */
    public static String DecodeStr(String encodedString) {
        return cryptStr(encodedString, false);
    }

    // Substitution over Key, shifted by an offset that grows with the character position.
    private static String cryptStr(String AString, boolean Crypt) {
        String Key = "ZC;VN<:MueL0K>JHyt8rGFD91S+AER]TY?2U=I)OPzx*cv3\\bn[mp4oiXwq@as_5d(fQWghBj6k7l";
        // The decode arithmetic wraps modulo this key length.
        int KeyLen = Key.length();
        StringBuilder bResult = new StringBuilder("");
        if (AString == null)
            AString = "";
        // Decoding first turns the $- and -$ markers back into the spaces and dots that encoding
        // replaced at the end.
        if (!Crypt)
            AString = AString.replace("$-", " ").replace("-$", ".");
        int Index;
        int k;
        int SLen = AString.length();
        for (int i = 0; i < SLen; i++) {
            // The shift grows with position as floor(sqrt(2(i+1))): positions 0 to 3 give 1, 2, 2,
            // 2, and position 4 gives 3.
            int Sh = (int) Math.sqrt((i + 1) * 2);
            if (Crypt) {
                // Characters are offset from '0' (code 48). Those in range are replaced by the Key
                // character Sh places after their offset, wrapping around. Others are copied
                // unchanged.
                Index = AString.charAt(i) - 48;
                if ((Index >= 0) && (Index <= KeyLen))
                    bResult.append(Key.charAt((Index + Sh) % KeyLen));
                else
                    bResult.append(AString.charAt(i));
            } else {
                // Looks the character up in Key, steps back Sh places with wraparound and adds 48.
                // For example, Key position 5 at i 0 gives 4 + 48 = 52, which is '4'. Characters
                // not in Key are copied unchanged.
                Index = Key.indexOf(AString.charAt(i));
                k = ((Index + KeyLen) - (Sh % KeyLen)) % KeyLen + 48;
                char c = (char) k;
                if ((Index >= 0) && (Index < KeyLen))
                    bResult.append(c);
                else
                    bResult.append(AString.charAt(i));
            }
        }
        String Result = bResult.toString();
        if (Crypt)
            Result = Result.replace(" ", "$-").replace(".", "-$");
        return Result;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null)
            activeNetwork = cm.getActiveNetworkInfo();
        // Connecting counts as connected. A missing service or no active network gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static Date toDate(String value) {
        return toDate(value, false);
    }

    /**
     * Accepts the /Date(ms)/ form, for example /Date(1500)/ gives 1500 ms after the epoch. With
     * acceptLong it also accepts a bare millisecond number. Blank or unparsable input gives null,
     * because exceptions are swallowed.
     */
    public static Date toDate(String value, boolean acceptLong) {
        Date Result = null;
        try {
            if (!isEmpty(value)) {
                if (value.startsWith("/Date(") && (value.endsWith(")/")))
                    Result = new Date(Long.valueOf(value.replace("/Date(", "").replace(")/", "")));
                else if (acceptLong)
                    Result = toDate(Long.valueOf(value));
            }

        } catch (Exception e) {
        }

        return Result;
    }

    public static Date toDate(Long value) {
        Date Result = null;
        if (value != null) {
            try {
                Result = new Date(value);
            } catch (Exception e) {
            }
        }
        return Result;
    }

    /**
     * Only the /Date(ms)/ form is accepted here, since acceptLong is false.
     */
    public static Calendar toCalendar(String value) {
        Calendar Result = null;
        Date d = toDate(value);
        if (d != null) {
            Result = Calendar.getInstance();
            Result.setTimeInMillis(d.getTime());
        }
        return Result;
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    public static boolean isEmpty(String value) {
        boolean Result = true;
        if (value != null)
            Result = value.trim().isEmpty();
        return Result;
    }

}
