/*
 * Shows the points screen: four totals read by getMyPoints on every start, a MyPointsFragment for
 * a time period and a PartnersFragment below it. Both fragments are added in one transaction in
 * onCreate. The four period buttons all go through selectTabTimePeriods. It highlights the chosen
 * button and reports whether the selection changed; only then is the fragment given its new
 * period. The day tab is selected before the fragment is created, and the fragment starts with the
 * day period so the two agree.
 */
package com.galvavia.zeroone.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.fragments.MyPointsFragment;
import com.galvavia.zeroone.fragments.PartnersFragment;
import com.galvavia.zeroone.models.MyPoints;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;

/**
 * Shows the user's and buddies' points, a MyPointsFragment switched by four time-period tabs, and
 * the nearby partners below it.
 */
public class MyPointsActivity extends AppCompatActivity {
    public static final String TAG = MyPointsActivity.class.getSimpleName();

    private Toolbar toolbar;

    private ImageView ivBackground;

    private ImageView ivBack;

    private MyPointsFragment mMyPointsFragment;

    private Button btnTimePeriodOneYear;
    private Button btnTimePeriodOneMonth;
    private Button btnTimePeriodOneWeek;
    private Button btnTimePeriodOneDay;

    /**
     * One drawable object, loaded once and set as the background of whichever button is selected.
     */
    private Drawable mBackgroundTimePeriodsButtons;

    /**
     * -1 means no tab is selected, so the first call with 0 counts as a change and highlights the
     * day button.
     */
    private int selectedIndexTabTimePeriods = -1;

    private TextView tvMyPoints;
    private TextView tvBuddiesPoints;
    private TextView tvMyLastPoints;
    private TextView tvBuddiesLastPoints;

    private Api mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_points);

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

        tvMyPoints = (TextView) findViewById(R.id.tv_my_points);
        tvBuddiesPoints = (TextView) findViewById(R.id.tv_buddies_points);
        tvMyLastPoints = (TextView) findViewById(R.id.tv_my_last_points);
        tvBuddiesLastPoints = (TextView) findViewById(R.id.tv_buddies_last_points);

        mBackgroundTimePeriodsButtons = getResources().getDrawable(R.drawable.background_button_close);

        // Tabs 0..3 (day, week, month, year) map to periods 1..4; the fragment is only reloaded
        // when the selection really changed.
        btnTimePeriodOneYear = (Button) findViewById(R.id.btn_time_period_one_year);
        btnTimePeriodOneYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMyPointsFragment is assigned later in onCreate; clicks arrive only after
                // onCreate returns, so the field is set by then.
                if (selectTabTimePeriods(3)) {
                    mMyPointsFragment.setTimePeriod(MyPointsFragment.TIME_PERIOD_ONE_YEAR);
                }
            }
        });

        btnTimePeriodOneMonth = (Button) findViewById(R.id.btn_time_period_one_month);
        btnTimePeriodOneMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectTabTimePeriods(2)) {
                    mMyPointsFragment.setTimePeriod(MyPointsFragment.TIME_PERIOD_ONE_MONTH);
                }
            }
        });

        btnTimePeriodOneWeek = (Button) findViewById(R.id.btn_time_period_one_week);
        btnTimePeriodOneWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectTabTimePeriods(1)) {
                    mMyPointsFragment.setTimePeriod(MyPointsFragment.TIME_PERIOD_ONE_WEEK);
                }
            }
        });

        btnTimePeriodOneDay = (Button) findViewById(R.id.btn_time_period_one_day);
        btnTimePeriodOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectTabTimePeriods(0)) {
                    mMyPointsFragment.setTimePeriod(MyPointsFragment.TIME_PERIOD_ONE_DAY);
                }
            }
        });

        // Runs before the fragment exists, which works because selectTabTimePeriods only touches
        // the buttons and the index.
        selectTabTimePeriods(0);

        mApi = Api.getInstance();

        // Period 1 matches the day tab selected above.
        mMyPointsFragment = MyPointsFragment.newInstance(MyPointsFragment.TIME_PERIOD_ONE_DAY);
        // Both fragments go into their containers in a single commit and are registered under
        // their own TAG.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_my_points, mMyPointsFragment, MyPointsFragment.TAG)
                .add(R.id.fl_partners, PartnersFragment.newInstance(), PartnersFragment.TAG)
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen shows fresh totals; the fragments are
        // not reloaded here.
        getMyPoints();
    }

    /**
     * @return isChanged
     */
    private boolean selectTabTimePeriods(int tabIndex) {
        // Example: with month (2) selected, tapping month returns false and nothing reloads;
        // tapping year returns true, highlights year and stores 3.
        if (tabIndex == selectedIndexTabTimePeriods) {
            return false;
        }

        // Exactly one button gets the shared drawable; the other three get a null background,
        // which clears any earlier highlight.
        btnTimePeriodOneDay.setBackground(tabIndex == 0 ? mBackgroundTimePeriodsButtons : null);
        btnTimePeriodOneWeek.setBackground(tabIndex == 1 ? mBackgroundTimePeriodsButtons : null);
        btnTimePeriodOneMonth.setBackground(tabIndex == 2 ? mBackgroundTimePeriodsButtons : null);
        btnTimePeriodOneYear.setBackground(tabIndex == 3 ? mBackgroundTimePeriodsButtons : null);
        selectedIndexTabTimePeriods = tabIndex;
        return true;
    }

    private void getMyPoints() {
        mApi.getMyPoints(new Api.ApiCallback<MyPoints>() {
            @Override
            public void onSuccess(MyPoints myPoints) {
                // The totals go into the upper views and the changes, myChange and theirChange,
                // into the "last" views, each as plain decimal text.
                tvMyPoints.setText(String.valueOf(myPoints.getPoints()));
                tvBuddiesPoints.setText(String.valueOf(myPoints.getTheirValue()));

                tvMyLastPoints.setText(String.valueOf(myPoints.getMyChange()));
                tvBuddiesLastPoints.setText(String.valueOf(myPoints.getTheirChange()));
            }

            @Override
            public void onFailure(Exception ex) {
                // Failure is only logged; the four views keep whatever text they had.
                Log.e(TAG, ex.getMessage(), ex);
            }
        });
    }
}
