/*
 * Exercises the client calls of the web service, its cursor and loader, the local SQLite helper,
 * the sync table group, the spinner adapter, the file intent helpers, the click countdown and the
 * crash handler, each driven as an app would drive it. Results are checked against the server
 * database through queryValue, or against Robolectric shadows. Asynchronous calls hand their
 * result back through one-element arrays or volatile fields, and waitFor polls for them. The tests
 * that change JVM-wide settings (the default proxy selector and the default uncaught handler)
 * restore them in finally.
 */
package info.dataset.apollomobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import info.dataset.apolloapi.app.ApolloExceptionHandler;
import info.dataset.apolloapi.data.ApolloSQLiteDB;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSAppInfo;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.apolloapi.data.ApolloWSImageLoader;
import info.dataset.apolloapi.data.ApolloWSRunnable;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.apolloapi.data.ApolloWSSyncBase.SyncStatus;
import info.dataset.apolloapi.data.ApolloWSSyncTable;
import info.dataset.apolloapi.data.ApolloWSSyncTableGroup;
import info.dataset.apolloapi.data.oldApolloWsSpinnerAdapter;
import info.dataset.commonlib.cl_Debug;
import info.dataset.commonlib.cl_IntentUtils;
import info.dataset.commonlib.data.cl_SpinnerAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/* The apolloapi / commonlib calls that no screen makes, used as a caller uses them */
public class LibraryTest extends AppTestBase
{
	/**
	 * Ordered by code, so the record ranges 1-4 and 5-8 always split the same sequence, and the
	 * paging tests can predict which code lands at position 5.
	 */
	private static final String ARTICOLI = "SELECT CODICE FROM ARTICOLI ORDER BY CODICE";

	/**
	 * The Robolectric application, used as the Context for views, the SQLite helper and the intent
	 * helpers.
	 */
	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void apolloWSCallsReachTheWebService() throws Exception
	{
		ApolloWS ws = new ApolloWS();
		assertTrue(ws.ping());
		// The next call on the same generator is expected to return the next number, so nothing
		// else may draw from LISTE_BARCODE between the two calls.
		long id = ws.genID("LISTE_BARCODE");
		assertEquals(id + 1, ws.genID("LISTE_BARCODE"));

		// The function's arguments go as a list, and its answer comes back as a cursor whose CHK
		// column is read after moveToFirst.
		ApolloWSCursor c = ws.executeFunction("SYS_CHK_MODULE", new ArrayList<>(Arrays.asList(7)));
		assertTrue(c.moveToFirst());
		assertEquals("N", c.getString(c.getColumnIndexOrThrow("CHK")));

		// The single statement writes A1, then the batch overwrites ART004 with B2 and sets ART005
		// to C3, so the combined value B2C3 proves that both batch statements ran after it.
		ws.executeStatement("UPDATE ARTICOLI SET POSIZIONE = 'A1' WHERE CODICE = 'ART004'");
		ws.executeStatements(new ArrayList<>(Arrays.asList("UPDATE ARTICOLI SET POSIZIONE = 'B2' WHERE CODICE = 'ART004'",
				"UPDATE ARTICOLI SET POSIZIONE = 'C3' WHERE CODICE = 'ART005'")));
		// Statistics describe the last call made on this instance, here the batch.
		assertEquals(ApolloWS.ServiceStatus.Success, ws.getStatistics().getStatus());
		assertEquals("B2C3", queryValue("SELECT A.POSIZIONE || B.POSIZIONE FROM ARTICOLI A, ARTICOLI B WHERE A.CODICE = 'ART004' AND B.CODICE = 'ART005'"));

		// The bytes 1, 2 and 255 are the same three bytes as X'0102FF' in the check below; 255
		// needs the cast and checks that a value above 127 round-trips.
		byte[] foto = {1, 2, (byte) 255};
		ws.updateBlob("ARTICOLI", "FOTO", "CODICE = 'ART001'", foto);
		// One-element array so the anonymous callback can hand the result to the test thread. Both
		// branches store it, so the wait ends on either outcome and the status assertion tells
		// which one it was.
		ApolloWSStatistics[] async = new ApolloWSStatistics[1];
		ws.updateBlobAsync("ARTICOLI", "FOTO", "CODICE = 'ART002'", foto, new ApolloWSRunnable()
		{
			public void onSuccess(ApolloWSCursor Cursor, ApolloWSStatistics Statistics)
			{
				async[0] = Statistics;
			}

			public void onError(ApolloWSStatistics Statistics)
			{
				async[0] = Statistics;
			}
		});
		waitFor(() -> async[0] != null);
		assertEquals(ApolloWS.ServiceStatus.Success, async[0].getStatus());
		// A count of 2 means both the synchronous write to ART001 and the asynchronous write to
		// ART002 landed; the cast to octets compares the raw bytes.
		assertEquals("2", queryValue("SELECT COUNT(*) FROM ARTICOLI WHERE CAST(FOTO AS VARCHAR(3) CHARACTER SET OCTETS) = X'0102FF'"));

		assertEquals(Arrays.asList("DEFAULT", "MAGAZZINO_2"), ws.getApolloConnections());
		ApolloWSAppInfo info = ws.getAppInfo();
		assertEquals("Magazzino Mobile", info.Name);
		// Parcel round trip: write, rewind to position 0 before reading, then rebuild through
		// CREATOR. The HashSet lookup passes only if equals and hashCode agree between the copy
		// and the original.
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertTrue(new HashSet<>(Arrays.asList(info)).contains(ApolloWSAppInfo.CREATOR.createFromParcel(parcel)));

		// Read relative to the working directory; the download must return the same bytes.
		byte[] logo = Files.readAllBytes(new File("stubs/download/logo.png").toPath());
		assertArrayEquals(logo, ws.executeDownload("logo.png"));
		ImageView image = new ImageView(app());
		// Start loads in the background, so the test waits for a drawable before checking the
		// decoded bitmap's width of 8 pixels.
		new ApolloWSImageLoader(image, "logo.png").Start();
		waitFor(() -> image.getDrawable() != null);
		assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// Errore SQL: lo stato e il messaggio del web service
		assertNull(ws.executeQuery("SELECT X FROM NON_ESISTE"));
		// On a SQL error executeQuery returns null instead of throwing, and the statistics keep
		// the error status and the server's text, which names the missing table.
		assertEquals(ApolloWS.ServiceStatus.ErrorInWebService, ws.getStatistics().getStatus());
		assertTrue(ws.getStatistics().getStatusText().contains("NON_ESISTE"));
	}

	@Test
	public void cursorHelpersOnAnswersOfTheWebService() throws Exception
	{
		// One row from a single-row system table. D is a timestamp, T a time, N a numeric, B a
		// literal blob, S a string with a doubled quote, and Z a typed null.
		ApolloWSCursor c = query("SELECT CAST('2024-03-05 10:20:30' AS TIMESTAMP) AS D, CAST('10:20:30' AS TIME) AS T, CAST(1.5 AS NUMERIC(5,2)) AS N,"
				+ " X'FF0102' AS B, 'l''1' AS S, CAST(NULL AS VARCHAR(5)) AS Z FROM RDB$DATABASE");
		assertTrue(c.moveToFirst());
		Calendar d = c.getCalendar(0);
		// Calendar.MONTH is zero-based, so March is 2.
		assertEquals(Arrays.asList(2024, 2, 5, 10, 20), Arrays.asList(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH), d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE)));
		assertEquals(d.getTimeInMillis(), c.getDate(0));
		// 10:20:30 as milliseconds from midnight: (10*3600 + 20*60 + 30) * 1000 = 37230000.
		assertEquals(37230000, c.getTime(1));
		// Java bytes are signed, so 0xFF reads back as -1.
		assertArrayEquals(new byte[]{-1, 1, 2}, c.getBlob(3));
		// The expected types: the timestamp is reported as a string, the time as an integer, the
		// numeric as a float, and the typed null as null.
		assertEquals(Arrays.asList(Cursor.FIELD_TYPE_STRING, Cursor.FIELD_TYPE_INTEGER, Cursor.FIELD_TYPE_FLOAT, Cursor.FIELD_TYPE_BLOB, Cursor.FIELD_TYPE_STRING, Cursor.FIELD_TYPE_NULL),
				Arrays.asList(c.getType(0), c.getType(1), c.getType(2), c.getType(3), c.getType(4), c.getType(5)));
		// With true each column gets a "var" declaration for its prev_ value and its current
		// value. The quote in l'1 is escaped with a backslash and nulls stay unquoted; the call
		// must leave the cursor at position 0.
		String js = c.getJsVarDeclaration(true);
		assertTrue(js.contains("var prev_S = null;\n") && js.contains("var S = 'l\\'1';\n") && js.contains("var Z = null;\n"));
		assertEquals(0, c.getPosition());

		// The current row is turned into text and parsed back into a new JSONObject, which builds
		// a one-row cursor; the numeric reads back as "1.5".
		ApolloWSCursor row = new ApolloWSCursor(new JSONObject(c.getCurrentRow(true).toString()));
		assertTrue(row.moveToFirst() && row.getCount() == 1);
		assertEquals("1.5", row.getString(2));

		// insertRow(0) puts an empty row in front, so the original row moves to position 1.
		// appendRow then adds position 2. That is why l'1 is found at 1 and column 4 is null at 0.
		assertEquals(0, c.insertRow(0));
		assertEquals(2, c.appendRow());
		assertTrue(c.getCount() == 3 && c.moveToPosition(1));
		assertEquals("l'1", c.getString(4));
		assertTrue(c.moveToFirst() && c.isNull(4));

		// Pagine da 4: la prima piena ha altri dati, la seconda no
		ApolloWSCursor articoli = new ApolloWS().executeQuery(ARTICOLI, 1, 4);
		// A full page of 4 sets hasMoreData.
		assertTrue(articoli.hasMoreData && articoli.getCount() == 4);
		// The second range returns only 2 records, giving 6 in all. Appending c, whose columns
		// differ, is expected to throw.
		articoli.appendFrom(new ApolloWS().executeQuery(ARTICOLI, 5, 8));
		assertThrows(RuntimeException.class, () -> articoli.appendFrom(c));
		assertTrue(articoli.getCount() == 6 && articoli.moveToPosition(5));
		// The sixth and last code in order.
		assertEquals("SCATOLA", articoli.getString(0));
		// After the append the info text reports the last requested range, and no more data.
		assertTrue(articoli.getInfoStr("\n").contains("Requested Records (5-8)\nRecords : 6\nHas More Data : false\n"));
		assertTrue(articoli.moveToPosition(1));
		// With false the lines lack "var". The cursor also exposes an _id column, whose prev_
		// value at position 1 is 0.
		assertTrue(articoli.getJsVarDeclaration(false).startsWith("prev_CODICE = 'ART001';\nprev__id = '0';\nCODICE = 'ART002';\n"));

		// Il loader che accoda la seconda pagina, fermato e ripartito, riconsegna lo stesso cursore aperto
		ApolloWSCursor pagina = new ApolloWS().executeQuery(ARTICOLI, 1, 4);
		// Page size 4, with the first page as the cursor to extend, so loading fetches the next
		// page into it.
		ApolloWSCursorLoader loader = new ApolloWSCursorLoader(app(), ARTICOLI, 4, pagina);
		Cursor[] delivered = new Cursor[1];
		loader.registerListener(0, (l, data) -> delivered[0] = data);
		loader.startLoading();
		waitFor(() -> delivered[0] != null);
		// After a stop and a restart, the delivery is expected at once (no wait follows). It is
		// the same cursor, still open and holding 6 rows, not a new query.
		loader.stopLoading();
		delivered[0] = null;
		loader.startLoading();
		assertTrue(delivered[0] == pagina && !pagina.isClosed() && pagina.getCount() == 6);
	}

	/* Il database locale di un chiamante: versione 1 crea LETTURE, il passo 2 la ricrea con una colonna in piu', il passo 4 fallisce */
	private static class LocalDB extends ApolloSQLiteDB
	{
		/**
		 * Static and shared by every instance, and never cleared, so it collects the steps of
		 * every upgrade run so far.
		 */
		private static final List<Integer> steps = new ArrayList<>();

		LocalDB(int version)
		{
			// Every instance opens the same file, so a later version reopens the rows written by
			// an earlier one.
			super(app(), "locale.db", version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Runs only when the file is new, so it builds the version-1 table.
			db.execSQL("CREATE TABLE LETTURE (BARCODE TEXT, QTA INTEGER)");
		}

		@Override
		protected boolean UpdateDBStep(SQLiteDatabase db, int VersionStep)
		{
			// Called once for each version step of an upgrade. Returning false for step 4 makes
			// the upgrade fail there.
			steps.add(VersionStep);
			if (VersionStep == 2)
				reCreateTable(db, "LETTURE", "BARCODE TEXT, QTA REAL, NOTE TEXT");
			return VersionStep != 4;
		}
	}

	@Test
	public void sqliteDBUpgradesStepwiseAndKeepsTheData()
	{
		LocalDB db = new LocalDB(1);
		db.ExecuteSQL("INSERT INTO LETTURE (BARCODE, QTA) VALUES ('8001234567897', 3)");
		db.close();

		// Going from 1 to 3 runs steps 2 and 3 only.
		db = new LocalDB(3);
		assertEquals(Arrays.asList(2, 3), LocalDB.steps);
		assertEquals("8001234567897", db.ExecuteScalarString("SELECT BARCODE FROM LETTURE WHERE NOTE IS NULL"));
		// QTA 3 / 2.0 = 1.5.
		assertEquals(1.5f, db.ExecuteScalarFloat("SELECT QTA / 2.0 FROM LETTURE"), 0);
		// No matching row: the scalar helper is expected to give 0.
		assertEquals(0, db.ExecuteScalarLong("SELECT QTA FROM LETTURE WHERE BARCODE = 'X'"));
		db.close();

		// From 3 to 5 the run stops at failing step 4, and the message names 3 to 4.
		assertEquals("Error upgrading database from version 3 to 4", assertThrows(RuntimeException.class, () -> new LocalDB(5)).getMessage());
		LocalDB dropped = new LocalDB(3);
		// With true the drop is expected to end in an exception with this message; with false it
		// returns false.
		assertEquals("Database Dropped", assertThrows(RuntimeException.class, () -> dropped.DropDataBase(true)).getMessage());
		assertFalse(dropped.DropDataBase(false));
	}

	/* Una tabella come la scrive un chiamante: il controllo conta le righe da scaricare, la sincronizzazione le legge una per passo */
	private static class Table extends ApolloWSSyncTable
	{
		/**
		 * One query counts the rows and the other fetches them; checkSql doubles as the display
		 * name.
		 */
		private final String checkSql, syncSql;
		/**
		 * Volatile because worker threads write it while the test thread polls it; not private so
		 * a subclass in the test can set it.
		 */
		volatile SyncStatus status = SyncStatus.Unknown;
		/**
		 * step and errors are incremented only by the single sync thread, so they have one writer.
		 */
		private volatile int records, step, errors;

		Table(String checkSql, String syncSql)
		{
			this.checkSql = checkSql;
			this.syncSql = syncSql;
		}

		public String getDisplayName()
		{
			return checkSql;
		}

		public SyncStatus getStatus()
		{
			return status;
		}

		public int getErrorCount()
		{
			return errors;
		}

		public int getCurrentStep()
		{
			return step;
		}

		/**
		 * Selected only when the check found rows; setSelected is ignored.
		 */
		public boolean isSelected()
		{
			return records > 0;
		}

		public void setSelected(boolean selected)
		{
		}

		public int getRecordToSync()
		{
			return records;
		}

		public int getRecordToUpload()
		{
			return 0;
		}

		public int getRecordToDownload()
		{
			return records;
		}

		public void setChangeEvent(onChangeEvent event)
		{
		}

		public void abortTasks()
		{
		}

		/**
		 * Marks Checking at once, then counts rows on a worker. A null answer means ErrorChecking
		 * with 0 records.
		 */
		public void startCheck()
		{
			status = SyncStatus.Checking;
			new Thread(() ->
			{
				ApolloWSCursor c = new ApolloWS().executeQuery(checkSql);
				records = (c == null) ? 0 : c.getCount();
				status = (c == null) ? SyncStatus.ErrorChecking : SyncStatus.Ready;
			}).start();
		}

		/**
		 * Fetches one record per pass (range i..i) and counts each null answer as an error. step
		 * advances either way, and the final status depends on whether any error occurred.
		 */
		public void startSync()
		{
			status = SyncStatus.SyncRunning;
			new Thread(() ->
			{
				for (int i = 1; i <= records; i++)
				{
					if (new ApolloWS().executeQuery(syncSql, i, i) == null)
						errors++;
					step++;
				}
				status = (errors == 0) ? SyncStatus.SyncDone : SyncStatus.SyncError;
			}).start();
		}
	}

	@Test
	public void syncGroupChecksAndSyncsItsTablesInOrder()
	{
		// magazzini checks and syncs the same query. guasta checks on ARTICOLI but syncs from a
		// missing table, so each of its steps fails. barcode is sound.
		String sql = "SELECT CODICE FROM MAGAZZINI";
		Table magazzini = new Table(sql, sql);
		Table guasta = new Table(ARTICOLI, "SELECT X FROM NON_ESISTE");
		String barcodes = "SELECT BARCODE FROM ART_BARCODE";
		Table barcode = new Table(barcodes, barcodes);
		ApolloWSSyncTableGroup group = new ApolloWSSyncTableGroup()
		{
			public String getDisplayName()
			{
				return "Anagrafiche";
			}
		};
		for (Table t : Arrays.asList(magazzini, guasta, barcode))
			group.addSync(t);

		group.startCheck();
		waitFor(group::isSelected);
		assertEquals(SyncStatus.Ready, group.getStatus());
		int articoli = Integer.parseInt(queryValue("SELECT COUNT(*) FROM ARTICOLI"));
		// The total of all three checks; MAGAZZINI has 2 rows, the same 2 the spinner test shows.
		assertEquals(2 + articoli + Integer.parseInt(queryValue("SELECT COUNT(*) FROM ART_BARCODE")), group.getRecordToDownload());

		group.startSync();
		// The group is expected to run its tables in order and stop at the first failing one.
		// magazzini finishes, guasta fails every step, and barcode never starts, so it stays
		// Ready. Hence steps are 2 + articoli and errors are articoli.
		waitFor(() -> group.getStatus() == SyncStatus.SyncError);
		assertEquals(SyncStatus.SyncDone, magazzini.getStatus());
		assertEquals(SyncStatus.Ready, barcode.getStatus());
		assertEquals(2 + articoli, group.getCurrentStep());
		assertEquals(articoli, group.getErrorCount());

		// Annullato mentre una tabella sincronizza: la tabella viene fermata
		Table lenta = new Table(sql, sql)
		{
			public void startSync()
			{
				// Stays running until aborted, so the abort arrives in the middle of a sync.
				status = SyncStatus.SyncRunning;
			}

			public void abortTasks()
			{
				status = SyncStatus.SyncCanceled;
			}
		};
		ApolloWSSyncTableGroup annullato = new ApolloWSSyncTableGroup()
		{
			public String getDisplayName()
			{
				return "Magazzini";
			}
		};
		annullato.addSync(lenta);
		annullato.startCheck();
		waitFor(annullato::isSelected);
		annullato.startSync();
		waitFor(() -> lenta.getStatus() == SyncStatus.SyncRunning);
		annullato.abortTasks();
		// A longer 5000 ms limit for the group to pass the abort on.
		waitFor(() -> lenta.getStatus() == SyncStatus.SyncCanceled, 5000);
	}

	@Test
	public void spinnerSourceFillsTheSpinnerAndSelectsTheKey()
	{
		Spinner spinner = new Spinner(app());
		// Fills asynchronously from the query, using CODICE as the key and DESCRIZIONE as the
		// shown text; the key 01 is expected to select position 1.
		oldApolloWsSpinnerAdapter.setSpinnerSource(spinner, "SELECT CODICE, DESCRIZIONE FROM MAGAZZINI ORDER BY CODICE", "CODICE", "DESCRIZIONE", "01");
		waitFor(() -> spinner.getCount() > 0);
		assertEquals(2, spinner.getCount());
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("Negozio", ((TextView) spinner.getAdapter().getView(1, null, spinner)).getText().toString());
		assertEquals("01", ((cl_SpinnerAdapter) spinner.getAdapter()).getKeyValue());
	}

	@Test
	public void intentsResolveForAFileThroughTheFileProvider() throws Exception
	{
		// Registers pdf so a MIME type is found for it. The unknown extension at the end gets
		// none, and openFileIntent then returns null.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// A single activity that accepts view, send and edit for any type, plus image capture, so
		// every helper intent resolves.
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewerActivity");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter files = new IntentFilter(Intent.ACTION_VIEW, "*/*");
		files.addAction(Intent.ACTION_SEND);
		files.addAction(Intent.ACTION_EDIT);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, files);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		File dir = app().getFilesDir();
		String pdf = new File(dir, "bolla.pdf").getPath();
		// A file in getFilesDir maps to files/ under the file provider's authority.
		Uri uri = Uri.parse("content://info.dataset.commonlib.fileprovider/files/bolla.pdf");

		Intent view = cl_IntentUtils.openFileIntent(app(), pdf);
		assertEquals(uri, view.getData());
		assertEquals("application/pdf", view.getType());
		// The read grant lets the receiving activity open the content URI.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		app().startActivity(view);
		assertEquals(uri, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		assertEquals(uri, cl_IntentUtils.editFileIntent(app(), pdf).getData());
		// The email intent attaches the file as EXTRA_STREAM.
		assertEquals(uri, cl_IntentUtils.sendEmailIntent(app(), "magazzino@example.com", "Bolla", "In allegato", pdf).getParcelableExtra(Intent.EXTRA_STREAM));
		Uri jpg = cl_IntentUtils.takePictureIntent(app(), new File(dir, "foto.jpg").getPath()).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://info.dataset.commonlib.fileprovider/files/foto.jpg", jpg.toString());
		assertNull(cl_IntentUtils.openFileIntent(app(), new File(dir, "bolla.sconosciuto").getPath()));
	}

	@Test
	public void clickCountdownFiresAfterNClicksEachWithinTwoSeconds() throws Exception
	{
		View view = new View(app());
		int[] fired = new int[1];
		// A count of 1 is expected to be refused with an exception.
		assertThrows(RuntimeException.class, () -> cl_Debug.addClickCoundownListener(view, 1, null, v -> fired[0]++));
		// Three taps are needed; the toast formats the taps still missing, so after two it reads
		// 1.
		cl_Debug.addClickCoundownListener(view, 3, "Ancora %d tocchi", v -> fired[0]++);
		view.performClick();
		view.performClick();
		assertEquals("Ancora 1 tocchi", ShadowToast.getTextOfLatestToast());
		// More than the 2 s allowed between taps, so the count restarts. The next two taps do not
		// fire, and the third does.
		Thread.sleep(2100);
		view.performClick();
		view.performClick();
		assertEquals(0, fired[0]);
		view.performClick();
		assertEquals(1, fired[0]);
	}

	@Test
	public void exceptionHandlerSendsTheReportOverTlsBeforeHandingTheCrashOn() throws Exception
	{
		// Il rapporto va all'indirizzo fisso del fornitore: qui un proxy locale riceve la richiesta del tunnel, nulla lascia la macchina
		String[] report = new String[1];
		// Port 0 picks a free port; backlog 1, on loopback only.
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Accepts one connection and keeps its first line, which for a TLS request through a proxy
		// is the CONNECT line.
		new Thread(() ->
		{
			try (Socket s = proxy.accept())
			{
				report[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			}
			catch (Exception ignored)
			{
			}
		}).start();
		// Both the proxy selector and the default handler are JVM-wide, so they are saved here and
		// restored in finally.
		ProxySelector proxySelector = ProxySelector.getDefault();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handedOn = new Throwable[1];
		try
		{
			// Routes every connection made by the handler to the local socket.
			ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) proxy.getLocalSocketAddress()));
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
			RuntimeException crash = new RuntimeException("Errore di prova");
			// The assertions follow without a wait, so the handler is expected to send the report
			// and pass the crash on to the default handler before returning.
			new ApolloExceptionHandler("ApolloMobile", "1.14").uncaughtException(Thread.currentThread(), crash);
			assertEquals(crash, handedOn[0]);
			// The CONNECT request names the report host on port 443.
			assertEquals("CONNECT updates.vendor.example:443 HTTP/1.1", report[0]);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
			ProxySelector.setDefault(proxySelector);
			proxy.close();
		}
	}
}
