package info.dataset.apollomobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/* What the tests share: the stand-ins of stubs/ as child processes (a fresh database for each test class),
   the settings a user sets to reach them, and waiting for the screen while the app's background work runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	public static final String USER = "mobile";
	public static final String PASSWORD = "mobile123";
	public static final String TERMINAL = "T1";

	protected static Process webService;
	protected static Process scale;
	protected static int webServicePort;
	protected static int scalePort;
	/* The screens a test opened, closed after it */
	protected static final List<ActivityController<?>> screens = new ArrayList<>();

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		File work = new File("target", "stand-ins");
		work.mkdirs();
		webService = startStandIn("stubs.WebServiceStub", "0", java.nio.file.Files.createTempDirectory(work.toPath(), "ws").toString());
		webServicePort = readPort(webService);
		scale = startStandIn("stubs.ScaleStub", "0", "0,5", "10,25");
		scalePort = readPort(scale);
	}

	@AfterClass
	public static void stopStandIns()
	{
		// killed: the embedded database engine may crash the stand-in on an orderly exit
		webService.destroyForcibly();
		scale.destroyForcibly();
	}

	/* The settings of a configured, enabled terminal with scale 1 at the scale stand-in */
	@Before
	public void configure()
	{
		ApolloConfiguration.setWSAddress("127.0.0.1:" + webServicePort);
		ApolloConfiguration.setWSUserName(USER);
		ApolloConfiguration.setWSPassword(PASSWORD);
		ApolloConfiguration.setDeviceEnabled(true);
		// Option 510 is off for every test; BoxListTest turns it on.
		ApolloConfiguration.setApolloOption(510, "N");
		PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit()
				.putString(AppConfiguration.KEY_INFO_TERMID, TERMINAL)
				.putString(AppConfiguration.KEY_INFO_NUMERO_BILANCE, "1")
				.putString(AppConfiguration.KEY_INFO_IP_BILANCIA + "1", "127.0.0.1")
				.putString(AppConfiguration.KEY_INFO_PORT_BILANCIA + "1", String.valueOf(scalePort))
				.commit();
	}

	@After
	public void closeScreens()
	{
		// The list is static, so every screen opened by a test is paused, stopped and destroyed
		// before the next test starts with none.
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		screens.clear();
	}

	protected static Process startStandIn(String className, String... args) throws Exception
	{
		// Under Surefire the test class path is in this property; java.class.path is the fallback
		// when it is absent.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = classPath;
		command[3] = className;
		System.arraycopy(args, 0, command, 4, args.length);
		// stderr is discarded so an unread error pipe cannot stall the child; stdout stays open
		// for the port line.
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static int readPort(Process process) throws Exception
	{
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("PORT "))
			throw new IllegalStateException("stand-in did not start: " + line);
		// "PORT 41234" gives 41234.
		return Integer.parseInt(line.substring(5).trim());
	}

	/* The scale stand-in reports these weights from now on */
	protected static void setScale(String tare, String net) throws Exception
	{
		scale.getOutputStream().write((tare + " " + net + "\n").getBytes());
		scale.getOutputStream().flush();
	}

	/* Runs the main looper (and its clock) until the condition holds, at most timeoutMs of real time */
	protected static void waitFor(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for the screen");
			// Idling advances the Robolectric clock 50 ms so delayed messages run; the real sleep
			// lets background threads progress.
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		// A last idle runs whatever the change that satisfied the condition posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition)
	{
		// 20 seconds of real time.
		waitFor(condition, 20000);
	}

	/* The stand-in's database, read and changed through the web service as the app reaches it */
	protected static ApolloWSCursor query(String sql)
	{
		return new ApolloWS().executeQuery(sql);
	}

	protected static String queryValue(String sql)
	{
		ApolloWSCursor c = query(sql);
		// Null when there is no cursor or no row.
		return c != null && c.moveToFirst() ? c.getString(0) : null;
	}

	protected static void execute(String statement)
	{
		new ApolloWS().executeStatement(statement);
	}
}
