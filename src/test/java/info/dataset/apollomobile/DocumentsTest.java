/*
 * Exercises GeneraDocActivity and SelectDDTActivity after causals maps each document type to a
 * causal code in the default preferences. What was saved is checked by querying the newest
 * DOCUMENTI row and its MOVIMENTI. Helpers read a spinner's selected item as text and check
 * visibility. They open the select dialog that a touch on a spinner shows, the fragment tagged
 * apollows_spinner_dialog, and pick a row from its list. Another helper taps the toolbar save item
 * once it appears. Steps wait on the screen because spinners and lists are filled from background
 * calls.
 */
package info.dataset.apollomobile;

import static info.dataset.apollomobile.ScanJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;

/* Genera Documento and the DDT check, with the causals of each document type set */
public class DocumentsTest extends AppTestBase
{
	@Before
	public void causals()
	{
		execute("DELETE FROM LETTURE_BARCODE");
		PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit()
				.putString(AppConfiguration.KEY_INFO_CAUDOC_DDT, "VEN").putString(AppConfiguration.KEY_INFO_CAUDOC_FATTURA, "FAT")
				.putString(AppConfiguration.KEY_INFO_CAUDOC_MANDATO, "ACQ").putString(AppConfiguration.KEY_INFO_CAUDOC_NDC, "NDC")
				.putString(AppConfiguration.KEY_INFO_CAUDOC_ORDA, "ORA").putString(AppConfiguration.KEY_INFO_CAUDOC_ORDV, "ORV")
				.putString(AppConfiguration.KEY_INFO_CAUDOC_PREV, "PRV").commit();
	}

	static String shown(GeneraDocActivity g, int spinner)
	{
		// With nothing selected String.valueOf gives "null", which the tests wait to see replaced.
		return String.valueOf(((Spinner) g.findViewById(spinner)).getSelectedItem());
	}

	static boolean visible(GeneraDocActivity g, int id)
	{
		return g.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/* The select dialog a touch on the spinner opens, once its list is loaded: search box, list */
	static ViewGroup select(GeneraDocActivity g, int spinner)
	{
		// Waits until no earlier dialog remains, so the touch opens a new one and the lookups
		// below find that one.
		waitFor(() -> g.getSupportFragmentManager().findFragmentByTag("apollows_spinner_dialog") == null);
		// A single ACTION_UP event at 0,0 is enough to open the dialog.
		g.findViewById(spinner).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The dialog's list fills in the background, so this waits for at least one row.
		waitFor(() -> dialogList(g) != null && dialogList(g).getCount() > 0);
		return (ViewGroup) g.getSupportFragmentManager().findFragmentByTag("apollows_spinner_dialog").getView();
	}

	static ListView dialogList(GeneraDocActivity g)
	{
		Fragment f = g.getSupportFragmentManager().findFragmentByTag("apollows_spinner_dialog");
		// Gives null while the dialog is missing, being removed or has no view yet. Otherwise the
		// list is the first child of the dialog view's second child, the first child being the
		// search box.
		return f == null || f.isRemoving() || f.getView() == null ? null : (ListView) ((ViewGroup) ((ViewGroup) f.getView()).getChildAt(1)).getChildAt(0);
	}

	static void pick(GeneraDocActivity g, int spinner, int row)
	{
		select(g, spinner);
		// With no view, row is passed as both the position and the id.
		dialogList(g).performItemClick(null, row, row);
	}

	static void save(GeneraDocActivity g)
	{
		Menu m = ((Toolbar) g.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		// The save item can appear or become visible only after the screen has loaded, so this
		// waits for it.
		waitFor(() -> item(m, "Salva") != null && item(m, "Salva").isVisible());
		menu(g, "Salva");
	}

	@Test
	public void aDocumentIsGeneratedFromTheReadingsOfTheOrderBeingFulfilled()
	{
		// The printing setting makes the saved document carry S in STAMPA, which is checked at the
		// end.
		setting(AppConfiguration.KEY_INFO_STAMPA_DOC);
		ListaBarcodeActivity l = lista();
		scan(l, "8001234567927");
		waitFor(() -> text(l, "LIST_ORDV").startsWith("7 del"));
		menu(l, "Genera Documento");
		long slow = System.currentTimeMillis() + 1000; // the new screen starts after the server answered
		waitFor(() -> System.currentTimeMillis() > slow);
		GeneraDocActivity g = next(l, GeneraDocActivity.class);
		// Defaults come from the order being fulfilled: the first causal is selected, the sender
		// is hidden, and the recipient and destination are the order's.
		waitFor(() -> shown(g, R.id.spCod_Causale).equals("Vendita") && !visible(g, R.id.spMittente)
				&& shown(g, R.id.spDestinatario).equals("Rossi Abbigliamento Srl") && shown(g, R.id.spDestinazione).equals("Negozio Milano"));
		assertFalse(visible(g, R.id.spCommessa));
		((EditText) g.getWindow().getDecorView().findViewWithTag("fld_ANNOTAZIONI")).setText("Consegna al mattino");
		((EditText) g.getWindow().getDecorView().findViewWithTag("fld_NCOLLI")).setText("2");
		save(g);
		String msg = answer(AlertDialog.BUTTON_POSITIVE);
		back(l, g);
		waitFor(() -> rows(l).isEmpty());
		// The expected message is built from the newest document's number and date in the format
		// the screen uses.
		assertEquals(queryValue("SELECT 'Generato il documento n. ' || NUMERO || ' del ' || FORMATDATE('DD/MM/YYYY', DATA) FROM DOCUMENTI WHERE ID = (SELECT MAX(ID) FROM DOCUMENTI)"), msg);
		// In order, the expected fields are TIPO 1, causal VEN from causals, sender and recipient
		// codes, destination, the notes and parcel count typed above, STAMPA S, and the order
		// line's article and quantity.
		assertEquals("1 VEN ********** C0001 1 Consegna al mattino 2 S ART005 1.000", queryValue("SELECT D.TIPO || ' ' || COD_CAUSALE || ' ' || COD_NOME_O || ' ' || COD_NOME_D"
				+ " || ' ' || IDDESTINAZIONE || ' ' || ANNOTAZIONI || ' ' || NCOLLI || ' ' || STAMPA || ' ' || M.COD_ART || ' ' || M.QUANTITA FROM DOCUMENTI D JOIN MOVIMENTI M ON M.IDDOCUMENTO = D.ID WHERE D.ID = (SELECT MAX(ID) FROM DOCUMENTI)"));
	}

	/* Per type position: the document type and the causal sent, the side of type "I" hidden and sent as the company */
	@Test
	public void eachTypeSendsItsDocumentTypeAndCausal()
	{
		// Entries follow spTipologia positions 0 to 6, and each causal code is the one causals set
		// for that type.
		String[] expected = {"1 VEN ********** C0001", "5 FAT ********** C0001", "4 ACQ F0001 ********** Bolla 5 2024-06-20", "8 NDC C0001 ********** Bolla 5 2024-06-20",
				"2 ORA ********** C0001", "3 ORV ********** C0001", "13 PRV ********** C0001"};
		for (int i = 0; i < expected.length; i++)
		{
			// Each pass adds one reading for the new screen to turn into a document.
			execute("INSERT INTO LETTURE_BARCODE (ID, BARCODE, COD_ART, QUANTITA, ID_TERM) VALUES (GEN_ID(LETTURE_BARCODE, 1), '8001234567897', 'ART001', 1, 'T1')");
			GeneraDocActivity g = open(GeneraDocActivity.class, null);
			waitFor(() -> shown(g, R.id.spCod_Causale).equals("Vendita") && !visible(g, R.id.spMittente));
			pick(g, R.id.spDestinatario, 0);
			waitFor(() -> shown(g, R.id.spDestinatario).equals("Rossi Abbigliamento Srl"));
			((Spinner) g.findViewById(R.id.spTipologia)).setSelection(i);
			// Entries ending in the reference date, at positions 2 and 3, are the types that show
			// the sender and hide the recipient.
			boolean companyRecipient = expected[i].endsWith("2024-06-20");
			// Waits for a causal to be selected and for the sender and recipient spinners to swap
			// visibility.
			waitFor(() -> !shown(g, R.id.spCod_Causale).equals("null") && visible(g, R.id.spMittente) == companyRecipient && visible(g, R.id.spDestinatario) != companyRecipient);
			assertEquals(companyRecipient, visible(g, R.id.llRefs));
			if (companyRecipient)
			{
				((EditText) g.getWindow().getDecorView().findViewWithTag("fld_RIF_DOC")).setText("Bolla 5");
				((EditText) g.getWindow().getDecorView().findViewWithTag("fld_RIF_DATA")).setText("20/06/2024");
				pick(g, R.id.spMittente, 0);
				// Waits until the sender no longer shows its initial entry.
				waitFor(() -> !shown(g, R.id.spMittente).equals("Sede"));
			}
			save(g);
			answer(AlertDialog.BUTTON_POSITIVE);
			assertEquals(expected[i], queryValue("SELECT TIPO || ' ' || COD_CAUSALE || ' ' || COD_NOME_O || ' ' || COD_NOME_D || COALESCE(' ' || RIF_DOC || ' ' || RIF_DATA, '') FROM DOCUMENTI WHERE ID = (SELECT MAX(ID) FROM DOCUMENTI)"));
		}
	}

	/* A causal whose recipient is the company saves without a recipient ever being chosen */
	@Test
	public void aCreditNoteIsSavedBeforeAnyRecipientIsChosen()
	{
		execute("INSERT INTO LETTURE_BARCODE (ID, BARCODE, COD_ART, QUANTITA, ID_TERM) VALUES (GEN_ID(LETTURE_BARCODE, 1), '8001234567897', 'ART001', 1, 'T1')");
		GeneraDocActivity g = open(GeneraDocActivity.class, null);
		waitFor(() -> shown(g, R.id.spCod_Causale).equals("Vendita") && !visible(g, R.id.spMittente));
		((Spinner) g.findViewById(R.id.spTipologia)).setSelection(3);
		waitFor(() -> visible(g, R.id.spMittente) && !visible(g, R.id.spDestinatario));
		pick(g, R.id.spMittente, 1);
		waitFor(() -> shown(g, R.id.spMittente).equals("Verdi Moda Spa"));
		save(g);
		answer(AlertDialog.BUTTON_POSITIVE);
		// The second sender row is saved as C0002, and COD_NOME_D gets the same value the other
		// types send for their hidden side.
		assertEquals("8 NDC C0002 **********", queryValue("SELECT TIPO || ' ' || COD_CAUSALE || ' ' || COD_NOME_O || ' ' || COD_NOME_D FROM DOCUMENTI WHERE ID = (SELECT MAX(ID) FROM DOCUMENTI)"));
	}

	/* Causals of the type without a search box; recipients narrowed by the search, whose default type locks the type */
	@Test
	public void theSearchNarrowsTheRecipientsAndTheirDefaultTypeIsLocked()
	{
		GeneraDocActivity g = open(GeneraDocActivity.class, null);
		waitFor(() -> shown(g, R.id.spCod_Causale).equals("Vendita") && !visible(g, R.id.spMittente));
		ViewGroup causali = select(g, R.id.spCod_Causale);
		// The causal dialog hides its search box and lists only the 2 causals of the selected
		// type.
		assertEquals(View.GONE, causali.getChildAt(0).getVisibility());
		assertEquals(2, dialogList(g).getCount());
		dialogList(g).performItemClick(null, 1, 1);

		ViewGroup nomi = select(g, R.id.spDestinatario);
		assertEquals(2, dialogList(g).getCount());
		((SearchView) nomi.getChildAt(0)).setQuery("verdi", true);
		waitFor(() -> dialogList(g).getCount() == 1);
		dialogList(g).performItemClick(null, 0, 0);
		Spinner tipo = g.findViewById(R.id.spTipologia);
		// Picking that recipient selects its default type at position 1, disables spTipologia and
		// switches the causal to one of that type.
		waitFor(() -> shown(g, R.id.spDestinatario).equals("Verdi Moda Spa") && !tipo.isEnabled() && shown(g, R.id.spCod_Causale).equals("Fattura accompagnatoria"));
		assertEquals(1, tipo.getSelectedItemPosition());
	}

	@Test
	public void aDDTIsReadIntoListaBarcode()
	{
		open(SelectDDTActivity.class, null);
		// The controller just opened is the last one in screens. Recreating it rebuilds the
		// screen, and the new instance is the one the test uses.
		SelectDDTActivity s = (SelectDDTActivity) screens.get(screens.size() - 1).recreate().get(); // as after a rotation
		ListView ddt = s.findViewById(R.id.lvDDT);
		waitFor(() -> ddt.getCount() == 2);
		((SearchView) s.findViewById(R.id.searchNome)).setQuery("neri", true);
		// The search leaves one DDT, and its row shows that DDT's reference and date.
		waitFor(() -> ddt.getCount() == 1 && ((TextView) ddt.getChildAt(0).findViewWithTag("fld_RIF_DOC")).getText().toString().equals("DDT 458")
				&& ((TextView) ddt.getChildAt(0).findViewWithTag("fld_RIF_DATA")).getText().toString().equals("09/05/2024"));
		// Picking the DDT opens ListaBarcodeActivity with the DDT's lines read in: 5 of ART001 and
		// 2.50 of ART002.
		ddt.performItemClick(ddt.getChildAt(0), 0, 0);
		ListaBarcodeActivity l = next(s, ListaBarcodeActivity.class);
		waitFor(() -> rows(l).equals("ART001 5;ART002 ROSSO 2.50;"));
	}
}
