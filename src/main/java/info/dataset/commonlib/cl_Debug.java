/*
 * Debug helpers. logCat writes to logcat under the tag cl_Debug and prefixes the message with
 * class, method and line read from the current thread's stack. runTimeException builds an
 * exception without throwing it, and its message carries the same prefix minus the line.
 * addClickCoundownListener turns a view into a multi-tap trigger.
 */
package info.dataset.commonlib;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class cl_Debug {

    public static void logCat() {
        logCat("");
    }

    /**
     * Renders the full stack trace into a string so it goes through the same logging path as plain
     * messages.
     */
    public static void logCat(Exception e) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        logCat(sw.toString());
    }

    public static void logCat(String message) {
        StackTraceElement[] StackTrace = Thread.currentThread().getStackTrace();
        // Takes the frame at index 3 of the current stack. If the stack is too short, the message
        // is logged without a prefix.
        if (StackTrace.length > 3) {
            StackTraceElement sElement = StackTrace[3];
            message = sElement.getClassName() + "." + sElement.getMethodName() + "(" + sElement.getLineNumber() + ") : " + message;
        }
        Log.d("cl_Debug", message);
    }

    /**
     * Returns the exception for the caller to throw, as in throw cl_Debug.runTimeException(...).
     */
    public static RuntimeException runTimeException(String message) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 3) {
            StackTraceElement sElement = stackTrace[3];
            message = sElement.getClassName() + "." + sElement.getMethodName() + " : " + message;
        }
        return new RuntimeException(message);
    }

    // Fires onClickListener only after touchCount clicks, each within 2 seconds of the previous one.
    public static void addClickCoundownListener(View view, int touchCount, final String touchToastText, final View.OnClickListener onClickListener) {

        // With a count of 1 or less, the countdown would reach zero on every click.
        if (touchCount <= 1)
            throw (cl_Debug.runTimeException("touchCount must be greater than 1"));

        final int touchCoundownStart = touchCount;

        view.setOnClickListener(new View.OnClickListener() {

            // Per-listener state: clicks still needed, time of the last click in ms, and one Toast
            // reused so that repeated messages replace each other instead of queueing.
            private int touchLeft = touchCoundownStart;
            private long LastTouch = 0;
            private Toast T;

            @Override
            public void onClick(View v) {

                Date now = new Date();
                // A gap of more than 2000 ms restarts the countdown, so the clicks must come in
                // quick succession.
                if ((now.getTime() - LastTouch) > 2E3)
                    touchLeft = touchCoundownStart;
                LastTouch = now.getTime();

                // Example with touchCount 3: the first click leaves 2 and shows nothing. The
                // second leaves 1 and shows touchToastText formatted with 1. The third fires
                // onClickListener and resets the count to 3.
                if (--touchLeft <= 0) {
                    onClickListener.onClick(v);
                    touchLeft = touchCoundownStart;
                } else if (touchToastText != null) {
                    if (touchLeft < touchCoundownStart - 1) {
                        // touchToastText is a format string that receives the remaining count, for
                        // example through a %d placeholder.
                        String msg = String.format(touchToastText, touchLeft);
                        if (T == null)
                            T = Toast.makeText(v.getContext(), msg, Toast.LENGTH_LONG);
                        else
                            T.setText(msg);
                        T.show();
                    }
                }

            }

        });

    }

}
