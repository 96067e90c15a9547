/*
 * Shows partner promotions for the places the device is currently at. When the fragment starts or
 * becomes visible, getPlaces checks the fine-location permission and asks Google Places for likely
 * current places. It converts them to Place models on a background thread and posts them back to
 * the UI thread, where they replace mListPlaces and start a new promo search. loadPromo pages
 * offers through Api ten at a time, keeps only those whose window contains the current minute of
 * the day, and hands them to PromoAdapter; scrolling to the end fetches the next page. The
 * isLoadingData flag, shared by the scroll listener and the API callbacks, lets only one request
 * run at a time.
 */
package com.galvavia.zeroone.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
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
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.activities.PartnerOfferDetailsActivity;
import com.galvavia.zeroone.adapters.PromoAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.PartnerOffer;
import com.galvavia.zeroone.models.Place;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Receives taps on offers from PromoAdapter through onSelectItem.
 */
public class PromoFragment extends Fragment implements PromoAdapter.PromoAdapterListener {

    public static final String TAG = PromoFragment.class.getSimpleName();

    /**
     * Request code sent with the location permission request; since the request goes through the
     * host activity, the answer arrives in the activity's onRequestPermissionsResult rather than
     * in this fragment.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private RecyclerView rvPromo;
    private LinearLayoutManager mLinearLayoutManager;
    private PromoAdapter mPromoAdapter;
    /**
     * Places from the last location lookup; loadPromo does nothing while this is empty, so no
     * offers are requested before a lookup has found at least one place.
     */
    private List<Place> mListPlaces;
    private ProgressBar pbProgress;

    private Api mApi;
    /**
     * Taken from MainActivity in onAttach; stays null when the host is any other activity.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onCreate on the main thread, so runnables posted from the background place
     * conversion run on the UI thread, where views and mListPlaces are touched.
     */
    private Handler mUiHandler;

    private boolean isLoadingData = false;

    public PromoFragment() {
    }

    public static PromoFragment newInstance() {
        return new PromoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance();
        mListPlaces = new ArrayList<>();
        mUiHandler = new Handler();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mGoogleApiClient = mainActivity.getGoogleApiClient();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promo, container, false);

        rvPromo = (RecyclerView) rootView.findViewById(R.id.rv_promo);
        pbProgress = (ProgressBar) rootView.findViewById(R.id.pb_progress);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        rvPromo.setLayoutManager(mLinearLayoutManager);
        mPromoAdapter = new PromoAdapter();
        rvPromo.setAdapter(mPromoAdapter);
        mPromoAdapter.setListener(this);
        // Runs on every scroll step and asks for the next page once the last visible position
        // reaches the item count. Example: 4 children visible from position 6 with 10 items gives
        // 10 >= 10, so loadPromo(false) runs; its own guards drop repeat calls while a page loads
        // or after the last page.
        rvPromo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int countOfVisibleItems = mLinearLayoutManager.getChildCount();
                int countOfItems = mLinearLayoutManager.getItemCount();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                if ((countOfVisibleItems + firstVisibleItem) >= countOfItems) {
                    loadPromo(false);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start repeats the location lookup, which, once places are found, starts a new
        // search that clears the shown offers.
        getPlaces();
    }

    @Override
    public void onSelectItem(PartnerOffer clickedPartnerOffer) {
        Intent intent = new Intent(getActivity(), PartnerOfferDetailsActivity.class);
        // The PartnerOffer goes in as an Intent extra, so it has to be Parcelable or Serializable.
        intent.putExtra("partner_offer", clickedPartnerOffer);
        startActivity(intent);
    }

    /**
     * With isNewSearching true it clears the adapter, shows the spinner and asks for the first
     * page with a null token; with false it continues from the adapter's stored next token and
     * stops once the server has reported the end.
     */
    private void loadPromo(boolean isNewSearching) {
        if (isLoadingData) {
            return;
        } else if (mListPlaces.isEmpty()) {
            return;
        }

        ListEntities<PartnerOffer> offers = mPromoAdapter.getPartnerOffers();

        if (!isNewSearching && offers.isEndReached()) {
            return;
        }

        String nextToken = null;

        if (isNewSearching) {
            mPromoAdapter.clearPartnerOffers();
        } else {
            nextToken = offers.getNextToken();
        }

        if (isNewSearching) {
            showProgress(true);
        }

        // Cleared in both the success and failure callbacks, which is what lets the next page or
        // search run.
        isLoadingData = true;

        mApi.getPromo(mListPlaces, 10, nextToken, new Api.ApiCallback<ListEntities<PartnerOffer>>() {
            @Override
            public void onSuccess(ListEntities<PartnerOffer> partnerOffers) {
                // Keep only offers that are active at the current time of day.
                ListEntities<PartnerOffer> filteredOffers = new ListEntities<>();
                // Paging state is copied from the raw response, not from the filtered list, so the
                // next page continues where the server stopped even if every offer on this page
                // was dropped; one page can therefore add fewer than 10 rows, or none.
                filteredOffers.setNextToken(partnerOffers.getNextToken());
                filteredOffers.setIsEndReached(partnerOffers.isEndReached());
                // Minutes since local midnight, read once per page so every offer is checked
                // against the same moment.
                int currentTime = getTime();

                for (PartnerOffer offer : partnerOffers.getList()) {
                    // An offer with a start or end of 0 is dropped, not shown at every time of
                    // day.
                    if (offer.getPromoStart() == 0 || offer.getPromoEnd() == 0) {
                        continue;
                    }

                    // Both ends are inclusive, so start 540 and end 1020 match every currentTime
                    // from 540 (09:00) through 1020 (17:00); a window whose start is greater than
                    // its end matches no time.
                    if (currentTime >= offer.getPromoStart() && currentTime <= offer.getPromoEnd()) {
                        filteredOffers.add(offer);
                    }
                }

                mPromoAdapter.setPromo(filteredOffers);

                showProgress(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                showProgress(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Swaps the list and the spinner; only a new search hides the list, while page loads leave it
     * visible.
     */
    private void showProgress(boolean isShowProgress) {
        if (isShowProgress) {
            rvPromo.setVisibility(View.GONE);
            pbProgress.setVisibility(View.VISIBLE);
        } else {
            rvPromo.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Becoming visible starts a new place lookup; becoming hidden does nothing.
     */
    public void setUserVisible(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            getPlaces();
        }
    }

    private void getPlaces() {
        // Without the fine-location permission no lookup happens: the permission is requested
        // instead, after an explanation dialog when the platform says a rationale should be shown,
        // and places are looked up only on a later call once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                UiUtils.showSimpleDialog(getActivity(), getString(R.string.information),
                        getString(R.string.location_permission_explanation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            // The null filter asks for all place types; the lint warning is silenced because the
            // permission check above guards this branch.
            @SuppressWarnings("MissingPermission")
            PendingResult<PlaceLikelihoodBuffer> result =
                    Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);

            result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
                @Override
                public void onResult(@NonNull final PlaceLikelihoodBuffer likelyPlaces) {
                    // Conversion runs on AsyncTask's shared background executor; the buffer is
                    // released there only after every entry has been read.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Keyed by provider place id, so a place reported twice keeps only its
                            // last entry.
                            final HashMap<String, Place> places = new HashMap<>(likelyPlaces.getCount());

                            for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                                com.google.android.gms.location.places.Place placeInfo = placeLikelihood.getPlace();
                                Place place = new Place();

                                place.setPlaceProviderId(1);

                                place.setProviderPlaceId(placeInfo.getId());
                                // Stored as the locale's three-letter ISO 639 language code.
                                place.setLangCode(placeInfo.getLocale().getISO3Language());

                                place.setLatitude(placeInfo.getLatLng().latitude);
                                place.setLongitude(placeInfo.getLatLng().longitude);

                                // Optional place fields come back as CharSequence or Uri and may
                                // be null; a null stays null instead of becoming a string.
                                String phoneNumber = placeInfo.getPhoneNumber() != null ? placeInfo.getPhoneNumber().toString() : null;
                                place.setPhoneNumber(phoneNumber);

                                String websiteUri = placeInfo.getWebsiteUri() != null ? placeInfo.getWebsiteUri().toString() : null;
                                place.setWebsiteUri(websiteUri);

                                int priceLevel = placeInfo.getPriceLevel();
                                place.setPriceLevel(priceLevel);

                                String name = placeInfo.getName() != null ? placeInfo.getName().toString() : null;
                                place.setName(name);

                                String address = placeInfo.getAddress() != null ? placeInfo.getAddress().toString() : null;
                                place.setAddress(address);

                                // Place type ids are copied from the boxed list into a plain int
                                // array.
                                int[] placeTypeIds = new int[placeInfo.getPlaceTypes().size()];

                                for (int i = 0; i < placeInfo.getPlaceTypes().size(); i++) {
                                    placeTypeIds[i] = placeInfo.getPlaceTypes().get(i);
                                }

                                place.setPlaceTypeIds(placeTypeIds);
                                places.put(place.getProviderPlaceId(), place);
                            }

                            // When no place is found, mListPlaces and the shown offers are left as
                            // they were.
                            if (places.size() > 0) {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Replaced on the UI thread, so loadPromo and the scroll
                                        // listener never see the list while it is being swapped.
                                        mListPlaces = new ArrayList<>(places.values());
                                        loadPromo(true);
                                    }
                                });
                            }

                            likelyPlaces.release();
                        }
                    });
                }
            });
        }
    }

    private int getTime() {
        Calendar calendar = Calendar.getInstance();

        // Gives 0 to 1439; 14:30 gives 14 * 60 + 30 = 870.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
}
