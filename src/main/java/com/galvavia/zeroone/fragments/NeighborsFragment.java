/*
 * Shows a four-column grid of people met nearby over Bluetooth LE, followed by places detected
 * around the device, each with a rating. onStart binds BleService. Once it connects, and only
 * while setUserVisible(true) is in effect, a scan runs whose callback resolves met neighbors into
 * Person objects through Api.expandNeighbors, fetches their ratings and rebuilds the grid.
 * Separately, getPlaces asks the Places API for the current place, converts the results on a
 * background thread, registers them with Api.createPlaces and stores them in mPlaces.
 * refreshAdapter merges mNeighbors and mPlaces into one list, and a rating added on the rating
 * screen triggers a refetch of both sets of ratings.
 */
package com.galvavia.zeroone.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.adapters.PersonsAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.NeighborMet;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.models.Place;
import com.galvavia.zeroone.services.BleService;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class NeighborsFragment extends Fragment implements PersonsAdapter.BuddiesAdapterListener {
    public static final String TAG = NeighborsFragment.class.getSimpleName();

    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    // количество элементов на строку
    private final int ITEMS_PER_ROW = 4;
    // Код запроса на добавление рейтинга соседу
    private final int REQUEST_CODE_ADD_RATING = 2;

    /**
     * Bound service instance, null until onServiceConnected; every scan start or stop outside that
     * callback checks it first.
     */
    private BleService mService;
    /**
     * Set only by setUserVisible; onServiceConnected reads it so that a connection arriving while
     * the page is hidden does not start scanning.
     */
    private boolean isVisibleToUser = false;

    private ServiceConnection mBleServiceConnection;
    private BleService.NeighborsLookupCallback mNeighborsLookupCallback;

    /**
     * Current neighbors, replaced as a whole on each successful expandNeighbors; refreshAdapter
     * puts them first in the grid.
     */
    private ArrayList<Person> mNeighbors = new ArrayList<>();
    /**
     * Places from the last successful createPlaces call, appended after the neighbors by
     * refreshAdapter.
     */
    private ArrayList<Place> mPlaces = new ArrayList<>();

    private RecyclerView rvNeighbors;
    private PersonsAdapter mNeighborsAdapter;
    private ProgressBar pbProgress;

    /**
     * True from the start of a place detection until its createPlaces call succeeds or fails, or
     * until it finds no places; getPlaces returns at once while it is set, so detections never
     * overlap.
     */
    private boolean isLoadingData = false;

    // API сервис
    private Api mApi;

    public NeighborsFragment() {
    }

    public static NeighborsFragment newInstance() {
        return new NeighborsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neighbors, container, false);

        rvNeighbors = (RecyclerView) view.findViewById(R.id.rv_neighbors);
        pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), ITEMS_PER_ROW);
        rvNeighbors.setLayoutManager(gridLayoutManager);

        mNeighborsAdapter = new PersonsAdapter(getActivity());
        rvNeighbors.setAdapter(mNeighborsAdapter);
        mNeighborsAdapter.setListener(this);

        // The item width and vertical margin are read once here and captured by the decoration
        // below.
        final int buddyItemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item);
        final int buddyItemMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_bottom_top_item_buddy);

        // Отрисовка элементов списка
        rvNeighbors.addItemDecoration(new RecyclerView.ItemDecoration() {
            // The left offset centres each item in its column: with a 1080 px wide list and 200 px
            // items, 1080 / 4 / 2 - 200 / 2 = 135 - 100 = 35 px. The divisions are integer
            // divisions, so fractions are dropped.
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // левый отступ, чтобы элементы равномерно заполняли строку
                outRect.left = parent.getWidth() / ITEMS_PER_ROW / 2 - buddyItemWidth / 2;
                int itemPosition = parent.getChildLayoutPosition(view);
                // верхний отступ для первой строки
                if (itemPosition < ITEMS_PER_ROW) {
                    // Positions 0 to 3 form the first row, which gets no top offset.
                    outRect.top = 0;
                }
                // нижний отступ
                double itemsRowsCount = Math.ceil(parent.getAdapter().getItemCount() / (float) ITEMS_PER_ROW);
                // An item is in the last row when its 1-based row number equals the row count.
                // With 10 items there are ceil(10 / 4) = 3 rows, so position 8 gives ceil(9 / 4) =
                // 3 and gets no bottom offset, while position 7 gives ceil(8 / 4) = 2 and gets
                // buddyItemMargin.
                if (Math.ceil((itemPosition + 1) / (float) ITEMS_PER_ROW) == itemsRowsCount) {
                    // то же самое, что и с верхом, нижний отступ для последней строки
                    outRect.bottom = 0;
                } else {
                    outRect.bottom = buddyItemMargin;
                }
            }
        });

        // колбэк поиска соседей и подключение к сервису
        mNeighborsLookupCallback = new BleService.NeighborsLookupCallback() {
            @Override
            public void onUpdate(TreeSet<NeighborMet> neighborsMet) {
                // An empty scan result returns early, so the grid keeps the last known neighbors
                // instead of being cleared.
                if (neighborsMet.isEmpty()) {
                    return;
                }

                // The neighbor list is replaced as soon as expandNeighbors succeeds, but the grid
                // is rebuilt only inside updatePeopleRatings, so new people appear once their
                // ratings arrive.
                mApi.expandNeighbors(neighborsMet, new Api.ApiCallback<List<Person>>() {
                    @Override
                    public void onSuccess(List<Person> neighbors) {
                        // обновляем список текущих соседей
                        mNeighbors.clear();
                        mNeighbors.addAll(neighbors);

                        updatePeopleRatings();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            }
        };

        mBleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes the binder handed back by BleService is its BleServiceBinder.
                BleService.BleServiceBinder binder = (BleService.BleServiceBinder) service;
                mService = binder.getInstance();

                // If the page is hidden when the connection arrives, setUserVisible(true) starts
                // the scan later instead.
                if (isVisibleToUser) {
                    mService.startNeighborsLookup(ScanSettings.SCAN_MODE_BALANCED, 2000, mNeighborsLookupCallback);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // BIND_AUTO_CREATE creates the service if needed; each bind here is paired with the
            // unbind in onStop.
            getActivity().bindService(new Intent(getActivity(), BleService.class), mBleServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // загружаем места рядом
        getPlaces(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            getActivity().unbindService(mBleServiceConnection);
        }

        // mService still holds the last instance that connected, so the lookup started on it is
        // stopped here; if the service never connected, nothing is stopped.
        if (mService != null) {
            mService.stopNeighborsLookup(mNeighborsLookupCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A rating may concern a person or a place, so both sets of ratings are refetched; each
        // call rebuilds the adapter on its own success.
        if (requestCode == REQUEST_CODE_ADD_RATING && resultCode == Activity.RESULT_OK) {
            // обновляем рейтинг
            updatePeopleRatings();
            updatePlacesRatings();
        }
    }

    // переходим на экран добавления рейтинга
    @Override
    public void onSelectItem(Person person) {
        // A human item opens only once isAllowRateResolved is true; place items, built with
        // isHuman false in refreshAdapter, always pass.
        if (person.isHuman() && !person.isAllowRateResolved()) {
            return;
        }

        Intent intent = new Intent(getActivity(), AddRatingActivity.class);
        intent.putExtra("person", person);
        intent.putExtra("isFriend", person.getIsFriend());
        // The result returns to onActivityResult under REQUEST_CODE_ADD_RATING.
        startActivityForResult(intent, REQUEST_CODE_ADD_RATING);
    }

    // переключение прогресса
    private void showProgress(boolean enable) {
        // The grid and the spinner are shown exclusively: one is GONE whenever the other is
        // VISIBLE.
        if (enable) {
            rvNeighbors.setVisibility(View.GONE);
            pbProgress.setVisibility(View.VISIBLE);
        } else {
            rvNeighbors.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.GONE);
        }
    }

    private void updatePeopleRatings() {
        // Ratings come back as a map from id to rate. People missing from the map keep their
        // previous rate, and a failure only logs, leaving the grid unchanged.
        mApi.getPersonsRatings(mNeighbors, new Api.ApiCallback<HashMap<String, Integer>>() {
            @Override
            public void onSuccess(HashMap<String, Integer> ratings) {
                for (Person person : mNeighbors) {
                    if (ratings.containsKey(person.getId())) {
                        person.setRate(ratings.get(person.getId()));
                    }
                }

                refreshAdapter();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    private void updatePlacesRatings() {
        // Same lookup as for people, keyed by the server id that createPlaces assigned to each
        // place.
        mApi.getPlacesRatings(mPlaces, new Api.ApiCallback<HashMap<String, Integer>>() {
            @Override
            public void onSuccess(HashMap<String, Integer> ratings) {
                for (Place place : mPlaces) {
                    if (ratings.containsKey(place.getId())) {
                        place.setRate(ratings.get(place.getId()));
                    }
                }

                refreshAdapter();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    // обновление адаптера
    private void refreshAdapter() {
        // People come first, then places wrapped as non-human Person entries; for example, 3
        // neighbors and 2 places give 5 items, which is also the initial capacity.
        ArrayList<Person> pplAndLocs = new ArrayList<>(mNeighbors.size() + mPlaces.size());
        pplAndLocs.addAll(mNeighbors);

        for (Place place : mPlaces) {
            // The wrapper carries the place's server id, its name, its address as the description,
            // and its rate.
            Person person = new Person();
            person.setId(place.getId());
            person.setName(place.getName());
            person.setDescription(place.getAddress());
            person.setRate(place.getRate());
            person.setIsHuman(false);

            pplAndLocs.add(person);
        }

        // The adapter receives a fresh list each time, so later changes to mNeighbors or mPlaces
        // show only after the next call.
        mNeighborsAdapter.setPersons(pplAndLocs);
    }

    // получаем текущую локацию
    private void getPlaces(boolean showProgress) {
        // Without fine location permission the call only asks for it, through a rationale dialog
        // when the platform says one should be shown, and returns without loading places.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                UiUtils.showSimpleDialog(getActivity(), getString(R.string.information),
                        getString(R.string.location_permission_explanation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
            return;
        }

        // Skips the call while a previous detection is still running.
        if (isLoadingData) {
            return;
        }

        isLoadingData = true;
        // The spinner appears only when requested; with false the grid stays visible.
        showProgress(showProgress);

        // The host activity must be MainActivity, whose GoogleApiClient is used for the query.
        GoogleApiClient googleApiClient = ((MainActivity) getActivity()).getGoogleApiClient();

        @SuppressWarnings("MissingPermission")
        PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(googleApiClient, null);

        result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
            @Override
            public void onResult(final PlaceLikelihoodBuffer likelyPlaces) {
                // The buffer is converted off the main thread, which is why the empty branch below
                // switches back with runOnUiThread before touching views.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Keyed by the provider's place id, so duplicates collapse into one entry
                        // and the server reply can be matched back to the objects that were sent.
                        final HashMap<String, Place> places = new HashMap<>(likelyPlaces.getCount());

                        for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                            com.google.android.gms.location.places.Place placeApi = placeLikelihood.getPlace();

                            Place place = new Place();
                            place.setPlaceProviderId(1);
                            place.setProviderPlaceId(placeApi.getId());
                            place.setLangCode(placeApi.getLocale().getISO3Language());
                            place.setLatitude(placeApi.getLatLng().latitude);
                            place.setLongitude(placeApi.getLatLng().longitude);
                            place.setPhoneNumber(placeApi.getPhoneNumber() != null ? placeApi.getPhoneNumber().toString() : null);
                            place.setWebsiteUri(placeApi.getWebsiteUri() != null ? placeApi.getWebsiteUri().toString() : null);
                            place.setPriceLevel(placeApi.getPriceLevel());
                            place.setName(placeApi.getName() != null ? placeApi.getName().toString() : null);
                            place.setAddress(placeApi.getAddress() != null ? placeApi.getAddress().toString() : null);

                            // The list of place type codes is copied into a plain int array.
                            int[] placeTypeIds = new int[placeApi.getPlaceTypes().size()];
                            for (int i = 0; i < placeApi.getPlaceTypes().size(); ++i) {
                                placeTypeIds[i] = placeApi.getPlaceTypes().get(i);
                            }
                            place.setPlaceTypeIds(placeTypeIds);

                            places.put(place.getProviderPlaceId(), place);
                        }
                        // If no places are detected, nothing is sent and mPlaces stays as it was.
                        if (places.size() > 0) {
                            ArrayList<Place> placesArrayList = new ArrayList<Place>(places.values());
                            mApi.createPlaces(placesArrayList, new Api.ApiCallback<List<Place>>() {
                                @Override
                                public void onSuccess(List<Place> placesResponse) {

                                    for (Place placeResponse : placesResponse) {
                                        // Each returned place must carry the provider id of one
                                        // that was sent; the server's id and rate are written into
                                        // that same object.
                                        Place place = places.get(placeResponse.getProviderPlaceId());
                                        place.setId(placeResponse.getId());
                                        place.setRate(placeResponse.getRate());
                                    }

                                    // mPlaces is replaced only after every id is known, since
                                    // refreshAdapter uses those ids as item ids.
                                    mPlaces.clear();
                                    mPlaces.addAll(places.values());


                                    refreshAdapter();
                                    showProgress(false);
                                    isLoadingData = false;
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    showProgress(false);
                                    isLoadingData = false;
                                }
                            });
                        } else {
                            // Only the progress state and the loading flag change here.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    isLoadingData = false;
                                }
                            });
                        }
                        // The buffer is released once every entry has been copied into Place
                        // objects, after the createPlaces request has been issued.
                        likelyPlaces.release();
                    }
                });
            }
        });
    }

    /**
     * Called by the host to report whether this page is on screen. Showing it refreshes people
     * ratings and places without a spinner and starts the scan; hiding it stops the scan. Before
     * the service connects, only the flag is stored, and onServiceConnected acts on it.
     */
    public void setUserVisible(boolean visible) {
        isVisibleToUser = visible;

        // обновление рейтинга и мест рядом
        if (visible) {
            updatePeopleRatings();
            getPlaces(false);
        }

        if (mService != null) {
            if (visible) {
                mService.startNeighborsLookup(ScanSettings.SCAN_MODE_BALANCED, 2000, mNeighborsLookupCallback);
            } else {
                mService.stopNeighborsLookup(mNeighborsLookupCallback);
            }
        }
    }

    /**
     * Refetches ratings for the adapter's current items, updates them in place and redraws,
     * without rebuilding the list from mNeighbors and mPlaces. It returns early if
     * onActivityCreated has not yet created the adapter, or if the grid is empty.
     */
    public void reloadNeighborsRating() {
        if (mNeighborsAdapter == null) {
            return;
        }

        final List<Person> buddies = mNeighborsAdapter.getPersons().getList();
        if (buddies.isEmpty()) {
            return;
        }

        mApi.getPersonsRatings(buddies, new Api.ApiCallback<HashMap<String, Integer>>() {
            @Override
            public void onSuccess(HashMap<String, Integer> ratings) {
                for (Person person : buddies) {
                    if (ratings.containsKey(person.getId())) {
                        person.setRate(ratings.get(person.getId()));
                    }
                }

                mNeighborsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }
}
