/*
 * Drives the box screen opened from Info Barcode's menu items, and its scale and printer fragment.
 * Settings are written to the default SharedPreferences as the settings screen would, and server
 * options are set by SQL. Each scale frame is set with setScale and read once a station is
 * selected. Saves pass their result back to Info Barcode through receiveResult, and print jobs are
 * read back as SERVICE_AP_REPORT rows. Every started activity is kept so close can tear them all
 * down.
 */
package info.dataset.apollomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import info.dataset.apolloapi.app.ApolloConfiguration;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/* Taglia / Ripesaggio of a box from Info Barcode, and the scales and label printing fragment in that screen */
public class NuovaScatolaActivityTest extends AppTestBase
{
	/**
	 * Every activity started through start, in order, for teardown.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Filled by the listener that recorded() installs.
	 */
	private final List<String> weights = new ArrayList<>();
	private final List<String> prints = new ArrayList<>();

	/* Box management on, scale 1 prints on printer 3, both labels of a cut, a re-weigh causal */
	@Before
	public void boxSettings()
	{
		execute("UPDATE OPTIONS SET VALUE_STR = 'S' WHERE ID = 510");
		// Empties the print queue so printed sees only this test's jobs.
		execute("DELETE FROM SERVICE_AP_REPORT");
		// The local copy of the same option the server now holds.
		ApolloConfiguration.setApolloOption(510, "S");
		setting(AppConfiguration.KEY_INFO_ID_STAMPANTE + "1", "3");
		setting(AppConfiguration.KEY_INFO_REPORT_STAMPA_ET, "ETICHETTA_SCATOLA");
		setting(AppConfiguration.KEY_INFO_CAUDOC_RIPESAGGIO_SC, "RIP");
		setting(AppConfiguration.KEY_INFO_STAMPA_NUOVA_ETICHETTA, true);
		setting(AppConfiguration.KEY_INFO_RISTAMPA_ETICHETTA, true);
	}

	@After
	public void close()
	{
		for (ActivityController<?> controller : controllers)
			controller.pause().stop().destroy();
	}

	/* A setting as the settings screen stores it: text, or a check box */
	private static void setting(String key, Object value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit();
		(value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
	}

	private <T extends Activity> T start(Class<T> type, android.content.Intent intent)
	{
		// setup runs the activity through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/* Main "Info" button, then the barcode scanned */
	private InfoBarcodeActivity info(String barcode)
	{
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.btInfo).performClick();
		// Robolectric only records started activities, so the recorded intent is used to build the
		// next one.
		InfoBarcodeActivity Result = start(InfoBarcodeActivity.class, shadowOf(main).getNextStartedActivity());
		TextView field = Result.findViewById(R.id.fld_Barcode);
		field.setText(barcode);
		// Both the down and up Enter events are sent to trigger the lookup.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Waits until the BARCODE field shows the scanned code.
		waitFor(() -> barcode.equals(field(Result, "BARCODE").getText().toString()));
		return Result;
	}

	private static TextView field(Activity activity, String column)
	{
		// Column fields are tagged fld_ plus the column name.
		return (TextView) activity.getWindow().getDecorView().findViewWithTag("fld_" + column);
	}

	private static String text(Activity activity, String column)
	{
		return field(activity, column).getText().toString();
	}

	/* Taps the action bar item with that title */
	private static void tap(Activity activity, String title)
	{
		ArrayList<View> found = new ArrayList<>();
		// Matches visible text or the content description. The first match is clicked, and an
		// empty list throws.
		activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	/* The box screen that a menu item of Info Barcode opens */
	private NuovaScatolaActivity open(InfoBarcodeActivity info, String title)
	{
		tap(info, title);
		// The menu item opens the box screen for a result.
		return start(NuovaScatolaActivity.class, shadowOf(info).getNextStartedActivityForResult().intent);
	}

	/* Saves the box screen; Info Barcode gets its answer: the new barcode */
	private static String save(NuovaScatolaActivity screen, InfoBarcodeActivity info)
	{
		tap(screen, "Salva");
		waitFor(screen::isFinishing);
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The result carries the old barcode, equal to the screen's BARCODE field.
		assertEquals(text(screen, "BARCODE"), shadow.getResultIntent().getStringExtra(NuovaScatolaActivity.RESULT_OLD_BARCODE));
		// Robolectric does not deliver results between activities, so the answer is handed to Info
		// Barcode by hand.
		shadowOf(info).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadow.getResultIntent());
		return shadow.getResultIntent().getStringExtra(NuovaScatolaActivity.RESULT_NEW_BARCODE);
	}

	private static String printed()
	{
		// Joins one "printer report param" entry per queued job, in ID order, with ", ".
		return queryValue("SELECT LIST(R, ', ') FROM (SELECT PRINTER_ID || ' ' || REPORT_NAME || ' ' || PARAM1 AS R FROM SERVICE_AP_REPORT ORDER BY ID)");
	}

	/* The message shown, acknowledged */
	private static String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String Result = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work queued by the button runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return Result;
	}

	static Fragment_Stampanti_Bilance monitor(Activity activity)
	{
		return (Fragment_Stampanti_Bilance) activity.getFragmentManager().findFragmentById(R.id.MonitorBilance);
	}

	static ToggleButton station(Activity activity, int n)
	{
		// One ToggleButton per station; station n is child n - 1.
		return (ToggleButton) ((ViewGroup) monitor(activity).getView()).getChildAt(n - 1);
	}

	/* A box screen whose fragment reports to the test instead */
	private NuovaScatolaActivity recorded()
	{
		// The fragment's own listener is replaced, so prints and weights collect its events.
		NuovaScatolaActivity Result = start(NuovaScatolaActivity.class, null);
		monitor(Result).setEventListener(new Fragment_Stampanti_Bilance.EventListener()
		{
			public void onPrintLabelCompleted(ArrayList<String> barCodes, boolean success)
			{
				prints.add("completed " + success);
			}

			public void onPrintError(ArrayList<String> barCodes)
			{
				prints.add("error");
			}

			public void onWeightReceived(Fragment_Stampanti_Bilance.WeightInfo wi, boolean isOK)
			{
				weights.add(isOK ? wi.tare + " " + wi.netWeight : "not OK");
			}
		});
		return Result;
	}

	@Test
	public void tagliaThenRipesaggioFromInfoBarcode() throws Exception
	{
		InfoBarcodeActivity info = info("FIL30000001");
		NuovaScatolaActivity cut = open(info, "Taglia");
		// The title and fields are copied from box FIL30000001.
		assertEquals("Taglia Scatola ART002 ROSSO P01 12.5", cut.getTitle() + " " + text(cut, "COD_ART") + " " + text(cut, "COLORE")
				+ " " + text(cut, "PARTITA") + " " + text(cut, "Q_RESIDUA"));
		// Comma decimals: tare 0,8 and net 2,5 read as 0.8 and 2.5.
		setScale("0,8", "2,5");
		station(cut, 1).performClick();
		waitFor(() -> text(cut, "QUANTITA").equals("2.5") && text(cut, "TARA_SCATOLA").equals("0.8"));
		field(cut, "N_CONF").setText("2");
		String cutBox = save(cut, info);
		waitFor(() -> cutBox.equals(text(info, "BARCODE")));
		assertEquals("FIL30000002 2.5 0.8 2", cutBox + " " + text(info, "Q_RESIDUA") + " " + text(info, "TARA_SCATOLA") + " " + text(info, "N_CONF_RESIDUE"));
		// The source box drops from 12.5 to 10.0 by the 2.5 cut.
		assertEquals("10.0", queryValue("SELECT Q_RESIDUA FROM ART_BARCODE WHERE BARCODE = 'FIL30000001'"));

		// the box weighed at the gross Info Barcode shows (2.5 + 0.8 box tare + 2 packs * 0.05) keeps its net
		NuovaScatolaActivity reweigh = open(info, "Ripesaggio");
		// Tare 0 with the gross Info Barcode shows: 2.5 + 0.8 + 2 * 0.05 = 3.4.
		setScale("0", text(info, "PLORDO"));
		waitFor(() -> text(reweigh, "QUANTITA").equals("3.4"));
		assertEquals("Ripesa Scatola 0.8", reweigh.getTitle() + " " + text(reweigh, "TARA_SCATOLA"));
		String newBox = save(reweigh, info);
		waitFor(() -> newBox.equals(text(info, "BARCODE")));
		assertEquals("FIL30000003 2.5", newBox + " " + text(info, "Q_RESIDUA"));
		// The new box takes the net, and the cut box is emptied.
		assertEquals("0.0", queryValue("SELECT Q_RESIDUA FROM ART_BARCODE WHERE BARCODE = '" + cutBox + "'"));
		// Station 1 prints on printer 3: the cut box, a reprint of the source box, then the
		// re-weighed box.
		assertEquals("3 ETICHETTA_SCATOLA FIL30000002, 3 ETICHETTA_SCATOLA FIL30000001, 3 ETICHETTA_SCATOLA FIL30000003", printed());
	}

	@Test
	public void aNetWeightOfZeroOrLessIsRefused()
	{
		String boxes = queryValue("SELECT COUNT(*) FROM ART_BARCODE");
		InfoBarcodeActivity info = info("FIL30000001");
		NuovaScatolaActivity cut = open(info, "Taglia");
		field(cut, "QUANTITA").setText("0");
		tap(cut, "Salva");
		assertEquals("Il Peso Netto deve essere maggiore di zero", message());
		// gross 1 less the tares of the box (0.8) and of its 10 packs (0.5)
		NuovaScatolaActivity reweigh = open(info, "Ripesaggio");
		// 1 - 0.8 - 0.5 = -0.3, not above zero, so the gross is refused.
		field(reweigh, "QUANTITA").setText("1");
		tap(reweigh, "Salva");
		assertEquals("Peso Lordo non corretto.", message());
		assertTrue(!cut.isFinishing() && !reweigh.isFinishing());
		// Neither refusal created a box.
		assertEquals(boxes, queryValue("SELECT COUNT(*) FROM ART_BARCODE"));
	}

	@Test
	public void theSelectedStationReportsItsWeightAndQueuesItsLabels() throws Exception
	{
		// scale 2 is the stand-in, with printer 5; nothing answers at scale 1
		setting(AppConfiguration.KEY_INFO_NUMERO_BILANCE, "2");
		setting(AppConfiguration.KEY_INFO_PORT_BILANCIA + "1", "1");
		setting(AppConfiguration.KEY_INFO_IP_BILANCIA + "2", "127.0.0.1");
		setting(AppConfiguration.KEY_INFO_PORT_BILANCIA + "2", String.valueOf(scalePort));
		setting(AppConfiguration.KEY_INFO_ID_STAMPANTE + "2", "5");
		// Printing now asks for confirmation first.
		setting(AppConfiguration.KEY_INFO_CONFERMA_STAMPA_ETICHETTA, true);
		setScale("0,6", "4,75");
		NuovaScatolaActivity screen = start(NuovaScatolaActivity.class, null);
		station(screen, 2).performClick();
		// Stations are exclusive: selecting 2 leaves 1 unchecked.
		assertTrue(station(screen, 2).isChecked() && !station(screen, 1).isChecked());
		waitFor(() -> text(screen, "QUANTITA").equals("4.75") && text(screen, "TARA_SCATOLA").equals("0.6"));
		// The screen follows a new frame while the station stays selected.
		setScale("0,6", "5");
		waitFor(() -> text(screen, "QUANTITA").equals("5.0"));

		monitor(screen).printLabelsAsync(new ArrayList<>(Arrays.asList("FIL30000001", "FIL30000009")), "ETICHETTA_BOX");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stampare le etichette?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the confirmed print the screen is expected to finish.
		waitFor(screen::isFinishing);
		// Station 2's printer 5.
		assertEquals("5 ETICHETTA_BOX FIL30000001, 5 ETICHETTA_BOX FIL30000009", printed());
	}

	@Test
	public void printingNeedsAStationWithAPrinterAndMayBeDeclined()
	{
		NuovaScatolaActivity screen = recorded();
		station(screen, 1).performClick();
		// A second tap deselects, leaving station 0.
		station(screen, 1).performClick();
		assertEquals(0, AppConfiguration.getCurrentBilancia());
		monitor(screen).printLabelAsync("FIL30000001", null);
		assertEquals("Non è stata selezionata la postazione su cui effettuare la stampa.", message());

		station(screen, 1).performClick();
		// Printer 0 means no printer for the station.
		setting(AppConfiguration.KEY_INFO_ID_STAMPANTE + "1", "0");
		monitor(screen).printLabelAsync("FIL30000001", null);
		assertEquals("La postazione selezionata non ha una stampante configurata.", message());

		setting(AppConfiguration.KEY_INFO_ID_STAMPANTE + "1", "3");
		setting(AppConfiguration.KEY_INFO_CONFERMA_STAMPA_ETICHETTA, true);
		monitor(screen).printLabelAsync("FIL30000001", null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Two refusals raised onPrintError, and the declined confirmation gave completed false;
		// nothing was queued.
		assertEquals("[error, error, completed false]", prints.toString());
		assertEquals("0", queryValue("SELECT COUNT(*) FROM SERVICE_AP_REPORT"));
	}

	/* A scale that answers the test's frames: a full one gives tare and net, a short one is not OK */
	@Test
	public void aFullFrameGivesTareAndNetAShortOneIsNotOK() throws Exception
	{
		// A free loopback port for scale 1; station 1 is selected before the screen starts so it
		// connects there.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			setting(AppConfiguration.KEY_INFO_PORT_BILANCIA + "1", String.valueOf(fake.getLocalPort()));
			AppConfiguration.setCurrentBilancia(1);
			recorded();
			// Makes accept fail after 20 s instead of hanging.
			fake.setSoTimeout(20000);
			Socket s = fake.accept();
			// The net 20,500 and tare 1,250 read as net 20.5 and tare 1.25.
			answer(s, "ST  1,250 20,500            \r\n");
			waitFor(() -> weights.contains("1.25 20.5"));
			// Without a net value the frame is not OK.
			answer(s, "ST  1,250\r\n");
			waitFor(() -> weights.get(weights.size() - 1).equals("not OK"));
			// still connected: asked again, not timed out
			assertEquals('$', s.getInputStream().read());
		}
	}

	private static void answer(Socket s, String frame) throws Exception
	{
		// Every answer first consumes the fragment's '$' request.
		assertEquals('$', s.getInputStream().read());
		s.getOutputStream().write(frame.getBytes());
	}
}
