/*
 * Opens the settings screen from the main screen's drawer and locates its preference fragment. It
 * enters values the way a user confirms a preference dialog, then reads each value back through
 * the ApolloConfiguration and AppConfiguration getters. It also checks that the scale count adds
 * or removes per-scale preferences, and that changing the server address turns the device off.
 * Last, "Esci" finishes the main screen.
 */
package info.dataset.apollomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.android.material.navigation.NavigationView;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.app.ApolloConfigurationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/* The drawer's settings, saved and read back by the configuration getters */
public class SettingsTest extends AppTestBase
{
	/* As the user types a value in the preference's dialog and confirms it */
	private static void enter(PreferenceFragment fragment, String key, String value)
	{
		EditTextPreference p = (EditTextPreference) fragment.findPreference(key);
		p.getEditText().setText(value);
		// DialogPreference saves the text only when the positive button is recorded by onClick and
		// the dialog is then dismissed; without onDismiss nothing is stored.
		p.onClick(null, DialogInterface.BUTTON_POSITIVE);
		p.onDismiss(null);
	}

	@Test
	public void drawerSettingsAreSavedAndReadBack()
	{
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		NavigationView nav = main.get().findViewById(R.id.nav_main);
		nav.getMenu().performIdentifierAction(R.id.mnu_settings, 0);
		// The settings intent is taken from the application's list of started activities.
		Intent intent = shadowOf(main.get().getApplication()).getNextStartedActivity();
		assertEquals(ApolloConfigurationActivity.class.getName(), intent.getComponent().getClassName());

		ApolloConfigurationActivity settings = Robolectric.buildActivity(ApolloConfigurationActivity.class, intent).setup().get();
		assertEquals("Impostazioni", settings.getTitle().toString());
		PreferenceFragment fragment = null;
		// The last fragment is kept; the cast fails if any fragment is not a PreferenceFragment.
		for (Fragment f : settings.getFragmentManager().getFragments())
			fragment = (PreferenceFragment) f;
		assertTrue(fragment instanceof AppConfiguration);

		enter(fragment, ApolloConfiguration.KEY_WS_USERNAME, "magazzino");
		enter(fragment, AppConfiguration.KEY_INFO_TERMID, "T9");
		enter(fragment, AppConfiguration.KEY_INFO_CAUDOC_DDT, "DDT1");
		enter(fragment, AppConfiguration.KEY_INFO_ARTICOLO_BOX, "BOX");
		((CheckBoxPreference) fragment.findPreference(AppConfiguration.KEY_INFO_ASSEGNA_POSIZIONI)).setChecked(true);
		assertEquals("magazzino", ApolloConfiguration.getWSUserName());
		assertEquals("T9", AppConfiguration.getTermID());
		assertEquals("DDT1", AppConfiguration.getCauDDT());
		assertEquals("BOX", AppConfiguration.getArticoloBox());
		assertTrue(AppConfiguration.getAssegnaPos());
		// Before the server address changes, the device is still enabled.
		assertTrue(ApolloConfiguration.getDeviceEnabled());

		// "Numero Bilance" rebuilds one screen per scale, whose values the getters read
		enter(fragment, AppConfiguration.KEY_INFO_NUMERO_BILANCE, "3");
		assertEquals(3, AppConfiguration.getNumeroBilance());
		// With a count of 3, the preferences for scale 3 exist.
		assertNotNull(fragment.findPreference(AppConfiguration.KEY_INFO_IP_BILANCIA + "3"));
		enter(fragment, AppConfiguration.KEY_INFO_IP_BILANCIA + "3", "127.0.0.3");
		enter(fragment, AppConfiguration.KEY_INFO_PORT_BILANCIA + "3", "4001");
		assertEquals("127.0.0.3", AppConfiguration.getIPBilancia(3));
		// The port text "4001" is read back as an int.
		assertEquals(4001, AppConfiguration.getPortBilancia(3));
		enter(fragment, AppConfiguration.KEY_INFO_NUMERO_BILANCE, "1");
		// Lowering the count to 1 removes scale 3's preferences.
		assertNull(fragment.findPreference(AppConfiguration.KEY_INFO_IP_BILANCIA + "3"));

		// a new server address turns the device off until the server enables it again
		enter(fragment, ApolloConfiguration.KEY_WS_ADDRESS, "127.0.0.1:1");
		assertEquals("127.0.0.1:1", ApolloConfiguration.getWSAddress());
		assertFalse(ApolloConfiguration.getDeviceEnabled());

		nav.getMenu().performIdentifierAction(R.id.mnu_exit, 0);
		// "Esci" finishes the main screen, which is then torn down.
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
	}
}
