/*
 * Drives ListaBarcodeActivity and the screens it opens, with option 510 turned on both in the
 * OPTIONS table and in ApolloConfiguration. Results are checked by querying LETTURE_BARCODE,
 * ART_BARCODE and SERVICE_AP_REPORT through the web service. Every test starts with empty reading
 * and report tables, printer 3 and two label reports. Small helpers read a barcode's reading flags
 * and a row's background colour, tap context menu items on a list row or on the first box, and
 * weigh and save through a screen. Steps wait on the screen because its data arrives from
 * background calls.
 */
package info.dataset.apollomobile;

import static info.dataset.apollomobile.NuovaScatolaActivityTest.station;
import static info.dataset.apollomobile.ScanJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import info.dataset.apolloapi.app.ApolloConfiguration;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;

/* Boxes in Lista Barcode with option 510 on: container box, box list, order and disposition modes */
public class BoxListTest extends AppTestBase
{
	@Before
	public void boxSettings()
	{
		execute("DELETE FROM LETTURE_BARCODE");
		execute("DELETE FROM SERVICE_AP_REPORT");
		// The option is set in both places, so the server's OPTIONS row and the app's cached value
		// agree.
		execute("UPDATE OPTIONS SET VALUE_STR = 'S' WHERE ID = 510");
		ApolloConfiguration.setApolloOption(510, "S");
		setting(AppConfiguration.KEY_INFO_ID_STAMPANTE + "1", "3");
		setting(AppConfiguration.KEY_INFO_REPORT_STAMPA_ET, "ETICHETTA_SCATOLA");
		setting(AppConfiguration.KEY_INFO_REPORT_STAMPA_PKLIST, "ETICHETTA_BOX");
	}

	static void setting(String key, String value)
	{
		PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit().putString(key, value).commit();
	}

	static String reading(String barcode)
	{
		// LIST folds the PROVVISORIO flag of every reading of the barcode into one value, so a
		// test can compare the flags of several readings as one string. The tests expect "" once a
		// reading has been cut or removed.
		return queryValue("SELECT LIST(PROVVISORIO) FROM LETTURE_BARCODE WHERE BARCODE = '" + barcode + "'");
	}

	static int colour(ListaBarcodeActivity a, int position)
	{
		// The llMaster background must be a ColorDrawable, otherwise the cast fails.
		return ((ColorDrawable) row(a, position).findViewById(R.id.llMaster).getBackground()).getColor();
	}

	/* A row's context menu item tapped */
	static void rowItem(ListaBarcodeActivity a, int position, String title)
	{
		ContextMenuBuilder m = rowMenu(a, position);
		// performItemAction returns true only when the titled item was found and run.
		assertTrue(m.performItemAction(item(m, title), 0));
	}

	/* The same in the box list, on its first row */
	static void boxItem(ListaScatoleActivity s, String title)
	{
		ContextMenuBuilder m = new ContextMenuBuilder(s);
		// Builds the menu as a long press on the box list would, with a menu info for position 0
		// and no target view, so every item acts on the first box.
		s.onCreateContextMenu(m, s.findViewById(R.id.lvScatole), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertTrue(m.performItemAction(item(m, title), 0));
	}

	/* Weighs on station 1 of the screen, saves, and hands the answer back */
	static void weighAndSave(Activity caller, Activity screen, String tare, String net, String field, String shown) throws Exception
	{
		setScale(tare, net);
		// Clicked only while unchecked, so a repeated call leaves station 1 selected.
		if (!station(screen, 1).isChecked())
			station(screen, 1).performClick();
		// Waiting for the field's text, such as "2.5" for net "2,5", makes sure the scale reading
		// reached the screen before saving.
		waitFor(() -> text(screen, field).equals(shown));
		menu(screen, "Salva");
		waitFor(screen::isFinishing);
		back(caller, screen);
	}

	@Test
	public void aBoxIsFilledByCutsListedAndClosed() throws Exception
	{
		// With a box article set, turning the switch on creates a container, and the switch then
		// shows its barcode after "Box:".
		setting(AppConfiguration.KEY_INFO_ARTICOLO_BOX, "SCATOLA");
		ListaBarcodeActivity a = lista();
		Switch box = a.findViewById(R.id.switchScatola);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setChecked(true);
		waitFor(() -> box.getText().toString().startsWith("Box:BOX"));
		// substring(4) drops the four characters of "Box:" and leaves the container barcode.
		String container = box.getText().toString().substring(4);

		// a reading with the switch on is cut toward the container
		scan(a, "FIL30000001");
		weighAndSave(a, next(a, NuovaScatolaActivity.class), "0,8", "2,5", "QUANTITA", "2.5");
		waitFor(() -> rows(a).equals("ART002 ROSSO 1.00;"));
		String cut = queryValue("SELECT BARCODE FROM LETTURE_BARCODE WHERE COD_ART = 'ART002'");
		// The cut points at the container and keeps the saved net as its residual, 2,5 becoming
		// "2.500".
		assertEquals(container + " 2.500", queryValue("SELECT BARCODE_DESTINAZIONE || ' ' || Q_RESIDUA FROM ART_BARCODE WHERE BARCODE = '" + cut + "'"));

		// the box list of the row: cut again, label printed again, box deleted
		row(a, 0).findViewById(R.id.llScatola).performClick();
		ListaScatoleActivity s = next(a, ListaScatoleActivity.class);
		ListView lv = s.findViewById(R.id.lvScatole);
		waitFor(() -> lv.getCount() == 1);
		boxItem(s, "Taglia scatola");
		// Tare 0 and net 1 show as QUANTITA "1.0".
		weighAndSave(s, next(s, NuovaScatolaActivity.class), "0", "1", "QUANTITA", "1.0");
		// The newest cut of series FIL3 is the highest barcode.
		String cut2 = queryValue("SELECT MAX(BARCODE) FROM ART_BARCODE WHERE SERIE_SCATOLA = 'FIL3'");
		// A new row view is taken from the adapter, so the BARCODE text reflects the refreshed
		// data and not a stale row.
		waitFor(() -> lv.getCount() == 1 && cut2.equals(((TextView) lv.getAdapter().getView(0, null, lv).findViewWithTag("fld_BARCODE")).getText().toString()));
		assertEquals("", reading(cut));
		boxItem(s, "Ristampa etichetta");
		// The reprint adds one job to SERVICE_AP_REPORT, which boxSettings emptied.
		waitFor(() -> "1".equals(queryValue("SELECT COUNT(*) FROM SERVICE_AP_REPORT")));
		boxItem(s, "Elimina");
		waitFor(() -> lv.getCount() == 0);
		s.finish();
		back(a, s);
		waitFor(() -> rows(a).isEmpty());

		// switched off: a cancelled close turns it on again, a saved one weighs the container and prints its label
		box.setChecked(false);
		// Turning the switch off opens ChiudiBoxActivity, and finishing it without saving counts
		// as a cancel.
		ChiudiBoxActivity c = next(a, ChiudiBoxActivity.class);
		c.finish();
		back(a, c);
		assertTrue(box.isChecked());
		waitFor(() -> box.getText().toString().equals("Box:" + container));
		box.setChecked(false);
		ChiudiBoxActivity.BarcodeDest = null; // as after the process was killed in the background
		// Tare 0,3 plus net 2,5 makes the TARA field show "2.8", the value then stored as the
		// container's TARA_SCATOLA.
		weighAndSave(a, next(a, ChiudiBoxActivity.class), "0,3", "2,5", "TARA", "2.8");
		assertEquals("", box.getText().toString());
		assertEquals("2.8", queryValue("SELECT TARA_SCATOLA FROM ART_BARCODE WHERE BARCODE = '" + container + "'"));
		assertEquals("", reading(container));
		// Two label jobs are expected on printer 3, both set in boxSettings. The reprint of cut2
		// with ETICHETTA_SCATOLA comes first and the container's ETICHETTA_BOX second; ordering by
		// ID keeps that sequence.
		assertEquals("3 ETICHETTA_SCATOLA " + cut2 + ", 3 ETICHETTA_BOX " + container,
				queryValue("SELECT LIST(R, ', ') FROM (SELECT PRINTER_ID || ' ' || REPORT_NAME || ' ' || PARAM1 AS R FROM SERVICE_AP_REPORT ORDER BY ID)"));
	}

	@Test
	public void theSwitchNeedsABoxArticleAndBoxAnswers()
	{
		ListaBarcodeActivity a = lista();
		Switch box = a.findViewById(R.id.switchScatola);
		box.setChecked(true);
		// With no box article setting the switch is refused: the dialog's text starts with the
		// warning and the switch goes back off.
		assertTrue(answer(AlertDialog.BUTTON_POSITIVE).startsWith("Attenzione!!\nPer proseguire è necessario specificare il codice Articolo"));
		assertFalse(box.isChecked());

		scan(a, "8001234567897");
		assertEquals("Scatola non trovata", answer(AlertDialog.BUTTON_POSITIVE));
		scan(a, "FIL30000001");
		waitFor(() -> rows(a).equals("ART002 ROSSO 1.00;"));
		scan(a, "FIL30000001");
		// A box that has already been read asks what to do, and the positive answer opens
		// NuovaScatolaActivity with that barcode as its extra.
		assertEquals("La scatola è già stata letta. Cosa si vuole fare?", answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals("FIL30000001", next(a, NuovaScatolaActivity.class).getIntent().getStringExtra(NuovaScatolaActivity.EXTRA_BARCODE));
		scan(a, "FIL30000001");
		// This time the negative answer removes the reading, which leaves the list empty and no
		// flag for the barcode.
		answer(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> rows(a).isEmpty());
		assertEquals("", reading("FIL30000001"));

		// the container's pending reading turns the switch on in a new list
		setting(AppConfiguration.KEY_INFO_ARTICOLO_BOX, "SCATOLA");
		box.setChecked(true);
		waitFor(() -> box.getText().toString().startsWith("Box:"));
		// A new list opened while the container's reading is pending picks up the same switch text
		// and turns the switch on.
		Switch again = lista().findViewById(R.id.switchScatola);
		waitFor(() -> again.getText().equals(box.getText()));
		assertTrue(again.isChecked());
	}

	@Test
	public void orderLinesAreMarkedFulfilledAndSetAside()
	{
		ListaBarcodeActivity a = lista();
		scan(a, "LIN10000001");
		// The LIN1 reading belongs to an order, so the order header appears once it is read.
		waitFor(() -> rows(a).equals("ART005 1;"));
		scan(a, "FIL30000001");
		waitFor(() -> rows(a).equals("ART002 (Fuori Ordine) ROSSO 1.00;ART005 1;"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llOrdine).getVisibility());
		waitFor(() -> text(a, "LIST_ORDV").equals("7 del 03/06/2024"));
		assertEquals("Rossi Abbigliamento Srl", text(a, "RAGSOC"));
		// The FIL3 box is not in the order, so it gets "(Fuori Ordine)" and the warning colour,
		// while the order line keeps the grid background.
		assertEquals(a.getColor(R.color.colorWarning), colour(a, 0));
		assertEquals(a.getColor(R.color.gridbackground), colour(a, 1));

		rowItem(a, 1, "Considera evaso");
		waitFor(() -> colour(a, 1) == a.getColor(R.color.colorValid));
		// Marking the line as fulfilled sets its reading flag to X and colours it as valid.
		assertEquals("X", reading("LIN10000001"));
		// back to 'S' with a residual below the quantity read: over the order
		execute("UPDATE MOVIMENTI SET Q_RESIDUA = 0.5 WHERE ID = 11");
		rowItem(a, 1, "Rimuovi flag evaso");
		waitFor(() -> colour(a, 1) == a.getColor(R.color.colorWarning));
		assertEquals("S", reading("LIN10000001"));

		menu(a, "Accantona su Ordine");
		assertEquals("Ordine accantonato con successo.", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// After the order is set aside the screen finishes with RESULT_OK. The order line's flag
		// becomes N, while the out-of-order box keeps S.
		assertEquals("N S", reading("LIN10000001") + " " + reading("FIL30000001"));
	}

	@Test
	public void aDispositionHasItsHeaderAndMenu()
	{
		// A reading tied to disposition 1 makes the list show the disposition header instead of
		// the order one.
		execute("INSERT INTO LETTURE_BARCODE (ID, BARCODE, COD_ART, QUANTITA, ID_TERM, USERNAME, ID_DISPOSIZIONE) "
				+ "VALUES (GEN_ID(LETTURE_BARCODE, 1), '8001234567897', 'ART001', 4, 'T1', 'mobile', 1)");
		ListaBarcodeActivity a = lista();
		waitFor(() -> rows(a).equals("ART001 4;"));
		View dispo = a.findViewById(R.id.llDispo);
		assertEquals(View.VISIBLE, dispo.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.llOrdine).getVisibility());
		waitFor(() -> ((TextView) dispo.findViewWithTag("fld_NUMDOC")).getText().toString().equals("3"));
		assertEquals("Laboratorio Blu", ((TextView) dispo.findViewWithTag("fld_RAGSOC")).getText().toString());
		// The row shows the residual that the disposition has for the article.
		assertEquals("10.0", ((TextView) row(a, 0).findViewWithTag("fld_Q_RESIDUA_DISPO")).getText().toString());

		rowItem(a, 0, "Considera evaso");
		waitFor(() -> colour(a, 0) == a.getColor(R.color.colorValid));
		assertEquals("X", reading("8001234567897"));
		rowItem(a, 0, "Rimuovi flag evaso");
		waitFor(() -> colour(a, 0) == a.getColor(R.color.gridbackground));
		menu(a, "Accantona su Disposizione");
		// Under a disposition the toolbar offers no "Genera Documento", so the lookup must find
		// nothing.
		assertNull(item(((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu(), "Genera Documento"));
		assertEquals("Disposizione accantonata con successo.", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(a.isFinishing());
		assertEquals("N", reading("8001234567897"));
	}
}
