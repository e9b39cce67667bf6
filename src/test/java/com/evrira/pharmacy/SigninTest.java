/*
 * Drives the plain and extended sign-in screens, the agreement and the PIN change under
 * Robolectric, and provides helpers that other tests import: wait for a started activity, build
 * it, match shown text, type and click. The static request and stopped fields carry state from
 * over to back and leave: over records the intent it opened and whether the screen below was
 * stopped, back restarts the screen below only in that case and delivers the result for that
 * intent, and leave marks it stopped. Tests that change Data's server restore it in finally. Tests
 * whose effect lies on the server read its action log through StandInServerListener.records().
 */
package com.evrira.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.ui.ChangePinActivity;
import com.evrira.pharmacy.ui.ExtendedSigninActivity;
import com.evrira.pharmacy.ui.SigninActivity;
import com.evrira.pharmacy.ui.SigninAgreementActivity;
import com.evrira.pharmacy.ui.StartActivity;
import com.evrira.pharmacy.ui.StoreList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign in (plain, and extended with saved cards), the agreement and the PIN change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SigninTest {
  /**
   * The intent last opened through open; back passes it to receiveResult, so the result answers
   * that request. It is static, so each call to over replaces it.
   */
  static Intent request;
  /**
   * True when the screen below is stopped, set by over and leave; back restarts it only then.
   */
  static boolean stopped;

  /**
   * Peeking does not remove the intent, while getNextStartedActivity does, so a later call sees
   * the next start; the test fails if none comes within 10 s.
   */
  static Intent started(Activity from) {
    assertTrue(Screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
    return shadowOf(from).getNextStartedActivity();
  }

  static <T extends Activity> T next(Activity from, Class<T> cls) {
    return open(from, cls).get();
  }

  /**
   * The class is checked before the activity is built with the same intent, so its extras reach
   * it; setup runs it through create, start and resume.
   */
  static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
    request = started(from);
    assertEquals(cls.getName(), request.getComponent().getClassName());
    return Robolectric.buildActivity(cls, request).setup();
  }

  /** The screen started over below, which pauses, and stops too unless the new one floats. */
  static <T extends Activity> T over(ActivityController<?> below, Class<T> cls) {
    T above = next(below.get(), cls);
    // A floating or translucent window leaves the screen below visible, so, as on a device, that
    // screen is only paused and not stopped.
    TypedArray t = above.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
    stopped = !t.getBoolean(0, false) && !t.getBoolean(1, false);
    below.pause();
    if (stopped)
      below.stop();
    return above;
  }

  /** Back below from the finished screen above, with its result. */
  static void back(ActivityController<?> below, Activity above) {
    // The screen above must have called finish before the result can be delivered.
    assertTrue(above.isFinishing());
    if (stopped)
      below.restart();
    // Only the result code is passed on, with no data intent.
    shadowOf(below.get()).receiveResult(request, shadowOf(above).getResultCode(), null);
    below.resume();
  }

  /** The user leaves the app while the screen above shows: the one below stops too. */
  static void leave(ActivityController<?> below) {
    // If over already stopped the screen below, it is not stopped twice; either way back will
    // restart it.
    if (!stopped)
      below.stop();
    stopped = true;
  }

  static void shows(Activity a, String text) {
    // Server answers arrive asynchronously, so this polls for up to 10 s; a failure message
    // includes everything the screen showed.
    assertTrue(text + " in\n" + Screen.texts(a), Screen.waitFor(() -> Screen.texts(a).contains(text), 10000));
  }

  static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  /** Ann signed in on the plain screen: her stores. */
  static StoreList signIn() {
    Robolectric.buildActivity(StartActivity.class).setup();
    SigninActivity a = Robolectric.buildActivity(SigninActivity.class).setup().get();
    type(a, R.id.accountText, "1000001");
    type(a, R.id.pinText, "1234");
    click(a, R.id.signinButton);
    return next(a, StoreList.class);
  }

  @Test
  public void plainSigninChecksPin() throws Exception {
    Robolectric.buildActivity(StartActivity.class).setup();
    SigninActivity a = Robolectric.buildActivity(SigninActivity.class).setup().get();
    type(a, R.id.accountText, "1000001");
    // Without a PIN the screen shows a message and sends no request.
    click(a, R.id.signinButton);
    shows(a, "Please type your PIN.");
    type(a, R.id.pinText, "1234");
    click(a, R.id.signinButton);
    StoreList s = next(a, StoreList.class);
    shows(s, "Liberty Pharmacy Maple Hollow\nLiberty Pharmacy Orrin Falls\n");
    Screen.screenshot(s, "StoreList");
  }

  @Test
  public void loginHandlesErrorDocumentHttpFailureAndBadDocument() throws Exception {
    Robolectric.buildActivity(StartActivity.class).setup();
    SigninActivity a = Robolectric.buildActivity(SigninActivity.class).setup().get();
    String server = Data.instance().getServer();
    // Three failures: the real server with a wrong PIN returns its error document, a missing path
    // gives the HTTP status text, and an HTML page gives the XML parser's message.
    String[][] failures = {{server, "Invalid card or PIN"}, {"https://pharmacy.service.example/none", "Not Found"},
        {"https://pharmacy.service.example/erefill/agreement#", "The markup in the document following the root element must be well-formed."}};
    try {
      for (String[] failure : failures) {
        Data.instance().setServer(failure[0]);
        type(a, R.id.accountText, "1000001");
        type(a, R.id.pinText, "9999");
        click(a, R.id.signinButton);
        // Each error appears in a dialog, whose texts Screen.texts puts after a [dialog] line.
        shows(a, "[dialog]\nError\n" + failure[1] + "\n");
      }
      Screen.screenshot(a, "SigninActivity");
    } finally {
      Data.instance().setServer(server);
    }
    // None of the failed attempts started another screen.
    assertEquals(null, shadowOf(a).getNextStartedActivity());
  }

  @Test
  public void extendedSigninSavesChoosesAndDeletesCards() throws Exception {
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    click(start, R.id.gotoSigninButton);
    ExtendedSigninActivity a = next(start, ExtendedSigninActivity.class);
    type(a, R.id.account_edit, "1000001");
    type(a, R.id.pin_edit, "1234");
    click(a, R.id.signinButton);
    // After signing in, a dialog asks for a description of the card; confirming saves the card and
    // goes on to the store list.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    shows(a, "Save this card. Give it a description:");
    ((EditText) d.findViewById(R.id.card_description_edit)).setText("Ann's card");
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    next(a, StoreList.class);

    // A new instance lists the saved card as its account number followed by its description, so
    // the card outlives the activity.
    ExtendedSigninActivity b = Robolectric.buildActivity(ExtendedSigninActivity.class).setup().get();
    shows(b, "1000001  Ann's card");
    Screen.screenshot(b, "ExtendedSigninActivity");
    type(b, R.id.pin_edit, "1234");
    click(b, R.id.signinButton);
    next(b, StoreList.class);

    // The row is laid out 600 px wide, so the touch at x 590 lands 10 px from its right edge,
    // where the row answers with the delete question.
    View row = ((Spinner) b.findViewById(R.id.account_spinner)).getAdapter().getView(1, null, new ListView(b));
    row.layout(0, 0, 600, 80);
    row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 590, 40, 0));
    shows(b, "Do you really want to delete card from the list?");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shows(b, "Saved cards\nTap here to choose\n");
    // A fresh instance also shows no saved cards, so the deletion outlived the activity.
    shows(Robolectric.buildActivity(ExtendedSigninActivity.class).setup().get(), "Saved cards\nTap here to choose\n");
  }

  @Test
  public void tomAcceptsAgreementAndChangesPin() throws Exception {
    Robolectric.buildActivity(StartActivity.class).setup();
    ActivityController<ExtendedSigninActivity> c = Robolectric.buildActivity(ExtendedSigninActivity.class).setup();
    ExtendedSigninActivity a = c.get();
    type(a, R.id.account_edit, "1000002");
    click(a, R.id.remember_account_checkbox);
    // The agreement is shown on each sign-in until accepted: rejecting it clears the PIN field,
    // and accepting it leads on to the PIN change.
    for (int button : new int[] {R.id.sa_reject_button, R.id.sa_accept_button}) {
      type(a, R.id.pin_edit, "0000");
      click(a, R.id.signinButton);
      SigninAgreementActivity g = over(c, SigninAgreementActivity.class);
      shows(g, "By tapping Accept you agree to these terms.");
      Screen.screenshot(g, "SigninAgreementActivity");
      click(g, button);
      back(c, g);
      if (button == R.id.sa_reject_button)
        assertEquals("", ((TextView) a.findViewById(R.id.pin_edit)).getText().toString());
    }
    ChangePinActivity p = over(c, ChangePinActivity.class);
    // The user leaves the app while the PIN change is shown, so back must restart the screen below
    // before resuming it.
    leave(c);
    // Pairs of new PINs with the message each should produce: the two differ, or the PIN is
    // shorter than 4 digits.
    String[][] pins = {{"1234", "5678", "The two PINs are different."}, {"12", "12", "The PIN must have at least 4 digits."}};
    for (String[] pin : pins) {
      type(p, R.id.newPinText_1, pin[0]);
      type(p, R.id.newPinText_2, pin[1]);
      click(p, R.id.okChangePinButton);
      shows(p, pin[2]);
    }
    Screen.screenshot(p, "ChangePinActivity");
    type(p, R.id.newPinText_1, "5678");
    type(p, R.id.newPinText_2, "5678");
    click(p, R.id.okChangePinButton);
    back(c, p);
    // Once the new PIN is accepted, the sign-in screen goes on to the store list.
    next(a, StoreList.class);
    String records = StandInServerListener.records();
    assertTrue(records, records.contains("agreement card=1000002\n") && records.contains("pinchange card=1000002\n"));
  }

  @Test
  public void plainSigninAcceptsAgreementAfterLeavingTheApp() throws Exception {
    Robolectric.buildActivity(StartActivity.class).setup();
    ActivityController<SigninActivity> c = Robolectric.buildActivity(SigninActivity.class).setup();
    type(c.get(), R.id.accountText, "1000003");
    type(c.get(), R.id.pinText, "2468");
    click(c.get(), R.id.signinButton);
    // Here the plain sign-in screen raises the agreement, and the user leaves the app before
    // accepting it.
    SigninAgreementActivity g = over(c, SigninAgreementActivity.class);
    leave(c);
    click(g, R.id.sa_accept_button);
    back(c, g);
    next(c.get(), StoreList.class);
    assertTrue(StandInServerListener.records().contains("agreement card=1000003\n"));
  }
}
