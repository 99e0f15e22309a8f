package info.dataset.commonlib.data;

import android.database.Cursor;
import android.widget.Spinner;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.Objects;

/**
 * Cursor adapter that becomes the spinner's adapter and selects rows by the value of the key
 * column.
 */
public class cl_SpinnerCursorAdapter extends SimpleCursorAdapter implements cl_SpinnerAdapter
{
	private Spinner mSpinner;
	private String mKeyFieldName;

	public cl_SpinnerCursorAdapter(Spinner spinner, int layout, Cursor c, String[] from, int[] to, String keyFieldName, int flags)
	{
		super(spinner.getContext(), layout, c, from, to, flags);
		mSpinner = spinner;
		mKeyFieldName = keyFieldName;
		// The adapter installs itself on the spinner, so callers do not call setAdapter.
		spinner.setAdapter(this);
	}

	// Selects the first row whose key equals value; without such a row the selection stays.
	@Override
	public void setKeyValue(String value)
	{
		Cursor cursor = getCursor();
		// With no cursor yet, nothing is selected.
		for (int i = 0; (cursor != null) && (i < cursor.getCount()); i++)
		{
			// Keys are compared as strings, so a null value matches a row with a null key.
			if (cursor.moveToPosition(i) && Objects.equals(cursor.getString(cursor.getColumnIndexOrThrow(mKeyFieldName)), value))
			{
				mSpinner.setSelection(i);
				break;
			}
		}
	}

	@Override
	public String getKeyValue()
	{
		String Result = null;
		Cursor cursor = getCursor();
		// With nothing selected the position is -1; moveToPosition(-1) fails, so the result is
		// null.
		if ((cursor != null) && cursor.moveToPosition(mSpinner.getSelectedItemPosition()))
			Result = cursor.getString(cursor.getColumnIndexOrThrow(mKeyFieldName));
		return Result;
	}
}
