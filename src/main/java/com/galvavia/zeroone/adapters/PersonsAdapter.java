/*
 * Shows a list of people, each row with an avatar, a name and a colored rating badge, plus a
 * loading row while more pages remain. Rows are read by position from one ListEntities. It is
 * filled either page by page or at once from a plain List, depending on which setPersons overload
 * is called. The isRatingForPersons flag chosen at construction decides whether the badge may
 * appear at all, and per-person rules decide the rest. When a listener is set, taps on item rows
 * pass it the Person at that position.
 */
package com.galvavia.zeroone.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.views.BezelImageView;

import java.util.List;

public class PersonsAdapter extends RecyclerView.Adapter<PersonsAdapter.ViewHolder> {

    private static final String TAG = "PersonsAdapter";

    private final int TYPE_CURRENT_DATA = 0b0001;
    private final int TYPE_MORE_DATA = 0b0010;

    public interface BuddiesAdapterListener {
        void onSelectItem(Person listValue);
    }

    private ListEntities<Person> mListBuddies;
    private BuddiesAdapterListener mListener;
    /**
     * When false, the rating frame is hidden on every row regardless of the person.
     */
    private boolean isRatingForPersons = true;

    /**
     * Loaded once and reused as the rating frame background on every row.
     */
    private Drawable mBgPositiveRating;
    private Drawable mBgNegativeRating;
    private Drawable mBgNeutralRating;
    private Drawable mBgNoRating;

    public PersonsAdapter(Context context) {
        mBgPositiveRating = context.getResources().getDrawable(R.drawable.positive_rating_user);
        mBgNegativeRating = context.getResources().getDrawable(R.drawable.negative_rating_user);
        mBgNeutralRating = context.getResources().getDrawable(R.drawable.neutral_rating_user);
        mBgNoRating = context.getResources().getDrawable(R.drawable.no_rating_user);
        mListBuddies = new ListEntities<>();
    }

    /**
     * Lets a screen turn rating badges off; the one-argument constructor leaves them on.
     */
    public PersonsAdapter(Context context, boolean isRatingForPersons) {
        this(context);
        this.isRatingForPersons = isRatingForPersons;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final BezelImageView ivProfileImage;
        final TextView tvBuddyName;
        final TextView tvRatingUser;
        final ImageView ivNoUserRating;
        final FrameLayout flRatingUser;
        final ProgressBar progressBar;

        /**
         * Final fields force each branch to assign all of them; the ones a row kind does not use
         * are null.
         */
        ViewHolder(LinearLayout linearLayout, boolean isProgress) {
            super(linearLayout);
            if (!isProgress) {
                ivProfileImage = linearLayout.findViewById(R.id.iv_profile_image);
                tvBuddyName = linearLayout.findViewById(R.id.tv_buddy_name);
                tvRatingUser = linearLayout.findViewById(R.id.tv_rating_user);
                ivNoUserRating = linearLayout.findViewById(R.id.iv_no_user_rating);
                flRatingUser = linearLayout.findViewById(R.id.fl_rating_user);
                progressBar = null;
                linearLayout.setOnClickListener(this);
            } else {
                progressBar = linearLayout.findViewById(R.id.progress_bar);
                ivProfileImage = null;
                tvBuddyName = null;
                tvRatingUser = null;
                ivNoUserRating = null;
                flRatingUser = null;
            }
        }

        @Override
        public void onClick(View view) {
            // Taps during a pending list update report NO_POSITION and are ignored.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onSelectItem(mListBuddies.get(position));
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Falls back to the progress layout for unknown types; the inflated root must be a
        // LinearLayout.
        int layoutId = R.layout.small_indeterminate_progress;
        switch (viewType) {
            case TYPE_CURRENT_DATA:
                layoutId = R.layout.list_item_buddy;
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
        Person listValue = mListBuddies.get(position);
        if (listValue != null) {
            // Humans fall back to the person avatar and others to the company avatar, used as
            // placeholder while the icon URL loads and as error image.
            int noAvatarImage = listValue.isHuman() ? R.drawable.icon_no_avatar : R.drawable.company_no_avatar;
            Glide.with(holder.ivProfileImage.getContext())
                    .load(listValue.getIconUrl())
                    .apply(RequestOptions.placeholderOf(noAvatarImage))
                    .apply(RequestOptions.errorOf(noAvatarImage))
                    .into(holder.ivProfileImage);
            holder.tvBuddyName.setText(listValue.getName());

            // When ratings are disabled, the badge is hidden on every row. Otherwise a human shows
            // it only when isAllowRateResolved is true, and a non-human always shows it.
            if (!isRatingForPersons) {
                holder.flRatingUser.setVisibility(View.GONE);
            } else {
                if (listValue.isHuman()) {
                    holder.flRatingUser.setVisibility(listValue.isAllowRateResolved() ? View.VISIBLE : View.GONE);
                } else {
                    holder.flRatingUser.setVisibility(View.VISIBLE);
                }
            }

            int personRating = listValue.getRate();

            // A rate of -1 means no rating. The number becomes INVISIBLE rather than GONE, so it
            // still takes its space, and the no-rating icon and background replace it.
            if (personRating == -1) {
                holder.tvRatingUser.setVisibility(View.INVISIBLE);
                holder.ivNoUserRating.setVisibility(View.VISIBLE);
                holder.flRatingUser.setBackground(mBgNoRating);
            } else {
                holder.tvRatingUser.setVisibility(View.VISIBLE);
                holder.ivNoUserRating.setVisibility(View.INVISIBLE);
                holder.tvRatingUser.setText(String.valueOf(personRating));
                // The bands are 66 and up for positive, below 33 for negative, and 33 to 65 for
                // neutral; 70 is positive, 50 neutral and 10 negative.
                if (personRating >= 66) {
                    holder.flRatingUser.setBackground(mBgPositiveRating);
                } else if (personRating < 33) {
                    holder.flRatingUser.setBackground(mBgNegativeRating);
                } else {
                    holder.flRatingUser.setBackground(mBgNeutralRating);
                }
            }
        }

        if (getItemViewType(position) == TYPE_MORE_DATA) {
            // The spinner shows only while a next-page token exists.
            holder.progressBar.setVisibility(TextUtils.isEmpty(mListBuddies.getNextToken()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // One extra footer row is added while pages remain: 5 persons without the end reached give
        // 6 rows, the sixth being the footer.
        if (mListBuddies != null) {
            if (mListBuddies.isEndReached()) {
                return mListBuddies.size();
            } else {
                return mListBuddies.size() + 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the single position just past the last person, and only before the end is
        // reached.
        if (!mListBuddies.isEndReached() && position == mListBuddies.size()) {
            return TYPE_MORE_DATA;
        } else {
            return TYPE_CURRENT_DATA;
        }
    }

    /**
     * Hands the whole list to ListEntities.set. Unlike the paged overload, it does not touch the
     * token or end flag here, so the footer follows whatever values they already hold.
     */
    public void setPersons(List<Person> list) {
        mListBuddies.set(list);
        notifyDataSetChanged();
    }

    /**
     * Appends the page item by item and copies its token and end flag, then redraws; call
     * clearPersons first to start over.
     */
    public void setPersons(ListEntities<Person> listEntities) {
        for (int i = 0; i < listEntities.size(); i++) {
            mListBuddies.add(listEntities.get(i));
        }
        mListBuddies.setNextToken(listEntities.getNextToken());
        mListBuddies.setIsEndReached(listEntities.isEndReached());
        notifyDataSetChanged();
    }

    public ListEntities<Person> getPersons() {
        return mListBuddies;
    }

    public void clearPersons() {
        mListBuddies.clear();
        notifyDataSetChanged();
    }

    public void setListener(BuddiesAdapterListener listener) {
        mListener = listener;
    }
}
