/*
 * Checks the offers tab against the StubServer backend. The first page is loaded and its first
 * three offers are shown in order. Scrolling to the end must fetch a second page. Tapping an offer
 * must start PartnerOfferDetailsActivity carrying that PartnerOffer.
 */
package com.galvavia.zeroone.fragments;

import static com.galvavia.zeroone.activities.MainScreen.item;
import static com.galvavia.zeroone.activities.MainScreen.started;
import static com.galvavia.zeroone.activities.MainScreen.text;
import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.activities.MainScreen;
import com.galvavia.zeroone.activities.PartnerOfferDetailsActivity;
import com.galvavia.zeroone.models.PartnerOffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoFragmentTest {
    @Rule
    public StubServer server = new StubServer();

    @Test
    public void offersOfTheNearbyPlacesShowAndATapOpensTheirDetails() throws Exception {
        MainActivity activity = MainScreen.start("token-anna").get();
        activity.findViewById(R.id.tv_promo).performClick();
        RecyclerView list = activity.findViewById(R.id.rv_promo);
        // Waits for two things: a full first page, whose size of 10 matches the pageSize in the
        // later request, and the list being shown.
        StubServer.await(() -> list.getAdapter().getItemCount() >= 10 && list.getVisibility() == View.VISIBLE);
        String shown = "";
        // Each description is followed by ";", so three rows give "a;b;c;".
        for (int i = 0; i < 3; i++) shown += text(item(list, i), R.id.tv_description) + ";";
        assertEquals("Free espresso;Cheesecake slice;Brunch for two;", shown);

        // Scrolled to its end, the list asks for the second page: Cafe Lipa's last offer and Bistro Wisła's.
        list.scrollBy(0, 100000);
        // 12 = the 10 of the first page plus the 2 of the second.
        StubServer.await(() -> list.getAdapter().getItemCount() == 12);
        // served matches a line made of method, path with query, and status.
        assertTrue(server.served("POST /api/v1/offers?pageSize=10&token=10 200"));
        // Scrolls back so that row 0 has a view to click.
        list.scrollToPosition(0);

        item(list, 0).performClick();
        PartnerOffer offer = started(activity, PartnerOfferDetailsActivity.class).getParcelableExtra("partner_offer");
        assertEquals("o-lipa-coffee", offer.getOfferId());
    }
}
