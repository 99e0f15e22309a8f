/*
 * Records barcode readings for the current terminal in the LETTURE_BARCODE table through ApolloWS,
 * shows them in a paged list, and turns them into a saved list, a document, or a reservation on an
 * order or disposition. A scan entered in fld_Barcode goes to InsertBarcode, which calls
 * INSERT_LETTURE_BARCODE2 and then acts on the ID it returns: it shows an error, opens another
 * activity, or reloads the list. Each reload passes through the loader callbacks into
 * myAdapter.changeCursor. That method first runs InitEvasioneOrdine and InitEvasioneDispo to set
 * the two mode flags and header panels, then rebuilds the options menu from the new rows. getView,
 * the context menu and the options menu all read those flags and the adapter's shared cursor,
 * while qta, BarcodeDest and idOrdine carry state between scans, the box switch and document
 * generation.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.app.ApolloOptions;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSCursorAdapter;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.apolloapi.data.ApolloWSExecutor;
import info.dataset.apolloapi.data.ApolloWSRunnable;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.ArrayList;
import java.util.Objects;

public class ListaBarcodeActivity extends AppActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * mBinder is bound to the list view, and its content values feed the list query and several
	 * statements. mBinderHOrdine fills the order header panel and mBinderHDispo fills the
	 * disposition header panel from their header queries.
	 */
	private cl_DataBinder mBinder,mBinderHOrdine,mBinderHDispo;
	private EditText fBarcode;
	private Switch swScatola, swProponiQ;
	private myAdapter mAdapter;
	/**
	 * Barcode of the open container box, as returned by GET_BARCODE_CONTENITORE when the box
	 * switch is turned on. It is passed to NuovaScatolaActivity and ChiudiBoxActivity.
	 */
	private String BarcodeDest;
	/**
	 * Set on every cursor change: true when at least one loaded row has an ID_RIGO_ORD (order
	 * mode) or an ID_DISPOSIZIONE (disposition mode). Row colouring and the options menu depend on
	 * them.
	 */
	private boolean Modalita_EvasioneOrdine, Modalita_EvasioneDispo;
	private String labelcolore, labelpartita;
	/**
	 * qta is the quantity sent with the next scan; it starts at 1 and is reset to 1 after a save,
	 * a delete-all or a toggle of the quantity switch. idOrdine is the order ID found by
	 * InitEvasioneOrdine and handed to GeneraDocActivity; 0 means none.
	 */
	private int qta, idOrdine;

	public static void Show(Context context)
	{
		Intent I = new Intent(context,ListaBarcodeActivity.class);
		context.startActivity(I);
	}

	/**
	 * The extra key is built from NuovaScatolaActivity's class name rather than this class's, so a
	 * caller has to use this constant to have the barcode picked up in onCreate.
	 */
	public static final String EXTRA_BARCODE_DDT = NuovaScatolaActivity.class.getName() + ".Barcode_DDT";
	/**
	 * Starts the list with a DDT barcode; onCreate inserts it at once, prefixed with "DDT?".
	 */
	public static void ShowDDT(Activity callingActivity, String Barcode) {
		Intent I = new Intent(callingActivity,ListaBarcodeActivity.class);
		I.putExtra(EXTRA_BARCODE_DDT,Barcode);
		callingActivity.startActivity(I);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("Lista Barcode");
		setContentView(R.layout.activity_lista_barcode);
		// Focus goes to the barcode field so that a scanner acting as a keyboard types straight
		// into it.
		findViewById(R.id.fld_Barcode).requestFocus();

		mBinder = new cl_DataBinder(findViewById(R.id.lvBarcode));
		mBinderHOrdine = new cl_DataBinder(findViewById(R.id.llOrdine));
		mBinderHDispo = new cl_DataBinder(findViewById(R.id.llDispo));

		fBarcode = (EditText)findViewById(R.id.fld_Barcode);
		fBarcode.requestFocus();
		// Must be set before the DDT insert below, because InsertBarcode sends qta as the
		// reading's quantity.
		qta = 1;
		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			String BarcodeDDT = callingIntent.getStringExtra(EXTRA_BARCODE_DDT);
			// swProponiQ is not yet assigned at this point, so in InsertBarcode the quantity step
			// throws inside its try block and the reading goes out with the qta of 1 set above.
			if (!cl_Utils.isEmpty(BarcodeDDT)) {
				fBarcode.setText("DDT?"+BarcodeDDT);
				InsertBarcode(cl_DataBinder.getViewAsString(fBarcode));
				fBarcode.setText("");
				fBarcode.requestFocus();
			}
		}

		// Only the ENTER key-up triggers an insert, so a scanner that sends ENTER after the code
		// submits each reading once.
		fBarcode.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction()==KeyEvent.ACTION_UP && keyEvent.getKeyCode()== KeyEvent.KEYCODE_ENTER) {

					// A trailing '@' is replaced by the "2000000" prefix
					if(fBarcode.getText().toString().endsWith("@")){
						String s = fBarcode.getText().toString();
						s = s.substring(0,s.length()-1);
						fBarcode.setText("2000000"+s);
					}

					// The field is read after the '@' replacement, then cleared and refocused for
					// the next scan.
					InsertBarcode(cl_DataBinder.getViewAsString(fBarcode));
					fBarcode.setText("");
					fBarcode.requestFocus();
				}
				// Returning false leaves the key event unconsumed, so the usual handling still
				// takes place.
				return false;
			}
		});

		// Pages of 200 rows with a margin of 15, in the constructor's parameter order, each row
		// drawn from list_item_lista_barcode.
		mAdapter = new myAdapter(this,200,15,R.layout.list_item_lista_barcode);
		mAdapter.registerSwipeRefreshLayout((SwipeRefreshLayout)findViewById(R.id.swRefresh));
		ListView lvResults = (ListView)findViewById(R.id.lvBarcode);
		lvResults.setAdapter(mAdapter);
		// The long-press menu for a row is built in onCreateContextMenu.
		registerForContextMenu(lvResults);
		// The first load; calls made after data changes pass true. loadMoreData below maps that
		// flag to restartLoader or initLoader.
		mAdapter.loadData(false);
		// Cached for getView, which writes these labels on every row.
		labelcolore = ApolloConfiguration.getLabelColore();
		labelpartita = ApolloConfiguration.getLabelPartita();
		// Both header panels start hidden; InitEvasioneOrdine and InitEvasioneDispo show them once
		// the loaded rows call for it.
		findViewById(R.id.llOrdine).setVisibility(View.GONE);
		findViewById(R.id.llDispo).setVisibility(View.GONE);
		// The box switch is only offered when box management is enabled.
		swScatola = (Switch)findViewById(R.id.switchScatola);
		if(ApolloOptions.GestioneScatole())
			swScatola.setVisibility(View.VISIBLE);
		else
			swScatola.setVisibility(View.GONE);

		swProponiQ=(Switch)findViewById(R.id.switchProponiQ);

		// Toggling the switch either way resets the proposed quantity to 1 and updates its label.
		swProponiQ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				qta=1;
				swProponiQ.setText("Proponi quantità (" + qta + ")");
			}
		});
		if(AppConfiguration.getProponiQ())
			swProponiQ.setVisibility(View.VISIBLE);
		else
			swProponiQ.setVisibility(View.GONE);

		// Counts this terminal's provisional readings of the configured box article. A count above
		// 0 turns the box switch on. If that result arrives after the listener below is attached,
		// the switch change runs the listener, which fetches the container barcode.
		ApolloWS WS = new ApolloWS();
		ContentValues params = new ContentValues();
		params.put("ID_TERM",AppConfiguration.getTermID());
		params.put("COD_ART",AppConfiguration.getArticoloBox());
		WS.executeQueryAsync(cl_DataBinder.buildSql("SELECT COUNT(*) As NLETT \n" +
				"FROM LETTURE_BARCODE B \n" +
				"WHERE B.COD_ART = :COD_ART \n" +
				"AND B.ID_TERM = :ID_TERM \n" +
				"AND B.PROVVISORIO IN ('S','X') "
				,params), new ApolloWSRunnable() {
			@Override
			public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stats) {
				if (cursor.moveToFirst()) {
					if(cursor.getInt(cursor.getColumnIndexOrThrow("NLETT"))>0)
							swScatola.setChecked(true);

				} else {
					// An empty result is reported as a search error; onError shows nothing.
					cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", "Errori nella ricerca", null);
				}
			}

			@Override
			public void onError(ApolloWSStatistics stat) {

			}
		});
		// Turning the switch on fetches a container barcode into BarcodeDest. Turning it off while
		// BarcodeDest is set opens ChiudiBoxActivity, whose result comes back as
		// REQUEST_CHIUDI_BOX.
		swScatola.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(swScatola.isChecked())
				    swScatola.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorValid,null));
				else
					swScatola.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gridbackground,null));

				if (b) {
					// With no box article configured, the switch is forced back off. That change
					// re-enters this listener with b false.
					if (cl_Utils.isEmpty(AppConfiguration.getArticoloBox())) {
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", "Attenzione!!\nPer proseguire è necessario specificare il codice Articolo per la scatola contenitore, nelle opzioni dell'applicazione", null);
						swScatola.setChecked(false);
					}
					else {

						// Runs after the executor's work. It reads the cursor that the runnable
						// below stored in the statistics Tag, and takes BARCODE from its first
						// row.
						ApolloWSExecutor.NotifyResult notifyResult = new ApolloWSExecutor.NotifyResult() {
							@Override
							public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
								if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
									cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
								} else {
									ApolloWSCursor c = (ApolloWSCursor) wsStatistics.Tag;
									c.moveToFirst();
									BarcodeDest = c.getString(c.getColumnIndexOrThrow("BARCODE"));
									swScatola.setText("Box:"+BarcodeDest);
								}
							}
						};

						ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this, notifyResult);

						// Arguments for GET_BARCODE_CONTENITORE, in list order: box article, the
						// value 2, terminal ID and web-service user.
						final ArrayList<Object> values = new ArrayList<>();
						values.add(AppConfiguration.getArticoloBox());
						values.add(2);
						values.add(AppConfiguration.getTermID());
						values.add(ApolloConfiguration.getWSUserName());

						// The function runs inside the executor. Its cursor is parked in
						// getStatistics().Tag so that notifyResult can read it once the call
						// completes.
						WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
							@Override
							public void Run(ApolloWS WS) {
								ApolloWSCursor c = WS.executeFunction("GET_BARCODE_CONTENITORE", values);
								WS.getStatistics().Tag = c;
							}
						});
					}
				}
				else {
					// Unchecking with no container barcode does nothing beyond the colour change
					// above.
					if (!cl_Utils.isEmpty(BarcodeDest)) {
						ChiudiBoxActivity.Show(ListaBarcodeActivity.this,REQUEST_CHIUDI_BOX,BarcodeDest);
					}
				}
			}
		});

	}

	/**
	 * Builds the long-press menu for the pressed row. Box mode offers the "evaso" flag toggles,
	 * because its rows are grouped and have no single ID. The other mode offers delete, colour
	 * change and quantity change for one reading.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu,v, menuInfo);
		ListView lwItems = (ListView)findViewById(R.id.lvBarcode);
		if ((lwItems != null) && (v == lwItems))
		{
			// The adapter's cursor is moved to the pressed row. With no cursor or an invalid
			// position, the menu gets no items of its own.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor c = mAdapter.getCursor();
			if((c==null) || (!c.moveToPosition(info.position)))
				return;

			if (ApolloOptions.GestioneScatole())
			{
				// Row values are copied into finals now, because the menu items run after the
				// shared cursor may have moved to another row.
				final String CodArt = c.getString(c.getColumnIndexOrThrow("CODICE"));
				final String Colore = !c.isNull(c.getColumnIndexOrThrow("COLORE"))
						? c.getString(c.getColumnIndexOrThrow("COLORE"))
						: null;
				final String Partita = !c.isNull(c.getColumnIndexOrThrow("PARTITA"))
						? c.getString(c.getColumnIndexOrThrow("PARTITA"))
						: null;
				// In box mode PROVVISORIO is MAX over the group, so a group holding any 'X'
				// reading shows 'X', since 'X' sorts after 'S'.
				final String Provvisorio = c.getString(c.getColumnIndexOrThrow("PROVVISORIO"));
				final float Quantita = c.getFloat(c.getColumnIndexOrThrow("QUANTITA"));

				// A NULL order row becomes 0, which fails the "> 0" tests below.
				int idRigoOrdine = !c.isNull(c.getColumnIndexOrThrow("ID_RIGO_ORD"))
						? c.getInt(c.getColumnIndexOrThrow("ID_RIGO_ORD"))
						: 0;

				float Q_Residua = c.getFloat(c.getColumnIndexOrThrow("Q_RESIDUA"));

				// Offered only while the read quantity differs from the order's residual. For
				// example, residual 10 and read 4 shows "Considera evaso", while 4 and 4 does not.
				if (idRigoOrdine > 0 && Objects.equals(Provvisorio, "S") && Q_Residua != Quantita)
				{
					MenuItem mItem = menu.add("Considera evaso");
					mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
							{
								public void onWSStatusResult(ApolloWSStatistics wsStatistics)
								{
									if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
									{
										cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
									}
									else
									{
										mAdapter.loadData(true);
									}
								}
							});
							// Flags every provisional reading of this terminal on that order row
							// as 'X', regardless of colour or lot. On success the list is
							// reloaded.
							WS.addStatement("UPDATE LETTURE_BARCODE " +
									"SET PROVVISORIO = 'X' " +
									"WHERE ID_TERM = " + cl_Utils.QuotedStrNull(AppConfiguration.getTermID()) + " " +
									"AND PROVVISORIO IN ('S','X') " +
									"AND ID_RIGO_ORD = " + String.valueOf(idRigoOrdine));
							WS.executeStatementsAsync();
							return true;
						}
					});
				}

				// Reverses the previous item by setting the order row's readings back to 'S'. For
				// a row on both an order and a disposition, both pairs of items can appear.
				if (idRigoOrdine > 0 && Objects.equals(Provvisorio, "X"))
				{
					MenuItem mItem = menu.add("Rimuovi flag evaso");
					mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
							{
								public void onWSStatusResult(ApolloWSStatistics wsStatistics)
								{
									if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
									{
										cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
									}
									else
									{
										mAdapter.loadData(true);
									}
								}
							});
							WS.addStatement("UPDATE LETTURE_BARCODE " +
									"SET PROVVISORIO = 'S' " +
									"WHERE ID_TERM = " + cl_Utils.QuotedStrNull(AppConfiguration.getTermID()) + " " +
									"AND  PROVVISORIO IN ('S','X') " +
									"AND ID_RIGO_ORD = " + String.valueOf(idRigoOrdine));
							WS.executeStatementsAsync();
							return true;
						}
					});
				}

				// Same pattern as the order items, but for a disposition; a NULL value becomes 0.
				int idDisposizione = !c.isNull(c.getColumnIndexOrThrow("ID_DISPOSIZIONE"))
						? c.getInt(c.getColumnIndexOrThrow("ID_DISPOSIZIONE"))
						: 0;

				float Q_ResiduaDispo = c.getFloat(c.getColumnIndexOrThrow("Q_RESIDUA_DISPO"));

				// Example: residual on disposition 6 and read 6 adds no item; residual 6 and read
				// 2 adds "Considera evaso".
				if (idDisposizione > 0 && Objects.equals(Provvisorio, "S") && Q_ResiduaDispo != Quantita)
				{
					MenuItem mItem = menu.add("Considera evaso");

					mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {

							ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
							{
								public void onWSStatusResult(ApolloWSStatistics wsStatistics)
								{
									if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
									{
										cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
									}
									else
									{
										mAdapter.loadData(true);
									}
								}
							});

							ContentValues values = new ContentValues();
							values.put("ID_TERM",AppConfiguration.getTermID());
							values.put("ID_DISPOSIZIONE",idDisposizione);
							values.put("COD_ART", CodArt);
							values.put("COLORE",Colore);
							values.put("PARTITA",Partita);
							// Unlike the order variant, this narrows to the row's article, colour
							// and lot. IS NOT DISTINCT FROM lets a NULL colour or lot match NULL
							// rows, which a plain "=" would never do.
							WS.addStatement(cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE " +
									"SET PROVVISORIO = 'X' " +
									"WHERE ID_TERM = :ID_TERM " +
									"AND PROVVISORIO IN ('S','X') " +
									"AND ID_DISPOSIZIONE = :ID_DISPOSIZIONE " +
									"AND COD_ART = :COD_ART " +
									"AND COLORE IS NOT DISTINCT FROM :COLORE " +
									"AND PARTITA IS NOT DISTINCT FROM :PARTITA",values));

							WS.executeStatementsAsync();
							return true;
						}
					});
				}

				// Sets the matching disposition readings back to 'S'.
				if (idDisposizione > 0 && Objects.equals(Provvisorio, "X"))
				{
					MenuItem mItem = menu.add("Rimuovi flag evaso");
					mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {

							ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
							{
								public void onWSStatusResult(ApolloWSStatistics wsStatistics)
								{
									if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
									{
										cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
									}
									else
									{
										mAdapter.loadData(true);
									}
								}
							});

							ContentValues values = new ContentValues();
							values.put("ID_TERM",AppConfiguration.getTermID());
							values.put("ID_DISPOSIZIONE",idDisposizione);
							values.put("COD_ART", CodArt);
							values.put("COLORE",Colore);
							values.put("PARTITA",Partita);
							WS.addStatement(cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE " +
									"SET PROVVISORIO = 'S' " +
									"WHERE ID_TERM = :ID_TERM " +
									"AND PROVVISORIO IN ('S','X') " +
									"AND ID_DISPOSIZIONE = :ID_DISPOSIZIONE " +
									"AND COD_ART = :COD_ART " +
									"AND COLORE IS NOT DISTINCT FROM :COLORE " +
									"AND PARTITA IS NOT DISTINCT FROM :PARTITA",values));

							WS.executeStatementsAsync();
							return true;
						}
					});
				}
			}

			else
			{
				// Outside box mode each row is one reading with its own ID, which delete, colour
				// change and quantity change all work on.
				final int id = c.getInt(c.getColumnIndexOrThrow("ID"));
				final String cod_art = c.getString(c.getColumnIndexOrThrow("CODICE"));
				// Read now: by the time the item is picked the shared cursor may sit on another row.
				final Integer idRigoOrdine = c.isNull(c.getColumnIndexOrThrow("ID_RIGO_ORD")) ? null : c.getInt(c.getColumnIndexOrThrow("ID_RIGO_ORD"));
				MenuItem mDelete = menu.add("Elimina");
				mDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						// The question about the order line and the reading's own delete below are
						// independent. The reading is deleted straight away whatever the answer,
						// and the MOVIMENTI row only through the dialog's listener.
						if (idRigoOrdine != null)
						{
							final int idRigoOrd = idRigoOrdine;
							cl_Dialogs.Confirm(ListaBarcodeActivity.this, "Conferma", "Eliminare anche il rigo nell'ordine?", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									ApolloWSExecutor WS2 = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
									{
										public void onWSStatusResult(ApolloWSStatistics wsStatistics)
										{
											if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
											{
												cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
											}
										}
									});

									ContentValues values = new ContentValues();
									values.put("IDRIGOORD",idRigoOrd);
									// Deletes the order movement row whose ID is the reading's
									// ID_RIGO_ORD. This executor reports only errors and does not
									// reload.
									WS2.addStatement(cl_DataBinder.buildSql("DELETE FROM MOVIMENTI WHERE ID =  :IDRIGOORD",values));
									WS2.executeStatementsAsync();
								}
							}, null);
						}
						ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this, new ApolloWSExecutor.NotifyResult()
						{
							public void onWSStatusResult(ApolloWSStatistics wsStatistics)
							{
								if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success)
									cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
								else
								{
									fBarcode.requestFocus();
									mAdapter.loadData(true);
								}
							}
						});
						ContentValues values = new ContentValues();
						values.put("ID",id);
						// Deletes only this reading by its ID. On success the list reloads and the
						// scan field gets focus back.
						WS.addStatement(cl_DataBinder.buildSql("DELETE FROM LETTURE_BARCODE WHERE ID = :ID",values));
						WS.executeStatementsAsync();
						return true;
					}
				});

				// Added visible, then shown or hidden when the module check below returns. Its CHK
				// value must be 'S' for the item to stay visible; a NULL CHK leaves it as it is.
				final MenuItem mCambiaColore = menu.add("Modifica " + labelcolore);
				ApolloWS AWS = new ApolloWS();
				String sSql = "SELECT CHK FROM SYS_CHK_MODULE(12)";
				AWS.executeQueryAsync(sSql,new ApolloWSRunnable()
				{
					@Override
					public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat)
					{
						if (cursor.moveToFirst())
						{
							mBinder.readContentByViewTag(cursor);
							if (!cursor.isNull(cursor.getColumnIndexOrThrow("CHK")))
							{
								String MColore = cursor.getString(cursor.getColumnIndexOrThrow("CHK"));
								mCambiaColore.setVisible(MColore.equals("S"));
							}
						}
					}

					@Override
					public void onError(ApolloWSStatistics stat)
					{
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this,"Errore",stat.getStatusText(),null);
					}
				});

				mCambiaColore.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						// An empty barcode tells onActivityResult that only this reading's article
						// and colour change, with no new barcode created.
						SelectColoreActivity.Show(ListaBarcodeActivity.this,REQUEST_SELECT_COLORE,cod_art,id,"");
						return true;
					}
				});

				MenuItem mCambiaQuantita = menu.add("Modifica Quantità");
				// This branch runs only when box management was off at the check above, so here
				// the item is normally visible.
				mCambiaQuantita.setVisible(!ApolloOptions.GestioneScatole());
				mCambiaQuantita.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						ModificaQuantitaActivity.Show(ListaBarcodeActivity.this,REQUEST_CHANGE_QUANTITA,id);
						return true;
					}
				});


			}
		}
	}
	
	/**
	 * Request codes passed to the activities started from here, each routed to its own branch in
	 * onActivityResult.
	 */
	static private final int REQUEST_SELECT_COLORE = 1; 
	static private final int REQUEST_LISTA_SCATOLE = 2;
	static private final int REQUEST_NUOVA_SCATOLA = 3;
	static private final int REQUEST_GENERA_DOC = 4;
	static private final int REQUEST_SELECT_ARTICOLO = 5;
	static private final int REQUEST_CHIUDI_BOX = 6;
	static private final int REQUEST_CHANGE_QUANTITA = 7;
	static private final int REQUEST_QCONF = 8;

	// Returns 1 when the barcode is a 13 digit code with a valid check digit, 2 otherwise
	protected int CheckNewBarcode(String barcode)
	{
		// Used as the barcode type in CREA_BARCODE calls. The input is trimmed before checking, so
		// spaces around a valid code still give 1.
		int Tipo=2;
		String s = barcode.trim();

		int sommapari=0;
		int sommadispari=0;
		// Any length other than 13, or a non-digit among the 13 characters, keeps Tipo 2.
		if(s.length() == 13 && s.matches("[0-9]+")) {
			for (int i = 0; i < s.length()-1; i++) {
				// Digits at 1-based even positions, the 2nd, 4th and so on up to the 12th, go to
				// sommapari. Digits at odd positions go to sommadispari. The 13th digit is the
				// check digit and is left out of the loop.
				if((i+1) % 2 == 0)
					sommapari += Integer.parseInt(Character.toString(s.charAt(i)));
				else
					sommadispari+= Integer.parseInt(Character.toString(s.charAt(i)));
			}

			// Rounds the weighted sum up to the next multiple of 10; the gap must equal the 13th
			// digit. For 2000000000015, odd positions give 2 and even positions give 1 times 3,
			// which is 3, so the sum is 5. ceil(0.5) times 10 is 10, and 10 - 5 = 5 matches the
			// last digit, so the result is 1. A sum of 40 gives a gap of 0.
			int somma = sommapari*3 + sommadispari;
			float sommaf = somma/10.0f;
			double d = Math.ceil(sommaf)*10;

			if((d- somma) == Integer.parseInt(Character.toString(s.charAt(12))))
				Tipo = 1;
		}
		return Tipo;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Colour chosen. The result either recolours one existing reading (empty barcode) or
		// creates the barcode for an article/colour pair and re-submits it as a scan.
		if ((requestCode == REQUEST_SELECT_COLORE) && (resultCode == Activity.RESULT_OK))
		{
			String colore = data.getStringExtra(SelectColoreActivity.RESULT_COLORE);
			String Articolo = data.getStringExtra(SelectColoreActivity.RESULT_COD_ART);
			final String barcode = data.getStringExtra(SelectColoreActivity.RESULT_BARCODE);
			// IDRigo is the reading ID passed when the colour screen was opened from the context
			// menu; it is 0 when opened after choosing an article.
			int IDRigo = data.getIntExtra(SelectColoreActivity.RESULT_ID_RIGO, 0);
			ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, this, new ApolloWSExecutor.NotifyResult()
			{
				public void onWSStatusResult(ApolloWSStatistics wsStatistics)
				{
					if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success)
					{
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
					}
					else
					{
						// The barcode is inserted only after the statements below succeed, so the
						// new barcode exists before INSERT_LETTURE_BARCODE2 sees it.
						if (barcode.compareTo("") != 0)
						{
							InsertBarcode(barcode);
						}
						fBarcode.requestFocus();
						mAdapter.loadData(true);
					}

				}
			});

			ContentValues values = new ContentValues();
			values.put("COD_ART",Articolo);
			values.put("COLORE",colore);
			values.put("BARCODE",barcode);
			// The type is computed for both branches, but only the CREA_BARCODE call uses it. An
			// empty barcode yields 2.
			String Tipo = String.valueOf(CheckNewBarcode(barcode));
			if (barcode.compareTo("")==0)
			{
				   // IDRigo is concatenated into the statement, while article and colour come from
				   // the bound values.
				   WS.addStatement(cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE SET COD_ART = :COD_ART, COLORE= :COLORE  WHERE ID ="+ IDRigo,values));
			}
			else
			{
				WS.addStatement(cl_DataBinder.buildSql("EXECUTE PROCEDURE CREA_BARCODE(:COD_ART,:COLORE,NULL,"+Tipo+",:BARCODE)", values));

				// Re-points this terminal-agnostic set of provisional readings for the same
				// article and colour to the new barcode. A NULL colour never matches the "=" here.
				WS.addStatement(cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE SET BARCODE = :BARCODE WHERE COD_ART = :COD_ART AND COLORE = :COLORE AND PROVVISORIO = 'S'",values));
			}
			WS.executeStatementsAsync();

			ContentValues v2 = new ContentValues();
			ApolloWS AWS = new ApolloWS();
			// Option 758 set to 'S' asks for a quantity confirmation for the barcode just handled,
			// when there is one (a colour change alone has none);
			// this query starts without waiting for the statements above.
			AWS.executeQueryAsync(cl_DataBinder.buildSql("SELECT VALUE_STR FROM OPTIONS WHERE ID = 758",v2),new ApolloWSRunnable()
			{
				@Override
				public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat)
				{
					if (cursor.moveToFirst())
					{
						mBinder.readContentByViewTag(cursor);
						if(cursor.getString(cursor.getColumnIndexOrThrow("VALUE_STR")).compareTo("S")==0 && barcode.compareTo("") != 0)
							AskQConfActivity.Show(ListaBarcodeActivity.this,REQUEST_QCONF,barcode);
					}
				}

				@Override
				public void onError(ApolloWSStatistics stat)
				{
					cl_Dialogs.ShowMessage(ListaBarcodeActivity.this,"Errore",stat.getStatusText(),null);
				}
			});
		}
		else if (requestCode == REQUEST_LISTA_SCATOLE)
		{
			// The box list may have changed the readings, so the list reloads whatever the result
			// code.
			mAdapter.loadData(true);
		}
		else if (requestCode == REQUEST_GENERA_DOC && resultCode == RESULT_OK)
		{
			// A generated document clears the remembered order, so the next "Genera Documento"
			// passes 0 until InitEvasioneOrdine finds another.
			idOrdine= 0;
			mAdapter.loadData(true);
		}
		else if (requestCode == REQUEST_NUOVA_SCATOLA && resultCode == Activity.RESULT_OK)
		{
			// Box cut: a new barcode replaces the original one. The insert runs first, with
			// quantity 1 and provisional 'S', and then this user's provisional readings of the
			// original barcode on this terminal are deleted, both in one statement batch.
			ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, this, new ApolloWSExecutor.NotifyResult()
			{
				public void onWSStatusResult(ApolloWSStatistics wsStatistics)
				{
					if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success)
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
					else
						mAdapter.loadData(true);
				}
			});
			ContentValues values = new ContentValues();
			values.put("TERMID",AppConfiguration.getTermID());
			values.put("BARCODE",data.getStringExtra(NuovaScatolaActivity.RESULT_NEW_BARCODE));
			values.put("ORG_BARCODE",data.getStringExtra(NuovaScatolaActivity.RESULT_OLD_BARCODE));
			values.put("USERNAME",ApolloConfiguration.getWSUserName());
			values.put("OPT_SCATOLE",ApolloConfiguration.getApolloOption(510));
			values.put("QUANTITA",1);
			WS.addStatement(cl_DataBinder.buildSql("EXECUTE PROCEDURE INSERT_LETTURE_BARCODE2(:BARCODE,:TERMID,:USERNAME,:QUANTITA,'S',:OPT_SCATOLE)",values));
			WS.addStatement(cl_DataBinder.buildSql("DELETE FROM LETTURE_BARCODE WHERE BARCODE = :ORG_BARCODE AND ID_TERM = :TERMID AND  PROVVISORIO IN ('S','X') AND USERNAME = :USERNAME",values));
			WS.executeStatementsAsync();
		}
		else if (requestCode == REQUEST_SELECT_ARTICOLO && resultCode == Activity.RESULT_OK)
		{
			// WS runs only in the branch with no active colours. Its success inserts the barcode
			// as a scan. In the other branch the insert happens later, through
			// REQUEST_SELECT_COLORE.
			ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, this, new ApolloWSExecutor.NotifyResult()
			{
				public void onWSStatusResult(ApolloWSStatistics wsStatistics)
				{
					if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success)
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
					else
					{
						InsertBarcode(data.getStringExtra(SelectArticoliActivity.RESULT_BARCODE));
						fBarcode.requestFocus();
						mAdapter.loadData(true);
					}
				}
			});

			ContentValues v = new ContentValues();
			v.put("COD_ART",data.getStringExtra(SelectArticoliActivity.RESULT_CODICE));
			ApolloWS AWS = new ApolloWS();

			// Counts non-obsolete colours of the chosen article to decide whether a colour must be
			// picked first.
			String sSql = "SELECT COUNT(*) AS NCOL FROM ART_COLORI WHERE OBSOLETO = 'N' AND COD_ART = :COD_ART";

			AWS.executeQueryAsync(cl_DataBinder.buildSql(sSql,v),new ApolloWSRunnable()
			{
				@Override
				public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat)
				{
					if (cursor.moveToFirst())
					{
						 mBinder.readContentByViewTag(cursor);
						 // With at least one colour, the colour screen opens with reading ID 0 and
						 // the scanned barcode. Its result then creates the barcode with that
						 // colour in the REQUEST_SELECT_COLORE branch.
						 if ( cursor.getInt(cursor.getColumnIndexOrThrow("NCOL")) > 0 )
							 SelectColoreActivity.Show(ListaBarcodeActivity.this,REQUEST_SELECT_COLORE, data.getStringExtra(SelectArticoliActivity.RESULT_CODICE),0, data.getStringExtra(SelectArticoliActivity.RESULT_BARCODE));
						 else
						 {
							ContentValues values = new ContentValues();
							String Barcode = data.getStringExtra(SelectArticoliActivity.RESULT_BARCODE);
							// Without colours, the barcode is created with NULL colour and lot.
							// The provisional readings of the article take that barcode, then
							// option 758 decides about a quantity confirmation.
							String Tipo = String.valueOf(CheckNewBarcode(Barcode));
							values.put("COD_ART",data.getStringExtra(SelectArticoliActivity.RESULT_CODICE));
							values.put("BARCODE",data.getStringExtra(SelectArticoliActivity.RESULT_BARCODE));
							WS.addStatement(cl_DataBinder.buildSql("EXECUTE PROCEDURE CREA_BARCODE(:COD_ART,NULL,NULL,"+Tipo+",:BARCODE)", values));
							WS.addStatement(cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE SET BARCODE = :BARCODE WHERE COD_ART = :COD_ART AND PROVVISORIO = 'S'",values));
							WS.executeStatementsAsync();

							ContentValues v2 = new ContentValues();
							AWS.executeQueryAsync(cl_DataBinder.buildSql("SELECT VALUE_STR FROM OPTIONS WHERE ID = 758",v2),new ApolloWSRunnable()
							{
								@Override
								public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stat)
								{
									if (cursor.moveToFirst())
									{
										mBinder.readContentByViewTag(cursor);
										if(cursor.getString(cursor.getColumnIndexOrThrow("VALUE_STR")).compareTo("S")==0)
											AskQConfActivity.Show(ListaBarcodeActivity.this,REQUEST_QCONF,data.getStringExtra(SelectArticoliActivity.RESULT_BARCODE));
									}
								}

								@Override
								public void onError(ApolloWSStatistics stat)
								{
									cl_Dialogs.ShowMessage(ListaBarcodeActivity.this,"Errore",stat.getStatusText(),null);
								}
							});
						 }
					}
				}

				@Override
				public void onError(ApolloWSStatistics stat)
				{
					cl_Dialogs.ShowMessage(ListaBarcodeActivity.this,"Errore",stat.getStatusText(),null);
				}
			});
		}
		else if(requestCode == REQUEST_CHIUDI_BOX)
		{
			// A cancelled close puts the switch back on. That state change runs the switch
			// listener again, which fetches a fresh container barcode. A confirmed close clears
			// the switch label.
			if (resultCode != RESULT_OK)
				swScatola.setChecked(true);
			else
				swScatola.setText("");
		}
		else if(requestCode == REQUEST_CHANGE_QUANTITA && resultCode == RESULT_OK)
		{
			fBarcode.requestFocus();
			mAdapter.loadData(true);
		}
	}

	/**
	 * Rebuilt each time invalidateOptionsMenu runs, which changeCursor does on every load. The
	 * items depend on whether rows exist, whether any has quantity above 0, and on the two mode
	 * flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean Result = super.onCreateOptionsMenu(menu);
		MenuItem mnuSalvaLista;
		MenuItem mnudeleteAll;
		boolean hasItems = false;
		boolean hasItemsWithQuantity = false;

		// Walks the shared cursor and stops at the first row with QUANTITA above 0. getView
		// repositions the cursor itself, so moving it here does not disturb drawing. If every row
		// is at 0, only "Elimina tutto" is offered.
		if (mAdapter.getCursor() != null)
		{
			Cursor c = mAdapter.getCursor();
			hasItems = c.getCount()>0;
			if (c.moveToFirst())
			{
				do
				{
					if (c.getFloat(c.getColumnIndexOrThrow("QUANTITA")) > 0)
					{
						hasItemsWithQuantity = true;
					}
				}

				while (!hasItemsWithQuantity && c.moveToNext());

			}
		}
 
		if (hasItemsWithQuantity)
		{
			mnuSalvaLista = menu.add("Salva lista");
			mnuSalvaLista.setIcon(android.R.drawable.ic_menu_save);
			mnuSalvaLista.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mnuSalvaLista.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// Saves the provisional readings through VALIDA_LETTURA_BARCODE with the
					// terminal ID. On success it shows the ID_LISTA from the returned first row,
					// resets qta to 1 and reloads.
					ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this, new ApolloWSExecutor.NotifyResult()
					{
						public void onWSStatusResult(ApolloWSStatistics wsStatistics)
						{
							if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success)
								cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
							else
							{
								ApolloWSCursor c = (ApolloWSCursor) wsStatistics.Tag;
								c.moveToFirst();
								cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Salvataggio", "Lista " + c.getString(c.getColumnIndexOrThrow("ID_LISTA")) + " correttamente salvata in Apollo", null);
								qta=1;
								swProponiQ.setText("Proponi quantità (" + qta + ")");
								mAdapter.loadData(true);
							}
						}
					});

					final ArrayList<Object> values = new ArrayList<>();
					values.add(AppConfiguration.getTermID());
					WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
						@Override
						public void Run(ApolloWS WS) {
							ApolloWSCursor c = WS.executeFunction("VALIDA_LETTURA_BARCODE", values);
							WS.getStatistics().Tag = c;
						}
					});
					return true;
				}
			});
		}

		if (hasItems)
		{
			mnudeleteAll = menu.add("Elimina tutto");
            mnudeleteAll.setIcon(android.R.drawable.ic_menu_delete);
            mnudeleteAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mnudeleteAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// After confirmation, deletes every provisional reading of this terminal ('S'
					// or 'X'), then resets qta and idOrdine and reloads.
					cl_Dialogs.Confirm(ListaBarcodeActivity.this,"Conferma","Eliminare tutti i barcodes letti ?",new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
							{
								public void onWSStatusResult(ApolloWSStatistics wsStatistics)
								{
									if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
									{
										cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
									}
									else
									{
										qta=1;
										idOrdine= 0;
										swProponiQ.setText("Proponi quantità (" + qta + ")");
										mAdapter.loadData(true);
									}
								}
							});

							ContentValues values = new ContentValues();
							values.put("TERMID",AppConfiguration.getTermID());
							WS.addStatement(cl_DataBinder.buildSql("DELETE FROM LETTURE_BARCODE WHERE ID_TERM = :TERMID AND  PROVVISORIO IN ('S','X')",values));
							WS.executeStatementsAsync();
						}
					},null);
					return true;
				}
			});
		}

		// Not offered in disposition mode. idOrdine goes along, and 0 means no order was found.
		if(hasItemsWithQuantity && !Modalita_EvasioneDispo)
		{
			MenuItem mnuGeneraDoc = menu.add("Genera Documento");
			mnuGeneraDoc.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mnuGeneraDoc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					GeneraDocActivity.Show(ListaBarcodeActivity.this, REQUEST_GENERA_DOC,idOrdine);
					return true;
				}
			});
		}

		// Reservation on an order is offered only in order mode with box management enabled. On
		// success the activity finishes with RESULT_OK once the message is dismissed.
		if(hasItemsWithQuantity && Modalita_EvasioneOrdine && ApolloOptions.GestioneScatole())
		{
			MenuItem  mnuAccantona = menu.add("Accantona su Ordine");
			mnuAccantona.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mnuAccantona.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
					{
						public void onWSStatusResult(ApolloWSStatistics wsStatistics)
						{
							if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
							{
								cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
							}
							else
							{
									cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Conferma", "Ordine accantonato con successo.", new android.content.DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											Intent mIntent = new Intent();
											setResult(RESULT_OK,mIntent);
											finish();
										}
									});
							}
						}
					});
					final ArrayList<Object> values = new ArrayList<>();
					values.add(AppConfiguration.getTermID());
					WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
						@Override
						public void Run(ApolloWS WS) {
							ApolloWSCursor c = WS.executeFunction("ACCANTONA_ORD_ANDROID", values);
							WS.getStatistics().Tag = c;
						}
					});
					return true;
				}
			});

		}

		// The disposition counterpart of the order reservation, calling ACCANTONA_DISPO_ANDROID
		// with the terminal ID.
		if(hasItemsWithQuantity && Modalita_EvasioneDispo && ApolloOptions.GestioneScatole())
		{
			MenuItem  mnuAccantona = menu.add("Accantona su Disposizione");
			mnuAccantona.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mnuAccantona.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
					{
						public void onWSStatusResult(ApolloWSStatistics wsStatistics)
						{
							if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
							{
								cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
							}
							else
							{
								cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Conferma", "Disposizione accantonata con successo.", new android.content.DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										Intent mIntent = new Intent();
										setResult(RESULT_OK,mIntent);
										finish();
									}
								});
							}
						}
					});
					final ArrayList<Object> values = new ArrayList<>();
					values.add(AppConfiguration.getTermID());
					WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
						@Override
						public void Run(ApolloWS WS) {
							ApolloWSCursor c = WS.executeFunction("ACCANTONA_DISPO_ANDROID", values);
							WS.getStatistics().Tag = c;
						}
					});
					return true;
				}
			});

		}
		
		return Result;
	}

	/**
	 * Submits one reading. The quantity is worked out first, then INSERT_LETTURE_BARCODE2 runs
	 * with barcode, terminal, user, qta, 'S' and option 510. In the callback, an ID of -1 to -5
	 * selects an error message or a follow-up dialog. Any other ID either opens the box cut
	 * screen, when the box switch is on, or reloads the list.
	 */
	private void InsertBarcode(final String barcode) {
			ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this, new ApolloWSExecutor.NotifyResult() {
				@Override
				public void onWSStatusResult(ApolloWSStatistics wsStatistics) {
					if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
					} else {
						ApolloWSCursor c = (ApolloWSCursor) wsStatistics.Tag;
						c.moveToFirst();
						// Each branch reads the ID column of the first returned row again. Codes
						// other than -1 to -5 count as a successful insert.
						if (c.getInt(c.getColumnIndexOrThrow("ID")) == -1)
							cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", "Scatola non trovata", null);
						else if (c.getInt(c.getColumnIndexOrThrow("ID")) == -2) {
							// The first button ("Taglia") opens the box cut screen for this
							// barcode and the open container. The second ("Elimina") deletes this
							// user's provisional readings of the barcode on this terminal and
							// reloads.
							cl_Dialogs.Confirm(ListaBarcodeActivity.this, "Scelta Azione", "La scatola è già stata letta. Cosa si vuole fare?", "Taglia", "Elimina", new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									mBinder.writeContentByViewTag();
									mBinder.getContentValues();
									NuovaScatolaActivity.Show(ListaBarcodeActivity.this, REQUEST_NUOVA_SCATOLA, barcode, BarcodeDest);
								}
							}, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this, new ApolloWSExecutor.NotifyResult() {
										@Override
										public void onWSStatusResult(ApolloWSStatistics wsStatistics) {

											if (wsStatistics.getStatus() != ApolloWS.ServiceStatus.Success) {
												cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
											} else
												mAdapter.loadData(true);

										}
									});
									ContentValues values = new ContentValues();
									values.put("TERMID", AppConfiguration.getTermID());
									values.put("BARCODE", barcode);
									values.put("USERNAME", ApolloConfiguration.getWSUserName());
									values.put("OPT_SCATOLE",ApolloConfiguration.getApolloOption(510));
									WS.addStatement(cl_DataBinder.buildSql("DELETE FROM LETTURE_BARCODE WHERE BARCODE = :BARCODE AND ID_TERM = :TERMID AND  PROVVISORIO IN ('S','X') AND USERNAME = :USERNAME",values));
									WS.executeStatementsAsync();
								}
							}, true);
						} else if (c.getInt(c.getColumnIndexOrThrow("ID")) == -3)
							cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", "Prima di procedere salvare la lista attualmente in corso", null);
						else if (c.getInt(c.getColumnIndexOrThrow("ID")) == -4)
							cl_Dialogs.Confirm(ListaBarcodeActivity.this, "Articolo non trovato", "Attenzione, non è stato trovato nessun articolo abbinato a questo codice a barre. Associarlo adesso?", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									SelectArticoliActivity.Show(ListaBarcodeActivity.this, REQUEST_SELECT_ARTICOLO, barcode);
								}
							}, null);
						else if (c.getInt(c.getColumnIndexOrThrow("ID")) == -5)
							cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", "Impossibile movimentare un articolo obsoleto.", null);
						else {
							if(swScatola.isChecked()) {
								mBinder.writeContentByViewTag();
								mBinder.getContentValues();
								NuovaScatolaActivity.Show(ListaBarcodeActivity.this, REQUEST_NUOVA_SCATOLA, barcode, BarcodeDest);
							}
							else
								mAdapter.loadData(true);
						}
						// Focus returns to the scan field after every successful call, whatever
						// the returned code.
						fBarcode.requestFocus();
					}
				}
			});

			// The quantity is fixed before qta is added to the argument list below, so this block
			// must stay ahead of it.
			try {
				if (swProponiQ.isChecked()) {
					// With the switch on, a "N*" prefix sets the quantity, and without one the
					// previous qta is proposed again. Example: "5*8001234567890" sets qta to 5. A
					// prefix that is not an integer throws, the label is not updated, and qta
					// keeps its old value.
					if (barcode.contains("*")) {
						qta = Integer.parseInt(barcode.substring(0, barcode.indexOf("*")));
					}
				}
				else
					qta = 1;

				swProponiQ.setText("Proponi quantità (" + qta + ")");
			}
			catch (Exception e){}

			// Arguments for INSERT_LETTURE_BARCODE2 in list order. The barcode is sent as typed,
			// including any "N*" prefix.
			final ArrayList<Object> values = new ArrayList<>();
			values.add(barcode);
			values.add(AppConfiguration.getTermID());
			values.add(ApolloConfiguration.getWSUserName());
			values.add(qta);
			values.add("S");
			values.add(ApolloConfiguration.getApolloOption(510));

			WS.executeRunnableAsync(new ApolloWSExecutor.Runnable() {
				@Override
				public void Run(ApolloWS WS) {
					ApolloWSCursor c = WS.executeFunction("INSERT_LETTURE_BARCODE2", values);
					WS.getStatistics().Tag = c;
				}
			});
	}

	/**
	 * Builds the list query for the single loader ID used here, keyed by the layout ID. Box mode
	 * gets one grouped row per article, colour, lot, order row and disposition; the other mode
	 * gets one row per reading. Both select the column names that getView and the menus read.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if (id == R.layout.activity_lista_barcode)
		{
			// The refresh spinner is turned on here and off in onLoadFinished.
			mAdapter.updateSwipeRefershing(true);
			String sql = null;

			if (ApolloOptions.GestioneScatole())
			{
				// Leaves out readings already in a list, readings of the box article, and those
				// not provisional. ID and BARCODE are MAX(NULL), so they are NULL on every row.
				// Q_RESIDUA_DISPO uses lot component quantities for type 'P' dispositions. For
				// example, 2 per lot times a lot quantity of 10, minus 5 shipped and 1 not to
				// ship, gives 14.
				sql = "SELECT\n" +
						"  MAX(NULL) AS ID,  MAX(NULL) AS BARCODE,  L.COD_ART AS CODICE,\n" +
						"  L.COLORE,\n" +
						"  L.PARTITA,\n" +
						"  MAX(L.PROVVISORIO) AS PROVVISORIO,\n" +
						"  A.DESCRIZIONE,\n" +
						"  A.DESCR_INT,\n" +
						"  MIN(M.Q_RESIDUA) AS Q_RESIDUA,\n" +
						"  L.ID_RIGO_ORD,\n" +
						"  L.ID_DISPOSIZIONE,\n" +
						"  SUM(L.QUANTITA) AS QUANTITA,\n" +
						"  COALESCE(COL.PREZZO_VEND, A.PREZZO_VENDITA) AS PREZZO_VENDITA,\n" +
						"  COALESCE(COL.PREZZO_VEND, A.PREZZO_VENDITA) + (COALESCE(COL.PREZZO_VEND, A.PREZZO_VENDITA) * ALIQUOTA / 100) AS PREZZO_VENDITA_IVA,\n" +
						"  MIN(NUMERO_SCATOLA) AS NUMERO_SCATOLA,  \n" +
						"  MIN(LC.N_CAPI) AS N_CAPI_DISPO,  \n" +
						"  CAST(MIN(IIF (D.TIPO = 'P', LC.Q_SPEDIRE, D.Q_SPEDIRE)) AS NUMERIC(18,2)) AS Q_RESIDUA_DISPO,\n" +
						"  MAX(L.DATA) AS MAXDATA,\n" +
						" IIF(COL.OBSOLETO= 'S',COL.OBSOLETO,A.OBSOLETO) AS OBSOLETO, \n" +
						" U.DECIMALI \n" +
						"FROM\n" +
						"  LETTURE_BARCODE L\n" +
						"  LEFT JOIN ART_BARCODE BC ON (BC.BARCODE = L.BARCODE)\n" +
						"  LEFT JOIN ARTICOLI A ON (L.COD_ART = A.CODICE)\n" +
						"  LEFT JOIN UM U ON U.CODICE = A.COD_UM \n" +
						"  LEFT JOIN ART_COLORI COL ON (L.COD_ART = COL.COD_ART AND L.COLORE = COL.COLORE)\n" +
						"  LEFT JOIN CODIVA C ON (C.CODICE = A.COD_IVA)\n" +
						"  LEFT JOIN MOVIMENTI M ON (M.ID = L.ID_RIGO_ORD)\n" +
						"  LEFT JOIN DISPOSIZIONI D ON (D.ID = L.ID_DISPOSIZIONE)\n" +
						"  LEFT JOIN LOTTI LP ON (LP.ID = D.IDLOTTO AND D.TIPO = 'P')    \n" +
						"  LEFT JOIN (\n" +
						"  SELECT\n" +
						"    LPC.ID AS IDLOTTO,  \n" +
						"    LC.COD_ART,\n" +
						"    LC.COLORE,\n" +
						"    LC.PARTITA,\n" +
						"    COUNT(*) AS N_CAPI,\n" +
						"    SUM((LC.QUANTITA * LPC.QUANTITA) - LC.Q_SPEDITA - LC.Q_NON_SPEDIRE) AS Q_SPEDIRE\n" +
						"  FROM    \n" +
						"    LOTTI LPC\n" +
						"    LEFT JOIN LOTTI_COMP LC ON (LC.IDLOTTO = LPC.ID)\n" +
						"\n" +
						"  GROUP BY\n" +
						"    1,2,3,4\n" +
						"  ) LC ON (LC.IDLOTTO = LP.ID AND LC.COD_ART = L.COD_ART AND LC.COLORE = L.COLORE AND LC.PARTITA = L.PARTITA)\n" +
						"WHERE\n" +
						"  L.ID_LISTA IS NULL\n" +
						"  AND L.COD_ART IS DISTINCT FROM " + cl_Utils.QuotedStrNull(AppConfiguration.getArticoloBox()) + " \n" +
						"  AND PROVVISORIO IN ('S','X')\n" +
						"  AND ID_TERM = :ID_TERM\n" +
						"GROUP BY\n" +
						"  L.COD_ART,\n" +
						"  L.COLORE,\n" +
						"  L.PARTITA,\n" +
						"  L.ID_RIGO_ORD,\n" +
						"  L.ID_DISPOSIZIONE,\n" +
						"  A.DESCRIZIONE,\n" +
						"  A.DESCR_INT,\n" +
						"  COALESCE(COL.PREZZO_VEND, A.PREZZO_VENDITA),\n" +
						"  COALESCE(COL.PREZZO_VEND, A.PREZZO_VENDITA) + (COALESCE(COL.PREZZO_VEND, A.PREZZO_VENDITA) * ALIQUOTA / 100),\n" +
						"  IIF(COL.OBSOLETO= 'S',COL.OBSOLETO,A.OBSOLETO),\n" +
						"  U.DECIMALI\n" +
						"ORDER BY\n" +
						"  MAX(L.DATA) DESC";
			}
			else {
				// Colour and lot fall back to the barcode's own values, and the description to the
				// article found by COD_ART. Q_RESIDUA_DISPO is fixed at 0 and N_CAPI_DISPO at
				// NULL, so getView keeps llQDispo and llComponenti hidden in this mode.
				sql = "SELECT L.ID,L.BARCODE,L.PROVVISORIO,\n" +
						"L.COD_ART AS CODICE,COALESCE(L.COLORE,BC.COLORE) AS COLORE,COALESCE(L.PARTITA,BC.PARTITA) AS PARTITA,COALESCE(A.DESCRIZIONE,(SELECT DESCRIZIONE FROM ARTICOLI WHERE CODICE =L.COD_ART)) AS DESCRIZIONE, A.DESCR_INT, M.Q_RESIDUA, 0 AS Q_RESIDUA_DISPO," +
						"l.QUANTITA, L.ID_DISPOSIZIONE,l.ID_RIGO_ORD, bc.NUMERO_SCATOLA,  NULL AS N_CAPI_DISPO," +
						"COALESCE(COL.PREZZO_VEND,A.PREZZO_VENDITA) as PREZZO_VENDITA," +
						"COALESCE(COL.PREZZO_VEND,A.PREZZO_VENDITA) + (COALESCE(COL.PREZZO_VEND,A.PREZZO_VENDITA) *ALIQUOTA / 100) as PREZZO_VENDITA_IVA, IIF(COL.OBSOLETO= 'S',COL.OBSOLETO,A.OBSOLETO) AS OBSOLETO, U.DECIMALI " +
						"FROM letture_barcode L " +
						"left join ART_BARCODE bc on bc.BARCODE = l.BARCODE " +
						"LEFT JOIN ARTICOLI A ON (BC.COD_ART = A.CODICE) " +
						"LEFT JOIN ART_COLORI COL ON (BC.COD_ART = COL.COD_ART AND BC.COLORE = COL.COLORE) " +
						"LEFT JOIN CODIVA C ON C.CODICE = A.COD_IVA " +
						"LEFT JOIN MOVIMENTI M ON M.ID = L.ID_RIGO_ORD " +
						"LEFT JOIN UM U ON U.CODICE = A.COD_UM " +
						"WHERE L.ID_LISTA IS NULL " +
						"AND PROVVISORIO IN ('S','X') " +
						"AND ID_TERM = :ID_TERM " +
						"ORDER BY DATA DESC,ID ";
			}
			// Binder values plus this terminal's ID fill the named parameters; only :ID_TERM
			// appears in either query.
			ContentValues params = mBinder.getContentValues();
			params.put("ID_TERM",AppConfiguration.getTermID());
			return new ApolloWSCursorLoader(this, cl_DataBinder.buildSql(sql,params), args);
		}
		// Any other loader ID is rejected.
		throw new RuntimeException("Loader ID not supported");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		if (loader.getId() == R.layout.activity_lista_barcode)
		{
			mAdapter.updateSwipeRefershing(false);
			// A loader that returns the cursor already held only refreshes the rows. A new cursor
			// goes through changeCursor, which recomputes the modes and menu.
			if (data == mAdapter.getCursor())
				mAdapter.notifyDataSetChanged();
			else
				mAdapter.changeCursor(data);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The list loader's cursor is released here, unless a page is still loading.
		if (loader.getId() == R.layout.activity_lista_barcode)
		{
			if (!mAdapter.isLoadingMoreData())
				mAdapter.changeCursor(null);
		}
	}

	/**
	 * Paged cursor adapter for the readings list. It routes page loads to this activity's loader,
	 * recomputes modes on each cursor change, and draws and wires each row.
	 */
	private class myAdapter extends ApolloWSCursorAdapter
	{
		public myAdapter(Context context, int pageSize, int pageMargin, int layout) {
			super(context, pageSize, pageMargin, layout);
		}

		@Override
		public void loadMoreData(Bundle args, boolean reload)
		{
			// restartLoader reruns the query so changes show up; initLoader reuses an existing
			// loader and its data when there is one.
			if (reload)
				getSupportLoaderManager().restartLoader(R.layout.activity_lista_barcode, args, ListaBarcodeActivity.this);
			else
				getSupportLoaderManager().initLoader(R.layout.activity_lista_barcode, args, ListaBarcodeActivity.this);
		}
		/**
		 * The mode flags must be set before the rows are drawn. With a null cursor, both modes
		 * turn off and both header panels are hidden.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			InitEvasioneOrdine(cursor);
			InitEvasioneDispo(cursor);
			super.changeCursor(cursor);
			// Rebuilds the options menu, whose items depend on the new rows and flags.
			invalidateOptionsMenu();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The cursor is repositioned before binding because the mode checks and the options
			// menu move this shared cursor.
			final Cursor C = getCursor();
			C.moveToPosition(position);
			View Result = super.getView(position, convertView, parent);
			// The ID stays in the row, hidden, because the +/- buttons read it from this view when
			// clicked.
			Result.findViewById(R.id.fld_ID).setVisibility(View.GONE);
			TextView fCodArt = (TextView)Result.findViewById(R.id.fld_CodArt);
			TextView lcolore = (TextView)Result.findViewById(R.id.lColore);
			TextView lpartita = (TextView)Result.findViewById(R.id.lPartita);
			TextView fprezzoU = (TextView)Result.findViewById(R.id.fld_PREZZO_VENDITA);
			TextView fprezzoUIVA = (TextView)Result.findViewById(R.id.fld_PREZZO_VENDITA_IVA);
			final LinearLayout llScatola = (LinearLayout)Result.findViewById(R.id.llScatola);
			final LinearLayout llComponenti = (LinearLayout)Result.findViewById(R.id.llComponenti);

			lcolore.setText(labelcolore);
			lpartita.setText(labelpartita);

			llComponenti.setVisibility(View.GONE);
			// The components panel shows only when the disposition counts more than one item; NULL
			// or 1 keeps it hidden.
			if(!C.isNull(C.getColumnIndexOrThrow("N_CAPI_DISPO")))
			{
				if(C.getInt(C.getColumnIndexOrThrow("N_CAPI_DISPO")) > 1)
					llComponenti.setVisibility(View.VISIBLE);
			}
			if (cl_Utils.isEmpty(C.getString(C.getColumnIndexOrThrow("COLORE"))))
				Result.findViewById(R.id.ll_colore).setVisibility(View.GONE);
			else
				Result.findViewById(R.id.ll_colore).setVisibility(View.VISIBLE);

			if (cl_Utils.isEmpty(C.getString(C.getColumnIndexOrThrow("PARTITA"))))
				Result.findViewById(R.id.ll_partita).setVisibility(View.GONE);
			else
				Result.findViewById(R.id.ll_partita).setVisibility(View.VISIBLE);

			if (cl_Utils.isEmpty(C.getString(C.getColumnIndexOrThrow("DESCR_INT"))))
				Result.findViewById(R.id.fld_descr_int).setVisibility(View.GONE);
			else
				Result.findViewById(R.id.fld_descr_int).setVisibility(View.VISIBLE);

			String q;
			String qRes;

			// Units flagged DECIMALI = 'S' show two decimals, and all others none.
			if(Objects.equals(C.getString(C.getColumnIndexOrThrow("DECIMALI")), "S")){
				q = cl_Utils.FormatFloat(C.getFloat(C.getColumnIndexOrThrow("QUANTITA")), 2);
				qRes = cl_Utils.FormatFloat(C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA")), 2);
			}
			else {
				q = cl_Utils.FormatFloat( C.getFloat(C.getColumnIndexOrThrow("QUANTITA")),0);
				qRes = cl_Utils.FormatFloat(C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA")),0);
			}
			TextView fqRes = (TextView)Result.findViewById(R.id.fld_QResidua);
			fqRes.setText(qRes);

			TextView fq = (TextView)Result.findViewById(R.id.fld_QUANTITA);
			fq.setText(q);

			// Box mode swaps the +/- buttons for the box panel.
			if (ApolloOptions.GestioneScatole())
			{
				Result.findViewById(R.id.llIncDec).setVisibility(View.GONE);
				llScatola.setVisibility(View.VISIBLE);
			}
			else
			{
				Result.findViewById(R.id.llIncDec).setVisibility(View.VISIBLE);
				llScatola.setVisibility(View.GONE);
			}


			// Residual order and disposition quantities appear only when above 0.
			if(C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA")) > 0)
				Result.findViewById(R.id.llQOrdine).setVisibility(View.VISIBLE);
			else
				Result.findViewById(R.id.llQOrdine).setVisibility(View.GONE);


			if(C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA_DISPO")) > 0)
				Result.findViewById(R.id.llQDispo).setVisibility(View.VISIBLE);
			else
				Result.findViewById(R.id.llQDispo).setVisibility(View.GONE);

			// A barcode equal to "*" marks a reading without a barcode and is shown in orange; the
			// NULL BARCODE of box mode reads as an empty string.
			if (C.getString(C.getColumnIndexOrThrow("BARCODE")).equals("*")) {
				fCodArt.setText(fCodArt.getText() + " (No Barcode)");
				fCodArt.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorOrange,null));
			}
			else
			{
				fCodArt.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent,null));
			}

			// Order mode colouring, in this order. A residual of 0 marks the row "Fuori Ordine". A
			// residual equal to the read quantity, or a row flagged 'X', turns it valid. A
			// residual below the read quantity gives a warning. Anything else keeps the grid
			// background. Example: residual 2 and read 3 gives a warning, while residual 5 and
			// read 3 keeps the normal background.
			if (Modalita_EvasioneOrdine)
			{
				if (C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA")) == 0)
				{
					fCodArt.setText(fCodArt.getText() + " (Fuori Ordine)");
					fCodArt.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorDanger,null));
					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorWarning,null));
				}
				else if (C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA")) == C.getFloat(C.getColumnIndexOrThrow("QUANTITA")) || Objects.equals(C.getString(C.getColumnIndexOrThrow("PROVVISORIO")), "X"))
				{
					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorValid,null));
				}
				else if (C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA")) < C.getFloat(C.getColumnIndexOrThrow("QUANTITA")))
				{
					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorWarning,null));
				}
				else
				{
					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gridbackground,null));
				}
			}

			// Same rules as order mode, applied to Q_RESIDUA_DISPO. When both modes hold, this
			// block runs last, so its background colour wins.
			if(Modalita_EvasioneDispo)
			{
				if (C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA_DISPO")) == 0)
				{
					fCodArt.setText(fCodArt.getText() + " (Fuori Disposizione)");
					fCodArt.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorDanger,null));
					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorWarning,null));
				}
				else if (C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA_DISPO")) == C.getFloat(C.getColumnIndexOrThrow("QUANTITA")) || Objects.equals(C.getString(C.getColumnIndexOrThrow("PROVVISORIO")), "X"))
				{
					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorValid,null));
				}
				else if (C.getFloat(C.getColumnIndexOrThrow("Q_RESIDUA_DISPO")) < C.getFloat(C.getColumnIndexOrThrow("QUANTITA")))
				{
					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorWarning,null));
				}
				else
				{

					Result.findViewById(R.id.llMaster).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gridbackground,null));
				}
			}

			fprezzoU.setVisibility(View.VISIBLE);
			fprezzoUIVA.setVisibility(View.VISIBLE);
			// At most one price is shown: the VAT-inclusive one when getPrezziIvati is on, the net
			// one otherwise, and each only when its column is not empty.
			if(!AppConfiguration.getVisualizzaPrezzo())
			{
					fprezzoU.setVisibility(View.GONE);
					fprezzoUIVA.setVisibility(View.GONE);
			}
			else
			{
				if(cl_Utils.isEmpty(C.getString(C.getColumnIndexOrThrow("PREZZO_VENDITA"))) || AppConfiguration.getPrezziIvati())
					fprezzoU.setVisibility(View.GONE);

				if(cl_Utils.isEmpty(C.getString(C.getColumnIndexOrThrow("PREZZO_VENDITA_IVA"))) || !AppConfiguration.getPrezziIvati())
					fprezzoUIVA.setVisibility(View.GONE);

			}

			Button btAdd = (Button) Result.findViewById(R.id.btAdd);
			Button btRemove = (Button)Result.findViewById(R.id.btRemove);
			final String obsoleto = C.getString(C.getColumnIndexOrThrow("OBSOLETO")) ;
			final String cod_Art = C.getString(C.getColumnIndexOrThrow("CODICE"));
			final String colore = C.getString(C.getColumnIndexOrThrow("COLORE"));
			final String partita = C.getString(C.getColumnIndexOrThrow("PARTITA"));

			btAdd.setVisibility(View.VISIBLE);
			btRemove.setVisibility(View.VISIBLE);
			// Obsolete articles lose the +/- buttons; a NULL OBSOLETO reads as an empty string.
			if (obsoleto.equals("S"))
			{
				btAdd.setVisibility(View.GONE);
				btRemove.setVisibility(View.GONE);
				fCodArt.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorLabelText, null));
			}

			// The box panel opens the box list for this row's article, colour and lot.
			// REQUEST_LISTA_SCATOLE then reloads on return.
			llScatola.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ApolloOptions.GestioneScatole())
						ListaScatoleActivity.Show(ListaBarcodeActivity.this, REQUEST_LISTA_SCATOLE, cod_Art,colore,partita);
				}
			});

			// Adds 1 to the reading whose ID sits in the row's hidden fld_ID, read at click time,
			// then reloads.
			btAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
					{
						public void onWSStatusResult(ApolloWSStatistics wsStatistics)
						{
							if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
							{
								cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
							}
							else
							{
								mAdapter.loadData(true);
							}

						}

					});

					TextView fld_ID = (TextView)Result.findViewById(R.id.fld_ID);
					WS.addStatement(cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE SET QUANTITA = QUANTITA +1 WHERE ID = "+ fld_ID.getText(),mBinder.getContentValues()));
					WS.executeStatementsAsync();
				}
			});

			btRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ApolloWSExecutor WS = new ApolloWSExecutor(2, R.layout.ws_wait_dialog, ListaBarcodeActivity.this,new ApolloWSExecutor.NotifyResult()
					{
						public void onWSStatusResult(ApolloWSStatistics wsStatistics)
						{
							if (wsStatistics.getStatus()!= ApolloWS.ServiceStatus.Success)
							{
								cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", wsStatistics.getStatusText(), null);
							}
							else
							{
								mAdapter.loadData(true);
							}

						}

					});

					TextView fld_ID = (TextView)Result.findViewById(R.id.fld_ID);
					// MAXVALUE keeps the quantity from going below 0. For example, 1 becomes 0 and
					// 0 stays 0. A row at 0 no longer counts towards the save and document items.
					WS.addStatement(cl_DataBinder.buildSql("UPDATE LETTURE_BARCODE SET QUANTITA = MAXVALUE(0,QUANTITA -1) WHERE ID = "+ fld_ID.getText(),mBinder.getContentValues()));
					WS.executeStatementsAsync();
				}
			});
			return Result;
		}

	}

	/**
	 * Turns order mode on when any loaded row has an order row. If so, it shows the order header
	 * and queries it, setting idOrdine from the header. With a null or empty cursor the mode is
	 * off.
	 */
	private void InitEvasioneOrdine(Cursor C)
	{
		if ((C != null) && (C.moveToFirst()))
		{
			// The scan stops at the first row with an order row.
			Modalita_EvasioneOrdine = false;
			do
			{
				if (!C.isNull(C.getColumnIndexOrThrow("ID_RIGO_ORD"))) Modalita_EvasioneOrdine = true;
			}
			while ((!Modalita_EvasioneOrdine) && (C.moveToNext()));

			if (!Modalita_EvasioneOrdine)
			{
				findViewById(R.id.llOrdine).setVisibility(View.GONE);
				return;
			}

			findViewById(R.id.llOrdine).setVisibility(View.VISIBLE);
			ApolloWS WS = new ApolloWS();
			ContentValues values = new ContentValues();
			values.put("IDTERM",AppConfiguration.getTermID());
			values.put("PROVVISORIO","S");
			// The header covers this terminal's 'S' readings only. The customer is the origin name
			// unless that code is the string of asterisks, in which case the destination name is
			// used. LIST(DISTINCT) joins each order's "number del date". D.ID is MAX, so with
			// several orders the highest ID ends up in idOrdine.
			String sSql = "SELECT\n" +
						"MAX(N.RAGSOC)AS RAGSOC,\n" +
						"MAX(D.ID) AS ID ,\n" +
						"LIST(DISTINCT D.NUMERO || ' del '|| FORMATDATE('DD/MM/YYYY',D.DATA)) AS LIST_ORDV \n" +
						"FROM LETTURE_BARCODE l\n" +
						"LEFT JOIN MOVIMENTI M ON M.ID = L.ID_RIGO_ORD\n" +
						"LEFT JOIN DOCUMENTI D ON D.ID = M.IDDOCUMENTO\n" +
						"LEFT JOIN NOMI N ON N.CODICE = IIF(D.COD_NOME_O = '**********',D.COD_NOME_D,D.COD_NOME_O)\n" +
						"WHERE L.ID_TERM = :IDTERM AND PROVVISORIO = :PROVVISORIO";

			WS.executeQueryAsync(cl_DataBinder.buildSql(sSql,values),new ApolloWSRunnable()
			{
				@Override
				public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stats)
				{
					if (cursor.moveToFirst())
					{
						mBinderHOrdine.readContentByViewTag(cursor);
						// A NULL ID leaves idOrdine at its previous value.
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("ID")))
							idOrdine = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
					}
					else
					{
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", stats.getStatusText(), null);
						mBinderHOrdine.clearContentByViewTag(cursor);
					}
				}

				@Override
				public void onError(ApolloWSStatistics stat)
				{
					cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", stat.getStatusText(), null);
				}
			});
		}
		else
		{
			Modalita_EvasioneOrdine = false;
			findViewById(R.id.llOrdine).setVisibility(View.GONE);
		}
	}

	/**
	 * Turns disposition mode on when any loaded row has a disposition, then fills the header from
	 * that disposition's number, date and worker name.
	 */
	private void InitEvasioneDispo(Cursor C) {
		if ((C != null) && (C.moveToFirst())) {
			Modalita_EvasioneDispo = false;
			do {
				if (!C.isNull(C.getColumnIndexOrThrow("ID_DISPOSIZIONE"))) Modalita_EvasioneDispo = true;
			}
			while ((!Modalita_EvasioneDispo) && (C.moveToNext()));

			if (!Modalita_EvasioneDispo) {
				findViewById(R.id.llDispo).setVisibility(View.GONE);
				return;
			}

			findViewById(R.id.llDispo).setVisibility(View.VISIBLE);
			ApolloWS WS = new ApolloWS();
			ContentValues values = new ContentValues();
			// The scan loop stops on the first row with a disposition, so the cursor still points
			// at it here. The header shows that disposition only.
			values.put("ID_DISPOSIZIONE", C.getInt(C.getColumnIndexOrThrow("ID_DISPOSIZIONE")));
			String sSql = "SELECT\n" +
					"  D.NUMERO AS NUMDOC,\n" +
					"  D.DATA AS DATADOC,\n" +
					"  N.RAGSOC\n" +
					"FROM\n" +
					"  DISPOSIZIONI D\n" +
					"  LEFT JOIN NOMI N ON (N.CODICE = D.COD_LAVORANTE)\n" +
					"WHERE\n" +
					"  D.ID = :ID_DISPOSIZIONE";


			WS.executeQueryAsync(cl_DataBinder.buildSql(sSql, values), new ApolloWSRunnable() {
				@Override
				public void onSuccess(ApolloWSCursor cursor, ApolloWSStatistics stats) {
					if (cursor.moveToFirst()) {
						mBinderHDispo.readContentByViewTag(cursor);
					} else {
						cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", stats.getStatusText(), null);
						mBinderHDispo.clearContentByViewTag(cursor);
					}
				}

				@Override
				public void onError(ApolloWSStatistics stat) {
					cl_Dialogs.ShowMessage(ListaBarcodeActivity.this, "Errore", stat.getStatusText(), null);
				}
			});
		} else {
			Modalita_EvasioneDispo = false;
			findViewById(R.id.llDispo).setVisibility(View.GONE);
		}
	}
}
