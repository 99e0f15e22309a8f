/*
 * Shows AlertDialogs: a single-button message and a two-button confirmation. The shorter Confirm
 * overloads fill in defaults and delegate to the longest one. Each method shows the dialog and
 * returns at once, so the user's choice arrives only through the listeners.
 */
package info.dataset.commonlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class cl_Dialogs {

    public static void ShowMessage(Context context, String Title, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog D = new AlertDialog.Builder(context).create();
        D.setTitle(Title);
        // Not cancelable, so neither back nor an outside tap can dismiss it; only OK closes it.
        D.setCancelable(false);
        D.setMessage(message);
        D.setButton(AlertDialog.BUTTON_POSITIVE, "OK", okListener);
        D.show();
    }

    public static void Confirm(Context context, String Title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        // Defaults to a dialog that cannot be cancelled.
        Confirm(context, Title, message, yesListener, noListener, false);
    }

    public static void Confirm(Context context, String Title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, boolean Cancelable) {
        // Default captions are Si and No.
        Confirm(context, Title, message, "Si", "No", yesListener, noListener, Cancelable);
    }

    public static void Confirm(Context context, String Title, String message, String PositiveCaption, String NegativeCaption, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        Confirm(context, Title, message, PositiveCaption, NegativeCaption, yesListener, noListener, false);
    }

    public static void Confirm(Context context, String Title, String message, String PositiveCaption, String NegativeCaption, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, boolean Cancelable) {
        AlertDialog.Builder D = new AlertDialog.Builder(context);
        D.setTitle(Title);
        // When Cancelable is true, dismissing with back calls neither listener.
        D.setCancelable(Cancelable);
        D.setMessage(message);
        D.setPositiveButton(PositiveCaption, yesListener);
        D.setNegativeButton(NegativeCaption, noListener);
        D.show();
    }


}
