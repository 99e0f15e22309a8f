/*
 * Starts MainActivity under Robolectric in four setups (cleared preferences, a device being
 * enabled, a wrong password and a disabled device row) and checks which layout shows, the toolbar
 * status icon and the status dialog text. Each test builds the activity through start, and close
 * tears it down after every test.
 */
package info.dataset.apollomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.app.ApolloConfigurationActivity;
import info.dataset.apolloapi.app.ApolloOptions;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/* Start with and without settings, status polling against the web service stand-in */
public class MainActivityTest extends AppTestBase
{
	/**
	 * Set by start; close dereferences it, so every test must call start.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void close()
	{
		// Lifecycle order: pause, stop, then destroy.
		controller.pause().stop().destroy();
	}

	private MainActivity start()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static boolean shown(MainActivity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static MenuItem statusItem(MainActivity activity)
	{
		// The status item is expected to be the first toolbar menu item.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0);
	}

	/* Taps the status icon: the status dialog's text */
	private static String statusText(MainActivity activity)
	{
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// True when the tap is handled; the dialog it opens is the latest one.
		assertTrue(toolbar.getMenu().performIdentifierAction(statusItem(activity).getItemId(), 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void withoutSettingsTheConfigureViewOpensTheServerSettings()
	{
		// commit writes at once, so the activity starts with no settings.
		PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit().clear().commit();
		MainActivity activity = start();
		waitFor(() -> shown(activity, R.id.lyNoConfig));
		assertTrue(!shown(activity, R.id.lyMainContent) && !shown(activity, R.id.lyLocked));

		activity.findViewById(R.id.lyNoConfig).performClick();
		Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(ApolloConfigurationActivity.class.getName(), next.getComponent().getClassName());
		// The settings screen opens directly on the web service section through
		// EXTRA_SHOW_FRAGMENT.
		assertEquals(ApolloConfiguration.EXTRA_SECTION_WEBSERVICE, next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
	}

	@Test
	public void twoEnabledAnswersShowTheMainButtonsAndStoreTheServerData()
	{
		// Option 510 is set on the server; the GestioneScatole assertion below expects it on.
		execute("UPDATE OPTIONS SET VALUE_STR = 'S' WHERE ID = 510");
		// Starting disabled shows the locked view first. Then up to 30 s are allowed for the
		// status answers that unlock the main content.
		ApolloConfiguration.setDeviceEnabled(false);
		MainActivity activity = start();
		waitFor(() -> shown(activity, R.id.lyLocked));
		waitFor(() -> shown(activity, R.id.lyMainContent), 30000);

		// Once unlocked, the server's user, key, options and labels are stored in the
		// configuration.
		assertEquals("A0001", ApolloConfiguration.getUserCodNome());
		assertEquals("ABCD-1234-EFGH-5678", ApolloConfiguration.getActivationKey());
		assertTrue(ApolloOptions.GestioneScatole());
		assertEquals("Variante/Lotto/Varianti/Lotti", ApolloConfiguration.getLabelColore() + "/" + ApolloConfiguration.getLabelPartita()
				+ "/" + ApolloConfiguration.getLabelColori() + "/" + ApolloConfiguration.getLabelPartite());
		assertTrue(!ApolloConfiguration.getUserCodOperatore().isEmpty());

		waitFor(() -> shadowOf(statusItem(activity).getIcon()).getCreatedFromResId() == android.R.drawable.presence_online);
		assertTrue(statusText(activity).contains("DeviceStatus : Enabled"));
	}

	@Test
	public void wrongPasswordGivesTheErrorIcon()
	{
		ApolloConfiguration.setWSPassword("sbagliata");
		MainActivity activity = start();
		waitFor(() -> shadowOf(statusItem(activity).getIcon()).getCreatedFromResId() == android.R.drawable.stat_notify_error, 30000);
		assertTrue(statusText(activity).contains("UserStatus : Invalid"));
	}

	@Test
	public void aDisabledDeviceKeepsTheLockedView() throws Exception
	{
		// Upserts, matching on DEVICEID, a disabled row for this device's ID.
		execute("UPDATE OR INSERT INTO WS_DEVICES (DEVICEID, ENABLED) VALUES ('" + info.dataset.apolloapi.data.ApolloWS.getDeviceID() + "', 'N') MATCHING (DEVICEID)");
		MainActivity activity = start();
		waitFor(() -> shadowOf(statusItem(activity).getIcon()).getCreatedFromResId() == android.R.drawable.stat_notify_error, 30000);
		assertTrue(statusText(activity).contains("DeviceStatus : Disabled"));
		assertTrue(shown(activity, R.id.lyLocked));
		// The local flag follows the server's answer.
		assertTrue(!ApolloConfiguration.getDeviceEnabled());
	}
}
