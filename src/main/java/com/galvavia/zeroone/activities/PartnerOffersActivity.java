/*
 * Shows a scrolling, paged list of one partner's offers. The partner arrives as a parcelable extra
 * and fills the header. onStart and swipe-to-refresh reload from the first page, and scrolling to
 * the last item fetches the next page with the adapter's continuation token. Every load also
 * re-fetches the user's points balance. That balance is kept both in the adapter and here, where
 * it decides whether tapping an offer opens its details.
 */
package com.galvavia.zeroone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.adapters.PartnerOffersAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.MyPoints;
import com.galvavia.zeroone.models.PartnerOffer;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;

public class PartnerOffersActivity extends AppCompatActivity implements PartnerOffersAdapter.PartnerOffersAdapterListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = PartnerOffersActivity.class.getSimpleName();

    /**
     * The same key is used when forwarding the partner to the details and profile screens, which
     * read it with equal-valued constants.
     */
    public static final String EXTRA_VALUE_PARTNER = "partner";

    private Api mApi;

    private Person mPartner;

    /**
     * Set just before a page request and cleared in both callbacks, so repeated scroll events
     * cannot start overlapping page loads; refresh paths do not check it.
     */
    private boolean isLoadingData = false;

    private Toolbar toolbar;
    private ImageView ivBackground;
    private ImageView ivBack;
    private ImageView ivProfileImage;
    private TextView tvTitlePartnerOffers;

    private SwipeRefreshLayout srlPartnerOffers;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView rvPartnerOffers;
    private PartnerOffersAdapter mPartnerOffersAdapter;

    /**
     * Holds the last balance from getMyPoints and stays 0 until the first response arrives, so
     * until then only offers costing 0 points or less can be opened.
     */
    private int mCountPointsCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mPartner = intent.getParcelableExtra(EXTRA_VALUE_PARTNER);
        }

        setContentView(R.layout.activity_partner_offers);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivBackground.setImageDrawable(PictureUtils.getImageForActionBar(this, R.drawable.splash));

        tvTitlePartnerOffers = (TextView) findViewById(R.id.tv_title_partner_offers);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivProfileImage = (ImageView) findViewById(R.id.iv_profile_image);
        // The partner extra is required, because its name, icon and id are read here and on every
        // load.
        tvTitlePartnerOffers.setText(mPartner.getName());
        // company_no_avatar is shown while the icon loads and again if the load fails.
        Glide.with(this)
                .load(mPartner.getIconUrl())
                .apply(RequestOptions.placeholderOf(R.drawable.company_no_avatar))
                .apply(RequestOptions.errorOf(R.drawable.company_no_avatar))
                .into(ivProfileImage);
        ivProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PartnerOffersActivity.this, PartnerProfileActivity.class)
                        .putExtra(PartnerProfileActivity.EXTRA_VALUE_PARTNER, mPartner));
            }
        });

        srlPartnerOffers = (SwipeRefreshLayout) findViewById(R.id.srl_partner_offers);
        srlPartnerOffers.setOnRefreshListener(this);

        mLinearLayoutManager = new LinearLayoutManager(this);

        rvPartnerOffers = (RecyclerView) findViewById(R.id.rv_partner_offers);
        rvPartnerOffers.setLayoutManager(mLinearLayoutManager);

        mPartnerOffersAdapter = new PartnerOffersAdapter(this);
        mPartnerOffersAdapter.setListener(this);
        rvPartnerOffers.setAdapter(mPartnerOffersAdapter);

        // Worked example: 5 attached children, first visible position 15 and 20 items gives 5 + 15
        // >= 20, so the next page is requested.
        rvPartnerOffers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isLoadingData) {
                    int visibleItemCount = mLinearLayoutManager.getChildCount();
                    int allItemsCount = mLinearLayoutManager.getItemCount();
                    int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                    if (visibleItemCount + firstVisiblePosition >= allItemsCount) {
                        // If the adapter reports the end was reached, this call returns without
                        // making a request.
                        loadPartnerOffers(false);
                    }
                }
            }
        });

        mApi = Api.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so coming back from the details screen shows
        // a fresh first page and balance.
        loadPartnerOffers(true);
    }

    /**
     * With refresh set, it clears the adapter and requests the first page with a null token;
     * otherwise it continues from the adapter's stored next token unless the end was reached.
     */
    private void loadPartnerOffers(boolean refresh) {
        ListEntities<PartnerOffer> partnerOffers = mPartnerOffersAdapter.getPartnerOffers();
        if (refresh || !partnerOffers.isEndReached()) {
            String nextToken = null;
            if (refresh) {
                mPartnerOffersAdapter.clearPartnerOffers();
            } else {
                nextToken = partnerOffers.getNextToken();
            }
            isLoadingData = true;
            // Pages are requested 10 offers at a time for this partner's id.
            mApi.getPartnerOffers(mPartner.getId(), 10, nextToken, new Api.ApiCallback<ListEntities<PartnerOffer>>() {
                @Override
                public void onSuccess(ListEntities<PartnerOffer> partnerOffers) {
                    isLoadingData = false;
                    // Stops the swipe spinner in both outcomes, including loads started by
                    // scrolling.
                    srlPartnerOffers.setRefreshing(false);
                    mPartnerOffersAdapter.setPartnerOffers(partnerOffers);
                }

                @Override
                public void onFailure(Exception exc) {
                    isLoadingData = false;
                    srlPartnerOffers.setRefreshing(false);
                    // On failure the list is left as it was and the flag is cleared, so a later
                    // scroll can try again.
                    Log.e(TAG, exc.getMessage(), exc);
                }
            });

            // The balance is fetched again with every page request, and a failure keeps the
            // previous value.
            mApi.getMyPoints(new Api.ApiCallback<MyPoints>() {
                @Override
                public void onSuccess(MyPoints myPoints) {
                    mCountPointsCurrentUser = myPoints.getPoints();
                    mPartnerOffersAdapter.setCountPointsForCurrentUser(myPoints.getPoints());
                }

                @Override
                public void onFailure(Exception exc) {
                }
            });
        }
    }

    /**
     * Tapping does nothing when the balance is too small: a balance of 50 with an offer costing 80
     * opens nothing, while a balance of 80 opens it.
     */
    @Override
    public void onSelectItem(PartnerOffer partnerOffer) {
        if (mCountPointsCurrentUser >= partnerOffer.getPoints()) {
            Intent intent = new Intent(this, PartnerOfferDetailsActivity.class);
            intent.putExtra("partner_offer", partnerOffer);
            intent.putExtra(PartnerOffersActivity.EXTRA_VALUE_PARTNER, mPartner);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // Goes through the same first-page path as onStart.
        loadPartnerOffers(true);
    }
}
