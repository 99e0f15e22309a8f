/*
 * Adds a row to ART_COLORI for the article code passed in through Show, then returns RESULT_OK to
 * the caller. onCreate reads that code from the intent, creates the data binder, sets the caption
 * of lColore and hides the FREE_C1 label and field when that option is off. Tapping Salva copies
 * the form into the binder, builds one INSERT and runs it asynchronously. The callback either
 * shows the service error text and keeps the screen open, or sets the result and finishes.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

public class AddColoreActivity extends AppActivity {

    private cl_DataBinder mBinder;
    /**
     * Article code read from the EXTRA_COD_ART extra; getStringExtra leaves it null when the extra
     * is absent.
     */
    private String mCodArt;
    private String labelcolore;
    private TextView lColore;

    /**
     * Key for the article code extra; Show writes it and onCreate reads it, so both must use this
     * same constant.
     */
    public static final String EXTRA_COD_ART = SelectColoreActivity.class.getName() + ".CodArt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_colore);
        Intent callingIntent = getIntent();
        if (callingIntent != null){
            mCodArt = callingIntent.getStringExtra(EXTRA_COD_ART);
        }
        mBinder = new cl_DataBinder(this);
        // The caption comes from ApolloConfiguration each time the screen is created, not from the
        // layout.
        labelcolore = ApolloConfiguration.getLabelColore();
        lColore = (TextView)findViewById(R.id.lColore);
        lColore.setText(labelcolore);
        if (!AppConfiguration.getFreeC1_colore()){
            findViewById(R.id.lFreeC1).setVisibility(View.GONE);
            findViewById(R.id.fFreeC1).setVisibility(View.GONE);
        }

    }

    /**
     * Started for a result, so the caller's onActivityResult gets RESULT_OK with requestCode after
     * a save; leaving with Back gives Android's default RESULT_CANCELED.
     */
    public static void Show(Activity callingActivity,int requestCode,String cod_art) {
        Intent I = new Intent(callingActivity, AddColoreActivity.class);
        I.putExtra(EXTRA_COD_ART, cod_art);
        callingActivity.startActivityForResult(I, requestCode);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mnuSalva = menu.add("Salva");
        mnuSalva.setIcon(android.R.drawable.ic_menu_save);
        mnuSalva.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mnuSalva.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {

                ApolloWSExecutor WS =
                        new ApolloWSExecutor(2, R.layout.ws_wait_dialog,
                                AddColoreActivity.this, new ApolloWSExecutor.NotifyResult() {
                            @Override
                            public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
                                // On failure the screen stays open with the form intact, so the
                                // user can tap Salva again.
                                if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
                                    cl_Dialogs.ShowMessage(AddColoreActivity.this,
                                            "Errore", wsStatistics.getStatusText(), null);
                                } else {
                                    Intent mIntent = new Intent();
                                    setResult(RESULT_OK, mIntent);
                                    finish();
                                }
                            }
                        });

                // Must run before getContentValues below, so the INSERT binds what is currently in
                // the form.
                mBinder.writeContentByViewTag();

                // GEN_ID(ART_COLORI,1) makes the ID on the server; mCodArt is quoted into the SQL
                // text by cl_Utils.QuotedStr, while COLORE and FREE_C1 are bound from the binder's
                // values, OBSOLETO is fixed to 'N' and SCORTAMINIMA to 0.
                WS.addStatement(
                        cl_DataBinder.buildSql("INSERT INTO ART_COLORI (ID,COD_ART,COLORE,OBSOLETO,SCORTAMINIMA,FREE_C1) " +
                                        "VALUES (GEN_ID(ART_COLORI,1)," + cl_Utils.QuotedStr(mCodArt) +
                                        ",:COLORE,'N',0,:FREE_C1)",
                                mBinder.getContentValues()));

                // Returns at once; the outcome arrives later in onWSStatusResult.
                WS.executeStatementsAsync();

                return true;
            }
        });
        return true;
    }


}
