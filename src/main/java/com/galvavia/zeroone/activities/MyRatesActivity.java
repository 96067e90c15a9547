/*
 * Shows the user's rating and the buddies' rating as percentages, each with change arrows, a
 * change colour and a background that depends on the value, above a UserRatingFragment controlled
 * by four time-period buttons. onCreate binds the views, loads drawables and colours once, and
 * wires each button through selectTabTimePeriods before it tells the fragment the new period. It
 * then adds the fragment and swaps the header image for the top half of the splash picture.
 * onStart calls getMyRating each time the screen becomes visible, and its callback fills in the
 * text, arrows and backgrounds. selectedIndexTabTimePeriods is the state shared by the buttons, so
 * tapping the tab that is already selected does nothing.
 */
package com.galvavia.zeroone.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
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
import com.galvavia.zeroone.fragments.UserRatingFragment;
import com.galvavia.zeroone.models.MyRating;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;

import java.io.IOException;
import java.io.InputStream;

public class MyRatesActivity extends AppCompatActivity {
  /**
   * Used as the log tag when the rating request fails.
   */
  public static final String TAG = MyRatesActivity.class.getSimpleName();

  private Toolbar toolbar;

  private ImageView ivBackground;

  private UserRatingFragment mUserRatingFragment;

  private Button btnTimePeriodOneYear;
  private Button btnTimePeriodOneMonth;
  private Button btnTimePeriodOneWeek;
  private Button btnTimePeriodOneDay;

  private ImageView ivTriangleYoursUp;
  private ImageView ivTriangleYoursDown;
  private ImageView ivTriangleBuddiesUp;
  private ImageView ivTriangleBuddiesDown;

  private TextView tvYourRate;
  private TextView tvBuddiesRate;
  private TextView tvYourLastRate;
  private TextView tvYourLastRateTime;
  private TextView tvBuddiesLastRate;
  private TextView tvBuddiesLastRateTime;

  private View llYourRate;
  private Drawable mBackgroundYourRateNeutral;
  private Drawable mBackgroundYourRatePositive;
  private Drawable mBackgroundYourRateNegative;
  private View llBuddiesRate;

  private Drawable mBackgroundBuddiesRateNeutral;
  private Drawable mBackgroundBuddiesRatePositive;
  private Drawable mBackgroundBuddiesRateNegative;

  /**
   * One drawable marks the selected period button; selectTabTimePeriods gives it to exactly one
   * button and clears the other three.
   */
  private Drawable mBackgroundTimePeriodsButtons;
  private int mNegativeRateColor;
  private int mPositiveRateColor;

  /**
   * -1 means no tab is selected yet, so the first selectTabTimePeriods(0) call in onCreate counts
   * as a change and highlights the day button.
   */
  private int selectedIndexTabTimePeriods = -1;

  private ImageView ivBack;

  private Api mApi;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_rates);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ivBackground = (ImageView) findViewById(R.id.iv_background);
    ivBackground.setImageDrawable(PictureUtils.getImageForActionBar(this, R.drawable.splash));

    llYourRate = findViewById(R.id.ll_your_rate);
    mBackgroundYourRateNegative = getResources().getDrawable(R.drawable.background_your_rate_negative);
    mBackgroundYourRatePositive = getResources().getDrawable(R.drawable.background_your_rate_positive);
    mBackgroundYourRateNeutral = getResources().getDrawable(R.drawable.background_your_rate_neutral);
    tvYourRate = (TextView) findViewById(R.id.tv_your_rate);

    llBuddiesRate = findViewById(R.id.ll_buddies_rate);
    mBackgroundBuddiesRateNegative = getResources().getDrawable(R.drawable.background_buddies_rate_negative);
    mBackgroundBuddiesRatePositive = getResources().getDrawable(R.drawable.background_buddies_rate_positive);
    mBackgroundBuddiesRateNeutral = getResources().getDrawable(R.drawable.background_buddies_rate_neutral);
    tvBuddiesRate = (TextView) findViewById(R.id.tv_buddies_rate);

    tvYourLastRate = (TextView) findViewById(R.id.tv_your_last_rate);
    tvYourLastRateTime = (TextView) findViewById(R.id.tv_your_last_rate_time);

    tvBuddiesLastRate = (TextView) findViewById(R.id.tv_buddies_last_rate);
    tvBuddiesLastRateTime = (TextView) findViewById(R.id.tv_buddies_last_rate_time);

    mBackgroundTimePeriodsButtons = getResources().getDrawable(R.drawable.background_button_close);
    mNegativeRateColor = getResources().getColor(R.color.negative_rate);
    mPositiveRateColor = getResources().getColor(R.color.positive_rate);
    btnTimePeriodOneYear = (Button) findViewById(R.id.btn_time_period_one_year);
    // Each button starts with no background, so only the highlight drawable set by
    // selectTabTimePeriods shows which period is active.
    btnTimePeriodOneYear.setBackground(null);

    btnTimePeriodOneYear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Index 3 falls into the default branch of selectTabTimePeriods (year); the fragment is
        // only told when the selection really changed.
        if (selectTabTimePeriods(3)) {
          mUserRatingFragment.setTimePeriod(UserRatingFragment.TIME_PERIOD_ONE_YEAR);
        }
      }
    });

    btnTimePeriodOneMonth = (Button) findViewById(R.id.btn_time_period_one_month);
    btnTimePeriodOneMonth.setBackground(null);
    btnTimePeriodOneMonth.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectTabTimePeriods(2)) {
          mUserRatingFragment.setTimePeriod(UserRatingFragment.TIME_PERIOD_ONE_MONTH);
        }
      }
    });

    btnTimePeriodOneWeek = (Button) findViewById(R.id.btn_time_period_one_week);
    btnTimePeriodOneWeek.setBackground(null);
    btnTimePeriodOneWeek.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectTabTimePeriods(1)) {
          mUserRatingFragment.setTimePeriod(UserRatingFragment.TIME_PERIOD_ONE_WEEK);
        }
      }
    });

    btnTimePeriodOneDay = (Button) findViewById(R.id.btn_time_period_one_day);
    btnTimePeriodOneDay.setBackground(null);
    btnTimePeriodOneDay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectTabTimePeriods(0)) {
          mUserRatingFragment.setTimePeriod(UserRatingFragment.TIME_PERIOD_ONE_DAY);
        }
      }
    });

    // Marks the day tab to match the fragment created below with TIME_PERIOD_ONE_DAY; this runs
    // before the fragment exists, which works because selectTabTimePeriods touches only the
    // buttons.
    selectTabTimePeriods(0);

    ivBack = (ImageView) findViewById(R.id.iv_back);
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Placeholders shown until getMyRating's callback fills in real values.
    tvYourRate.setText("");
    tvBuddiesRate.setText("");
    tvYourLastRate.setText("");
    tvYourLastRateTime.setText("today");
    tvBuddiesLastRate.setText("");
    tvBuddiesLastRateTime.setText("today");

    ivTriangleYoursUp = (ImageView) findViewById(R.id.triangle_yours_up);
    ivTriangleYoursDown = (ImageView) findViewById(R.id.triangle_yours_down);

    ivTriangleBuddiesUp = (ImageView) findViewById(R.id.triangle_buddies_up);
    ivTriangleBuddiesDown = (ImageView) findViewById(R.id.triangle_buddies_down);

    // Assigned here and used only by getMyRating, which onStart calls after onCreate has finished.
    mApi = Api.getInstance();

    mUserRatingFragment = UserRatingFragment.newInstance(UserRatingFragment.TIME_PERIOD_ONE_DAY);
    getSupportFragmentManager().beginTransaction().add(R.id.fl_my_rates, mUserRatingFragment,
        UserRatingFragment.TAG).commit();


    // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are loaded;
    // those sizes define the region decoded next.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(),
        R.drawable.splash, options);
    InputStream is = getResources().openRawResource(R.drawable.splash);
    try {
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
      // Covers the top half of the image; for example, 1080x1920 gives a rect from (0,0) to
      // (1080,960), and an odd height such as 1081 rounds down to 540.
      Rect rect = new Rect(0, 0, options.outWidth, options.outHeight / 2);
      Bitmap newBitmap = decoder.decodeRegion(rect, null);
      // Frees the decoder once the region bitmap has been produced; newBitmap is what is used
      // afterwards.
      decoder.recycle();
      ivBackground.setImageDrawable(PictureUtils.getCustomBitmapFromResource(this, newBitmap));
    } catch (IOException e) {
      // keep the action bar image set above
    } finally {
      // Closing the stream in finally releases it whether decoding succeeded or threw.
      try {
        is.close();
      } catch (IOException e) {
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Runs on every start, so returning to this screen refetches the rating.
    getMyRating();
  }

  /**
   * @return isChanged
   */
  private boolean selectTabTimePeriods(int tabIndex) {
    // Returning false tells the click listeners not to reset the fragment's period when the tapped
    // tab is already the active one.
    if (tabIndex == selectedIndexTabTimePeriods) {
      return false;
    }

    // Mapping is 0 day, 1 week, 2 month; any other value, including 3, highlights year.
    switch (tabIndex) {
      case 0:
        btnTimePeriodOneYear.setBackground(null);
        btnTimePeriodOneMonth.setBackground(null);
        btnTimePeriodOneWeek.setBackground(null);
        btnTimePeriodOneDay.setBackground(mBackgroundTimePeriodsButtons);
        break;

      case 1:
        btnTimePeriodOneYear.setBackground(null);
        btnTimePeriodOneMonth.setBackground(null);
        btnTimePeriodOneWeek.setBackground(mBackgroundTimePeriodsButtons);
        btnTimePeriodOneDay.setBackground(null);
        break;

      case 2:
        btnTimePeriodOneYear.setBackground(null);
        btnTimePeriodOneMonth.setBackground(mBackgroundTimePeriodsButtons);
        btnTimePeriodOneWeek.setBackground(null);
        btnTimePeriodOneDay.setBackground(null);
        break;

      default:
        btnTimePeriodOneYear.setBackground(mBackgroundTimePeriodsButtons);
        btnTimePeriodOneMonth.setBackground(null);
        btnTimePeriodOneWeek.setBackground(null);
        btnTimePeriodOneDay.setBackground(null);
        break;
    }
    // Stored only after the backgrounds change, so the next call compares against the tab now
    // shown.
    selectedIndexTabTimePeriods = tabIndex;
    return true;
  }

  private void getMyRating() {
    // Every view update happens in onSuccess; onFailure leaves whatever the views showed before.
    mApi.getMyRating(new Api.ApiCallback<MyRating>() {
      @Override
      public void onSuccess(final MyRating myRating) {
        // "%%" prints a literal percent sign.
        tvYourRate.setText(String.format("%d%%", myRating.myValue));
        // A value of 72 is shown as "72%"; a change of -3 as "-3%".
        tvBuddiesRate.setText(String.format("%d%%", myRating.theirValue));
        tvYourLastRate.setText(String.format("%d%%", myRating.myChange));
        tvBuddiesLastRate.setText(String.format("%d%%", myRating.theirChange));

        // For each pair exactly one arrow is visible; a change of 0 counts as up. INVISIBLE keeps
        // the hidden arrow's space, so the layout does not shift.
        ivTriangleYoursUp.setVisibility(myRating.myChange >= 0 ? View.VISIBLE : View.INVISIBLE);
        ivTriangleYoursDown.setVisibility(myRating.myChange < 0 ? View.VISIBLE : View.INVISIBLE);
        ivTriangleBuddiesUp.setVisibility(myRating.theirChange >= 0 ? View.VISIBLE : View.INVISIBLE);
        ivTriangleBuddiesDown.setVisibility(myRating.theirChange < 0 ? View.VISIBLE : View.INVISIBLE);

        // 66 and above is positive, below 33 negative, the rest neutral.
        if (myRating.myValue >= 66) {
          llYourRate.setBackground(mBackgroundYourRatePositive);
        } else if (myRating.myValue < 33) {
          llYourRate.setBackground(mBackgroundYourRateNegative);
        } else {
          llYourRate.setBackground(mBackgroundYourRateNeutral);
        }

        // Same thresholds as for the user's own value: 66 is positive, 50 and 33 are neutral, 32
        // is negative.
        if (myRating.theirValue >= 66) {
          llBuddiesRate.setBackground(mBackgroundBuddiesRatePositive);
        } else if (myRating.theirValue < 33) {
          llBuddiesRate.setBackground(mBackgroundBuddiesRateNegative);
        } else {
          llBuddiesRate.setBackground(mBackgroundBuddiesRateNeutral);
        }

        // A change of 0 gets the positive colour, in line with the up arrow shown for it above.
        tvYourLastRate.setTextColor((myRating.myChange < 0) ? mNegativeRateColor : mPositiveRateColor);
        tvBuddiesLastRate.setTextColor((myRating.theirChange < 0) ? mNegativeRateColor : mPositiveRateColor);

      }

      @Override
      public void onFailure(Exception ex) {
        // Only logs; the placeholders or earlier values stay on screen.
        Log.e(TAG, ex.getMessage(), ex);
      }
    });
  }
}
