/*
 * Drives the packing list screens with box management on and printer 7 stored for scale 1. Each
 * test opens a list in one of two ways: through the main screen and the list picker, or directly
 * by intent. It then acts on the list's rows and checks three things: the rows shown, the message
 * dialogs, and the database rows written. Every activity built through start is kept in
 * controllers, and close tears those activities down after each test. Helpers read a row's text by
 * view tag, read the latest alert's message and tap toolbar items by title.
 */
package info.dataset.apollomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import info.dataset.apolloapi.app.ApolloConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/* Packing list import with box management (510) and printer 7 on scale 1 */
public class PackingListTest extends AppTestBase
{
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void boxManagement()
	{
		// The option is written both to the OPTIONS table and through ApolloConfiguration, so code
		// reading either source sees 'S'.
		execute("UPDATE OPTIONS SET VALUE_STR = 'S' WHERE ID = 510");
		ApolloConfiguration.setApolloOption(510, "S");
		// The key is the printer key suffixed by the scale number, so "…1" maps scale 1 to printer
		// 7; commit writes synchronously, before any activity reads it.
		PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit()
				.putString(AppConfiguration.KEY_INFO_ID_STAMPANTE + "1", "7").commit();
	}

	@After
	public void close()
	{
		// Without this teardown the activities of one test would stay alive into the next one.
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
	}

	private <T extends Activity> T start(Class<T> activityClass, Intent intent)
	{
		// setup() takes the activity through create, start and resume before the test touches its
		// views.
		ActivityController<T> c = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/* Main button, pick of the only open list: its packing list screen, rows loaded */
	private PackingListActivity open()
	{
		MainActivity main = start(MainActivity.class, null);
		waitFor(() -> main.findViewById(R.id.btPackingList).isShown());
		main.findViewById(R.id.btPackingList).performClick();
		// The button starts the picker for a result; the same intent is used to build the picker
		// and later to match the result it sends back.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		SelectPackingListActivity select = start(SelectPackingListActivity.class, pick.intent);
		ListView lists = select.findViewById(R.id.lvPackingList);
		waitFor(() -> lists.getCount() > 0);
		assertEquals(1, lists.getCount());
		assertEquals("Arrivo Filati Neri", text(lists, 0, "fld_DESCRIZIONE"));
		lists.performItemClick(null, 0, 0);
		assertTrue(select.isFinishing());
		// Handing the picker's result code and data to the main screen makes it start
		// PackingListActivity, whose intent is taken next.
		shadowOf(main).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		PackingListActivity Result = start(PackingListActivity.class, shadowOf(main).getNextStartedActivity());
		waitFor(() -> rows(Result).getCount() == 3);
		return Result;
	}

	private static ListView rows(PackingListActivity activity)
	{
		return activity.findViewById(R.id.lvPackingList);
	}

	private static String text(ListView list, int position, String tag)
	{
		// Passing a null convertView inflates a new row view, so any position can be read whether
		// or not it is on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewWithTag(tag)).getText().toString();
	}

	private static String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns "" when no dialog exists yet, so waitFor conditions built on it stay false
		// instead of throwing.
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	/* Taps the action bar's menu item with this title */
	private static void menu(Activity activity, String title)
	{
		Menu menu = ((Toolbar) activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		// The loop does not stop at a match, so every item carrying the title is triggered.
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
	}

	/* List 1 opened directly: the grouped tests do not depend on what the job test left */
	private PackingListActivity openList1()
	{
		PackingListActivity Result = start(PackingListActivity.class, new Intent(MainApplication.getAppContext(), PackingListActivity.class)
				.putExtra(PackingListActivity.EXTRA_ID_PACKING_LIST, 1));
		waitFor(() -> rows(Result).getCount() > 1);
		return Result;
	}

	@Test
	public void boxBarcodeIsCreatedAndPrintedAndTheListLoaded()
	{
		PackingListActivity activity = open();
		((ViewGroup) activity.getFragmentManager().findFragmentById(R.id.MonitorBilance).getView()).getChildAt(0).performClick();
		// Row 0 holds box 101 before any barcode is made.
		assertEquals("101", text(rows(activity), 0, "fld_N_SCATOLA"));
		// No box barcode is created until a scale in MonitorBilance has been tapped first.
		rows(activity).performItemClick(null, 0, 0);
		waitFor(() -> "Scatola generata correttamente".equals(message()));
		// The print job for the new barcode appears as one SERVICE_AP_REPORT row for printer 7.
		waitFor(() -> "1".equals(queryValue("SELECT COUNT(*) FROM SERVICE_AP_REPORT WHERE PRINTER_ID = 7 AND PARAM1 = 'PL00000001'")));
		// Once the first row has a barcode, it leaves the list, taking the count from 3 to 2.
		waitFor(() -> rows(activity).getCount() == 2);
		assertEquals("PL00000001", queryValue("SELECT BARCODE_APOLLO FROM USR$_PACKING_LIST_RIGHE WHERE ID = 1"));
		// The barcode row copies the article, colour, lot and residual quantity of the box.
		assertEquals("ART002 ROSSO P02 10.500", queryValue("SELECT COD_ART || ' ' || COLORE || ' ' || PARTITA || ' ' || Q_RESIDUA FROM ART_BARCODE WHERE BARCODE = 'PL00000001'"));

		menu(activity, "Genera Carico");
		waitFor(() -> "Carico effettuato correttamente".equals(message()));
		// Confirming the message closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		// All three rows must point to a load movement with the same article and quantity.
		assertEquals("3", queryValue("SELECT COUNT(*) FROM USR$_PACKING_LIST_RIGHE R JOIN MOVIMENTI M ON M.ID = R.ID_MOVIMENTO_CARICO WHERE R.ID_PACKING_LIST = 1 AND M.COD_ART = R.COD_ART AND M.QUANTITA = R.QUANTITA"));
	}

	@Test
	public void withoutAPrinterNoBarcodeIsCreated()
	{
		PackingListActivity activity = openList1();
		// The box number is read before the tap so the query can find the same row afterwards.
		String box = text(rows(activity), 0, "fld_N_SCATOLA");
		rows(activity).performItemClick(null, 0, 0);
		// No scale is tapped here, so the row tap ends in the printer message.
		waitFor(() -> "Non è stata selezionata la stampante.".equals(message()));
		assertEquals("1", queryValue("SELECT COUNT(*) FROM USR$_PACKING_LIST_RIGHE WHERE N_SCATOLA = '" + box + "' AND BARCODE_APOLLO IS NULL"));
	}

	@Test
	public void theBoxNumberFiltersOneSecondAfterTypingAndPulisciClearsIt()
	{
		PackingListActivity activity = openList1();
		int all = rows(activity).getCount();
		EditText box = activity.findViewById(R.id.fNumeroScatola);
		// Two edits in a row restart the delay, so only "02" is applied.
		box.setText("0");
		box.setText("02");
		// At 900 ms the filter has not run yet, so the list is still complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(all, rows(activity).getCount());
		waitFor(() -> rows(activity).getCount() == 1);
		// The cursor stays after the second character of "02".
		assertEquals(2, box.getSelectionStart());
		// The typed "02" leaves box 102 as the only row.
		assertEquals("102", text(rows(activity), 0, "fld_N_SCATOLA"));
		menu(activity, "Pulisci");
		assertEquals("", box.getText().toString());
		waitFor(() -> rows(activity).getCount() == all);
	}
}
