package com.evrira.pharmacy;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn test -Pstart [-Dactivity=CLASS]): launches the app's launcher activity,
 * or the named one, as Android would, saves a picture of it under target/screenshots and prints
 * the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    // An empty name means the launcher activity.
    String name = System.getProperty("activity", "");
    android.content.Context context = RuntimeEnvironment.getApplication();
    // With no launcher in the manifest, this intent is null and the next line fails.
    Intent intent = name.isEmpty()
        ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        : new Intent(context, Class.forName(name));
    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
    // The condition never holds, so this always waits the full time (-Dwait, default 3000 ms) for
    // loaded content to show.
    Screen.waitFor(() -> false, Long.getLong("wait", 3000));
    System.out.println("Screenshot: " + Screen.screenshot(activity, cls.getSimpleName()).getAbsolutePath());
    System.out.println(Screen.texts(activity));
  }
}
