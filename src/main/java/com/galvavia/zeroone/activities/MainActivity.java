/*
 * The app's main screen. It builds a right-hand navigation drawer, a three-page ViewPager whose
 * tab labels are highlighted by selectTab, a search mode that swaps the main content for a
 * SearchBuddiesFragment, and a header that getMyPoints fills with point totals and changes.
 * onCreate schedules repeating alarms that start BleService and LocationService, and opens a
 * rating message dialog when the launching intent carries message text. onStart binds both
 * services, connects the Google API client, syncs the timezone and loads the person's settings;
 * onStop releases what onStart acquired. onResume reloads points and sends the push token until
 * the server accepts it. The drawer's last action logs out by cancelling the alarms, stopping both
 * services and clearing the stored account and database.
 */
package com.galvavia.zeroone.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.adapters.MainPagerAdapter;
import com.galvavia.zeroone.adapters.NavigationAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.fragments.BuddiesFragment;
import com.galvavia.zeroone.fragments.CreatingReferralCodeDialogFragment;
import com.galvavia.zeroone.fragments.NeighborsFragment;
import com.galvavia.zeroone.fragments.PromoFragment;
import com.galvavia.zeroone.fragments.ReplyMessageFragment;
import com.galvavia.zeroone.fragments.SearchBuddiesFragment;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.models.MyPoints;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.models.PersonSettings;
import com.galvavia.zeroone.models.ReferralCode;
import com.galvavia.zeroone.services.BleService;
import com.galvavia.zeroone.services.DBService;
import com.galvavia.zeroone.services.LocationService;
import com.galvavia.zeroone.utils.EditTextDebounceWrapper;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.galvavia.zeroone.utils.ResourceUtils;
import com.galvavia.zeroone.utils.UiUtils;
import com.galvavia.zeroone.views.TransparentTextTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements the reply listener so that clickOnReply receives the text typed into the
 * ReplyMessageFragment opened from showAlertDialog.
 */
public class MainActivity extends AppCompatActivity implements ReplyMessageFragment.ReplyMessageFragmentListener, ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = "MainActivity";

    /**
     * Keys for launching-intent extras; onCreate reads the title, the text and the message id, and
     * shows the dialog only when the text is non-empty.
     */
    public static final String TEXT_RATING_MESSAGE_TITLE = "text_rating_message_title";
    public static final String TEXT_RATING_MESSAGE_TEXT = "text_rating_message_text";
    public static final String MESSAGE_ID = "message_id";
    public static final String PARENT_MESSAGE_ID = "parent_message_id";

    /**
     * Assigned near the end of onCreate; listeners created earlier in onCreate use it only when
     * they fire, which is after onCreate has returned.
     */
    private Api mApi;

    /**
     * Its callbacks set mManagerLocationService and keep isBoundLocationService in step with the
     * binding.
     */
    private ServiceConnection mLocationServiceConnection;

    /**
     * Calls searchBuddies with the field's text once 1000 ms pass without further typing.
     */
    private EditTextDebounceWrapper mEditTextDebounceWrapper;

    /**
     * Started in onStart and stopped in onStop, so a logout is only noticed while the activity is
     * visible.
     */
    private ProfileTracker logoutTracker;
    private Toolbar toolbar;
    private DrawerLayout dlDrawerLayout;
    private ListView lvDrawerList;
    private NavigationAdapter mNavigationAdapter;

    private ViewPager viewPager;
    private MainPagerAdapter mMainPagerAdapter;

    private LinearLayout llMainContent;
    private FrameLayout flSearchContent;
    private ImageView ivProfileImage, ivBackground, ivBack, ivSearch, ivTriangleMyPointsUp, ivTriangleMyPointsDown, ivTriangleBuddiesPointsUp, ivTriangleBuddiesPointsDown;
    private EditText etSearch;

    private FrameLayout flSettings;

    private View llMyPoints;

    private TextView tvUserName;
    private TextView tvMyPoints;
    private TextView tvBuddiesPoints;
    private TextView tvMyLastPoints;
    private TextView tvMyLastPointsTime;
    private TextView tvBuddiesLastPoints;
    private TextView tvBuddiesLastPointsTime;

    private TransparentTextTextView tvBuddies;
    private TransparentTextTextView tvPeopleAround;
    private TransparentTextTextView tvPromo;
    private Button btnInviteFriends;

    private LinearLayout llBuddiesPoints;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Tab highlight and header backgrounds, loaded once in onCreate; getMyPoints picks the
     * positive or negative variant by the sign of each change.
     */
    private Drawable mBackgroundButtonsOnTab;
    private Drawable mBackgroundYourPoints;
    private Drawable mBackgroundBuddiesPoints;
    private Drawable mBackgroundYourPointsNegative;
    private Drawable mBackgroundBuddiesPointsNegative;

    /**
     * Text colors for the change labels: positive for zero or more, negative below zero.
     */
    private int mPositiveRateColor;
    private int mNegativeRateColor;

    /**
     * Id of the message shown in the rating dialog, saved when Reply is tapped and read later by
     * clickOnReply.
     */
    private String mMessageId;

    /**
     * Set only when startSearchBuddies adds a new fragment and cleared by stopSearchBuddies;
     * searchBuddies drops queries while it is null.
     */
    private SearchBuddiesFragment mSearchBuddiesFragment;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Starts at -1 so the first selectTab(0) in onCreate is not skipped by its same-index check.
     */
    private int selectedIndexTab = -1;

    private ServiceConnection mBleServiceConnection;

    /**
     * Obtained from the location binder; it is used only while isBoundLocationService is true.
     */
    private LocationService.ManagerLocationService mManagerLocationService;

    /**
     * True between startSearchBuddies and stopSearchBuddies; the back key and back arrow use it to
     * leave search instead of the screen.
     */
    private boolean isSearchMode = false;
    /**
     * Set when the location service connects and cleared on disconnect or in onStop; it guards
     * every later call on mManagerLocationService.
     */
    private boolean isBoundLocationService = false;

    /**
     * Starts true, so drawer item 2 is disabled until getPersonSettings reports a rate setting
     * other than ALLOW_RATE_NO_ONE.
     */
    private boolean isUntappableMyRate = true;

    /**
     * Builds and wires every view, prepares both service connections, schedules the service alarms
     * and records app version and device id. Nothing is bound or connected here; onStart does
     * that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // enableAutoManage ties the client to this activity's lifecycle; onStart and onStop still
        // call connect and disconnect explicitly.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        dlDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        lvDrawerList = (ListView) findViewById(R.id.drawer_list);

        mNavigationAdapter = new NavigationAdapter(this);
        // Index 2 is marked untappable while isUntappableMyRate holds; -1 marks no item.
        mNavigationAdapter.setData(R.array.navigation_items);
        mNavigationAdapter.setUntappableItemForIndex(isUntappableMyRate ? 2 : -1);
        lvDrawerList.setAdapter(mNavigationAdapter);

        lvDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches on the adapter's item id rather than the list position.
                switch ((int) id) {

                    case 0:
                        startActivity(new Intent(MainActivity.this, MyNotesActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(MainActivity.this, MyPointsActivity.class));
                        break;
                    case 2:
                        // Returning here also skips the closeDrawer call at the end, so tapping
                        // the disabled item leaves the drawer open.
                        if (isUntappableMyRate) {
                            return;
                        }
                        startActivity(new Intent(MainActivity.this, MyRatesActivity.class));
                        break;
                    case 3:
                        // The drawer closes at once; the referral dialog appears only when the
                        // request succeeds, and a failure shows nothing.
                        mApi.getReferralCode(new Api.ApiCallback<ReferralCode>() {
                            @Override
                            public void onSuccess(ReferralCode result) {
                                CreatingReferralCodeDialogFragment.newInstance(result.getReferralCode()).show(getSupportFragmentManager(), CreatingReferralCodeDialogFragment.TAG);
                            }

                            @Override
                            public void onFailure(Exception exception) {
                            }
                        });
                        break;
                    case 4:
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        break;
                    // Logout: the alarms are cancelled before the services are stopped, so a
                    // pending alarm cannot start them again.
                    case 5:
                        Api.getInstance().reset();

                        // The PendingIntents built here use the same request code 0, component and
                        // start type as setupAlarmTimerForService, so they match the scheduled
                        // alarms; PendingIntent matching ignores extras, so the autorun_service
                        // extra set there does not matter.
                        AlarmManager alarmManager = (AlarmManager) MainActivity.this.getSystemService(Context.ALARM_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            alarmManager.cancel(PendingIntent.getForegroundService(MainActivity.this, 0, new Intent(MainActivity.this, BleService.class), 0));
                            alarmManager.cancel(PendingIntent.getForegroundService(MainActivity.this, 0, new Intent(MainActivity.this, LocationService.class), 0));
                        } else {
                            alarmManager.cancel(PendingIntent.getService(MainActivity.this, 0, new Intent(MainActivity.this, BleService.class), 0));
                            alarmManager.cancel(PendingIntent.getService(MainActivity.this, 0, new Intent(MainActivity.this, LocationService.class), 0));
                        }
                        stopService(new Intent(MainActivity.this, BleService.class));
                        stopService(new Intent(MainActivity.this, LocationService.class));

                        // The push token flag is reset so that the next session re-sends the token
                        // in onResume.
                        PreferencesUtils.removeAccount();
                        PreferencesUtils.setIsPushTokenUpdated(false);

                        DBService.get().clearDatabase();

                        // NEW_TASK with CLEAR_TASK leaves the login screen as the only activity in
                        // the task, so back cannot return to this one.
                        startActivity(new Intent(MainActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                        break;
                }

                // Closes without animation after every case except the disabled item 2; for logout
                // it runs after finish.
                dlDrawerLayout.closeDrawer(Gravity.RIGHT, false);
            }
        });

        ivProfileImage = (ImageView) findViewById(R.id.iv_profile_image);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ivBackground = (ImageView) findViewById(R.id.iv_background);

        // inJustDecodeBounds reads only the image size into options, without decoding pixels, to
        // size the region below.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), R.drawable.splash, options);

        InputStream is = getResources().openRawResource(R.drawable.splash);
        // Only the top half of the splash image is decoded; if decoding throws an IOException the
        // background stays empty, and the stream is closed either way.
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            // Integer division gives the upper half: a 1080x1921 image yields the rectangle 0,0 to
            // 1080,960.
            Rect rect = new Rect(0, 0, options.outWidth, options.outHeight / 2);
            Bitmap region = decoder.decodeRegion(rect, null);
            // The decoder is released right after the single region is taken.
            decoder.recycle();
            ivBackground.setImageDrawable(PictureUtils.getCustomBitmapFromResource(this, region));
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        etSearch = (EditText) findViewById(R.id.et_search);
        ivSearch = (ImageView) findViewById(R.id.iv_search);
        // Tapping the search icon or giving the field focus both enter search mode; losing focus
        // leaves it.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchBuddies();
            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    startSearchBuddies();
                } else {
                    stopSearchBuddies();
                }
            }
        });

        // Each pause of 1000 ms in typing runs one search with the current text.
        mEditTextDebounceWrapper = new EditTextDebounceWrapper(etSearch, 1000, new EditTextDebounceWrapper.SimpleEditTextDebounceWrapperListener() {
            @Override
            public void onDebounce(String textWrapped) {
                searchBuddies(textWrapped);
            }
        });

        // Opens the drawer from the right with animation; the drawer listener closes it from the
        // same side.
        flSettings = (FrameLayout) findViewById(R.id.fl_settings);
        flSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlDrawerLayout.openDrawer(Gravity.RIGHT, true);
            }
        });

        llMyPoints = findViewById(R.id.ll_my_points);
        llMyPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyPointsActivity.class));
            }
        });

        tvMyPoints = (TextView) findViewById(R.id.tv_my_points);
        tvBuddiesPoints = (TextView) findViewById(R.id.tv_buddies_points);

        tvMyLastPoints = (TextView) findViewById(R.id.tv_my_last_points);
        tvMyLastPointsTime = (TextView) findViewById(R.id.tv_my_last_points_time);
        tvBuddiesLastPoints = (TextView) findViewById(R.id.tv_buddies_last_points);
        tvBuddiesLastPointsTime = (TextView) findViewById(R.id.tv_buddies_last_points_time);

        tvBuddies = (TransparentTextTextView) findViewById(R.id.tv_buddies);
        // Each tab label only moves the pager; the highlight changes through onPageSelected.
        tvBuddies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });

        tvPeopleAround = (TransparentTextTextView) findViewById(R.id.tv_people_around);
        tvPeopleAround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });

        tvPromo = (TransparentTextTextView) findViewById(R.id.tv_promo);
        tvPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2);
            }
        });

        btnInviteFriends = (Button) findViewById(R.id.btn_invite_friends);
        btnInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the share dialog cannot show link content, the button does nothing.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://fb.me/YOUR_APP_LINK_ID"))
                            .build();

                    ShareDialog.show(MainActivity.this, content);
                }
            }
        });

        llBuddiesPoints = (LinearLayout) findViewById(R.id.ll_buddies_points);

        mBackgroundButtonsOnTab = this.getResources().getDrawable(R.drawable.background_buttons_on_tab);

        mBackgroundYourPoints = this.getResources().getDrawable(R.drawable.background_your_rate_positive);
        mBackgroundBuddiesPoints = this.getResources().getDrawable(R.drawable.background_buddies_rate_positive);

        mBackgroundYourPointsNegative = this.getResources().getDrawable(R.drawable.background_your_rate_negative);
        mBackgroundBuddiesPointsNegative = this.getResources().getDrawable(R.drawable.background_buddies_rate_negative);

        mPositiveRateColor = getResources().getColor(R.color.positive_rate);
        mNegativeRateColor = getResources().getColor(R.color.negative_rate);

        viewPager = (ViewPager) findViewById(R.id.pager);
        mMainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mMainPagerAdapter);
        // On each page change it highlights the matching label and tells each of the three page
        // fragments whether it is now the visible one.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);

                // instantiateItem is used to reach the page's fragment; the instanceof checks skip
                // any page whose object is not the expected type.
                Object buddiesFragment = mMainPagerAdapter.instantiateItem(viewPager, 0);
                if (buddiesFragment instanceof BuddiesFragment) {
                    ((BuddiesFragment) buddiesFragment).setUserVisible(position == 0);
                }
                Object neighborFragment = mMainPagerAdapter.instantiateItem(viewPager, 1);
                if (neighborFragment instanceof NeighborsFragment) {
                    ((NeighborsFragment) neighborFragment).setUserVisible(position == 1);
                }
                Object promoFragment = mMainPagerAdapter.instantiateItem(viewPager, 2);
                if (promoFragment instanceof PromoFragment) {
                    ((PromoFragment)promoFragment).setUserVisible(position == 2);
                }
            }
        });

        // ViewPager does not report the initial page through onPageSelected, so the first
        // highlight is set directly.
        selectTab(0);

        flSearchContent = (FrameLayout) findViewById(R.id.fl_search_content);
        llMainContent = (LinearLayout) findViewById(R.id.ll_main_content);

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doBackAction();
            }
        });

        // The header shows zeros, up arrows and positive colors until getMyPoints, run from
        // onResume, replaces them.
        tvMyPoints.setText("");
        tvBuddiesPoints.setText("");

        tvMyLastPoints.setText("");
        // The time labels are set only here; getMyPoints leaves them unchanged.
        tvMyLastPointsTime.setText("today");
        tvBuddiesLastPoints.setText("");
        tvBuddiesLastPointsTime.setText("today");

        ivTriangleMyPointsUp = (ImageView) findViewById(R.id.triangle_my_points_up);
        ivTriangleMyPointsDown = (ImageView) findViewById(R.id.triangle_my_points_down);
        ivTriangleBuddiesPointsUp = (ImageView) findViewById(R.id.triangle_buddies_points_up);
        ivTriangleBuddiesPointsDown = (ImageView) findViewById(R.id.triangle_buddies_points_down);

        llMyPoints.setBackground(mBackgroundYourPoints);
        llBuddiesPoints.setBackground(mBackgroundBuddiesPoints);

        tvMyPoints.setText("0");
        tvBuddiesPoints.setText("0");
        tvMyLastPoints.setText("0");
        tvBuddiesLastPoints.setText("0");

        ivTriangleMyPointsUp.setVisibility(View.VISIBLE);
        ivTriangleMyPointsDown.setVisibility(View.INVISIBLE);
        ivTriangleBuddiesPointsUp.setVisibility(View.VISIBLE);
        ivTriangleBuddiesPointsDown.setVisibility(View.INVISIBLE);
        tvMyLastPoints.setTextColor(mPositiveRateColor);
        tvBuddiesLastPoints.setTextColor(mPositiveRateColor);

        // Only a change from a profile to none, that is a logout, opens the login screen; gaining
        // a profile is ignored.
        logoutTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (oldProfile != null && currentProfile == null) {
                    startLoginActivity();
                }
            }
        };

        // Read once here and captured by the BLE connection; with no stored account the service's
        // advertising id is left unset.
        final Account account = PreferencesUtils.getAccount();

        // On each bind, BleService receives the stored person's id as its advertising id; nothing
        // happens on disconnect.
        mBleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                BleService bleService = ((BleService.BleServiceBinder) iBinder).getInstance();
                if (account != null) {
                    bleService.setMyAdvId(account.getPerson().getId());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        mLocationServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LocationService.BinderLocationService binder = (LocationService.BinderLocationService) service;
                mManagerLocationService = binder.getManagerLocationService();

                // Starting the service reports its status; STATUS_NO_PERMISSION triggers a
                // location permission request, preceded by an explanation dialog when the system
                // says one is due, and the answer arrives in onRequestPermissionsResult.
                int result = mManagerLocationService.startLocationService(true);
                if (result == LocationService.STATUS_NO_PERMISSION) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        UiUtils.showSimpleDialog(MainActivity.this, getString(R.string.information), getString(R.string.location_permission_explanation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        });
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    }
                }

                // Marked bound even when permission was missing, so that
                // onRequestPermissionsResult and onStop can still reach the manager.
                isBoundLocationService = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                isBoundLocationService = false;
            }
        };

        // When the installed version differs from the stored one, the new version is saved and the
        // push token flag is cleared, so onResume sends the token again after an update.
        int preferenceVersion = PreferencesUtils.getAppVersion();
        int currentVersion = ResourceUtils.getAppVersion(this);
        if (preferenceVersion != currentVersion) {
            PreferencesUtils.saveAppVersion(currentVersion);
            PreferencesUtils.setIsPushTokenUpdated(false);
        }

        // A random device id is generated only when none is stored, so it stays the same across
        // launches.
        if (TextUtils.isEmpty(PreferencesUtils.getDeviceUUID())) {
            PreferencesUtils.saveDeviceUUID(UUID.randomUUID().toString());
        }

        // Both services get a repeating alarm on every onCreate; setRepeating with a matching
        // PendingIntent replaces the earlier alarm rather than adding a second one.
        final Intent bleServiceIntent = new Intent(this, BleService.class);
        bleServiceIntent.putExtra("autorun_service", true);
        setupAlarmTimerForService(bleServiceIntent);

        final Intent submitLocationServiceIntent = new Intent(this, LocationService.class);
        submitLocationServiceIntent.putExtra("autorun_service", true);
        setupAlarmTimerForService(submitLocationServiceIntent);

        // The dialog needs a non-empty text; the title and message id may be null.
        String titleMessage = getIntent().getStringExtra(TEXT_RATING_MESSAGE_TITLE);
        String textRatingMessageText = getIntent().getStringExtra(TEXT_RATING_MESSAGE_TEXT);
        String messageId = getIntent().getStringExtra(MESSAGE_ID);
        if (!TextUtils.isEmpty(textRatingMessageText)) {
            showAlertDialog(titleMessage, textRatingMessageText, messageId);
        }

        mApi = Api.getInstance();

        // When the device has a Bluetooth adapter that is switched off, the system dialog asking
        // to turn it on is opened; with no adapter nothing happens.
        BluetoothManager bluetoothManager = (BluetoothManager) getBaseContext().getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableBt);
        }
    }

    /**
     * Binds both services, starts the Google client and profile tracking, sends pending logs, and
     * syncs the timezone and person settings with the server on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
        logoutTracker.startTracking();

        // BIND_AUTO_CREATE creates each service if it is not running; onStop unbinds both.
        bindService(new Intent(this, BleService.class), mBleServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, LocationService.class), mLocationServiceConnection, Context.BIND_AUTO_CREATE);

        Log.sendLogs();

        // Offset from UTC in milliseconds for the current moment, daylight saving included: UTC+2
        // gives 7200000.
        final int timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        if (timezone != PreferencesUtils.getCurrentTimezone()) {
            PersonSettings personSettings = new PersonSettings();
            personSettings.setTimezone(timezone);

            // Sent only when the offset differs from the stored one; a failure is logged and the
            // next onStart tries again.
            mApi.updatePersonSettings(personSettings, new Api.ApiCallback<PersonSettings>() {
                @Override
                public void onSuccess(PersonSettings result) {
                    // A zero offset is sent to the server but not stored.
                    if (timezone != 0) {
                        PreferencesUtils.saveCurrentTimezone(timezone);
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    Log.d(TAG, exception.toString());
                }
            });

        }

        // Fills the drawer header with the avatar, showing the no-avatar image while loading and
        // on error, and with the name, then refreshes drawer item 2 from the rate setting; a
        // failure leaves the header unchanged.
        mApi.getPersonSettings(new Api.ApiCallback<PersonSettings>() {
            @Override
            public void onSuccess(PersonSettings result) {
                Glide.with(MainActivity.this).load(result.getIconUrl()).apply(RequestOptions.placeholderOf(R.drawable.icon_no_avatar)).apply(RequestOptions.errorOf(R.drawable.icon_no_avatar)).into(ivProfileImage);
                tvUserName.setText(result.getName());

                // Item 2 is disabled only for ALLOW_RATE_NO_ONE; any other value enables it.
                isUntappableMyRate = (result.getAllowRate() == PersonSettings.ALLOW_RATE_NO_ONE);
                mNavigationAdapter.setUntappableItemForIndex(isUntappableMyRate ? 2 : -1);
                mNavigationAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    /**
     * Runs on every return to the screen, so the points header is refetched each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getMyPoints();

        // The token is sent only when Play services are available and the stored flag says it has
        // not yet been accepted.
        if (checkGooglePlayServices(this) && !PreferencesUtils.isPushTokenUpdated()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // A failed task has no result; the token is then sent on a later onResume.
                    String token = task.isSuccessful() ? task.getResult().getToken() : null;
                    if (!TextUtils.isEmpty(token)) {
                        // Success sets the flag so later resumes skip this; a failure is logged
                        // and the flag stays false, so the next onResume retries.
                        Api.getInstance().updatePushToken(token, new Api.ApiCallback<Object>() {
                            @Override
                            public void onSuccess(Object result) {
                                PreferencesUtils.setIsPushTokenUpdated(true);
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                Log.e(TAG, exception.getMessage(), exception);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Releases what onStart acquired: the Google client, profile tracking and both service
     * bindings.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Auto-management is stopped before the explicit disconnect.
        mGoogleApiClient.stopAutoManage(this);
        mGoogleApiClient.disconnect();
        logoutTracker.stopTracking();

        unbindService(mBleServiceConnection);

        // The location service is told to stop only if it actually connected. Both connections
        // are always unbound, because onStart always binds them.
        if (isBoundLocationService) {
            mManagerLocationService.startLocationService(false);
            isBoundLocationService = false;
        }
        unbindService(mLocationServiceConnection);
    }

    /**
     * In search mode, back leaves search and keeps the screen; otherwise it behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (isSearchMode) {
            doBackAction();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles only the location request code; other codes fall through the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // The service is restarted only after a grant while still bound; a denial or an
                // empty result array, as for an interrupted request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && isBoundLocationService) {
                    mManagerLocationService.startLocationService(false);
                }
                break;
        }
    }

    /**
     * Gives other code this activity's Google API client; onStart requests the connection and
     * onStop ends it.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Shared by the back arrow and the back key; outside search mode it does nothing.
     */
    private void doBackAction() {
        if (isSearchMode) {
            stopSearchBuddies();
        }
    }

    /**
     * Highlights exactly one tab label and clears the other two; any index other than 0 or 1
     * highlights the promo label, so index 2 and index 5 give the same result.
     */
    private void selectTab(int index) {
        // Reselecting the current tab is skipped, which is why selectedIndexTab starts at -1.
        if (index == selectedIndexTab) {
            return;
        }
        if (index == 0) {
            tvBuddies.setBackgroundDrawable(mBackgroundButtonsOnTab);
            tvPeopleAround.setBackgroundDrawable(null);
            tvPromo.setBackgroundDrawable(null);
        } else if (index == 1) {
            tvBuddies.setBackgroundDrawable(null);
            tvPeopleAround.setBackgroundDrawable(mBackgroundButtonsOnTab);
            tvPromo.setBackgroundDrawable(null);
        } else {
            tvBuddies.setBackgroundDrawable(null);
            tvPeopleAround.setBackgroundDrawable(null);
            tvPromo.setBackgroundDrawable(mBackgroundButtonsOnTab);
        }
        selectedIndexTab = index;
    }

    /**
     * CLEAR_TOP closes any activities above an existing login screen in the task; unlike the
     * drawer logout, this neither clears stored data nor finishes this activity.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Enters search mode: focuses the field, shows the keyboard, ensures the search fragment
     * exists and swaps the main content and settings button for the search area and back arrow.
     */
    private void startSearchBuddies() {
        isSearchMode = true;

        etSearch.requestFocus();
        UiUtils.showKeyboard(this);

        // commitNow makes an added fragment findable by tag at once, so a repeat call, such as the
        // focus listener firing from requestFocus, does not add a second one.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SearchBuddiesFragment.TAG);
        if (fragment == null) {
            mSearchBuddiesFragment = SearchBuddiesFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_search_content, mSearchBuddiesFragment, SearchBuddiesFragment.TAG).commitNow();
        }
        ivBack.setVisibility(View.VISIBLE);
        flSearchContent.setVisibility(View.VISIBLE);
        llMainContent.setVisibility(View.GONE);
        flSettings.setVisibility(View.GONE);
    }

    /**
     * Leaves search mode and restores the main content, then reloads the ratings on the buddies
     * and neighbors pages so both lists are fresh on return.
     */
    private void stopSearchBuddies() {
        isSearchMode = false;

        etSearch.clearFocus();
        etSearch.setText(null);
        UiUtils.hideKeyboard(this);

        // The fragment is removed only if this activity holds it; the field is cleared either way.
        if (mSearchBuddiesFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mSearchBuddiesFragment).commit();
        }
        mSearchBuddiesFragment = null;

        ivBack.setVisibility(View.GONE);
        flSearchContent.setVisibility(View.GONE);
        llMainContent.setVisibility(View.VISIBLE);
        flSettings.setVisibility(View.VISIBLE);

        updateBuddiesRating();
        updateNeighborsRating();
    }

    /**
     * Passes the debounced text to the search fragment; while none is held the query is dropped.
     */
    private void searchBuddies(String query) {
        if (mSearchBuddiesFragment != null) {
            mSearchBuddiesFragment.searchUserByName(query);
        }
    }

    /**
     * Fetches page 0 through the adapter and reloads its ratings when it is a BuddiesFragment.
     */
    private void updateBuddiesRating() {
        Object fragment = mMainPagerAdapter.instantiateItem(viewPager, 0);
        if (fragment instanceof BuddiesFragment) {
            ((BuddiesFragment) fragment).reloadPeopleRatings();
        }
    }

    /**
     * Same as updateBuddiesRating, for page 1 and NeighborsFragment.
     */
    private void updateNeighborsRating() {
        Object fragment = mMainPagerAdapter.instantiateItem(viewPager, 1);
        if (fragment instanceof NeighborsFragment) {
            ((NeighborsFragment) fragment).reloadNeighborsRating();
        }
    }

    /**
     * Fetches the user's and the buddies' totals and latest changes; on failure the header keeps
     * its previous values.
     */
    private void getMyPoints() {
        mApi.getMyPoints(new Api.ApiCallback<MyPoints>() {
            @Override
            public void onSuccess(MyPoints myPoints) {
                tvMyPoints.setText(String.valueOf(myPoints.getPoints()));
                tvBuddiesPoints.setText(String.valueOf(myPoints.getTheirValue()));

                tvMyLastPoints.setText(String.valueOf(myPoints.getMyChange()));
                tvBuddiesLastPoints.setText(String.valueOf(myPoints.getTheirChange()));

                // A change of exactly zero counts as up, as on the rates screen.
                ivTriangleMyPointsUp.setVisibility(myPoints.getMyChange() >= 0 ? View.VISIBLE : View.INVISIBLE);
                ivTriangleMyPointsDown.setVisibility(myPoints.getMyChange() < 0 ? View.VISIBLE : View.INVISIBLE);
                ivTriangleBuddiesPointsUp.setVisibility(myPoints.getTheirChange() >= 0 ? View.VISIBLE : View.INVISIBLE);
                ivTriangleBuddiesPointsDown.setVisibility(myPoints.getTheirChange() < 0 ? View.VISIBLE : View.INVISIBLE);
                tvMyLastPoints.setTextColor(myPoints.getMyChange() < 0 ? mNegativeRateColor : mPositiveRateColor);
                tvBuddiesLastPoints.setTextColor(myPoints.getTheirChange() < 0 ? mNegativeRateColor : mPositiveRateColor);
                // Each panel background follows the sign of its own change: -3 picks the negative
                // variant, 0 or 5 the positive one.
                llMyPoints.setBackground(myPoints.getMyChange() < 0 ? mBackgroundYourPointsNegative : mBackgroundYourPoints);
                llBuddiesPoints.setBackground(myPoints.getTheirChange() < 0 ? mBackgroundBuddiesPointsNegative : mBackgroundBuddiesPoints);
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    /**
     * Schedules a repeating alarm that starts the given service now and then every half hour,
     * waking the device.
     */
    private void setupAlarmTimerForService(Intent serviceIntent) {
        // From Android O on, the alarm must start the service as a foreground service, since
        // background service starts are restricted there.
        PendingIntent intent = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(this, 0, serviceIntent, 0)
                : PendingIntent.getService(this, 0, serviceIntent, 0);

        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires by wall-clock time even while the device sleeps; from API 19 repeating
        // alarms are inexact, so the half-hour spacing can drift.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, intent);
    }

    /**
     * Shows a non-cancelable dialog for an incoming rating message: Reply opens the reply
     * fragment, Report sends a report for the message id, and Cancel only closes it.
     */
    private void showAlertDialog(String title, String message, final String messageId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert_Custom)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.reply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is stored at tap time because the reply text arrives later,
                        // through clickOnReply.
                        mMessageId = messageId;
                        ReplyMessageFragment replyMessageFragment = ReplyMessageFragment.newInstance();
                        replyMessageFragment.setListener(MainActivity.this);
                        replyMessageFragment.show(getSupportFragmentManager(), ReplyMessageFragment.TAG);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The outcome is shown as a long toast; a failure is also logged.
                        mApi.reportAboutImproperMessage(messageId, new Api.ApiCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                UiUtils.showToast(MainActivity.this, getString(R.string.notification_sending_report_done), Toast.LENGTH_LONG);
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                UiUtils.showToast(MainActivity.this, getString(R.string.notification_sending_report_fail), Toast.LENGTH_LONG);
                                Log.e(TAG, exception.getMessage(), exception);
                            }
                        });
                    }
                })
                .create();

        // Back and outside taps do not close it; only one of its three buttons does.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Sends the reply to the thread of the message saved by the Reply button and reports the
     * result with a toast.
     */
    @Override
    public void clickOnReply(String text) {
        mApi.sendMessageToThread(mMessageId, text, new Api.ApiCallback<Note>() {
            @Override
            public void onSuccess(Note result) {
                UiUtils.showToast(MainActivity.this, getString(R.string.notification_sending_reply_done), Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Exception exception) {
                UiUtils.showToast(MainActivity.this, getString(R.string.notification_sending_reply_fail), Toast.LENGTH_LONG);
                Log.e(TAG, exception.getMessage(), exception);
            }
        });
    }

    /**
     * Returns true only when Play services report SUCCESS; every other code returns false.
     */
    public boolean checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;

        } else if (googleApiAvailability.isUserResolvableError(resultCode)) {
            // For an error the user can fix, the library's error dialog is shown on each call.
            googleApiAvailability.getErrorDialog(activity, resultCode, 9000).show();
        }
        return false;
    }
}
