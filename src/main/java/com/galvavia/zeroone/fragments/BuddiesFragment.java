/*
 * Shows the user's friends in a four-column grid with their ratings, and sends a tap either to a
 * private-message flow or to a rating screen. A load runs two chained requests, friends and then
 * their ratings, and isLoadingData makes any overlapping load return at once. Each way the load
 * can end clears that flag and hides the progress bar. After a rating is added,
 * reloadPeopleRatings refreshes only the ratings of the people already shown. The message flow
 * keeps the tapped person in mPerson until the attachment dialog calls clickOnSend.
 */
package com.galvavia.zeroone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.activities.MyNotesDetailsActivity;
import com.galvavia.zeroone.adapters.PersonsAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.UiUtils;

import java.util.HashMap;
import java.util.List;

public class BuddiesFragment extends Fragment implements
        PersonsAdapter.BuddiesAdapterListener,
        MessageAttachmentFragment.MessageAttachmentFragmentListener {

    public static final String TAG = "BuddiesFragment";

    /**
     * Grid span count; the item decoration uses the same value to work out cell width and rows.
     */
    private final int ITEMS_PER_ROW = 4;

    private final int REQUEST_CODE_ADD_RATING = 1;

    private RecyclerView rvBuddies;
    private PersonsAdapter mPersonsAdapter;
    /**
     * Set by getUsers and cleared only when the chained requests finish or fail; while it is set,
     * further getUsers calls return at once.
     */
    private boolean isLoadingData = false;

    private Api mApi;
    /**
     * Person whose message dialog is open, read by clickOnSend.
     */
    private Person mPerson;
    private ProgressBar pbProgress;

    public static BuddiesFragment newInstance() {
        return new BuddiesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = Api.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buddies, container, false);

        rvBuddies = (RecyclerView) view.findViewById(R.id.rv_buddies);
        pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), ITEMS_PER_ROW);
        rvBuddies.setLayoutManager(gridLayoutManager);

        mPersonsAdapter = new PersonsAdapter(getActivity());
        mPersonsAdapter.setListener(this);

        rvBuddies.setAdapter(mPersonsAdapter);

        final int buddyItemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item);
        final int buddyItemMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_bottom_top_item_buddy);
        // Centers each item in its grid cell; the last row gets no bottom margin
        rvBuddies.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The left inset centers a fixed-width item in its cell. Example: a 1080 px grid
                // gives 270 px cells, and with a 200 px item left = 135 - 100 = 35.
                outRect.left = ((parent.getWidth() / ITEMS_PER_ROW) / 2) - (buddyItemWidth / 2);

                int pos = parent.getChildLayoutPosition(view);
                if (pos < ITEMS_PER_ROW) {
                    outRect.top = 0;
                }

                int count = parent.getAdapter().getItemCount();
                // Rows are counted with ceiling division. Example: 10 items give ceil(10/4) = 3
                // rows. Position 8 is in row ceil(9/4) = 3, the last, so its bottom is 0; position
                // 7 is in row 2 and gets the margin.
                double rowCount = Math.ceil((float) count / ITEMS_PER_ROW);

                int currentRow = (int) Math.ceil((float) (pos + 1) / ITEMS_PER_ROW);

                if (currentRow == rowCount) {
                    outRect.bottom = 0;
                } else {
                    outRect.bottom = buddyItemMargin;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the screen reloads friends with the progress bar
        // shown; a load already in flight turns this call into a no-op.
        getUsers(true);
    }

    private void getUsers(final boolean withProgress) {
        if (isLoadingData) {
            return;
        }

        isLoadingData = true;
        showProgress(withProgress);

        mApi.getFriends(new Api.ApiCallback<List<Person>>() {
            @Override
            public void onSuccess(List<Person> persons) {
                // isLoadingData stays set here; updatePeopleRatings clears it when ratings arrive
                // or fail.
                updatePeopleRatings(persons);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);

                showProgress(false);
                isLoadingData = false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ADD_RATING
                && resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK from the rating screen triggers a refresh; any other result leaves
            // ratings as they are.
            reloadPeopleRatings();
        }
    }

    @Override
    public void onSelectItem(final Person person) {
        // People for whom isHuman is true and isAllowRateResolved is false go to messaging. With
        // no conversation thread yet, the attachment dialog opens; otherwise the existing thread
        // opens. Everyone else gets the rating screen, started for a result.
        if (person.isHuman()
                && !person.isAllowRateResolved()) {

            if (TextUtils.isEmpty(person.getConversationThreadId())) {
                // Kept for clickOnSend, which sends the message to this person.
                mPerson = person;

                MessageAttachmentFragment dialog = MessageAttachmentFragment.newInstance();
                dialog.setListener(this);
                dialog.show(getFragmentManager(), MessageAttachmentFragment.TAG);
            } else {
                Intent intent = new Intent(getActivity(), MyNotesDetailsActivity.class);
                intent.putExtra("parent_message_id", person.getConversationThreadId());
                intent.putExtra("recipient_id", person.getId());
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getActivity(), AddRatingActivity.class);
            intent.putExtra("person", person);
            intent.putExtra("isFriend", person.getIsFriend());
            startActivityForResult(intent, REQUEST_CODE_ADD_RATING);
        }
    }

    /**
     * true swaps the grid for the progress bar; false shows the grid again.
     */
    private void showProgress(boolean withProgress) {
        if (withProgress) {
            rvBuddies.setVisibility(View.GONE);
            pbProgress.setVisibility(View.VISIBLE);
        } else {
            rvBuddies.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes when the fragment becomes visible, passing false so the grid stays on screen while
     * data reloads.
     */
    public void setUserVisible(boolean isVisible) {
        if (isVisible) {
            getUsers(false);
        }
    }

    private void updatePeopleRatings(final List<Person> persons) {
        // With no friends, no ratings request is made and the adapter is emptied.
        if (persons.isEmpty()) {
            isLoadingData = false;
            showProgress(false);
            mPersonsAdapter.setPersons(persons);

            return;
        }

        // The ratings map is keyed by person id. Anyone missing from it gets rate -1 before the
        // whole list goes to the adapter.
        mApi.getPersonsRatings(persons, new Api.ApiCallback<HashMap<String, Integer>>() {
            @Override
            public void onSuccess(HashMap<String, Integer> ratings) {
                for (Person person : persons) {
                    if (ratings.containsKey(person.getId())) {
                        person.setRate(ratings.get(person.getId()));
                    } else {
                        person.setRate(-1);
                    }
                }

                isLoadingData = false;

                showProgress(false);

                mPersonsAdapter.setPersons(persons);
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the adapter keeps its previous list, and only the flag and progress
                // bar are reset.
                Log.e(TAG, e.getMessage(), e);

                isLoadingData = false;

                showProgress(false);

            }
        });
    }

    /**
     * Fetches ratings again for the people already in the adapter without reloading friends.
     * Unlike updatePeopleRatings, people missing from the map keep their current rate, and a
     * failure is only logged. Returns early if the adapter does not exist yet or holds nobody.
     */
    public void reloadPeopleRatings() {
        if (mPersonsAdapter == null) {
            return;
        }

        final List<Person> persons = mPersonsAdapter.getPersons().getList();
        if (persons.isEmpty()) {
            return;
        }

        mApi.getPersonsRatings(persons, new Api.ApiCallback<HashMap<String, Integer>>() {
            @Override
            public void onSuccess(HashMap<String, Integer> ratings) {
                for (Person person : persons) {
                    if (ratings.containsKey(person.getId())) {
                        person.setRate(ratings.get(person.getId()));
                    }
                }

                mPersonsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    @Override
    public void clickOnSend(String text, String url, String previewUrl) {
        mApi.sendPrivateMessage(mPerson.getId(), text, url, previewUrl, new Api.ApiCallback<Note>() {
            @Override
            public void onSuccess(Note note) {
                // Storing the new thread id means the next tap on this person opens the thread
                // instead of the attachment dialog.
                mPerson.setConversationThreadId(note.getMessageId());
            }

            @Override
            public void onFailure(Exception e) {
                // The reply may arrive after the fragment is detached, so getString and the
                // activity are used only while it is added.
                if (isAdded()) {
                    UiUtils.showToast(getActivity(), getString(R.string.notification_sending_reply_fail), Toast.LENGTH_LONG);
                }
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    @Override
    public void dismissMessageDialog() {

    }
}
