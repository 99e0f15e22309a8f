package info.dataset.commonlib.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds values to the views under a root whose tag is "fld_" followed by the column or key name,
 * and builds SQL from named parameters such as :NAME.
 * TextView and EditText show the text, a CompoundButton is checked for "S", a Spinner goes through
 * its cl_SpinnerAdapter key. Rows of an AdapterView are bound by their adapter, so they are not
 * visited.
 */
public class cl_DataBinder
{
	/**
	 * Only views with a String tag starting with this prefix are bound; the tag "fld_NAME" binds
	 * the key NAME.
	 */
	private static final String TAG_PREFIX = "fld_";
	/**
	 * Name of the free-text search parameter that buildSqlGenericParams fills and
	 * checkSqlGenericParams looks for.
	 */
	private static final String GENERIC_PARAM = "KeyLike";
	// \w+ takes the whole name, so :ID does not match inside :ID_TERM.
	private static final Pattern SQL_PARAM = Pattern.compile(":(\\w+)");

	private View mRootView;
	private ContentValues mValues = new ContentValues();
	// What each name's views showed when they were last set, so an unedited view gives back the
	// value itself (numbers, dates and nulls unchanged).
	private HashMap<String, String> mShownText = new HashMap<String, String>();

	public cl_DataBinder(View rootView)
	{
		mRootView = rootView;
	}

	public cl_DataBinder(Activity activity)
	{
		this(cl_ViewUtils.getRootView(activity));
	}

	public ContentValues getContentValues()
	{
		return mValues;
	}

	// Keeps every column of the current row and shows those that have a view.
	public void readContentByViewTag(Cursor cursor)
	{
		ContentValues values = new ContentValues();
		// A null column is stored as null rather than as text, so buildSql writes it as NULL.
		for (int i = 0; i < cursor.getColumnCount(); i++)
			values.put(cursor.getColumnName(i), cursor.isNull(i) ? null : cursor.getString(i));
		readContentByViewTag(values);
	}

	public void readContentByViewTag(ContentValues values)
	{
		// Values accumulate: keys missing from values keep what earlier calls stored.
		mValues.putAll(values);
		for (View view : getTaggedViews(mRootView, new ArrayList<View>()))
		{
			String name = getFieldName(view);
			if (values.containsKey(name))
			{
				setViewContent(view, values.getAsString(name));
				// Records the view's text after setting, not the raw value. A "/Date(ms)/" stays
				// in mValues while the view shows dd/MM/yyyy, so an unedited date compares equal
				// later.
				mShownText.put(name, getViewAsString(view));
			}
		}
	}

	public void clearContentByViewTag(Cursor cursor)
	{
		ContentValues values = new ContentValues();
		// Every column becomes null. Text views show empty and check boxes are unchecked, since
		// "S".equals(null) is false.
		for (String name : cursor.getColumnNames())
			values.putNull(name);
		readContentByViewTag(values);
	}

	// Takes back what each view holds now; a view still showing what it was given keeps its value.
	public void writeContentByViewTag()
	{
		for (View view : getTaggedViews(mRootView, new ArrayList<View>()))
		{
			String name = getFieldName(view);
			String text = getViewAsString(view);
			// A view never set by readContentByViewTag is always written back, even when empty.
			if (!mShownText.containsKey(name) || !Objects.equals(mShownText.get(name), text))
			{
				// An edited value is taken as shown: a date as dd/MM/yyyy, a check box as "S" or
				// "N".
				mValues.put(name, text);
				mShownText.put(name, text);
			}
		}
	}

	// Text for TextView and EditText, "S"/"N" for a CompoundButton, the key for a cl_SpinnerAdapter
	// spinner, null otherwise.
	public static String getViewAsString(View view)
	{
		String Result = null;
		// CompoundButton must be tested before TextView because it is a TextView subclass. A
		// Spinner without a cl_SpinnerAdapter gives null.
		if (view instanceof CompoundButton)
			Result = ((CompoundButton) view).isChecked() ? "S" : "N";
		else if (view instanceof TextView)
			Result = ((TextView) view).getText().toString();
		else if ((view instanceof Spinner) && (((Spinner) view).getAdapter() instanceof cl_SpinnerAdapter))
			Result = ((cl_SpinnerAdapter) ((Spinner) view).getAdapter()).getKeyValue();
		return Result;
	}

	public static void bindView(View view, Cursor cursor, int columnIndex)
	{
		setViewContent(view, cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
	}

	public static void bindView(View view, Cursor cursor, String columnName)
	{
		bindView(view, cursor, cursor.getColumnIndexOrThrow(columnName));
	}

	/**
	 * Each :NAME whose NAME is a key becomes its literal: NULL, a number as it is, anything else
	 * quoted; a :NAME that is not a key stays for a later pass. E.g. "ID = :ID AND ID_TERM =
	 * :ID_TERM" with ID 5 gives "ID = 5 AND ID_TERM = :ID_TERM".
	 */
	public static String buildSql(String sql, ContentValues values)
	{
		// StringBuffer because Matcher.appendReplacement takes one.
		StringBuffer Result = new StringBuffer();
		Matcher matcher = SQL_PARAM.matcher(sql);
		while (matcher.find())
		{
			// The literal defaults to the whole match, so a name that is not a key passes through
			// unchanged.
			String literal = matcher.group();
			if (values.containsKey(matcher.group(1)))
			{
				Object value = values.get(matcher.group(1));
				if (value == null)
					literal = "NULL";
				else if (value instanceof Number)
					literal = value.toString();
				else
					literal = cl_Utils.QuotedStr(value.toString());
			}
			// quoteReplacement keeps "$" and "\" in a value literal instead of being read as group
			// references.
			matcher.appendReplacement(Result, Matcher.quoteReplacement(literal));
		}
		matcher.appendTail(Result);
		return Result.toString();
	}

	// :KeyLike matches rows containing the text; an empty text matches every row.
	public static ContentValues buildSqlGenericParams(String text)
	{
		ContentValues Result = new ContentValues();
		Result.put(GENERIC_PARAM, "%" + text + "%");
		return Result;
	}

	public static boolean checkSqlGenericParams(String sql)
	{
		boolean Result = false;
		Matcher matcher = SQL_PARAM.matcher(sql);
		// Stops at the first :KeyLike; :KeyLikeX does not count, since \w+ takes the whole name.
		while (!Result && matcher.find())
			Result = GENERIC_PARAM.equals(matcher.group(1));
		return Result;
	}

	private static void setViewContent(View view, String value)
	{
		// CompoundButton is checked first, as in getViewAsString, because it is also a TextView.
		if (view instanceof CompoundButton)
			((CompoundButton) view).setChecked("S".equals(value));
		else if (view instanceof TextView)
		{
			// Dates arrive as "/Date(ms)/" and are shown as a date; null shows empty.
			Date date = cl_Utils.toDate(value);
			// Formatted with a new SimpleDateFormat each call, in the device's default time zone.
			if (date != null)
				value = new SimpleDateFormat("dd/MM/yyyy").format(date);
			((TextView) view).setText(value == null ? "" : value);
		}
		else if ((view instanceof Spinner) && (((Spinner) view).getAdapter() instanceof cl_SpinnerAdapter))
			((cl_SpinnerAdapter) ((Spinner) view).getAdapter()).setKeyValue(value);
	}

	private static String getFieldName(View view)
	{
		// Assumes a String tag with the prefix, which getTaggedViews ensures; any other view would
		// throw here.
		return ((String) view.getTag()).substring(TAG_PREFIX.length());
	}

	private static ArrayList<View> getTaggedViews(View view, ArrayList<View> Result)
	{
		// A tagged ViewGroup is collected itself and its children are still searched.
		if ((view.getTag() instanceof String) && ((String) view.getTag()).startsWith(TAG_PREFIX))
			Result.add(view);
		// Children of an AdapterView are skipped: its rows are recycled and bound by the adapter.
		if ((view instanceof ViewGroup) && !(view instanceof AdapterView))
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				getTaggedViews(((ViewGroup) view).getChildAt(i), Result);
		}
		return Result;
	}
}
