/*
 * Starts the offer details screen the way the offers list would: the offer is parsed from the stub
 * server's first page of a partner's offers, and the partner carries only a name. points() reads
 * the balance straight from the server, so each redeem is judged by the stored balance rather than
 * by the screen. One test redeems the first offer and sees the balance drop; the other redeems the
 * third offer, which the server refuses, and the balance stays at 120.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.models.PartnerOffer;
import com.galvavia.zeroone.models.Person;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartnerOfferDetailsActivityTest {
    @Rule
    public StubServer server = new StubServer();

    /**
     * offerIndex picks an offer from the parsed page; a page with fewer entries makes get() throw.
     */
    private static PartnerOfferDetailsActivity start(int offerIndex) throws Exception {
        StubServer.login("token-anna");
        // The page is fetched directly with the same token, so the extra holds the same offer data
        // the list would pass.
        JSONObject page = new JSONObject(StubServer.call("GET", "/v1/offers/plc-cafe-lipa?pageSize=10", "token-anna", null));
        Person partner = new Person();
        partner.setName("Cafe Lipa");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerOfferDetailsActivity.class)
                .putExtra(PartnerOfferDetailsActivity.EXTRA_VALUE_PARTNER_OFFER, PartnerOffer.fromJsonAsListPartnerOffers(page).get(offerIndex))
                .putExtra(PartnerOfferDetailsActivity.EXTRA_VALUE_PARTNER, partner);
        return Robolectric.buildActivity(PartnerOfferDetailsActivity.class, intent).setup().get();
    }

    private static int points() throws Exception {
        // Asks the server for the current award points with the logged-in token and returns the
        // points field.
        return new JSONObject(StubServer.call("GET", "/v1/me/awardpoints/current", "token-anna", null)).getInt("points");
    }

    @Test
    public void showsBadgePluBarcodeAndRedeems() throws Exception {
        PartnerOfferDetailsActivity activity = start(0);
        assertEquals("Cafe Lipa", ((TextView) activity.findViewById(R.id.tv_title_partner_offer_details)).getText().toString());

        TextView points = activity.findViewById(R.id.tv_count_points);
        // The badge shows the offer's cost, 20 points.
        assertEquals("20", points.getText().toString());
        assertTrue(points.getBackground() instanceof NinePatchDrawable);
        assertEquals("PLU  1001", ((TextView) activity.findViewById(R.id.tv_plu)).getText().toString());
        final ImageView barcode = activity.findViewById(R.id.iv_barcode);
        // The barcode image is set asynchronously, so it is awaited before redeeming.
        StubServer.await(() -> barcode.getDrawable() != null);

        activity.findViewById(R.id.btn_redeem).performClick();
        // The screen finishes once the redeem answer is handled, so finishing marks the point
        // where the balance can be read.
        StubServer.await(activity::isFinishing);
        // The balance dropped by the offer's 20 points: 120 minus 20 gives 100.
        assertEquals(100, points());
    }

    @Test
    public void refusedRedeemClosesTooAndKeepsTheBalance() throws Exception {
        // The third offer of the page, whose redeem the server answers with 400.
        PartnerOfferDetailsActivity activity = start(2);
        activity.findViewById(R.id.btn_redeem).performClick();
        // Both the finish and the logged 400 are awaited, so the balance is read only after the
        // refusal.
        StubServer.await(() -> activity.isFinishing() && server.served("POST /api/v1/me/awardpoints/redeem 400"));
        assertEquals(120, points());
    }
}
