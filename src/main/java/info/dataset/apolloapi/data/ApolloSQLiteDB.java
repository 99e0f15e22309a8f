/*
 * Abstract SQLiteOpenHelper base that can open the database at construction, so that creation and
 * upgrades run immediately. Upgrades go one version at a time through the subclass's UpdateDBStep.
 * reCreateTable lets a step rebuild a table with a new schema while keeping the data in columns
 * that the old and new tables share. The other methods copy the database file to external storage,
 * delete it, and run raw SQL or single-value queries.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public abstract class ApolloSQLiteDB extends SQLiteOpenHelper {

    //region Constructor
    protected Context mContext;
    public ApolloSQLiteDB(Context context, String DBName, int DBVersion) {
        this(context, DBName, DBVersion, true);
    }
    /**
     * Passing false defers opening, so onCreate and onUpgrade run on the first database access
     * instead.
     */
    public ApolloSQLiteDB(Context context, String DBName, int DBVersion, boolean initDatabase) {
        super(context, DBName, null, DBVersion);
        mContext = context;
        if (initDatabase)
            Initialize();
    }

    public void Initialize() {
        // Open and close the DB so that creation/upgrade runs now
        SQLiteDatabase DB = this.getReadableDatabase();
        DB.close();
    }
    //endregion

    //region DropDatabase
    public boolean DropDataBase(boolean throwIfDropped) {
        // With throwIfDropped, a successful delete ends in a RuntimeException instead of returning
        // true.
        boolean Result = mContext.deleteDatabase(this.getDatabaseName());
        if (Result && throwIfDropped)
            throw new RuntimeException("Database Dropped");
        return Result;
    }
    //endregion

    //region Save to SD card
    public void SaveToSD() {
        SaveToSD("");
    }

    public void SaveToSD(String Path) {
        // Opening first makes sure the database file exists before it is copied.
        this.getReadableDatabase();

        File sd = Environment.getExternalStorageDirectory();
        // The databases folder is derived from the files folder, so /data/data/pkg/files becomes
        // /data/data/pkg/databases/. Path is prepended as-is, so SaveToSD("bk/") writes <external
        // storage>/bk/<name>.db.
        String DB_PATH = mContext.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
        String currentDBPath = this.getDatabaseName();
        String backupDBPath = Path + getDatabaseName() + ".db";
        File currentDB = new File(DB_PATH, currentDBPath);
        File backupDB = new File(sd, backupDBPath);

        // If there is no database file nothing is written; copy errors are rethrown as a
        // RuntimeException that carries only the message.
        if (currentDB.exists()) {
            try (FileChannel src = new FileInputStream(currentDB).getChannel()) {
                try (FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }
    //endregion

    //region ReCreateTable
    protected void reCreateTable(SQLiteDatabase db, String tableName, String createStatement) {
        final String tmpSuffix = "_SYS_TMP_";
        String sql ;

        // New Table
        sql = "CREATE TABLE " + tmpSuffix + tableName + " (" + createStatement + ")";
        db.execSQL(sql);

        // Copy data from current table to new
        Cursor cSource;
        try {
            // LIMIT 0 returns column names without rows. If the query fails, for example because
            // the table does not exist, the copy is skipped and the empty temporary table is only
            // renamed.
            cSource = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null, null);
        } catch (Exception e) {
            cSource = null;
        }
        if (cSource != null) {
            try (Cursor cTarget = db.rawQuery("SELECT * FROM " + tmpSuffix + tableName + " LIMIT 0", null, null)) {
                String UpdateSQL = "INSERT INTO " + tmpSuffix + tableName + "(";
                // Only target columns also found in the source are listed, in target order, both
                // after INSERT and after SELECT. Example: old (a, b, c) and new "a, b, d" give
                // INSERT INTO _SYS_TMP_T(a, b) SELECT a, b FROM T.
                for (int i = 0; i < cTarget.getColumnCount(); i++) {
                    if (cSource.getColumnIndex(cTarget.getColumnName(i)) >= 0) {
                        if (!UpdateSQL.endsWith("("))
                            UpdateSQL += ", ";
                        UpdateSQL += cTarget.getColumnName(i);
                    }
                }
                UpdateSQL += ") SELECT ";
                for (int i = 0; i < cTarget.getColumnCount(); i++) {
                    if (cSource.getColumnIndex(cTarget.getColumnName(i)) >= 0) {
                        if (!UpdateSQL.endsWith(" SELECT "))
                            UpdateSQL += ", ";
                        UpdateSQL += cTarget.getColumnName(i);
                    }
                }
                UpdateSQL += " FROM " + tableName;
                db.execSQL(UpdateSQL);

                // Drop Current Table
                db.execSQL("DROP TABLE " + tableName);
            } finally {
                cSource.close();
            }
        }
        // The rename runs last, giving the rebuilt table the original name once the old table is
        // gone.
        sql = "ALTER TABLE " + tmpSuffix + tableName + " RENAME TO " + tableName;
        db.execSQL(sql);
    }
    //endregion

    //region On Upgrade
    abstract protected boolean UpdateDBStep(SQLiteDatabase db, int VersionStep);
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass applies one version step. From 2 to 4 it calls UpdateDBStep with 3 and then
        // with 4, and a false at 4 throws "from version 3 to 4".
        while (oldVersion < newVersion) {
            if (!UpdateDBStep(db, ++oldVersion))
                throw new RuntimeException("Error upgrading database from version " + (oldVersion - 1) + " to " + oldVersion);
        }
    }
    //endregion

    //region ExecuteScalar
    public Cursor ExecuteQuery(String Query) {
        // The returned cursor stays open, and the caller must close it.
        SQLiteDatabase DB = this.getReadableDatabase();
        return DB.rawQuery(Query, null, null);
    }

    public String ExecuteScalarString(String Query) {
        // Gives the first column of the first row, or null when there are no rows;
        // try-with-resources closes the cursor.
        String Result = null;
        try (Cursor cResult = this.getReadableDatabase().rawQuery(Query, null, null)) {
            if (cResult.moveToNext())
                Result = cResult.getString(0);
        }
        return Result;
    }

    public long ExecuteScalarLong(String Query) {
        // Returns 0 when there are no rows, so an empty result looks the same as a stored zero.
        long Result = 0;
        try (Cursor cResult = this.getReadableDatabase().rawQuery(Query, null, null)) {
            if (cResult.moveToNext())
                Result = cResult.getLong(0);
        }
        return Result;
    }

    public float ExecuteScalarFloat(String Query) {
        float Result = 0;
        try (Cursor cResult = this.getReadableDatabase().rawQuery(Query, null, null)) {
            if (cResult.moveToNext())
                Result = cResult.getFloat(0);
        }
        return Result;
    }

    public void ExecuteSQL(String SQL) {
        SQLiteDatabase DB = this.getWritableDatabase();
        DB.execSQL(SQL);
    }
    //endregion

}
