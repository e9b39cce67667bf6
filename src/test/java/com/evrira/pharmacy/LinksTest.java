/*
 * Robolectric tests that each link on the start, social media, website-and-e-flyer and Boggios
 * flyers screens opens an ACTION_VIEW intent with the expected address. The opens helper taps a
 * link by its text and takes the next started intent, so each call consumes one intent. The
 * StoreSourceTest.Strings shadow lets the test override string resources, which it does at the end
 * to switch to a Dynamic store source.
 */
package com.evrira.pharmacy;

import static com.evrira.pharmacy.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.ui.BoggiosFlyersActivity;
import com.evrira.pharmacy.ui.SocialMediaActivity;
import com.evrira.pharmacy.ui.StartActivity;
import com.evrira.pharmacy.ui.WebsiteAndEflyerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The links of the start screen, the social media, e-flyer (started by its intent) and Boggios flyers screens. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

  /** Taps the link and gives the address it opened. */
  static String opens(Activity activity, String link) {
    tap(activity, link);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // This fails the test when the tap started anything other than a view intent.
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getDataString();
  }

  @Test
  @Config(shadows = StoreSourceTest.Strings.class)
  public void linksOpenTheirPages() {
    StartActivity start = start();
    favourites("101");
    String[] links = {"Website", "Flyers", "Community", "Medication search", "Natural products", "Conditions"};
    int[] urls = {R.string.url_website, R.string.start_flyers_url, R.string.url_community, R.string.url_medication_search,
        R.string.url_natural_products, R.string.url_medical_conditions};
    // links and urls are parallel arrays: link i must open the address in resource urls[i].
    for (int i = 0; i < links.length; ++i)
      assertEquals(start.getString(urls[i]), opens(start, links[i]));

    tap(start, "Social media");
    SocialMediaActivity social = next(start, SocialMediaActivity.class);
    // The social screen labels its website entry with the address itself, so that entry is tapped
    // by that text.
    links = new String[] {"Facebook", "Twitter", "LinkedIn", "Instagram", "https://www.service.example/"};
    urls = new int[] {R.string.url_facebook, R.string.url_twitter, R.string.url_linkedin, R.string.url_instagram, R.string.url_website};
    for (int i = 0; i < links.length; ++i)
      assertEquals(start.getString(urls[i]), opens(social, links[i]));

    // The screen is built directly because it is reached by its intent, not from the start screen.
    WebsiteAndEflyerActivity eflyer = Robolectric.buildActivity(WebsiteAndEflyerActivity.class).setup().get();
    // These addresses come from store 101's data, favourited above, not from resources.
    assertEquals("http://www.service.example/maple-hollow", opens(eflyer, "Website"));
    assertEquals("https://flyers.service.example/flyer?store=mh-101", opens(eflyer, "E-flyer"));

    tap(start, "Boggios flyers");
    assertEquals("https://www.pharmacy.example", opens(next(start, BoggiosFlyersActivity.class), "Website"));

    // The website taken from the store ("db", Dynamic setting): the link reads as it opens.
    StoreSourceTest.Strings.set.put(R.string.config_store_source, "Dynamic");
    StoreSourceTest.Strings.set.put(R.string.url_website, "db");
    try {
      social = Robolectric.buildActivity(SocialMediaActivity.class).setup().get();
      // Here the link's label and the address it opens are the same store website.
      assertEquals("http://www.service.example/maple-hollow", opens(social, "http://www.service.example/maple-hollow"));
    } finally {
      // The overrides are cleared in finally, so they cannot leak into later tests even when an
      // assertion fails.
      StoreSourceTest.Strings.set.clear();
    }
  }
}
