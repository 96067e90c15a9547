/*
 * Feeds a RecyclerView with partner offers that arrive in pages, adding a trailing progress row
 * while more pages remain. setPromo appends each page to one internal ListEntities and copies that
 * page's next token and end flag. getItemCount and getItemViewType both read the end flag to
 * decide whether the extra row exists, and onCreateViewHolder picks the layout by that type. Taps
 * on offer rows go to the listener set through setListener.
 */
package com.galvavia.zeroone.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.PartnerOffer;

public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.ViewHolder> {
    private static final String TAG = PromoAdapter.class.getSimpleName();

    public interface PromoAdapterListener {
        void onSelectItem(PartnerOffer item);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivProfileImage;
        TextView tvDescription;
        ProgressBar progressBar;

        /**
         * The loading layout holds only the progress bar, so in a loading holder the image and
         * text fields stay null, and only offer rows get a click listener.
         */
        ViewHolder(LinearLayout item, boolean isLoading){
            super(item);
            if (!isLoading) {
                ivProfileImage = (ImageView) item.findViewById(R.id.iv_profile_image);
                tvDescription = (TextView) item.findViewById(R.id.tv_description);
                item.setOnClickListener(this);
            } else {
                progressBar = (ProgressBar) item.findViewById(R.id.progress_bar);
            }
        }

        @Override
        public void onClick(View view) {
            // The position can be NO_POSITION while the adapter is mid-update, and in that case
            // the tap is dropped.
            int pos = getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION)
                mListener.onSelectItem(mListPartnerOffers.get(pos));
        }
    }

    private final int TYPE_CURRENT_DATA = 1;
    private final int TYPE_MORE_DATA = 2;

    private ListEntities<PartnerOffer> mListPartnerOffers;
    private PromoAdapterListener mListener;

    public PromoAdapter() {
        this.mListPartnerOffers = new ListEntities<>();
    }

    @Override
    public PromoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts need a LinearLayout root, because the cast below fails otherwise.
        int layoutId = viewType == TYPE_CURRENT_DATA ? R.layout.list_item_promo : R.layout.small_indeterminate_progress;
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new PromoAdapter.ViewHolder(v, viewType == TYPE_MORE_DATA);
    }

    @Override
    public void onBindViewHolder(PromoAdapter.ViewHolder holder, final int position) {
        PartnerOffer entity = mListPartnerOffers.get(position);
        if (entity != null) {
            holder.tvDescription.setText(entity.getShortDescription());
            holder.ivProfileImage.setImageResource(R.drawable.company_no_avatar);
        }

        int viewType = getItemViewType(position);
        if (viewType == TYPE_MORE_DATA) {
            // The spinner shows only while the stored next token is non-empty, so a null or empty
            // token hides it even before the end flag is set.
            holder.progressBar.setVisibility(TextUtils.isEmpty(mListPartnerOffers.getNextToken()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // With 10 offers and the end not reached this returns 11, the extra slot being the
        // progress row; once the end is reached it returns 10.
        if (mListPartnerOffers != null)
            return mListPartnerOffers.isEndReached() ? mListPartnerOffers.size() : mListPartnerOffers.size() + 1;
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with getItemCount: the only loading position is the one just past the
        // last offer, so with 10 offers position 10 is the progress row.
        if (!mListPartnerOffers.isEndReached() && position == mListPartnerOffers.size()) {
            return TYPE_MORE_DATA;
        }
        return TYPE_CURRENT_DATA;
    }

    public void setPromo(ListEntities<PartnerOffer> list) {
        // Offers are appended rather than replacing earlier pages, while the token and end flag
        // below take the newest page's values.
        for (int i = 0; i < list.size(); i++) {
            mListPartnerOffers.add(list.get(i));
        }
        mListPartnerOffers.setNextToken(list.getNextToken());
        mListPartnerOffers.setIsEndReached(list.isEndReached());
        notifyDataSetChanged();
    }

    public ListEntities<PartnerOffer> getPartnerOffers() {
        return mListPartnerOffers;
    }

    public void clearPartnerOffers() {
        mListPartnerOffers.clear();
        notifyDataSetChanged();
    }

    public void setListener(PromoAdapterListener listener) {
        mListener = listener;
    }
}
