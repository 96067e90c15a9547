/*
 * Shows a partner's profile header, with the name and an icon from the parcelable partner extra,
 * over a shared action-bar background. Below it is a reviews section that collapses and expands.
 * Tapping the section header flips the expanded flag, swaps the arrow icon and shows or hides the
 * tags container. The back arrow closes the screen.
 */
package com.galvavia.zeroone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.PictureUtils;

import java.util.ArrayList;
import java.util.List;

public class PartnerProfileActivity extends AppCompatActivity {

    public static final String TAG = PartnerProfileActivity.class.getSimpleName();

    /**
     * PartnerOffersActivity sends the partner under its own constant of the same value "partner",
     * so both keys match.
     */
    public static final String EXTRA_VALUE_PARTNER = "partner";

    private Api mApi;

    private Person mPartner;

    private Toolbar toolbar;
    private ImageView ivBackground;
    private ImageView ivBack;
    private ImageView ivProfileImage;
    private TextView tvTitlePartnerOffers;

    private LinearLayout llSectionReviews;
    private ImageView ivSectionReviews;
    /**
     * Starts expanded, which matches the tags container being visible and the down arrow; each
     * header tap inverts it.
     */
    private boolean isExpandedSectionReviews = true;

    private LinearLayout clTags;
    private ImageView ivPositiveTags;
    private ImageView ivNegativeTags;

    private List<Integer> mNegativeTagsFontSizes = new ArrayList<>();
    private List<Integer> mPositiveTagsFontSizes = new ArrayList<>();
    private List<String> mNegativeTags = new ArrayList<>();
    private List<String> mPositiveTags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mPartner = intent.getParcelableExtra(EXTRA_VALUE_PARTNER);
        }

        setContentView(R.layout.activity_partner_profile);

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
        // The partner extra is required here, because its name and icon URL are read without a
        // check.
        tvTitlePartnerOffers.setText(mPartner.getName());
        Glide.with(this)
                .load(mPartner.getIconUrl())
                .apply(RequestOptions.placeholderOf(R.drawable.company_no_avatar))
                .apply(RequestOptions.errorOf(R.drawable.company_no_avatar))
                .into(ivProfileImage);

        llSectionReviews = (LinearLayout) findViewById(R.id.ll_section_reviews);
        ivSectionReviews = (ImageView) findViewById(R.id.iv_section_reviews);
        // The listener uses clTags, which is assigned a few lines below; this works because a
        // click can only arrive after onCreate has finished.
        llSectionReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isExpandedSectionReviews = !isExpandedSectionReviews;
                // A down arrow marks the expanded state and a right arrow the collapsed one. GONE
                // removes the tags from layout, so the collapsed section takes no space.
                ivSectionReviews.setImageResource(isExpandedSectionReviews ? R.drawable.solid_arrow_down : R.drawable.solid_arrow_right);
                clTags.setVisibility(isExpandedSectionReviews ? View.VISIBLE : View.GONE);
            }
        });

        clTags = (LinearLayout) findViewById(R.id.cl_tags);
        ivPositiveTags = (ImageView) findViewById(R.id.iv_positive_tags);
        ivNegativeTags = (ImageView) findViewById(R.id.iv_negative_tags);

        mApi = Api.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
