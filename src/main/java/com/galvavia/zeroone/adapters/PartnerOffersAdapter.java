/*
 * Shows a paged list of partner offers, each row with a points badge and a short description,
 * followed by a loading row while more pages remain. The badge switches between two prebuilt
 * stretchable backgrounds depending on whether the user's point count, set through
 * setCountPointsForCurrentUser, covers the offer's cost. Paging, row counting, view types and
 * click delivery follow the same pattern as the other list adapters here: setPartnerOffers appends
 * each page into one ListEntities that every other method reads.
 */
package com.galvavia.zeroone.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.PartnerOffer;
import com.galvavia.zeroone.utils.NinePatchBuilder;

public class PartnerOffersAdapter extends RecyclerView.Adapter<PartnerOffersAdapter.ViewHolder> {

    private static final String TAG = "PartnerOffersAdapter";

    private final int TYPE_CURRENT_DATA = 0b0001;
    private final int TYPE_MORE_DATA = 0b0010;

    public interface PartnerOffersAdapterListener {
        void onSelectItem(PartnerOffer listValue);
    }

    private ListEntities<PartnerOffer> mListPartnerOffers;
    private PartnerOffersAdapterListener mListener;

    /**
     * Starts at 0, so until the user's points are set only offers costing 0 points or less show
     * the active badge.
     */
    private int mCountPoints = 0;
    private Drawable mDrawablePointsBadgeActive;
    private Drawable mDrawablePointsBadgeInactive;

    public PartnerOffersAdapter(Context context) {

        // Dimension resources come back in pixels as floats and the cast truncates them, so 40.7
        // becomes 40.
        int width = (int) context.getResources().getDimension(R.dimen.width_list_points_badge);
        int height = (int) context.getResources().getDimension(R.dimen.height_list_points_badge);

        // Both badges use the same stretch segments and size and differ only in their source
        // drawable.
        mDrawablePointsBadgeActive = new NinePatchBuilder(context.getResources())
                .addStretchSegmentX(0.49f, 0.51f)
                .addStretchSegmentY(0f, 1f)
                .setDrawable(R.drawable.bg_list_points_badge_active, width, height)
                .build();

        mDrawablePointsBadgeInactive = new NinePatchBuilder(context.getResources())
                .addStretchSegmentX(0.49f, 0.51f)
                .addStretchSegmentY(0f, 1f)
                .setDrawable(R.drawable.bg_list_points_badge_inactive, width, height)
                .build();


        mListPartnerOffers = new ListEntities<>();
    }

    /**
     * Rebinds every row because each badge's state depends on this value.
     */
    public void setCountPointsForCurrentUser(int countPoints){
        mCountPoints = countPoints;
        notifyDataSetChanged();
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvCountPoints;
        TextView tvDescription;
        ProgressBar progressBar;

        /**
         * Fields stay null for whichever row kind does not use them, and only item rows are
         * clickable.
         */
        ViewHolder(LinearLayout linearLayout, boolean isProgress) {
            super(linearLayout);
            if (!isProgress) {
                tvCountPoints = linearLayout.findViewById(R.id.tv_count_points);
                tvDescription = linearLayout.findViewById(R.id.tv_description);
                linearLayout.setOnClickListener(this);
            } else {
                progressBar = linearLayout.findViewById(R.id.progress_bar);
            }
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION occurs while the list is changing, and such taps are ignored.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onSelectItem(mListPartnerOffers.get(position));
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unknown types fall back to the progress layout; both layouts need a LinearLayout root
        // for the cast.
        int layoutId = R.layout.small_indeterminate_progress;
        switch (viewType) {
            case TYPE_CURRENT_DATA:
                layoutId = R.layout.list_item_partner_offer;
                break;
            case TYPE_MORE_DATA:
                layoutId = R.layout.small_indeterminate_progress;
                break;
        }
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ViewHolder(v, viewType == TYPE_MORE_DATA);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PartnerOffer partnerOffer = mListPartnerOffers.get(position);
        if (partnerOffer != null) {
            // The badge is active when the user can afford the offer, and equal values count as
            // affordable. With 150 points, an offer of 100 is active and one of 200 is inactive.
            holder.tvCountPoints.setBackground(mCountPoints >= partnerOffer.getPoints() ? mDrawablePointsBadgeActive : mDrawablePointsBadgeInactive);
            holder.tvCountPoints.setText(String.valueOf(partnerOffer.getPoints()));
            holder.tvDescription.setText(partnerOffer.getShortDescription());
        }

        if (getItemViewType(position) == TYPE_MORE_DATA) {
            // The spinner shows only while a next-page token exists.
            holder.progressBar.setVisibility(TextUtils.isEmpty(mListPartnerOffers.getNextToken()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // One extra footer row is added while pages remain, so 10 offers without the end reached
        // give 11 rows.
        if (mListPartnerOffers != null) {
            if (mListPartnerOffers.isEndReached()) {
                return mListPartnerOffers.size();
            } else {
                return mListPartnerOffers.size() + 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!mListPartnerOffers.isEndReached() && position == mListPartnerOffers.size()) {
            return TYPE_MORE_DATA;
        } else {
            return TYPE_CURRENT_DATA;
        }
    }

    /**
     * Appends the page's offers, takes over its token and end flag, then redraws everything;
     * clearPartnerOffers must come first to start over.
     */
    public void setPartnerOffers(ListEntities<PartnerOffer> listEntities) {
        for (int i = 0; i < listEntities.size(); i++) {
            mListPartnerOffers.add(listEntities.get(i));
        }
        mListPartnerOffers.setNextToken(listEntities.getNextToken());
        mListPartnerOffers.setIsEndReached(listEntities.isEndReached());
        notifyDataSetChanged();
    }

    public ListEntities<PartnerOffer> getPartnerOffers() {
        return mListPartnerOffers;
    }

    public void clearPartnerOffers() {
        mListPartnerOffers.clear();
        notifyDataSetChanged();
    }

    public void setListener(PartnerOffersAdapterListener listener) {
        mListener = listener;
    }
}
