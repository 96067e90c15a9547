/*
 * Binds a conversation's notes to a RecyclerView using four row layouts. Each note is classed as
 * incoming or outgoing by comparing its author's id with the current user's id, and as text-only
 * or text-with-image by whether it has an image URL. getItemViewType drives both the layout chosen
 * in onCreateViewHolder and what onBindViewHolder fills in. Incoming notes can be shown under a
 * shared anonymous name and avatar, and in a non-private chat the first row shows the
 * conversation's rate instead of an avatar. The adapter shares its note list, fonts and listener
 * with the inner ViewHolder, which forwards report and image taps to the listener together with
 * the note at the tapped position.
 */
package com.galvavia.zeroone.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.utils.DateUtils;
import com.galvavia.zeroone.views.CustomImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the notes of a conversation.
 */

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {

    private static final String TAG = NotesAdapter.class.getSimpleName();

    // Item types
    private final int TYPE_IN_MESSAGE_ONLY_TEXT = 1;
    private final int TYPE_OUT_MESSAGE_ONLY_TEXT = 2;
    private final int TYPE_IN_MESSAGE_TEXT_IMAGE = 3;
    private final int TYPE_OUT_MESSAGE_TEXT_IMAGE = 4;

    // Fonts
    private Typeface mFontGothamProBold;
    private Typeface mFontGothamPro;
    private Typeface mFontGothamProItalic;

    private List<Note> mListNotes;

    /**
     * Compared with each note author's id to tell outgoing notes from incoming ones; it must not
     * be null, since equals is called on it.
     */
    private String mCurrentUserId;

    /**
     * Only compared with 1: a value of 1 shows the "one" badge on the first row of a non-private
     * chat, and any other value shows the "zero" badge.
     */
    private int mRate;

    /**
     * Applies to incoming notes only; the current user's own notes always keep their real name.
     */
    private boolean isAnonymousMessage;

    private String mNameAnonymousUser;
    private String mEmptyMessage;

    // Is private chat
    private boolean isPrivateChat;

    private ConversationAdapterListener mListener;

    public ConversationAdapter(Context context, String currentUserId, int rate, boolean isAnonymousMessage, boolean isPrivateChat) {
        mCurrentUserId = currentUserId;
        mRate = rate;
        this.isAnonymousMessage = isAnonymousMessage;
        mNameAnonymousUser = context.getString(R.string.anonymous_user);
        mEmptyMessage = context.getString(R.string.empty_message);
        this.isPrivateChat = isPrivateChat;

        // Loaded once here and reused by every ViewHolder, rather than once per row.
        mFontGothamProBold = ResourcesCompat.getFont(context, R.font.gotham_pro_bold);
        mFontGothamPro = ResourcesCompat.getFont(context, R.font.gotham_pro_regular);
        mFontGothamProItalic = ResourcesCompat.getFont(context, R.font.gotham_pro_italic);

        mListNotes = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Stays 0 only for a view type outside the four constants, and getItemViewType never
        // returns one.
        int layoutItemId = 0;
        switch (viewType) {
            case TYPE_IN_MESSAGE_ONLY_TEXT:
                layoutItemId = R.layout.list_item_in_message_only_text;
                break;
            case TYPE_OUT_MESSAGE_ONLY_TEXT:
                layoutItemId = R.layout.list_item_out_message_only_text;
                break;
            case TYPE_IN_MESSAGE_TEXT_IMAGE:
                layoutItemId = R.layout.list_item_in_message_text_image;
                break;
            case TYPE_OUT_MESSAGE_TEXT_IMAGE:
                layoutItemId = R.layout.list_item_out_message_text_image;
                break;
        }
        view = LayoutInflater.from(parent.getContext()).inflate(layoutItemId, parent, false);

        // Each of the four row layouts must have a LinearLayout root, or this cast fails.
        return new ViewHolder((LinearLayout) view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Note note = mListNotes.get(position);

        // Check current message should be anonymous or not
        boolean isAnonymousCurrentMessage = false;
        // Example: with isAnonymousMessage true, a note from another user shows the anonymous name
        // and avatar, while the current user's own note keeps its real name.
        if ((getItemViewType(position) == TYPE_IN_MESSAGE_ONLY_TEXT
                || getItemViewType(position) == TYPE_IN_MESSAGE_TEXT_IMAGE)
                && isAnonymousMessage) {
            isAnonymousCurrentMessage = true;
        }

        // User name TextView
        String userName = isAnonymousCurrentMessage ? mNameAnonymousUser : note.getPerson().getName();
        holder.tvUserName.setText(userName);

        // Message TextView
        if (TextUtils.isEmpty(note.getText())) {
            // An empty or null text shows the empty-message placeholder in italics. The typeface
            // is set in both branches because a recycled holder keeps the previous row's font.
            holder.tvMessage.setTypeface(mFontGothamProItalic);
            holder.tvMessage.setText(mEmptyMessage);
        } else {
            holder.tvMessage.setTypeface(mFontGothamPro);
            holder.tvMessage.setText(note.getText());
        }

        // Time TextView
        holder.tvTime.setText(DateUtils.getShortTimeForMessagesThread(note.getTime()));

        // Report TextView (hidden for outgoing text-only notes)
        if (holder.tvReport != null) {
            // Only outgoing text-only rows hide the report button. The null check is needed
            // because not every row layout has one.
            holder.tvReport.setVisibility(getItemViewType(position) == TYPE_OUT_MESSAGE_ONLY_TEXT ? View.GONE : View.VISIBLE);
        }

        // Load image from URL with preview as thumbnail (only for notes with images)
        if (getItemViewType(position) == TYPE_IN_MESSAGE_TEXT_IMAGE
                || getItemViewType(position) == TYPE_OUT_MESSAGE_TEXT_IMAGE) {
            Context context = holder.ivPreviewImage.getContext();

            // Left null when the note has no preview URL; in that case no preview is requested and
            // only the full image loads.
            RequestBuilder<Drawable> requestBuilder = null;
            if (!TextUtils.isEmpty(note.getPreviewImageUrl())) {
                requestBuilder = Glide.with(context).load(note.getPreviewImageUrl());
            }

            Glide.with(context)
                    .load(note.getImageUrl())
                    .thumbnail(requestBuilder)
                    .into(holder.ivPreviewImage);
        }

        // Profile image of note posted person; the first message of a non-private chat shows the rate instead
        if (isPrivateChat || position != 0) {
            // Holders are reused across positions, so every branch sets the visibility of all
            // three views. A holder that showed the rate badge at position 0 must show the avatar
            // again when it is rebound to another position.
            holder.ivProfileImage.setVisibility(View.VISIBLE);
            holder.tvOne.setVisibility(View.GONE);
            holder.tvZero.setVisibility(View.GONE);

            // Example: for a non-anonymous note from a non-human person, company_no_avatar is
            // shown while loading and when the icon fails; for a human person, icon_no_avatar is
            // used.
            int placeholderId = R.drawable.icon_no_avatar;
            if (isAnonymousCurrentMessage) {
                // Anonymous rows never load the author's icon, so the real avatar is not shown.
                holder.ivProfileImage.setImageResource(R.drawable.icon_no_avatar);
            } else {
                if (!note.getPerson().isHuman()) {
                    placeholderId = R.drawable.company_no_avatar;
                }

                Glide.with(holder.ivProfileImage.getContext())
                        .load(note.getPerson().getIconUrl())
                        .apply(RequestOptions.placeholderOf(placeholderId))
                        .apply(RequestOptions.errorOf(placeholderId))
                        .into(holder.ivProfileImage);
            }

        } else {
            holder.ivProfileImage.setVisibility(View.GONE);
            if (mRate == 1) {
                holder.tvOne.setVisibility(View.VISIBLE);
                holder.tvZero.setVisibility(View.GONE);
            } else {
                holder.tvOne.setVisibility(View.GONE);
                holder.tvZero.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mListNotes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Called several times for each bind, and each call looks the note up again, so the
        // results only agree if the list does not change between calls.
        int itemType = TYPE_IN_MESSAGE_ONLY_TEXT;

        Note note = mListNotes.get(position);
        // Determine type of message
        if (mCurrentUserId.equals(note.getPerson().getId())) {
            if (TextUtils.isEmpty(note.getImageUrl())) {
                itemType = TYPE_OUT_MESSAGE_ONLY_TEXT;
            } else {
                itemType = TYPE_OUT_MESSAGE_TEXT_IMAGE;
            }
        } else {
            if (TextUtils.isEmpty(note.getImageUrl())) {
                itemType = TYPE_IN_MESSAGE_ONLY_TEXT;
            } else {
                itemType = TYPE_IN_MESSAGE_TEXT_IMAGE;
            }
        }

        return itemType;
    }

    /**
     * Set list notes and notify adapter about this
     * @param listNotes Import data
     */
    public void setNotes(List<Note> listNotes) {
        // Keeps the caller's list object itself rather than a copy, so later addNote calls append
        // to that same list, and outside changes to it show after the next notify.
        mListNotes = listNotes;
        notifyDataSetChanged();
    }

    /**
     * Add note to list of notes
     * @param note Note data
     */
    public void addNote(Note note) {
        mListNotes.add(note);
        // Rebinds every row, not just the one that was added.
        notifyDataSetChanged();
    }

    public void setListener(ConversationAdapterListener listener) {
        mListener = listener;
    }

    // Adapter's listener
    public interface ConversationAdapterListener {
        /**
         * Receives the message id of the note whose report button was tapped.
         */
        void onSendReport(String messageId);
        /**
         * Receives both URLs of the tapped note; previewImageUrl may be empty.
         */
        void onClickImage(String imageUrl, String previewImageUrl);
    }

    /**
     * RecyclerView holder
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // Views in list item holder
        final TextView tvZero;
        final TextView tvOne;
        final TextView tvTime;
        final TextView tvMessage;
        final TextView tvUserName;
        final ImageView ivProfileImage;
        // Report button
        final TextView tvReport;
        final CustomImageView ivPreviewImage;

        /**
         * Looks up every view that any layout might have. Views missing from a layout come back
         * null, which is why tvZero, tvOne, tvReport and ivPreviewImage are checked before use.
         * tvTime and tvUserName are used without a check, so all four layouts must contain them.
         */
        ViewHolder(LinearLayout itemView) {
            super(itemView);

            tvZero = (TextView) itemView.findViewById(R.id.tv_zero);
            tvOne = (TextView) itemView.findViewById(R.id.tv_one);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvMessage = (TextView) itemView.findViewById(R.id.tv_message);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
            ivProfileImage = (ImageView) itemView.findViewById(R.id.iv_profile_image);
            tvReport = (TextView) itemView.findViewById(R.id.tv_report);
            ivPreviewImage = (CustomImageView) itemView.findViewById(R.id.iv_preview_image);

            // Set fonts
            if (tvZero != null) {
                tvZero.setTypeface(mFontGothamProBold);
            }
            if (tvOne != null) {
                tvOne.setTypeface(mFontGothamProBold);
            }
            tvTime.setTypeface(mFontGothamPro);
            tvUserName.setTypeface(mFontGothamProBold);

            // Only holders whose layout has these views register as their click listener, so
            // onClick is only reached from them.
            if (tvReport != null) {
                tvReport.setTypeface(mFontGothamPro);
                // Set listeners
                tvReport.setOnClickListener(this);
            }
            if (ivPreviewImage != null) {
                // Set listeners
                ivPreviewImage.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION is returned while a row is being removed or just after the data was
            // reset. The tap is ignored then, and also when no listener is set.
            if (mListener == null || position == RecyclerView.NO_POSITION) return;

            Note note = mListNotes.get(position);

            // Notify listener
            if (view.getId() == R.id.tv_report) {
                mListener.onSendReport(note.getMessageId());
            } else if (view.getId() == R.id.iv_preview_image) {
                mListener.onClickImage(note.getImageUrl(), note.getPreviewImageUrl());
            }
        }
    }
}
