/*
 * Opens one message thread from its extras: the parent message id, an optional recipient id, a
 * rate that defaults to -1 and an anonymity flag. These values and the logged-in person's id
 * configure the ConversationAdapter. The thread's notes are loaded once in onCreate. The reply
 * button opens a ReplyMessageFragment. Its clickOnReply sends the text to one of two endpoints and
 * appends the returned note. Report and image taps come back from the adapter through its
 * listener.
 */
package com.galvavia.zeroone.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.adapters.ConversationAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.fragments.ReplyMessageFragment;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.galvavia.zeroone.utils.UiUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * The messages of one thread. A thread opened with a recipient id is a private chat, answered
 * with replyToMessage; any other is a rated note's thread, answered with sendMessageToThread.
 */
public class MyNotesDetailsActivity extends AppCompatActivity implements
        ReplyMessageFragment.ReplyMessageFragmentListener,
        ConversationAdapter.ConversationAdapterListener {

    public static final String TAG = MyNotesDetailsActivity.class.getSimpleName();

    private Api mApi;

    private String mParentMessageId;
    private String mRecipientId;
    private boolean isPrivateChat;

    private Toolbar toolbar;
    private ImageView ivBackground;
    private ImageView ivBack;
    private Button btnReply;

    private RecyclerView rvConversation;
    private ConversationAdapter mConversationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mParentMessageId = intent.getStringExtra("parent_message_id");
        mRecipientId = intent.getStringExtra("recipient_id");
        // Example: a null or empty "recipient_id" gives false, so replies go to
        // sendMessageToThread; any non-empty id gives true.
        isPrivateChat = !TextUtils.isEmpty(mRecipientId);
        // Defaults to -1 when the extra is absent; MyNotesActivity leaves it out for private
        // chats.
        int rate = intent.getIntExtra("message_rate", -1);
        boolean isAnon = intent.getBooleanExtra("is_anon_message", false);

        setContentView(R.layout.activity_my_notes_details);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivBackground.setImageDrawable(PictureUtils.getImageForActionBar(this, R.drawable.splash));

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rvConversation = (RecyclerView) findViewById(R.id.rv_conversation);
        rvConversation.setLayoutManager(new LinearLayoutManager(this));

        // Reads the person id from the saved account, so this screen expects login to have stored
        // an account with its Person.
        mConversationAdapter = new ConversationAdapter(this, PreferencesUtils.getAccount().getPerson().getId(),
                rate, isAnon, isPrivateChat);
        mConversationAdapter.setListener(this);
        rvConversation.setAdapter(mConversationAdapter);

        btnReply = (Button) findViewById(R.id.btn_reply);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment is created for each tap. The listener is set before show so that
                // clickOnReply reaches this activity.
                ReplyMessageFragment replyMessageFragment = ReplyMessageFragment.newInstance();
                replyMessageFragment.setListener(MyNotesDetailsActivity.this);
                replyMessageFragment.show(getSupportFragmentManager(), ReplyMessageFragment.TAG);
            }
        });

        mApi = Api.getInstance();
        // Loaded only here, not on each start; later replies are added to the adapter locally.
        mApi.getNotesInThread(mParentMessageId, new Api.ApiCallback<List<Note>>() {
            @Override
            public void onSuccess(List<Note> notes) {
                mConversationAdapter.setNotes(notes);
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        });
    }

    @Override
    public void clickOnReply(String text) {
        Api.ApiCallback<Note> callback = new Api.ApiCallback<Note>() {
            @Override
            public void onSuccess(Note note) {
                // The note the server returns is appended, so the thread is not fetched again
                // after a reply.
                mConversationAdapter.addNote(note);
                UiUtils.showToast(MyNotesDetailsActivity.this, getString(R.string.notification_sending_reply_done), Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Exception exception) {
                UiUtils.showToast(MyNotesDetailsActivity.this, getString(R.string.notification_sending_reply_fail), Toast.LENGTH_LONG);
                Log.e(TAG, exception.getMessage(), exception);
            }
        };
        // The same callback serves both endpoints. Only the private chat call also needs the
        // recipient id.
        if (isPrivateChat) {
            mApi.replyToMessage(mParentMessageId, text, mRecipientId, callback);
        } else {
            mApi.sendMessageToThread(mParentMessageId, text, callback);
        }
    }

    @Override
    public void onSendReport(String messageId) {
        // The returned JSON is not read; success and failure only differ in the toast shown.
        mApi.reportAboutImproperMessage(messageId, new Api.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                UiUtils.showToast(MyNotesDetailsActivity.this, getString(R.string.notification_sending_report_done), Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Exception exception) {
                UiUtils.showToast(MyNotesDetailsActivity.this, getString(R.string.notification_sending_report_fail), Toast.LENGTH_LONG);
                Log.e(TAG, exception.getMessage(), exception);
            }
        });
    }

    @Override
    public void onClickImage(String imageUrl, String previewImageUrl) {
        // The full image in a full-screen dialog; Back closes it.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        dialog.setContentView(imageView);
        // Glide.with(this) ties the image load to this activity's lifecycle; the load starts
        // before the dialog is shown.
        Glide.with(this).load(imageUrl).into(imageView);
        dialog.show();
    }
}
