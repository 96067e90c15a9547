/*
 * Shows a four-column grid of nearby places that currently have a valid partner offer. The
 * fragment owns its own GoogleApiClient, built in onCreate, connected in onStart and disconnected
 * in onStop. onStart calls getPlaces, which makes sure fine location permission is granted
 * (retrying from onRequestPermissionsResult), detects the current place, converts the likely
 * places on a background thread and registers them with Api.createPlaces. From the reply, only
 * places flagged with a valid offer are wrapped as non-human Person items for the adapter, and
 * tapping an item opens that partner's offers screen.
 */
package com.galvavia.zeroone.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.activities.PartnerOffersActivity;
import com.galvavia.zeroone.adapters.PersonsAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.models.Place;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartnersFragment extends Fragment implements PersonsAdapter.BuddiesAdapterListener {

    public static final String TAG = PartnersFragment.class.getSimpleName();

    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private final int ITEMS_PER_ROW = 4;

    private RecyclerView rvPartners;

    private PersonsAdapter mPartnersAdapter;

    // API сервис
    private Api mApi;

    private GoogleApiClient mGoogleApiClient;

    public PartnersFragment() {
    }

    public static PartnersFragment newInstance() {
        return new PartnersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance();

        // Auto-manage ties the client to the host activity, with no connection-failure listener;
        // the location API and both place APIs are added for getPlaces.
        mGoogleApiClient = new GoogleApiClient
                .Builder(getActivity())
                .enableAutoManage(getActivity(), null)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_partners, container, false);

        rvPartners = (RecyclerView) view.findViewById(R.id.rv_partners);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), ITEMS_PER_ROW);
        rvPartners.setLayoutManager(gridLayoutManager);

        mPartnersAdapter = new PersonsAdapter(getActivity(), false);
        rvPartners.setAdapter(mPartnersAdapter);
        mPartnersAdapter.setListener(this);

        // Only the item width is read, since every vertical offset below is zero.
        final int buddyItemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item);

        // Отрисовка элементов списка
        rvPartners.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Each item is centred in its column: a 1080 px list with 200 px items gives 1080 / 4
            // / 2 - 200 / 2 = 35 px on the left. Both branches below set the bottom offset to 0.
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // левый отступ, чтобы элементы равномерно заполняли строку
                outRect.left = parent.getWidth() / ITEMS_PER_ROW / 2 - buddyItemWidth / 2;
                int itemPosition = parent.getChildLayoutPosition(view);
                // верхний отступ для первой строки
                if (itemPosition < ITEMS_PER_ROW) {
                    outRect.top = 0;
                }
                // нижний отступ
                double itemsRowsCount = Math.ceil(parent.getAdapter().getItemCount() / (float) ITEMS_PER_ROW);
                if (Math.ceil((itemPosition + 1) / (float) ITEMS_PER_ROW) == itemsRowsCount) {
                    // то же самое, что и с верхом, нижний отступ для последней строки
                    outRect.bottom = 0;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // getPlaces runs right after connect, without waiting for a connection callback.
        mGoogleApiClient.connect();
        // определяем места рядом с текущим местоположением
        getPlaces();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The auto-manage set up in onCreate is removed before the client is disconnected.
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission triggers a retry; a denial or an empty
        // result array leaves the grid empty.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPlaces();
        }
    }

    // получаем расположение
    private void getPlaces() {
        // Without the fine location permission this call only asks for it and returns; the
        // partners load once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // определяем, нужно ли объяснение?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                UiUtils.showSimpleDialog(getActivity(), getString(R.string.information),
                        getString(R.string.location_permission_explanation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fragment's own requestPermissions is used, so the answer
                                // arrives in this fragment's onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        });
            } else {
                // нет объяснений
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
            return;
        }

        // With no filter, every likely current place is sent to the server.
        @SuppressWarnings("MissingPermission")
        PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);

        result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
            @Override
            public void onResult(final PlaceLikelihoodBuffer likelyPlaces) {
                // The conversion runs off the main thread on the AsyncTask executor.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Keyed by provider place id, so duplicates collapse and the server reply
                        // can be matched back to these objects.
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

                            // Copies the place type codes into an int array.
                            int[] placeTypeIds = new int[placeApi.getPlaceTypes().size()];
                            for (int i = 0; i < placeApi.getPlaceTypes().size(); ++i) {
                                placeTypeIds[i] = placeApi.getPlaceTypes().get(i);
                            }
                            place.setPlaceTypeIds(placeTypeIds);

                            places.put(place.getProviderPlaceId(), place);
                        }
                        // If nothing was detected, no request is made and the grid keeps its
                        // previous items.
                        if (places.size() > 0) {
                            ArrayList<com.galvavia.zeroone.models.Place> placesArrayList = new ArrayList<com.galvavia.zeroone.models.Place>(places.values());
                            mApi.createPlaces(placesArrayList, new Api.ApiCallback<List<Place>>() {
                                @Override
                                public void onSuccess(List<Place> placesResponse) {

                                    for (Place placeResponse : placesResponse) {
                                        // Each returned place must match a provider id that was
                                        // sent; the server id, rate and offer flag are written
                                        // into that object.
                                        Place place = places.get(placeResponse.getProviderPlaceId());
                                        place.setId(placeResponse.getId());
                                        place.setRate(placeResponse.getRate());
                                        place.setHasValidOffer(placeResponse.hasValidOffer());
                                    }

                                    // Only places with a valid offer become items, in the
                                    // HashMap's iteration order; for example, 5 detected places of
                                    // which 2 have offers give a grid of 2.
                                    ArrayList<Person> partners = new ArrayList<>();
                                    for (Place place : places.values()) {
                                        if (place.hasValidOffer()) {
                                            Person person = new Person();
                                            person.setId(place.getId());
                                            person.setName(place.getName());
                                            person.setDescription(place.getAddress());
                                            person.setRate(place.getRate());
                                            person.setIsHuman(false);
                                            partners.add(person);
                                        }
                                    }

                                    // Replaces the whole grid; a failed request only logs and
                                    // keeps the old items.
                                    mPartnersAdapter.setPersons(partners);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            });
                        }

                        // Released after the loop has copied every entry, once the createPlaces
                        // request has been issued.
                        likelyPlaces.release();
                    }
                });
            }
        });
    }

    // переходим на экран предложений партнёра
    @Override
    public void onSelectItem(Person person) {
        // The tapped item is passed as the "partner" extra, and every item opens the screen
        // without any further check.
        Intent intent = new Intent(getActivity(), PartnerOffersActivity.class);
        intent.putExtra("partner", person);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
