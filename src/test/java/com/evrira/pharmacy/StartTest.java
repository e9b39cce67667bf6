package com.evrira.pharmacy;

import static org.junit.Assert.assertTrue;

import com.evrira.pharmacy.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startShowsButtonsAndVersion() {
    StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    String shown = Screen.texts(activity);
    for (String button : new String[] {"Pharmacy locator", "My pharmacies", "Quick refill", "Sign in", "Help", "Privacy", "Version 1.0"})
      assertTrue(button + " in\n" + shown, shown.contains(button));
  }
}
