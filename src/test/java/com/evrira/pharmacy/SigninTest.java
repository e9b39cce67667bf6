package com.evrira.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.ui.ExtendedSigninActivity;
import com.evrira.pharmacy.ui.PrescriptionList;
import com.evrira.pharmacy.ui.StartActivity;
import com.evrira.pharmacy.ui.StoreList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Job 7 and 8: sign in, choose stores, prescriptions by store. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {

  @Test
  public void signinShowsPrescriptionsByStore() {
    Robolectric.buildActivity(StartActivity.class).setup();
    ExtendedSigninActivity signin = Robolectric.buildActivity(ExtendedSigninActivity.class).setup().get();
    ((EditText) signin.findViewById(R.id.account_edit)).setText("1000001");
    ((EditText) signin.findViewById(R.id.pin_edit)).setText("1234");
    ((CheckBox) signin.findViewById(R.id.remember_account_checkbox)).setChecked(false);
    signin.findViewById(R.id.signinButton).performClick();
    assertTrue(Screen.waitFor(() -> shadowOf(signin).peekNextStartedActivity() != null, 10000));
    Intent next = shadowOf(signin).getNextStartedActivity();
    assertEquals(StoreList.class.getName(), next.getComponent().getClassName());

    StoreList stores = Robolectric.buildActivity(StoreList.class, next).setup().get();
    ListView list = stores.findViewById(R.id.storelist_listview);
    System.out.println(Screen.texts(stores));
    for (int i = 0; i < list.getCount(); ++i)
      list.setItemChecked(i, true);
    stores.findViewById(R.id.storelist_button).performClick();
    assertTrue(Screen.waitFor(() -> shadowOf(stores).peekNextStartedActivity() != null, 10000));
    PrescriptionList rx = Robolectric.buildActivity(PrescriptionList.class, shadowOf(stores).getNextStartedActivity()).setup().get();
    System.out.println(Screen.texts(rx));
  }
}
