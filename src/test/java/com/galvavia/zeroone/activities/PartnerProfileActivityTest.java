package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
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
    public void showsPartnerAndFoldsReviews() throws Exception {
        StubServer.login("token-anna");
        Person partner = new Person();
        partner.setName("Cafe Lipa");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerProfileActivity.class)
                .putExtra(PartnerProfileActivity.EXTRA_VALUE_PARTNER, partner);
        PartnerProfileActivity activity = Robolectric.buildActivity(PartnerProfileActivity.class, intent).setup().get();
        assertEquals("Cafe Lipa", ((TextView) activity.findViewById(R.id.tv_title_partner_offers)).getText().toString());

        View tags = activity.findViewById(R.id.cl_tags);
        activity.findViewById(R.id.ll_section_reviews).performClick();
        assertEquals(View.GONE, tags.getVisibility());
        activity.findViewById(R.id.ll_section_reviews).performClick();
        assertEquals(View.VISIBLE, tags.getVisibility());
    }
}
