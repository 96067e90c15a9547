/*
 * Searches users by name and shows them in a four-column grid, 50 per page. searchUserByName
 * fetches a page through Api, then fetches ratings for those people and writes them into each
 * Person before handing the page to PersonsAdapter; scrolling to the end repeats the stored query
 * to load the next page. mOldSearchingRequest and isLoadingData are shared by the search, its
 * callbacks and the scroll listener, and decide whether a call starts a new search or continues
 * paging. Tapping a person opens the rating screen, an existing conversation, or a message dialog
 * whose send goes through clickOnSend for the person kept in mPerson.
 */
package com.galvavia.zeroone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.activities.MyNotesDetailsActivity;
import com.galvavia.zeroone.adapters.PersonsAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.UiUtils;

import java.util.HashMap;
import java.util.List;

public class SearchBuddiesFragment extends Fragment
        implements PersonsAdapter.BuddiesAdapterListener,
        MessageAttachmentFragment.MessageAttachmentFragmentListener {

    public static final String TAG = SearchBuddiesFragment.class.getSimpleName();

    /**
     * Column count of the grid; the item decoration also uses it to find each item's row and
     * column width.
     */
    private final int ITEMS_PER_ROW = 4;

    /**
     * A result with this code from AddRatingActivity triggers a ratings reload.
     */
    private final int REQUEST_CODE_ADD_RATING = 1;

    private RecyclerView rvSearchResult;
    private ProgressBar pbProgress;
    private TextView tvEmptySearchResult;

    private GridLayoutManager mGridLayoutManager;
    private PersonsAdapter mPersonsAdapter;

    private boolean isLoadingData = false;

    private Api mApi;
    /**
     * Person chosen in onSelectItem before the message dialog opens; clickOnSend sends to this
     * person.
     */
    private Person mPerson;

    /**
     * Text of the last accepted query: a call with the same text continues paging, a different
     * text starts a new search, and an empty value means no query is active.
     */
    private String mOldSearchingRequest = "";

    public SearchBuddiesFragment() {
    }

    public static SearchBuddiesFragment newInstance() {
        return new SearchBuddiesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_search_buddies, container, false);

        rvSearchResult = (RecyclerView) rootView.findViewById(R.id.rv_search_result);
        pbProgress = (ProgressBar) rootView.findViewById(R.id.pb_progress);
        tvEmptySearchResult = (TextView) rootView.findViewById(R.id.tv_empty_search_result);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGridLayoutManager = new GridLayoutManager(getActivity(), ITEMS_PER_ROW);
        rvSearchResult.setLayoutManager(mGridLayoutManager);

        mPersonsAdapter = new PersonsAdapter(getActivity());
        mPersonsAdapter.setListener(this);
        rvSearchResult.setAdapter(mPersonsAdapter);

        final int buddyItemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item);
        final int buddyItemMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_bottom_top_item_buddy);
        rvSearchResult.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Centres each item in its column: with a 1080 px wide list, 4 columns of 270 px
                // and 200 px items, the left offset is 270 / 2 - 200 / 2 = 35 px; integer division
                // rounds each half down.
                outRect.left = parent.getWidth() / ITEMS_PER_ROW / 2 - buddyItemWidth / 2;

                int position = parent.getChildLayoutPosition(view);

                if (position < ITEMS_PER_ROW) {
                    outRect.top = 0;
                }

                // Rows come from float division and ceil: 10 items give 3 rows, position 8 lands
                // in row ceil(9 / 4) = 3, the last row, and gets no bottom margin, while position
                // 7 is in row 2 and gets buddyItemMargin.
                double countOfRows = Math.ceil((float) parent.getAdapter().getItemCount() / ITEMS_PER_ROW);
                double currentRow = Math.ceil((float) (position + 1) / ITEMS_PER_ROW);

                if (currentRow == countOfRows) {
                    outRect.bottom = 0;
                } else {
                    outRect.bottom = buddyItemMargin;
                }
            }
        });
        rvSearchResult.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skipped while a request runs, so scrolling does not queue duplicate pages; when
                // the stored query is empty, reaching the end goes through the rejected-query
                // branch and clears the grid.
                if (!isLoadingData) {
                    int countOfVisibleItems = mGridLayoutManager.getChildCount();
                    int countOfItems = mGridLayoutManager.getItemCount();
                    int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

                    if ((countOfVisibleItems + firstVisibleItem) >= countOfItems) {
                        searchUserByName(mOldSearchingRequest);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a rating that was saved reloads ratings; a cancelled rating screen changes nothing.
        if (requestCode == REQUEST_CODE_ADD_RATING && resultCode == Activity.RESULT_OK) {
            reloadUsersRating();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ratings of the people already listed are refreshed each time the fragment starts.
        reloadUsersRating();
    }

    /**
     * Decides between a new search and the next page, then chains the user search and the ratings
     * fetch before updating the grid. Example: with "an" stored, "ann" is a new search with a null
     * token and a spinner; a second "ann" call continues from the adapter's next token unless the
     * end was reached.
     */
    public void searchUserByName(String name) {
        // Length is checked after trimming, but the untrimmed text is stored and sent. A rejected
        // query clears mOldSearchingRequest, so the next valid query is a new search.
        if (TextUtils.isEmpty(name) || name.trim().length() < 2) {
            mPersonsAdapter.clearPersons();
            mOldSearchingRequest = "";
            return;
        }

        final String userName = name;
        final boolean isNewSearching = !mOldSearchingRequest.equals(userName);
        ListEntities<Person> searchResult = mPersonsAdapter.getPersons();

        if (!isNewSearching && searchResult.isEndReached()) {
            return;
        }

        // Stored before the request; a failed new search puts the previous query back, so the
        // same text is searched anew and scrolling pages the results still shown.
        final String previousSearchingRequest = mOldSearchingRequest;
        mOldSearchingRequest = userName;

        String nextToken = null;

        if (!isNewSearching) {
            nextToken = searchResult.getNextToken();
        }

        // Cleared in both failure callbacks and after the ratings arrive while the fragment is
        // attached.
        isLoadingData = true;

        if (isNewSearching) {
            showProgressBar(true);
        }

        mApi.searchUsers(userName, 50, nextToken, new Api.ApiCallback<ListEntities<Person>>() {
            @Override
            public void onSuccess(final ListEntities<Person> persons) {
                // The page appears only after both requests succeed; if the ratings call fails,
                // the page is not shown and the next token is not stored.
                mApi.getPersonsRatings(persons.getList(), new Api.ApiCallback<HashMap<String, Integer>>() {
                    @Override
                    public void onSuccess(HashMap<String, Integer> result) {
                        // A search answered after the screen was left shows nothing.
                        if (!isAdded()) {
                            return;
                        }

                        for (Person person : persons.getList()) {
                            // People missing from the ratings map keep whatever rate they already
                            // carry.
                            if (result.containsKey(person.getId())) {
                                person.setRate(result.get(person.getId()));
                            }
                        }

                        if (isNewSearching) {
                            showProgressBar(false);
                        }

                        isLoadingData = false;

                        // An empty first page clears the grid and shows the message naming the
                        // query; an empty later page falls through to setPersons.
                        if (persons.isEmpty() && isNewSearching) {
                            mPersonsAdapter.clearPersons();

                            tvEmptySearchResult.setVisibility(View.VISIBLE);
                            tvEmptySearchResult.setText(getString(R.string.empty_search_result, userName));
                        } else {
                            if (isNewSearching) {
                                // Old results leave the adapter only now, after their replacement
                                // has arrived.
                                mPersonsAdapter.clearPersons();
                            }

                            mPersonsAdapter.setPersons(persons);

                            tvEmptySearchResult.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        if (isNewSearching) {
                            showProgressBar(false);
                            // Checked so that a newer query stored while this one was in flight is
                            // not overwritten.
                            if (userName.equals(mOldSearchingRequest)) {
                                mOldSearchingRequest = previousSearchingRequest;
                            }
                        }

                        isLoadingData = false;

                        Log.e(TAG, ex.getMessage(), ex);
                    }
                });
            }

            @Override
            public void onFailure(Exception ex) {
                if (isNewSearching) {
                    showProgressBar(false);
                    if (userName.equals(mOldSearchingRequest)) {
                        mOldSearchingRequest = previousSearchingRequest;
                    }
                }

                isLoadingData = false;

                Log.e(TAG, ex.getMessage(), ex);
            }
        });
    }

    @Override
    public void onSelectItem(Person selectedPerson) {
        // People who are not human, or whose rate permission is resolved, go to the rating screen;
        // for the rest, an existing conversation thread opens directly, otherwise the message
        // dialog asks for a first message.
        if (!selectedPerson.isHuman() || selectedPerson.isAllowRateResolved()) {
            Intent addRatingIntent = new Intent(getActivity(), AddRatingActivity.class);
            addRatingIntent.putExtra("person", selectedPerson);
            addRatingIntent.putExtra("isFriend", selectedPerson.getIsFriend());
            // Started for a result so onActivityResult can reload ratings after a save.
            startActivityForResult(addRatingIntent, REQUEST_CODE_ADD_RATING);
        } else {
            if (TextUtils.isEmpty(selectedPerson.getConversationThreadId())) {
                mPerson = selectedPerson;

                MessageAttachmentFragment dialog = MessageAttachmentFragment.newInstance();
                dialog.setListener(this);
                dialog.show(getFragmentManager(), MessageAttachmentFragment.TAG);
            } else {
                Intent intent = new Intent(getActivity(), MyNotesDetailsActivity.class);
                intent.putExtra("parent_message_id", selectedPerson.getConversationThreadId());
                intent.putExtra("recipient_id", selectedPerson.getId());
                startActivity(intent);
            }
        }
    }

    /**
     * Refreshes ratings for the people already in the adapter and redraws the whole grid; it
     * returns early before onActivityCreated has built the adapter, or when nothing is listed.
     */
    private void reloadUsersRating() {
        if (mPersonsAdapter == null) {
            return;
        }

        final List<Person> buddies = mPersonsAdapter.getPersons().getList();

        if (buddies == null || buddies.isEmpty()) {
            return;
        }

        mApi.getPersonsRatings(buddies, new Api.ApiCallback<HashMap<String, Integer>>() {
            @Override
            public void onSuccess(HashMap<String, Integer> result) {
                for (Person person : buddies) {
                    if (result.containsKey(person.getId())) {
                        person.setRate(result.get(person.getId()));
                    }
                }

                mPersonsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        });
    }

    /**
     * Hides the grid and the empty-result text during a new search; hiding the spinner shows the
     * grid again but leaves the empty text for the result handler to set.
     */
    private void showProgressBar(boolean isShow) {
        if (isShow) {
            rvSearchResult.setVisibility(View.GONE);
            pbProgress.setVisibility(View.VISIBLE);
            tvEmptySearchResult.setVisibility(View.GONE);
        } else {
            rvSearchResult.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void clickOnSend(String text, String url, String previewUrl) {
        // On success the returned message id becomes mPerson's conversation thread id, so a later
        // tap on that person opens the conversation instead of this dialog.
        mApi.sendPrivateMessage(mPerson.getId(), text, url, previewUrl, new Api.ApiCallback<Note>() {
            @Override
            public void onSuccess(Note note) {
                mPerson.setConversationThreadId(note.getMessageId());
            }

            @Override
            public void onFailure(Exception e) {
                // The toast needs an attached fragment for getActivity and getString; the error is
                // logged either way.
                if (isAdded()) {
                    UiUtils.showToast(getActivity(), getString(R.string.notification_sending_reply_fail),
                            Toast.LENGTH_LONG);
                }
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    @Override
    public void dismissMessageDialog() {

    }
}
