package com.galvavia.zeroone.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.adapters.NotesAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;

/**
 * The current person's notes as a paged list that loads more on scroll. It starts over on every
 * start and whenever a new message is announced while it is shown. A tap opens the note's thread.
 */
public class MyNotesActivity extends AppCompatActivity implements NotesAdapter.NotesAdapterListener {

    public static final String TAG = MyNotesActivity.class.getSimpleName();

    private Api mApi;

    private boolean isLoadingData = false;

    private Toolbar toolbar;
    private ImageView ivBackground;
    private ImageView ivBack;

    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView rvNotes;
    private NotesAdapter mNotesAdapter;

    private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNotes(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_notes);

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

        mLinearLayoutManager = new LinearLayoutManager(this);

        rvNotes = (RecyclerView) findViewById(R.id.rv_notes);
        rvNotes.setLayoutManager(mLinearLayoutManager);

        mNotesAdapter = new NotesAdapter(this);
        mNotesAdapter.setListener(this);
        rvNotes.setAdapter(mNotesAdapter);

        rvNotes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page once the last row is on screen, unless a page is on its way.
                if (!isLoadingData) {
                    int visibleItemCount = mLinearLayoutManager.getChildCount();
                    int allItemsCount = mLinearLayoutManager.getItemCount();
                    int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                    if (visibleItemCount + firstVisiblePosition >= allItemsCount) {
                        loadNotes(false);
                    }
                }
            }
        });

        mApi = Api.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewMessageReceiver,
                new IntentFilter("notification_new_message"));
        loadNotes(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMessageReceiver);
    }

    /**
     * With refresh set, clears the list and requests the first page. Otherwise requests the next
     * page with the stored token, and does nothing once the end is reached.
     */
    private void loadNotes(boolean refresh) {
        ListEntities<Note> notes = mNotesAdapter.getNotes();
        if (refresh || !notes.isEndReached()) {
            String nextToken = null;
            if (refresh) {
                mNotesAdapter.clearNotes();
            } else {
                nextToken = notes.getNextToken();
            }
            isLoadingData = true;
            mApi.getNotes(10, nextToken, new Api.ApiCallback<ListEntities<Note>>() {
                @Override
                public void onSuccess(ListEntities<Note> notes) {
                    isLoadingData = false;
                    mNotesAdapter.setNotes(notes);
                }

                @Override
                public void onFailure(Exception exc) {
                    isLoadingData = false;
                    Log.e(TAG, exc.getMessage(), exc);
                }
            });
        }
    }

    @Override
    public void onSelectItem(Note note) {
        // The same extras the push service gives the thread screen: a private chat (rate -1) gets
        // the other person's id, a rated note its rate and anonymity.
        Intent intent = new Intent(this, MyNotesDetailsActivity.class);
        intent.putExtra("parent_message_id", note.getMessageId());
        if (note.getRate() == -1) {
            intent.putExtra("recipient_id", note.getPerson().getId());
        } else {
            intent.putExtra("message_rate", note.getRate());
            intent.putExtra("is_anon_message", note.isAnon());
        }
        startActivity(intent);
    }
}
