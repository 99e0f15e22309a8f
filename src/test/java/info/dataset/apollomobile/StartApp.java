/*
 * Runs the main screen with the device flag off and waits up to 60000 for its content. It then
 * renders the laid-out window into an ARGB bitmap saved as PNG, taps the first toolbar item and
 * prints the latest alert's message. Native graphics mode makes draw produce real pixels.
 */
package info.dataset.apollomobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import info.dataset.apolloapi.app.ApolloConfiguration;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/* The README's start command (mvn test -Dtest=StartApp): the app in its host against both stand-ins, as a user
   starts it with the settings made; saves target/main.png and prints the server status reached. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		ApolloConfiguration.setDeviceEnabled(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity activity = controller.get();
		System.out.println("Web service stand-in on 127.0.0.1:" + webServicePort + ", scale stand-in on 127.0.0.1:" + scalePort);
		// This limit is longer than the default wait, so the first contact with the server has
		// time to finish.
		waitFor(() -> activity.findViewById(R.id.lyMainContent).getVisibility() == View.VISIBLE, 60000);

		View screen = activity.getWindow().getDecorView();
		// The size comes from the laid-out window; createBitmap throws if width or height is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", "main.png");
		// The folder is created in case it does not exist yet.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality value 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + png.getAbsolutePath());

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The first toolbar item is the one whose dialog shows the server status.
		toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
		System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		controller.pause().stop().destroy();
	}
}
