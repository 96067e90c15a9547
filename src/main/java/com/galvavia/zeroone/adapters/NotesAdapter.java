/*
 * Shows a paged list of notes in a RecyclerView, one row per Note plus a trailing loading row
 * while more pages remain. A single ListEntities holds all rows. getItemCount and getItemViewType
 * read its size and end flag, while onBindViewHolder and the click handler read items from it by
 * position. setNotes appends each fetched page to it and then refreshes the list. Fonts and
 * fallback strings are loaded once in the constructor and shared by every row, and taps reach
 * callers through the listener given to setListener.
 */
package com.galvavia.zeroone.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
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
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.utils.DateUtils;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.ViewHolder> {

    private static final String TAG = "NotesAdapter";

    /**
     * Distinct view type codes: the footer row is TYPE_MORE_DATA and every other position is
     * TYPE_CURRENT_DATA.
     */
    private final int TYPE_CURRENT_DATA = 0b0001;
    private final int TYPE_MORE_DATA = 0b0010;
    private String mNameAnonymousUser;
    private String mEmptyMessage;

    public interface NotesAdapterListener {
        void onSelectItem(Note listValue);
    }

    /**
     * Accumulates every page passed to setNotes, together with the next-page token and end flag of
     * the latest page.
     */
    private ListEntities<Note> mListNotes;
    private Typeface mFontGothamProBold;
    private Typeface mFontGothamPro;
    private Typeface mFontGothamProItalic;

    private NotesAdapterListener mListener;

    public NotesAdapter(Context context) {
        mFontGothamProBold = ResourcesCompat.getFont(context, R.font.gotham_pro_bold);
        mFontGothamPro = ResourcesCompat.getFont(context, R.font.gotham_pro_regular);
        mFontGothamProItalic = ResourcesCompat.getFont(context, R.font.gotham_pro_italic);
        mListNotes = new ListEntities<>();
        mNameAnonymousUser = context.getString(R.string.anonymous_user);
        mEmptyMessage = context.getString(R.string.empty_message);
    }

    /**
     * Serves both row kinds. Because the fields are final, each constructor branch assigns all of
     * them and leaves the unused ones null, so binding code must touch only the fields for its own
     * row type.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final FrameLayout flRateButtons;
        final TextView tvZero;
        final TextView tvOne;
        final TextView tvTime;
        final TextView tvMessage;
        final TextView tvUserName;
        final ImageView ivProfileImageSmall;
        final ImageView ivProfileImageBig;
        final ImageView ivTypeMessage;
        final ProgressBar progressBar;


        ViewHolder(LinearLayout linearLayout, boolean isProgress) {
            super(linearLayout);
            // Item rows get the shared fonts once here and become clickable; the footer row gets
            // no click listener, so tapping it never reaches the listener.
            if (!isProgress) {
                flRateButtons = linearLayout.findViewById(R.id.fl_rate_buttons);
                tvZero = linearLayout.findViewById(R.id.tv_zero);
                tvOne = linearLayout.findViewById(R.id.tv_one);
                tvTime = linearLayout.findViewById(R.id.tv_time);
                tvMessage = linearLayout.findViewById(R.id.tv_message);
                tvUserName = linearLayout.findViewById(R.id.tv_user_name);
                ivProfileImageBig = linearLayout.findViewById(R.id.iv_profile_image_big);
                ivProfileImageSmall = linearLayout.findViewById(R.id.iv_profile_image_small);
                ivTypeMessage = linearLayout.findViewById(R.id.iv_type_message);
                progressBar = null;
                tvZero.setTypeface(mFontGothamProBold);
                tvOne.setTypeface(mFontGothamProBold);
                tvTime.setTypeface(mFontGothamPro);
                tvUserName.setTypeface(mFontGothamProBold);
                linearLayout.setOnClickListener(this);
            } else {
                progressBar = linearLayout.findViewById(R.id.progress_bar);
                flRateButtons = null;
                tvZero = null;
                tvOne = null;
                tvTime = null;
                tvMessage = null;
                tvUserName = null;
                ivProfileImageBig = null;
                ivProfileImageSmall = null;
                ivTypeMessage = null;
            }

        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while the list is being updated, and such a tap is
            // dropped instead of reading an invalid index.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onSelectItem(mListNotes.get(position));
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than the two known codes falls back to the progress layout; both layouts
        // need a LinearLayout root for the cast below.
        int layoutId = R.layout.small_indeterminate_progress;
        switch (viewType) {
            case TYPE_CURRENT_DATA:
                layoutId = R.layout.list_item_notes;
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
        // Item fields are bound only for a non-null value; the footer sits at index size() and is
        // handled by the type check at the end.
        Note listValue = mListNotes.get(position);
        if (listValue != null) {
            holder.ivTypeMessage.setImageResource(listValue.isSent() ? R.drawable.ic_outbox_msg
                    : R.drawable.ic_inbox_msg);
            // The typeface is set in both branches because a recycled row keeps the style the
            // previous note gave it; empty or null text shows the italic placeholder message.
            if (TextUtils.isEmpty(listValue.getText())) {
                holder.tvMessage.setTypeface(mFontGothamProItalic);
                holder.tvMessage.setText(mEmptyMessage);
            } else {
                holder.tvMessage.setTypeface(mFontGothamPro);
                holder.tvMessage.setText(listValue.getText());
            }
            holder.tvTime.setText(DateUtils.getShortTimeForMessage(listValue.getTime()));

            // Human senders fall back to the person avatar and others to the company avatar, used
            // as both placeholder and error image.
            int noAvatarImage = listValue.getPerson().isHuman() ? R.drawable.icon_no_avatar : R.drawable.company_no_avatar;
            // A rate of -1 marks an unrated note, which shows the big avatar loaded from the icon
            // URL and hides the rate buttons. Any other rate shows the small avatar, which is just
            // the fallback image for anonymous notes.
            if (listValue.getRate() == -1) {
                holder.ivProfileImageBig.setVisibility(View.VISIBLE);
                holder.ivProfileImageSmall.setVisibility(View.GONE);
                Glide.with(holder.ivProfileImageBig.getContext())
                        .load(listValue.getPerson().getIconUrl())
                        .apply(RequestOptions.placeholderOf(noAvatarImage))
                        .apply(RequestOptions.errorOf(noAvatarImage))
                        .into(holder.ivProfileImageBig);
            } else {
                holder.ivProfileImageBig.setVisibility(View.GONE);
                holder.ivProfileImageSmall.setVisibility(View.VISIBLE);
                if (listValue.isAnon()) {
                    holder.ivProfileImageSmall.setImageResource(noAvatarImage);
                } else {
                    Glide.with(holder.ivProfileImageSmall.getContext())
                            .load(listValue.getPerson().getIconUrl())
                            .apply(RequestOptions.placeholderOf(noAvatarImage))
                            .apply(RequestOptions.errorOf(noAvatarImage))
                            .into(holder.ivProfileImageSmall);
                }
            }
            // Anonymous notes show the fixed anonymous-user name instead of the person's name.
            holder.tvUserName.setText(listValue.isAnon() ? mNameAnonymousUser : listValue.getPerson().getName());

            if (listValue.getRate() == -1) {
                holder.flRateButtons.setVisibility(View.GONE);
            } else {
                holder.flRateButtons.setVisibility(View.VISIBLE);
                // Only a rate of exactly 1 shows the "one" label; any other rate except -1, such
                // as 0, shows the "zero" label.
                if (listValue.getRate() == 1) {
                    holder.tvOne.setVisibility(View.VISIBLE);
                    holder.tvZero.setVisibility(View.GONE);
                } else {
                    holder.tvOne.setVisibility(View.GONE);
                    holder.tvZero.setVisibility(View.VISIBLE);
                }
            }
        }

        // The spinner is visible only while a next-page token exists; with an empty token the
        // footer row remains but shows nothing.
        if (getItemViewType(position) == TYPE_MORE_DATA) {
            holder.progressBar.setVisibility(TextUtils.isEmpty(mListNotes.getNextToken()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is added for the footer while more pages remain: 20 notes with the end not
        // reached give 21 rows, and position 20 is the footer.
        if (mListNotes != null) {
            if (mListNotes.isEndReached()) {
                return mListNotes.size();
            } else {
                return mListNotes.size() + 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last note, and only before the end is reached, is the
        // footer.
        if (!mListNotes.isEndReached() && position == mListNotes.size()) {
            return TYPE_MORE_DATA;
        } else {
            return TYPE_CURRENT_DATA;
        }
    }

    /**
     * Appends rather than replaces, so call clearNotes first to start over. The token and end flag
     * are overwritten with those of the given page before every row is redrawn.
     */
    public void setNotes(ListEntities<Note> listEntities) {
        for (int i = 0; i < listEntities.size(); i++) {
            mListNotes.add(listEntities.get(i));
        }
        mListNotes.setNextToken(listEntities.getNextToken());
        mListNotes.setIsEndReached(listEntities.isEndReached());
        notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it appear only after the
     * adapter is notified.
     */
    public ListEntities<Note> getNotes() {
        return mListNotes;
    }

    public void clearNotes() {
        mListNotes.clear();
        notifyDataSetChanged();
    }

    public void setListener(NotesAdapterListener listener) {
        mListener = listener;
    }
}
