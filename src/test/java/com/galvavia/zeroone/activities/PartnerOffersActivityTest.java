package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.adapters.PartnerOffersAdapter;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.models.PartnerOffer;
import com.galvavia.zeroone.models.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartnerOffersActivityTest {
    @Rule
    public StubServer server = new StubServer();

    @Test
    public void listsOffersAndOpensOnlyAffordableOnes() throws Exception {
        StubServer.login("token-anna");
        Person partner = new Person();
        partner.setId("9a1ace01-1e1a-4c1a-8a01-000000000101");
        partner.setName("Cafe Lipa");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerOffersActivity.class)
                .putExtra(PartnerOffersActivity.EXTRA_VALUE_PARTNER, partner);
        PartnerOffersActivity activity = Robolectric.buildActivity(PartnerOffersActivity.class, intent).setup().get();
        assertEquals("Cafe Lipa", ((TextView) activity.findViewById(R.id.tv_title_partner_offers)).getText().toString());

        final RecyclerView offers = activity.findViewById(R.id.rv_partner_offers);
        StubServer.await(() -> offers.getAdapter().getItemCount() >= 10 && offers.getChildCount() > 2);
        assertEquals("500", ((TextView) offers.getChildAt(2).findViewById(R.id.tv_count_points)).getText().toString());

        // 500 points are more than Anna's 120: the offer keeps the other badge and stays closed.
        StubServer.await(() -> offers.getChildAt(0).findViewById(R.id.tv_count_points).getBackground()
                != offers.getChildAt(2).findViewById(R.id.tv_count_points).getBackground());
        offers.getChildAt(2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        offers.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartnerOfferDetailsActivity.class.getName(), details.getComponent().getClassName());
        PartnerOffer offer = details.getParcelableExtra(PartnerOfferDetailsActivity.EXTRA_VALUE_PARTNER_OFFER);
        assertEquals("o-lipa-coffee", offer.getOfferId());

        // Scrolled to its end (or with all of a page on screen), the list asks for the second page,
        // which holds the eleventh offer.
        StubServer.await(() -> scrolledToEnd(offers, 11));
        assertTrue(server.served("GET /api/v1/offers/9a1ace01-1e1a-4c1a-8a01-000000000101?pageSize=10&token=10 200"));

        // Swipe to refresh loads the pages anew instead of adding to the list.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srl_partner_offers);
        refresh.setRefreshing(true);
        activity.onRefresh();
        StubServer.await(() -> !refresh.isRefreshing());
        StubServer.await(() -> scrolledToEnd(offers, 11));
    }

    /** Lays the list out and scrolls it to its end, as a user does until the next page shows.
     *  The adapter's own list is counted: its item count includes the row of a page still to come. */
    private static boolean scrolledToEnd(RecyclerView list, int count) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollBy(0, 100000);
        return ((PartnerOffersAdapter) list.getAdapter()).getPartnerOffers().size() == count;
    }
}
