/*
 * Shows one toggle button per configured scale station, queues label print jobs for the selected
 * station's printer, and polls that station's scale over TCP for tare and net weight while the
 * dialog is resumed. The selected station number is kept in AppConfiguration, where 0 means none.
 * The buttons write it, and both the print path and the polling task read it again on each use, so
 * changing the selection redirects both. Results go out only through the EventListener set with
 * setEventListener; while it is null, results are dropped.
 */
package info.dataset.apollomobile;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_AsyncTask;
import info.dataset.commonlib.cl_Debug;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

public class Fragment_Stampanti_Bilance extends DialogFragment {

    /**
     * Print callbacks receive the same barcode list that was passed in. onPrintLabelCompleted with
     * false means the user declined the confirmation, and onPrintError fires only after an error
     * message is dismissed.
     */
    public static interface EventListener {
        abstract void onPrintLabelCompleted(ArrayList<String> barCodes, boolean success);
        abstract void onPrintError(ArrayList<String> barCodes);
        abstract void onWeightReceived(WeightInfo wi, boolean isOK);
    }

    /**
     * The monitor reuses a single instance for every reading. clear resets validity and both
     * weights but leaves isStable as it is, and readResponse sets isStable to false on each valid
     * frame.
     */
    public class WeightInfo {
        public float tare;
        public float netWeight;
        public boolean isStable;
        public boolean isValid;

        public WeightInfo() {
            clear();
        }
        public void clear() {
            isValid = false;
            tare = 0f;
            netWeight = 0f;
        }
    }

    private EventListener mEventListener = null;
    private LinearLayout mRootView;
    private MonitorBilancia mBilancia;

    public Fragment_Stampanti_Bilance() {
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_stampanti_bilance, null);

        // Aggiunge i pulsanti stampanti
        for (int i = 1; i<=AppConfiguration.getNumeroBilance(); i++) {
            // Buttons are numbered from 1 to the configured count and added in order, so station i
            // ends up at child index i-1.
            ToggleButton Bt = new ToggleButton(getActivity());
            Bt.setTextOn("( " + String.valueOf(i) + " )");
            Bt.setTextOff(String.valueOf(i));
            final int nBilancia = i;
            Bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking a button selects its station, and unchecking it selects none (0).
                    // UpdateChecked then redraws every button, so the buttons behave as a radio
                    // group that can also be left empty.
                    if (((ToggleButton)v).isChecked()) {
                        AppConfiguration.setCurrentBilancia(nBilancia);
                    } else {
                        AppConfiguration.setCurrentBilancia(0);
                    }
                    UpdateChecked();
                }
            });
            mRootView.addView(Bt);
        }

        UpdateChecked();

        return mRootView;
    }

    /**
     * Child index i is treated as station i+1, which holds only while the toggle buttons are the
     * layout's first children. For example, with current station 2, only child index 1 stays
     * checked.
     */
    private void UpdateChecked() {
        int CurrentBilancia = AppConfiguration.getCurrentBilancia();
        for (int i=0 ; i<mRootView.getChildCount() ; i++) {
            if (mRootView.getChildAt(i) instanceof ToggleButton) {
                ((ToggleButton) mRootView.getChildAt(i)).setChecked((i+1) == CurrentBilancia);
            }
        }
    }

    /**
     * Wraps a single barcode in a list, so the listener receives a one-element list.
     */
    public void printLabelAsync(final String barCode, String reportName) {
        ArrayList<String> barCodes = new ArrayList<String>();
        barCodes.add(barCode);
        printLabelsAsync(barCodes, reportName);
    }

    /**
     * Returns true only when a station is selected and its printer ID is positive, which are the
     * same two checks printLabelsAsync makes before printing.
     */
    public boolean hasPrinter() {
        return (AppConfiguration.getCurrentBilancia()>0 && (AppConfiguration.getIDStampanteBilancia(AppConfiguration.getCurrentBilancia()) > 0));
    }

    /**
     * Every path ends in a listener call. With no station or no printer, onPrintError fires after
     * the message is dismissed. A declined confirmation calls onPrintLabelCompleted(false).
     * Otherwise internalPrintLabelsAsync reports the result.
     */
    public void printLabelsAsync(final ArrayList<String> barCodes, final String reportName) {
        if (AppConfiguration.getCurrentBilancia() > 0) {
            if (AppConfiguration.getIDStampanteBilancia(AppConfiguration.getCurrentBilancia())>0) {

                if (AppConfiguration.getConfermaStampaEt()) {
                    cl_Dialogs.Confirm(getActivity(), "Conferma", "Stampare le etichette?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    internalPrintLabelsAsync(barCodes, reportName);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (mEventListener != null) {
                                        mEventListener.onPrintLabelCompleted(barCodes, false);
                                    }
                                }
                            });
                } else {
                    internalPrintLabelsAsync(barCodes, reportName);
                }

            } else {
                cl_Dialogs.ShowMessage(getActivity(), "Attenzione", "La postazione selezionata non ha una stampante configurata.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mEventListener != null) {
                                    mEventListener.onPrintError(barCodes);
                                }
                            }
                        });
            }
        } else {
            cl_Dialogs.ShowMessage(getActivity(), "Attenzione", "Non è stata selezionata la postazione su cui effettuare la stampa.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mEventListener != null) {
                                mEventListener.onPrintError(barCodes);
                            }
                        }
                    });
        }
    }

    private void internalPrintLabelsAsync(final ArrayList<String> barCodes, String reportName) {
        // The callback turns any status other than Success into an error dialog followed by
        // onPrintError. Success calls onPrintLabelCompleted(true).
        ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, Fragment_Stampanti_Bilance.this.getActivity(), new ApolloWSExecutor.NotifyResult() {
            @Override
            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                    cl_Dialogs.ShowMessage(Fragment_Stampanti_Bilance.this.getActivity(), "Errore Stampa", wsStatistics.getStatusText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mEventListener != null) {
                                        mEventListener.onPrintError(barCodes);
                                    }
                                }
                            });
                } else {
                    if (mEventListener != null) {
                        mEventListener.onPrintLabelCompleted(barCodes, true);
                    }
                }
            }
        });

        for (String barCode : barCodes) {
            ContentValues values = new ContentValues();
            // The printer ID is read here, after any confirmation dialog, so it belongs to the
            // station selected at the moment the user confirms.
            values.put("PRINTER_ID", AppConfiguration.getIDStampanteBilancia(AppConfiguration.getCurrentBilancia()));
            // An empty reportName falls back to the configured default report.
            if (cl_Utils.isEmpty(reportName)) {
                values.put("REPORT_NAME", AppConfiguration.getReportStampaEt());
            } else {
                values.put("REPORT_NAME", reportName);
            }
            values.put("BARCODE", barCode);
            // Builds one insert per barcode, with the row ID taken from the generator and the
            // barcode stored in PARAM1. For example, three barcodes produce three statements
            // executed as one batch.
            WS.addStatement(cl_DataBinder.buildSql("INSERT INTO SERVICE_AP_REPORT (ID, PRINTER_ID, REPORT_NAME, PARAM1) VALUES (GEN_ID(SERVICE_AP_REPORT,1), :PRINTER_ID, :REPORT_NAME,:BARCODE)", values));
        }
        // An empty barcode list sends nothing and is still reported as a successful print.
        if (WS.getStatementCount()> 0) {
            WS.executeStatementsAsync();
        } else {
            if (mEventListener != null) {
                mEventListener.onPrintLabelCompleted(barCodes, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps repeated onResume calls from starting a second poller.
        if (mBilancia == null) {
            mBilancia = new MonitorBilancia();
            mBilancia.executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the worker, which breaks it out of its sleeps. mBilancia is then
        // cleared so the next onResume starts a fresh task, because an AsyncTask cannot be
        // executed twice.
        if (mBilancia!=null) {
            mBilancia.cancel(true);
        }
        mBilancia = null;
    }

    // Thread per la gestione della bilancia
    private class MonitorBilancia extends AsyncTask<String, Integer, String> {
        /**
         * Written by the background thread and read in onProgressUpdate, with no copy made between
         * them.
         */
        private WeightInfo mPeso = new WeightInfo();
        private static final int TIMEOUT_MILLISEC = 2000;
        private boolean mIsOK = false;

        protected String doInBackground(String... urls) {
            // Each pass waits 500 ms, reloads the station settings and, if they are usable, keeps
            // one connection open until the task is cancelled or the selection changes. A connect
            // failure, timeout or I/O error is logged, and then a cleared, not-OK reading is
            // published before the next pass.
            while (!isCancelled()) {
                try {
                    Thread.sleep(500);
                    int mCurrentBilancia = AppConfiguration.getCurrentBilancia();
                    String mAddress = AppConfiguration.getIPBilancia(mCurrentBilancia);
                    int mPort = AppConfiguration.getPortBilancia(mCurrentBilancia);
                    // With no station selected, or with no address or port, no connection is
                    // opened. A cleared reading is still published about every 500 ms.
                    if (mCurrentBilancia>0 && mPort>0 && !cl_Utils.isEmpty(mAddress)) {
                        Socket tcp = new Socket(mAddress, mPort);
                        try {
                            BufferedReader r = new BufferedReader(new InputStreamReader(tcp.getInputStream()));
                            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(tcp.getOutputStream()));

                            // Inizio interrogazione
                            while ((!isCancelled()) && (mCurrentBilancia == AppConfiguration.getCurrentBilancia())) {
                                // Invia comando
                                writeRequest(w);
                                w.flush();

                                // Attende risposta
                                long TS = System.currentTimeMillis();
                                // Polls every 10 ms for up to TIMEOUT_MILLISEC (2000 ms). A
                                // timeout escapes to the outer catch, which closes the socket and
                                // reconnects on the next pass.
                                while (!r.ready()) {
                                    Thread.sleep(10);
                                    if ((System.currentTimeMillis()-TS) > TIMEOUT_MILLISEC) {
                                        throw new RuntimeException("Timeout");
                                    }
                                }

                                // Attende
                                Thread.sleep(100);
                                // Parse failures and short frames are handled here. Only the
                                // reading is cleared and marked not-OK, and the connection stays
                                // open for the next request.
                                try {
                                    readResponse(r, mPeso);
                                    if (mPeso.isValid) {
                                        mIsOK = true;
                                    } else {
                                        throw new RuntimeException("Invalid Data");
                                    }
                                } catch (Exception e) {
                                    mPeso.clear();
                                    mIsOK = false;
                                }
                                // Publishes one update per request, whether it succeeded or
                                // failed.
                                publishProgress();
                            }
                        } finally {
                            tcp.close();
                        }
                    }
                } catch (Exception e) {
                    cl_Debug.logCat(e);
                }
                // Reached after the inner loop ends, whether by a selection change or by an error,
                // so listeners see the weight drop to an invalid reading.
                mPeso.clear();
                mIsOK = false;

                publishProgress();
            }
            return null;
        }

        /**
         * Runs on the UI thread. It passes the shared mPeso object itself, so a listener that
         * keeps the reference will see it change on later polls.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (mEventListener!=null) {
                mEventListener.onWeightReceived(mPeso, mIsOK);
            }
        }

        /**
         * Collects at most 30 characters that are already available and discards the rest of the
         * buffer. Fewer than 30 leaves isValid false, and the caller treats that as invalid data.
         * Tare comes from characters 2–8 and net weight from characters 9–15, with commas turned
         * into dots. For example, "0001,50" in the tare field parses to 1.5.
         */
        protected void readResponse(BufferedReader r, WeightInfo w) throws Exception {
            w.clear();
            String Data = "";
            while (Data.length()<30 && r.ready()) {
                char c = (char) r.read();
                Data += c;
            }
            // Consumo buffer
            while (r.ready()) {
                r.read();
            }

            if (Data.length()>=30) {
                w.tare = Float.parseFloat(Data.substring(2, 9).replace(',', '.'));
                w.netWeight = Float.parseFloat(Data.substring(9, 16).replace(',', '.'));
                w.isValid = true;
                w.isStable = false;
            }
        }

        /**
         * The request is the single character "$". The caller flushes the writer after this call.
         */
        protected void writeRequest(BufferedWriter w) throws Exception {
            w.write("$");
        }
    }
}
