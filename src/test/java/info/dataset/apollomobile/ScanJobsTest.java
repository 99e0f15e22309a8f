/*
 * Exercises the Lista Barcode, Info Barcode and Assegna Posizione screens starting from the main
 * screen. Before each test, LETTURE_BARCODE is emptied and option 758 is set to 'N'. Screens are
 * built visible by open, which adds their controllers to the shared screens list. next opens the
 * activity the given one started last and checks its class. back hands a finished child's result
 * to its caller, reproducing the result flow between activities. scan types a code and presses
 * Enter, answer reads and clicks the last message dialog, and rows flattens the barcode list into
 * a string the tests compare.
 */
package info.dataset.apollomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import info.dataset.apolloapi.app.ApolloConfiguration;

import com.android.internal.view.menu.ContextMenuBuilder;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/* Info Barcode, Lista Barcode, unknown barcode, Assegna Posizione, with option 510 off */
public class ScanJobsTest extends AppTestBase
{
	@Before
	public void clearReadings()
	{
		// Emptying the readings makes each list start empty and keeps queries on LETTURE_BARCODE
		// limited to this test's rows.
		execute("DELETE FROM LETTURE_BARCODE");
		// Option 758 is off by default; the colour test turns it on for itself.
		execute("UPDATE OPTIONS SET VALUE_STR = 'N' WHERE ID = 758");
	}

	static void setting(String key)
	{
		// Tests call this before opening any screen, so the screens find the setting already true.
		PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit().putBoolean(key, true).commit();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		// visible() attaches the window so views can be shown and dialogs found; the last element
		// of screens is the controller just added.
		screens.add(Robolectric.buildActivity(type, intent).setup().visible());
		return type.cast(screens.get(screens.size() - 1).get());
	}

	/* The main screen once its buttons show and the first status poll stored the labels */
	static MainActivity main()
	{
		MainActivity Result = open(MainActivity.class, null);
		// The screen is usable only when both conditions hold: the content is visible and the
		// label colour is set.
		waitFor(() -> Result.findViewById(R.id.lyMainContent).getVisibility() == View.VISIBLE && !ApolloConfiguration.getLabelColore().isEmpty());
		return Result;
	}

	/* The screen the activity started last, opened */
	static <T extends Activity> T next(Activity a, Class<T> type)
	{
		// peek leaves the intent in place while waiting; getNextStartedActivity then consumes it,
		// so the same start is not opened twice.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/* The child's answer delivered to its caller */
	static void back(Activity caller, Activity child)
	{
		assertTrue(child.isFinishing());
		// The child's own starting intent is passed so the caller can match the result to the
		// request that started it.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void scan(Activity a, String code)
	{
		EditText f = a.findViewById(R.id.fld_Barcode);
		f.setText(code);
		// The code is submitted by a single Enter key-up event on the barcode field.
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/* The message shown last, answered with the given button */
	static String answer(int button)
	{
		waitFor(() -> dialog() != null);
		AlertDialog d = dialog();
		// The message is read before the click, because the click dismisses the dialog.
		String Result = shadowOf(d).getMessage().toString();
		d.getButton(button).performClick();
		// Idling the looper runs the work posted by the button before the test continues.
		shadowOf(d.getContext().getMainLooper()).idle();
		return Result;
	}

	static AlertDialog dialog()
	{
		AlertDialog Result = null;
		// Dialogs that are hidden, not alerts, or have an empty message are skipped; the last
		// match wins, and null means none is showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().length() > 0)
				Result = (AlertDialog) d;
		return Result;
	}

	static MenuItem item(Menu m, String title)
	{
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().equals(title))
				return m.getItem(i);
		// null lets menu keep waiting until the item has been added.
		return null;
	}

	/* Taps an item of the bar's menu */
	static void menu(Activity a, String title)
	{
		Menu m = ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		waitFor(() -> item(m, title) != null);
		// performItemAction returns true only when something handled the item, so an item left
		// unhandled fails here.
		assertTrue(((MenuBuilder) m).performItemAction(item(m, title), 0));
	}

	/* The context menu of a row (long press) */
	static ContextMenuBuilder rowMenu(ListaBarcodeActivity a, int position)
	{
		ContextMenuBuilder Result = new ContextMenuBuilder(a);
		// Calls the activity's context menu setup directly, with the row chosen by the position in
		// AdapterContextMenuInfo.
		a.onCreateContextMenu(Result, a.findViewById(R.id.lvBarcode), new AdapterView.AdapterContextMenuInfo(null, position, 0));
		return Result;
	}

	static View row(ListaBarcodeActivity a, int position)
	{
		ListView lv = a.findViewById(R.id.lvBarcode);
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(Activity a, String column)
	{
		return ((TextView) a.getWindow().getDecorView().findViewWithTag("fld_" + column)).getText().toString();
	}

	/* "article [colour] quantity;" per row */
	static String rows(ListaBarcodeActivity a)
	{
		StringBuilder Result = new StringBuilder();
		// For each row, appends article, colour and quantity, separated by spaces and ended by
		// ';'.
		for (int i = 0; i < ((ListView) a.findViewById(R.id.lvBarcode)).getCount(); i++)
		{
			View v = row(a, i);
			Result.append(((TextView) v.findViewById(R.id.fld_CodArt)).getText()).append(' ')
					.append(((TextView) v.findViewWithTag("fld_COLORE")).getText()).append(' ')
					.append(((TextView) v.findViewById(R.id.fld_QUANTITA)).getText()).append(';');
		}
		// An empty colour leaves two spaces: "ART001" + " " + "" + " " + "1;" becomes "ART001
		// 1;", which is collapsed to "ART001 1;".
		return Result.toString().replace("  ", " ");
	}

	static ListaBarcodeActivity lista()
	{
		MainActivity m = main();
		m.findViewById(R.id.btLista).performClick();
		return next(m, ListaBarcodeActivity.class);
	}

	@Test
	public void scansAreCountedChangedAndSavedAsAList()
	{
		ListaBarcodeActivity a = lista();
		scan(a, "8001234567897");
		// The first scan adds a row with quantity 1; the + and − buttons then move it to 2 and
		// back to 1.
		waitFor(() -> rows(a).equals("ART001 1;"));
		row(a, 0).findViewById(R.id.btAdd).performClick();
		waitFor(() -> rows(a).equals("ART001 2;"));
		row(a, 0).findViewById(R.id.btRemove).performClick();
		waitFor(() -> rows(a).equals("ART001 1;"));

		ContextMenuBuilder m = rowMenu(a, 0);
		// Editing the quantity opens a separate screen, whose saved value comes back to the list
		// through back.
		m.performItemAction(item(m, "Modifica Quantità"), 0);
		ModificaQuantitaActivity q = next(a, ModificaQuantitaActivity.class);
		((EditText) q.findViewById(R.id.fld_newquantita)).setText("5");
		menu(q, "Salva");
		waitFor(q::isFinishing);
		back(a, q);
		waitFor(() -> rows(a).equals("ART001 5;"));

		menu(a, "Salva lista");
		assertEquals("Lista 1 correttamente salvata in Apollo", answer(AlertDialog.BUTTON_POSITIVE));
		// Saving empties the list and stores the reading as non-provisional with quantity 5.000.
		waitFor(() -> rows(a).isEmpty());
		assertEquals("N 5.000", queryValue("SELECT PROVVISORIO || ' ' || QUANTITA FROM LETTURE_BARCODE WHERE ID_LISTA = 1"));
	}

	@Test
	public void rowsAreDeletedWithTheirOrderLineAndAll()
	{
		ListaBarcodeActivity a = lista();
		scan(a, "8001234567927");
		waitFor(() -> rows(a).equals("ART005 1;"));
		scan(a, "8001234567903");
		// The newer scan comes first, marked "(Fuori Ordine)" and shown with two decimals.
		waitFor(() -> rows(a).equals("ART002 (Fuori Ordine) ROSSO 1.00;ART005 1;"));

		ContextMenuBuilder m = rowMenu(a, 1);
		m.performItemAction(item(m, "Elimina"), 0);
		// Answering yes deletes row 1 (ART005) together with its order line, MOVIMENTI 11.
		assertEquals("Eliminare anche il rigo nell'ordine?", answer(AlertDialog.BUTTON_POSITIVE));
		// After that deletion the remaining row no longer carries the "(Fuori Ordine)" mark.
		waitFor(() -> rows(a).equals("ART002 ROSSO 1.00;"));
		waitFor(() -> queryValue("SELECT COUNT(*) FROM MOVIMENTI WHERE ID = 11").equals("0"));

		// "Modifica <colore>" waits for the module licence, which the stand-in refuses; its action still opens the colour list
		m = rowMenu(a, 0);
		MenuItem colore = item(m, "Modifica Variante");
		waitFor(() -> !colore.isVisible());
		m.performItemAction(colore, 0);
		SelectColoreActivity s = next(a, SelectColoreActivity.class);
		ListView lv = s.findViewById(R.id.lvColori);
		waitFor(() -> lv.getCount() == 2);
		// Choosing the first of the two colours changes the row's colour to BLU.
		lv.performItemClick(null, 0, 0);
		back(a, s);
		waitFor(() -> rows(a).equals("ART002 BLU 1.00;"));

		menu(a, "Elimina tutto");
		// "Elimina tutto" asks for confirmation before emptying the list.
		assertEquals("Eliminare tutti i barcodes letti ?", answer(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> rows(a).isEmpty());
	}

	@Test
	public void answersAndCodeForms()
	{
		setting(AppConfiguration.KEY_INFO_PROPONI_QUANTITA);
		ListaBarcodeActivity a = lista();
		scan(a, "8001234567910");
		// An obsolete article is refused with a message and adds no row.
		assertEquals("Impossibile movimentare un articolo obsoleto.", answer(AlertDialog.BUTTON_POSITIVE));
		scan(a, "NOCODE1");
		// For a code that is not found, the negative answer declines associating it to an article.
		assertTrue(answer(AlertDialog.BUTTON_NEGATIVE).startsWith("Attenzione, non è stato trovato nessun articolo"));
		scan(a, "1234@");
		waitFor(() -> rows(a).equals("ART001 1;"));
		// "1234@" is found as ART001 and stored as the code "20000001234".
		assertEquals("20000001234", queryValue("SELECT BARCODE FROM LETTURE_BARCODE"));

		Switch proponi = a.findViewById(R.id.switchProponiQ);
		proponi.setChecked(true);
		// With the switch on, the "12*" prefix sets the new row's quantity to 12, and that row
		// goes to the top.
		scan(a, "12*8001234567897");
		waitFor(() -> rows(a).equals("ART001 12;ART001 1;"));
		// The switch label shows the last proposed quantity.
		assertEquals("Proponi quantità (12)", proponi.getText().toString());

		// CheckNewBarcode gives 1 for the first code and 2 for the three others, one of which
		// differs from the first only in its last digit.
		assertEquals(1, a.CheckNewBarcode("8001234567897"));
		assertEquals(2, a.CheckNewBarcode("8001234567898"));
		assertEquals(2, a.CheckNewBarcode("20000001234"));
		assertEquals(2, a.CheckNewBarcode("ABC1234567890"));
	}

	@Test
	public void anUnknownCodeIsAssociatedToTheChosenArticle()
	{
		ListaBarcodeActivity a = lista();
		scan(a, "8001234567934");
		// Accepting the association opens the article picker.
		answer(AlertDialog.BUTTON_POSITIVE);
		SelectArticoliActivity s = next(a, SelectArticoliActivity.class);
		((SearchView) s.findViewById(R.id.searchNome)).setQuery("sciarpa", true);
		ListView lv = s.findViewById(R.id.lvNomi);
		waitFor(() -> lv.getCount() == 1);
		lv.performItemClick(null, 0, 0);
		back(a, s);
		waitFor(() -> rows(a).equals("ART004 1;"));
		// The code is kept in ART_BARCODE for ART004 with TIPO 1.
		assertEquals("ART004 1", queryValue("SELECT COD_ART || ' ' || TIPO FROM ART_BARCODE WHERE BARCODE = '8001234567934'"));
	}

	@Test
	public void anArticleWithColoursGetsANewColourAndItsPackQuantity()
	{
		execute("UPDATE OPTIONS SET VALUE_STR = 'S' WHERE ID = 758");
		setting(AppConfiguration.KEY_INFO_CREA_COLORE);
		ListaBarcodeActivity a = lista();
		scan(a, "FIL-99");
		answer(AlertDialog.BUTTON_POSITIVE);
		SelectArticoliActivity s = next(a, SelectArticoliActivity.class);
		ListView articoli = s.findViewById(R.id.lvNomi);
		// Five articles are listed without a query; index 1 is ART002.
		waitFor(() -> articoli.getCount() == 5);
		articoli.performItemClick(null, 1, 0);
		back(a, s);

		// For an article with colours, the list screen goes on to the colour picker.
		SelectColoreActivity c = next(a, SelectColoreActivity.class);
		c.findViewById(R.id.btAddColore).performClick();
		AddColoreActivity n = next(c, AddColoreActivity.class);
		((EditText) n.getWindow().getDecorView().findViewWithTag("fld_COLORE")).setText("GIALLO");
		menu(n, "Salva");
		waitFor(n::isFinishing);
		back(c, n);
		ListView colori = c.findViewById(R.id.lvColori);
		// The new colour makes three entries, and GIALLO is at index 1.
		waitFor(() -> colori.getCount() == 3);
		colori.performItemClick(null, 1, 0);
		back(a, c);

		// Waiting for the start first means bcode is cleared after the list screen has set it, not
		// before.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		AskQConfActivity.bcode = null; // as after the process was killed in the background
		AskQConfActivity q = next(a, AskQConfActivity.class);
		((EditText) q.findViewById(R.id.fld_qConf)).setText("6");
		menu(q, "Salva");
		waitFor(q::isFinishing);
		waitFor(() -> rows(a).equals("ART002 GIALLO 1.00;"));
		// The pack quantity 6 is saved on the barcode as Q_CONFEZIONE 6.000, together with the new
		// colour and TIPO 2.
		assertEquals("ART002 GIALLO 2 6.000", queryValue("SELECT COD_ART || ' ' || COLORE || ' ' || TIPO || ' ' || Q_CONFEZIONE FROM ART_BARCODE WHERE BARCODE = 'FIL-99'"));
	}

	@Test
	public void infoShowsTheArticleAndTheStockOfTheChosenWarehouse()
	{
		setting(AppConfiguration.KEY_INFO_VISUALIZZA_PREZZO);
		setting(AppConfiguration.KEY_INFO_PREZZI_IVATI);
		MainActivity m = main();
		// Without the positions setting, the Posizione button is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.btPosizione).getVisibility());
		m.findViewById(R.id.btInfo).performClick();
		InfoBarcodeActivity a = next(m, InfoBarcodeActivity.class);
		TextView disp = a.findViewById(R.id.fld_Disp), giac = a.findViewById(R.id.fld_giac);
		scan(a, "8001234567903");
		waitFor(() -> disp.getText().length() > 0);
		// The article fields, price, available and stock quantities are joined into one string so
		// a single assertion checks them.
		assertEquals("ART002 Filato lana B-02-01 ROSSO P01 39.04 -1.50 KG 3.50 KG", text(a, "COD_ART") + " " + text(a, "DESCRIZIONE") + " "
				+ text(a, "POSIZIONE") + " " + text(a, "COLORE") + " " + text(a, "PARTITA") + " " + text(a, "PREZZO_VENDITA_IVA") + " " + disp.getText() + " " + giac.getText());
		// A negative available quantity is shown in the danger colour.
		assertEquals(a.getColor(R.color.colorDanger), disp.getCurrentTextColor());
		assertEquals(View.GONE, a.findViewById(R.id.fld_PrezzoU).getVisibility());

		scan(a, "1234@");
		// A second scan replaces the first article, with 45 PZ available.
		waitFor(() -> disp.getText().toString().equals("45 PZ"));
		// a warehouse picked again before the first one's name came back
		a.spAMag.setKeyValue("01");
		a.spAMag.setKeyValue("00");
		// The warehouse spinner holds only the current warehouse until it is opened.
		waitFor(() -> ((Spinner) a.findViewById(R.id.spMagazzino)).getCount() == 1);
		// A touch-up opens the dialog fragment tagged "apollows_spinner_dialog", which lists the
		// warehouses.
		a.findViewById(R.id.spMagazzino).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("apollows_spinner_dialog") != null);
		ViewGroup select = (ViewGroup) a.getSupportFragmentManager().findFragmentByTag("apollows_spinner_dialog").getView();
		assertEquals(View.GONE, select.getChildAt(0).getVisibility());
		// The warehouse list is the first child of the dialog's second child, and its first child
		// is hidden.
		ListView magazzini = (ListView) ((ViewGroup) select.getChildAt(1)).getChildAt(0);
		waitFor(() -> magazzini.getCount() == 2);
		magazzini.performItemClick(null, 1, 1);
		// Picking the second warehouse reloads the availability, 7 PZ, for the same article.
		waitFor(() -> disp.getText().toString().equals("7 PZ"));
		assertEquals("ART001", text(a, "COD_ART"));
		// The loader with id 123456789 must not stay registered after the reload.
		assertNull(a.getSupportLoaderManager().getLoader(123456789));

		scan(a, "NOCODE1");
		assertEquals("Articolo non trovato", answer(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void aPositionIsAssignedToTheScannedArticle()
	{
		setting(AppConfiguration.KEY_INFO_ASSEGNA_POSIZIONI);
		MainActivity m = main();
		// The setting makes the Posizione button visible.
		assertEquals(View.VISIBLE, m.findViewById(R.id.btPosizione).getVisibility());
		m.findViewById(R.id.btPosizione).performClick();
		AssegnaPosizioneActivity a = next(m, AssegnaPosizioneActivity.class);
		scan(a, "NOCODE1");
		assertEquals("Articolo non trovato", answer(AlertDialog.BUTTON_POSITIVE));
		scan(a, "8001234567897");
		waitFor(() -> text(a, "CODICE").equals("ART001"));
		((EditText) a.findViewById(R.id.fld_Posizione)).setText("C-09-09");
		CheckBox predefinita = a.findViewById(R.id.cbScorta);
		predefinita.setChecked(true);
		menu(a, "Assegna");
		// After "Assegna" the form resets: the position is cleared and the checkbox unchecked.
		waitFor(() -> text(a, "POSIZIONE").isEmpty());
		assertFalse(predefinita.isChecked());
		// The checked box is saved as PREDEFINITA 'S' for the new position.
		assertEquals("ART001 C-09-09 S", queryValue("SELECT COD_ART || ' ' || POSIZIONE || ' ' || PREDEFINITA FROM USR$_ART_POSIZIONI"));
	}
}
