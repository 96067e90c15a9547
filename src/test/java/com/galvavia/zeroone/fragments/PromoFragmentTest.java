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
        StubServer.await(() -> list.getAdapter().getItemCount() == 4 && list.getVisibility() == View.VISIBLE);
        String shown = "";
        for (int i = 0; i < 4; i++) shown += text(item(list, i), R.id.tv_description) + ";";
        assertEquals("Free espresso;Cheesecake slice;Brunch for two;Soup of the day;", shown);

        item(list, 0).performClick();
        PartnerOffer offer = started(activity, PartnerOfferDetailsActivity.class).getParcelableExtra("partner_offer");
        assertEquals("o-lipa-coffee", offer.getOfferId());
    }
}
