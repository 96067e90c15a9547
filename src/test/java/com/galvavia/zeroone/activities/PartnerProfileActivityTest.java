/*
 * Reaches the partner profile the way a user does: the offers screen is started with a partner
 * extra, its profile icon is tapped, and the intent that tap starts is used to build the profile
 * screen. The test then checks the title, waits for the icon to load, and taps the reviews header
 * twice to see the tags section hide and show again.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.models.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartnerProfileActivityTest {
    @Rule
    public StubServer server = new StubServer();

    @Test
    public void opensFromOffersIconAndFoldsReviews() throws Exception {
        StubServer.login("token-anna");
        Person partner = new Person();
        partner.setId("9a1ace01-1e1a-4c1a-8a01-000000000101");
        partner.setName("Cafe Lipa");
        // The offers screen as the partners list starts it; a tap on the partner's icon opens the profile.
        Intent offersIntent = new Intent(RuntimeEnvironment.getApplication(), PartnerOffersActivity.class)
                .putExtra("partner", partner);
        // The extra is keyed by the literal "partner", so this test fails if the offers screen
        // reads a different key.
        PartnerOffersActivity offers = Robolectric.buildActivity(PartnerOffersActivity.class, offersIntent).setup().get();
        offers.findViewById(R.id.iv_profile_image).performClick();
        // getNextStartedActivity returns and clears the intent the tap started; it is null if the
        // tap started nothing.
        Intent intent = shadowOf(offers).getNextStartedActivity();
        assertEquals(PartnerProfileActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the captured intent, so the profile receives exactly the extras the offers
        // screen passed.
        PartnerProfileActivity activity = Robolectric.buildActivity(PartnerProfileActivity.class, intent).setup().get();
        assertEquals("Cafe Lipa", ((TextView) activity.findViewById(R.id.tv_title_partner_offers)).getText().toString());
        ImageView icon = activity.findViewById(R.id.iv_profile_image);
        // The icon is loaded asynchronously, so its drawable is awaited.
        StubServer.await(() -> icon.getDrawable() != null);

        View tags = activity.findViewById(R.id.cl_tags);
        // The first tap on the reviews header hides the tags, and the second shows them again.
        activity.findViewById(R.id.ll_section_reviews).performClick();
        assertEquals(View.GONE, tags.getVisibility());
        activity.findViewById(R.id.ll_section_reviews).performClick();
        assertEquals(View.VISIBLE, tags.getVisibility());
    }
}
