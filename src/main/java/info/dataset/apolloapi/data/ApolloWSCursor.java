/*
 * Exposes a JSON table as an Android Cursor: "Fields" holds the column descriptors (Name, Type)
 * and "Data" holds one JSON object per row, keyed by column name. Every getter resolves a column
 * index to its name through mColumnNames and reads that key from the row object at the current
 * position. Pages are combined with appendFrom, which requires an identical column layout and
 * takes its timing and paging fields from the newest page. The cursor can also render its rows as
 * JavaScript variable declarations and bind views through the data binder.
 */
package info.dataset.apolloapi.data;

import android.app.Activity;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.view.View;

import info.dataset.commonlib.cl_Debug;
import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApolloWSCursor extends AbstractCursor {

    /**
     * These are the type strings stored under each column's "Type". getType maps them to Cursor
     * field types, and compareStructure compares them.
     */
    public static final String COLUMN_TYPE_BLOB = "Byte[]";
    public static final String COLUMN_TYPE_DATETIME = "DateTime";
    public static final String COLUMN_TYPE_INT = "Int32";
    public static final String COLUMN_TYPE_STRING = "String";
    public static final String COLUMN_TYPE_TIMESPAN = "TimeSpan";
    public static final String COLUMN_TYPE_DECIMAL = "Decimal";

    /**
     * Timings reported by the service; getInfoStr prints them in milliseconds.
     */
    private long mDatabaseConnectionTime = 0;
    private long mQueryExecutionTime = 0;

    /**
     * Paging state set by callers and overwritten by appendFrom. getInfoStr shows the requested
     * range only when startRow is above 0.
     */
    public int startRow = 0;
    public int endRow = 0;
    public boolean hasMoreData = false;

    /**
     * mColumnNames is index-aligned with mColumns, so column i's value sits under key
     * mColumnNames[i] in each row object.
     */
    private JSONArray mColumns;
    private String[] mColumnNames;
    private JSONArray mRows;

    public ApolloWSCursor(JSONObject data) {
        try {
            if (data.has("ConnectionTime"))
                mDatabaseConnectionTime = data.getLong("ConnectionTime");
            if (data.has("ExecutionTime"))
                mQueryExecutionTime = data.getLong("ExecutionTime");
            mColumns = data.getJSONArray("Fields");
            mRows = data.getJSONArray("Data");
            // CursorAdapter needs an "_id" column. When the payload has none, one is appended as
            // the last column, and each row gets its index as its _id: with three rows, the values
            // are 0, 1 and 2.
            boolean createIDField = true;
            for (int i = 0; i < mColumns.length(); i++) {
                JSONObject column = mColumns.getJSONObject(i);
                if (Objects.equals(column.getString("Name"), "_id"))
                    createIDField = false;
            }
            if (createIDField) {
                JSONObject idField = new JSONObject();
                idField.put("Name","_id");
                idField.put("Type",COLUMN_TYPE_INT);
                mColumns.put(idField);
                for (int i = 0; i < mRows.length(); i++) {
                    mRows.getJSONObject(i).put("_id",i);
                }
            }
            // Built after any synthetic _id column is added, so the names cover it too.
            mColumnNames = new String[mColumns.length()];
            for (int i = 0; i < mColumns.length(); i++) {
                JSONObject column = mColumns.getJSONObject(i);
                mColumnNames[i] = column.getString("Name");
            }
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Failed to create ApolloWSCursor " +e.getMessage());
        }
    }

    public int appendRow() {
        return insertRow(getCount());
    }

    /**
     * Valid positions are 0 through getCount(), and getCount() itself appends. Rows are shifted up
     * one slot from the end down to position: inserting at 1 into three rows writes slot 3 from 2,
     * then slot 2 from 1, then the new row into slot 1. An invalid position throws, while a JSON
     * failure returns -1.
     */
    public int insertRow(int position) {
        int Result = -1;
        try {
            if ((position < 0) || (position > getCount()))
                throw new RuntimeException("Invalid position");
            JSONObject newRow = new JSONObject();
            for (String columnName : mColumnNames) {
                // Putting null into a JSONObject removes the key, so every column of the new row
                // except _id reads as null through isNull.
                newRow.put(columnName, null);
            }
            newRow.put("_id",getCount()+1);
            for (int i = mRows.length(); i >position; i--) {
                mRows.put(i,mRows.get(i-1));
            }
            mRows.put(position, newRow);
            Result = position;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * Passing null or this cursor does nothing. The source's row objects are added as they are,
     * and the source cursor's position is moved through all of its rows.
     */
    public void appendFrom(ApolloWSCursor source) {
        if (source == null || source == this)
            return;
        if (!compareStructure(source))
            throw new RuntimeException("Cursor structure mismatch");
        if (source.moveToFirst()) {
            do {
                mRows.put(source.getCurrentRow());
            } while (source.moveToNext());
        }
        // After an append, the timings and paging fields describe the latest page, not the whole
        // combined set.
        mDatabaseConnectionTime = source.getDatabaseConnectionTime();
        mQueryExecutionTime = source.getQueryExecutionTime();
        startRow = source.startRow;
        endRow = source.endRow;
        hasMoreData = source.hasMoreData;
    }

    /**
     * Columns must match one by one, in the same order, by both name and WS type string.
     */
    private boolean compareStructure(ApolloWSCursor source) {
        boolean Result = true;
        if (getColumnCount() != source.getColumnCount())
            Result = false;
        int i = 0;
        while (Result && (i < getColumnCount())) {
            if (!Objects.equals(getColumnName(i), source.getColumnName(i)))
                Result = false;
            if (!Objects.equals(getWSColumnType(i), source.getWSColumnType(i)))
                Result = false;
            i++;
        }
        return Result;
    }

    /**
     * Returns the live row object, so writes such as setString change the cursor's data. A
     * position outside 0 to count-1, for example -1 before the first row, fails the lookup and
     * throws.
     */
    private JSONObject getCurrentRow() {
        return getCurrentRow(false);
    }

    public JSONObject getCurrentRow(boolean asTable) {
        JSONObject Result;
        try {
            // Wraps the single row in the same Fields/Data shape the constructor reads, sharing
            // this cursor's column array.
            if (asTable) {
                Result = new JSONObject();
                Result.put("Fields", mColumns);
                JSONArray rows = new JSONArray();
                rows.put(mRows.getJSONObject(getPosition()));
                Result.put("Data", rows);
            } else {
                Result = mRows.getJSONObject(getPosition());
            }
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get current row : " + e.getMessage());
        }
        return Result;
    }

    /**
     * Emits "prev_<column>" lines for the previous row and "<column>" lines for the current row,
     * each optionally prefixed with "var ". Every non-null value becomes a single-quoted string
     * with backslashes, quotes, CR and LF escaped, so it's becomes 'it\'s'.
     */
    public String getJsVarDeclaration(boolean asLocalVars) {
        String Result = "";
        int currPos = getPosition();
        if (moveToPrevious()) {
            for (int i = 0; i < getColumnCount(); i++) {
                if (asLocalVars)
                    Result += "var ";
                if (isNull(i))
                    Result += "prev_" + getColumnName(i) + " = null;\n";
                else
                    Result += "prev_" + getColumnName(i) + " = '" + getString(i).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "';\n";
            }
            if (!moveToNext())
                throw new RuntimeException("Error moving cursor to next position");
        } else {
            // On the first row, moveToPrevious fails and leaves the position at -1, so the
            // original position must be restored before the current row can be read.
            if (!moveToPosition(currPos))
                throw new RuntimeException("Error moving cursor to position " + currPos);
            for (int i = 0; i < getColumnCount(); i++) {
                if (asLocalVars)
                    Result += "var ";
                Result += "prev_" + getColumnName(i) + " = null;\n";
            }
        }
        for (int i = 0; i < getColumnCount(); i++) {
            if (asLocalVars)
                Result += "var ";
            if (isNull(i))
                Result += getColumnName(i) + " = null;\n";
            else
                Result += getColumnName(i) + " = '" + getString(i).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "';\n";
        }
        return Result;
    }

    public long getDatabaseConnectionTime() {
        return mDatabaseConnectionTime;
    }

    public long getQueryExecutionTime() {
        return mQueryExecutionTime;
    }

    /**
     * Every part, including the last, is followed by the separator.
     */
    public String getInfoStr(String separator) {
        return "Database Connection Time " + getDatabaseConnectionTime() + " ms." + separator +
                "Query Execution Time " + getQueryExecutionTime() + " ms." + separator +
                ((startRow>0) ? "Requested Records (" + startRow + "-" + endRow + ")" + separator : "") +
                "Records : " + getCount() + separator +
                "Has More Data : " + String.valueOf(hasMoreData) + separator ;
    }

    /**
     * Returns "" and only logs on failure, so getType then falls through to the string case.
     */
    public String getWSColumnType(int columnIndex) {
        String Result = "";
        try {
            Result = mColumns.getJSONObject(columnIndex).getString("Type");
        } catch (JSONException e) {
            cl_Debug.logCat(e);
        }
        return Result;
    }

    @Override
    public int getCount() {
        return mRows.length();
    }

    @Override
    public String[] getColumnNames() {
        return mColumnNames;
    }

    public void bindViewsByTag(Activity activity) {
        View rootView = cl_ViewUtils.getRootView(activity);
        if (rootView != null)
            bindViewsByTag(rootView);
    }

    public void bindViewsByTag(View rootView) {
        cl_DataBinder binder = new cl_DataBinder(rootView);
        binder.readContentByViewTag(this);
    }

    public void bindView(View view, int columnIndex) {
        cl_DataBinder.bindView(view, this, columnIndex);
    }

    public void bindView(View view, String columnName) {
        cl_DataBinder.bindView(view, this, columnName);
    }

	/**
	 * Strips the "/Date(" and ")/" wrapper and parses the rest as milliseconds, so "/Date(1500)/"
	 * gives 1500. A null column gives 0, and any other leftover text makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public long getDate(int column) {
		long Result = 0;
		if (!isNull(column)) {
			Result = Long.valueOf(getString(column).replace("/Date(", "").replace(")/", ""));
		}
		return Result;
	}

	/**
	 * Null for a null column; otherwise a Calendar in the default time zone set to getDate's
	 * milliseconds.
	 */
	public Calendar getCalendar(int column) {
		Calendar Result = null;
		if (!isNull(column)) {
			Result = Calendar.getInstance();
			Result.setTimeInMillis(getDate(column));
		}
		return Result;
	}

	/**
	 * TimeSpan values are nested objects, and only their TotalMilliseconds member is read.
	 */
	public long getTime(int column) {
        long Result = 0;
        if (!isNull(column)) {
            try {
                Result = getCurrentRow().getJSONObject(mColumnNames[column]).getLong("TotalMilliseconds");
            } catch (JSONException e) {
                cl_Debug.logCat(e);
                throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
            }
        }
		return Result;
	}

	@Override
	public int getType(int column) {
		// The null check comes before the type lookup, so a null value reports FIELD_TYPE_NULL
		// whatever its column type. DateTime and unknown types report as strings.
		int Result = Cursor.FIELD_TYPE_NULL;
		if (!isNull(column)) {
            switch (getWSColumnType(column)) {
    			case COLUMN_TYPE_INT:
                case COLUMN_TYPE_TIMESPAN:
                    Result = Cursor.FIELD_TYPE_INTEGER;
                    break;
                case COLUMN_TYPE_DECIMAL:
                    Result = Cursor.FIELD_TYPE_FLOAT;
                    break;
    			case COLUMN_TYPE_BLOB:
                    Result = Cursor.FIELD_TYPE_BLOB;
         			break;
    			default:                        // String, Date, ...
                    Result = Cursor.FIELD_TYPE_STRING;
			}
		}
		return Result;
	}

    /**
     * A null column yields "" rather than null. JSONObject.getString also turns numbers into their
     * text.
     */
    @Override
    public String getString(int column) {
        String Result = "";
        try {
            if (!isNull(column)) {
                Result = getCurrentRow().getString(mColumnNames[column]);
            }
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

        return Result;
    }

    /**
     * Writes into the live current row. A null value removes the key, so isNull then reports true.
     */
    public void setString(int column, String value) {
        try {
            getCurrentRow().put(mColumnNames[column],value);
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }
    }

    @Override
    public short getShort(int column) {
        try {
            // The int is narrowed to a short, so 70000 comes back as 4464.
            return (short) getCurrentRow().getInt(mColumnNames[column]);
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }
    }

    /**
     * Unlike getFloat, there is no null check here, so a null or missing value throws through the
     * wrapped JSONException.
     */
    @Override
    public int getInt(int column) {
        try {
            return getCurrentRow().getInt(mColumnNames[column]);
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }
    }

    @Override
    public long getLong(int column) {
        try {
            return getCurrentRow().getLong(mColumnNames[column]);
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }
    }

    @Override
    public float getFloat(int column) {
        try {
            // A null value reads as 0 instead of throwing.
            if (isNull(column))
                return 0;
            return (float) getCurrentRow().getDouble(mColumnNames[column]);
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }
    }

    @Override
    public double getDouble(int column) {
        try {
            return getCurrentRow().getDouble(mColumnNames[column]);
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }
    }

    /**
     * Blobs arrive as JSON arrays of numbers, each narrowed to a byte, so 255 becomes -1. A null
     * column returns null.
     */
    @Override
    public byte[] getBlob(int column) {
        byte[] Result = null;
        if (!isNull(column)) {
            try {
                JSONArray r = getCurrentRow().getJSONArray(mColumnNames[column]);
                Result = new byte[r.length()];
                for (int i = 0; i < r.length(); i++) {
                    Result[i] = (byte) r.getInt(i);
                }
            } catch (JSONException e) {
                cl_Debug.logCat(e);
                throw new RuntimeException("Cannot get blob value for column " + column + " : " + e.getMessage());
            }
        }
        return Result;
    }

    /**
     * True both when the key is missing and when it holds JSON null.
     */
    @Override
    public boolean isNull(int column) {
        return getCurrentRow().isNull(mColumnNames[column]);
    }

    /**
     * As a non-static inner class, it can only be created through a cursor instance, as cursor.new
     * FormatOptions().
     */
    public class FormatOptions {
        public int DecimalPlaces = 2;
        public boolean IncludeThousandSeparator = true;
        public boolean ExcludeTime = false;
        public boolean IncludeTimeIfEmpty = false;
        public boolean IncludeSeconds = false;
        public boolean IncludeMilliseconds = false;
    }

}
