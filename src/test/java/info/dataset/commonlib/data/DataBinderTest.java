package info.dataset.commonlib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBinderTest
{
	@Test
	public void buildSqlWritesLiteralsAndLeavesUnknownNames()
	{
		ContentValues values = new ContentValues();
		values.put("NOME", "L'Aquila");
		values.put("NUM", 5);
		values.putNull("NULLO");
		values.put("ID", 7);
		assertEquals("X = 'L''Aquila' AND N = 5 AND Z = NULL AND ID = 7 AND ID_TERM = :ID_TERM AND K LIKE :KeyLike",
				cl_DataBinder.buildSql("X = :NOME AND N = :NUM AND Z = :NULLO AND ID = :ID AND ID_TERM = :ID_TERM AND K LIKE :KeyLike", values));
		assertTrue(cl_DataBinder.checkSqlGenericParams("SELECT * FROM NOMI WHERE RAGSOC LIKE :KeyLike"));
		assertFalse(cl_DataBinder.checkSqlGenericParams("SELECT * FROM NOMI WHERE CODICE = :CODICE"));
		assertEquals("SELECT 1 WHERE 'ABC' LIKE '%B%'",
				cl_DataBinder.buildSql("SELECT 1 WHERE 'ABC' LIKE :KeyLike", cl_DataBinder.buildSqlGenericParams("B")));
	}

	@Test
	public void viewsShowTheValuesAndGiveBackWhatTheUserLeft()
	{
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout root = new LinearLayout(context);
		TextView text = new TextView(context);
		text.setTag("fld_PESO");
		EditText edit = new EditText(context);
		edit.setTag("fld_NOTE");
		CheckBox check = new CheckBox(context);
		check.setTag("fld_PREDEFINITA");
		Spinner spinner = new Spinner(context);
		spinner.setTag("fld_COD_MAG");
		root.addView(text);
		root.addView(edit);
		root.addView(check);
		root.addView(spinner);
		MatrixCursor rows = new MatrixCursor(new String[]{"_id", "CODICE", "DESCRIZIONE"});
		rows.addRow(new Object[]{1, "00", "Sede"});
		rows.addRow(new Object[]{2, "01", "Negozio"});
		new cl_SpinnerCursorAdapter(spinner, android.R.layout.simple_spinner_item, rows, new String[]{"DESCRIZIONE"}, new int[]{android.R.id.text1}, "CODICE", 0);

		cl_DataBinder binder = new cl_DataBinder(root);
		ContentValues values = new ContentValues();
		values.put("PESO", "12.5");
		values.putNull("NOTE");
		values.put("PREDEFINITA", "S");
		values.put("COD_MAG", "01");
		binder.readContentByViewTag(values);
		assertEquals("12.5", text.getText().toString());
		assertEquals("", edit.getText().toString());
		assertTrue(check.isChecked());
		assertEquals(1, spinner.getSelectedItemPosition());

		edit.setText("fragile");
		check.setChecked(false);
		spinner.setSelection(0);
		binder.writeContentByViewTag();
		ContentValues Result = binder.getContentValues();
		assertEquals(12.5f, Result.getAsFloat("PESO"), 0.0001);
		assertEquals("fragile", Result.getAsString("NOTE"));
		assertEquals("N", Result.getAsString("PREDEFINITA"));
		assertEquals("00", Result.getAsString("COD_MAG"));
	}
}
