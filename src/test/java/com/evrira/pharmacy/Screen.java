package com.evrira.pharmacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start command need from a running screen: waiting on the main looper
 * while the network answers, the texts shown, and a picture.
 */
public class Screen {

  /** Runs the main looper until the condition holds or the time is up; returns the condition. */
  public static boolean waitFor(BooleanSupplier condition, long millis) {
    // The condition is checked after each idle and before the time test, so it gets one last look
    // after the deadline passes.
    long end = System.currentTimeMillis() + millis;
    while (true) {
      // Queued work on the main looper runs only here, so results posted to the screens arrive
      // only while this loop runs.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean())
        return true;
      if (System.currentTimeMillis() > end)
        return false;
      try {
        // The short sleep lets background threads get on between idles.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupt counts as the time being up.
        return false;
      }
    }
  }

  /** The texts of the shown text views under the view, one a line. */
  public static String texts(View view) {
    StringBuilder sb = new StringBuilder();
    collect(view, sb);
    return sb.toString();
  }

  private static void collect(View view, StringBuilder sb) {
    // A hidden view hides its whole subtree, so text on gone or invisible layouts never matches.
    if (!view.isShown())
      return;
    // Empty texts are skipped so they add no blank lines.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      sb.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
        collect(((ViewGroup) view).getChildAt(i), sb);
    }
  }

  /** The texts of the screen and of the dialog shown over it, if any. */
  public static String texts(Activity activity) {
    String shown = texts(activity.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the latest dialog counts, and only while it shows. Its texts follow a "[dialog]" line
    // that tests match on.
    if (dialog != null && dialog.isShowing())
      shown += "[dialog]\n" + texts(dialog.getWindow().getDecorView());
    return shown;
  }

  /** Draws the activity's window into target/screenshots/NAME.png. */
  public static File screenshot(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    // The window must already be laid out, since createBitmap throws on a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/screenshots/" + name + ".png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
