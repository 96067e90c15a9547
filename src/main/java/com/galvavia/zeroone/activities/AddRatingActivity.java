/*
 * Rates a person with a zero or a one, or sends them a private message. onCreate reads the person
 * and the friend flag from the intent, then fills in the avatar and name. It asks the server two
 * things: the display settings, which set the visibility switch, and whether rating is allowed,
 * which may start a ban countdown. A tap on a rate button plays a resize animation. When the
 * animation ends and that button is not locked in preferences, the chosen value goes into
 * mRatingValue and a message dialog opens. The dialog's send callback either sends a plain message
 * or locks the button and submits the rating. Locked buttons count down to an end time kept in
 * preferences.
 */
package com.galvavia.zeroone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.fragments.MessageAttachmentFragment;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.models.PersonSettings;
import com.galvavia.zeroone.models.RateAbility;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.galvavia.zeroone.utils.UiUtils;
import com.galvavia.zeroone.views.BezelImageView;

import org.javatuples.Pair;

public class AddRatingActivity extends AppCompatActivity implements View.OnClickListener,
        MessageAttachmentFragment.MessageAttachmentFragmentListener {
    private static final String TAG = "AddRatingActivity";

    public static final String EXTRA_VALUE_PERSON = "person";
    /**
     * Read with a default of true, so a caller that omits this extra is treated as a friend.
     */
    public static final String EXTRA_VALUE_IS_FRIEND = "isFriend";

    private BezelImageView ivProfileImage;
    private TextView tvUserName;
    private RelativeLayout rlZero;
    private RelativeLayout rlOne;
    private Button btnClose;
    private FrameLayout flProfileImage;
    private LinearLayout llSwitch;
    private ProgressBar pbProgress;
    private LinearLayout llContent;
    private View viewOffSwitch;
    private View viewOnSwitch;
    private TextView tvZeroTimer;
    private TextView tvOneTimer;
    private TextView tvBanTimer;
    private LinearLayout llRateButtons;
    private LinearLayout llBanTimer;
    private FrameLayout flIconInfo;

    private Person mPerson;
    private boolean mIsFriend = false;
    /**
     * Passed to ratePerson with the rating. It starts from the server settings and is flipped by
     * the switch, and it is sent only when a rating is submitted.
     */
    private boolean mShowEvalOn = false;
    private GestureDetectorCompat mGestureDetectorZeroValue;
    private GestureDetectorCompat mGestureDetectorOneValue;
    private CountDownTimer mTimerRateDelay;
    private CountDownTimer mBanTimer;

    private Api mApi;

    /**
     * Set only when a rate button's animation opens the dialog, and cleared on dismissal. While it
     * is set, further taps play no animation and open no second dialog.
     */
    private boolean isMessageDialog = false;
    /**
     * -1 means no rating is chosen, so the dialog's send becomes a private message; otherwise it
     * holds 0 or 1. It is saved across recreation.
     */
    private int mRatingValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rating);
        ivProfileImage = findViewById(R.id.iv_profile_image);
        tvUserName = findViewById(R.id.tv_user_name);
        rlZero = findViewById(R.id.rl_zero);
        rlOne = findViewById(R.id.rl_one);
        btnClose = findViewById(R.id.btn_close);
        flProfileImage = findViewById(R.id.fl_profile_image);
        llSwitch = findViewById(R.id.ll_switch);
        pbProgress = findViewById(R.id.pb_progress);
        llContent = findViewById(R.id.ll_content);
        viewOffSwitch = findViewById(R.id.view_off_switch);
        viewOnSwitch = findViewById(R.id.view_on_switch);
        tvZeroTimer = findViewById(R.id.tv_zero_timer);
        tvOneTimer = findViewById(R.id.tv_one_timer);
        tvBanTimer = findViewById(R.id.tv_ban_timer);
        llRateButtons = findViewById(R.id.ll_rate_buttons);
        llBanTimer = findViewById(R.id.ll_ban_timer);
        flIconInfo = findViewById(R.id.fl_icon_info);

        Intent intent = getIntent();
        if (intent != null) {
            // The caller must supply the person extra, because mPerson is used below without a
            // null check.
            mPerson = intent.getParcelableExtra(EXTRA_VALUE_PERSON);
            mIsFriend = intent.getBooleanExtra(EXTRA_VALUE_IS_FRIEND, true);
        }

        mApi = Api.getInstance();

        // Placeholder and error image are the same: a person icon for humans and a company icon
        // otherwise.
        int idResNoAvatar = mPerson.isHuman() ? R.drawable.icon_no_avatar :
                R.drawable.company_no_avatar;
        Glide.with(this)
                .load(mPerson.getIconUrl())
                .apply(RequestOptions.placeholderOf(idResNoAvatar))
                .apply(RequestOptions.errorOf(idResNoAvatar))
                .into(ivProfileImage);
        // For humans the avatar opens messaging and the info icon is hidden. For other entries the
        // icon is shown and the avatar opens the partner's offers, with the whole Person passed
        // along.
        if (mPerson.isHuman()) {
            flIconInfo.setVisibility(View.GONE);
            flProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty thread id opens a new message dialog. mRatingValue is still
                    // -1 here, so its send goes to sendPrivateMessage. Otherwise the existing
                    // thread is opened.
                    if (TextUtils.isEmpty(mPerson.getConversationThreadId())) {
                        MessageAttachmentFragment dialog = MessageAttachmentFragment.newInstance();
                        dialog.setListener(AddRatingActivity.this);
                        dialog.show(getSupportFragmentManager(), MessageAttachmentFragment.TAG);
                    } else {
                        Intent intent = new Intent(AddRatingActivity.this,
                                MyNotesDetailsActivity.class);
                        intent.putExtra("parent_message_id",
                                mPerson.getConversationThreadId());
                        intent.putExtra("recipient_id",
                                mPerson.getId());
                        startActivity(intent);
                    }
                }
            });
        } else {
            flIconInfo.setVisibility(View.VISIBLE);
            flProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddRatingActivity.this, PartnerOffersActivity.class);
                    intent.putExtra("partner", mPerson);
                    startActivity(intent);
                }
            });
        }

        // The description goes on a second line after a CRLF, and only when it is non-empty.
        tvUserName.setText(!TextUtils.isEmpty(mPerson.getDescription()) ? mPerson.getName()
                + "\r\n" + mPerson.getDescription() : mPerson.getName());

        btnClose.setOnClickListener(this);
        llSwitch.setOnClickListener(this);

        // The switch is drawn as off until the settings request returns.
        showSwitchState();

        mApi.getPersonSettings(new Api.ApiCallback<PersonSettings>() {
            @Override
            public void onSuccess(PersonSettings personSettings) {
                // Example: SHOW_TO_FRIENDS turns the switch on when mIsFriend is true and off when
                // it is false. SHOW_TO_EVERYONE turns it on in both cases. If the request fails,
                // the switch keeps whatever state it has.
                mShowEvalOn = (personSettings.getShowEval() == PersonSettings.SHOW_TO_EVERYONE)
                        || (mIsFriend && personSettings.getShowEval() == PersonSettings.SHOW_TO_FRIENDS)
                        || (!mIsFriend && personSettings.getShowEval() == PersonSettings.SHOW_TO_STRANGERS);
                showSwitchState();
            }

            @Override
            public void onFailure(Exception e) {

            }
        });

        // Content stays hidden until rate ability arrives. On failure it is shown again, with the
        // rate buttons left as the layout defines them.
        showProgress(true);
        mApi.checkRateAbility(mPerson.getId(), new Api.ApiCallback<RateAbility>() {
            @Override
            public void onSuccess(RateAbility rateAbility) {
                showProgress(false);
                // A positive value is passed straight to startBanTimer as the countdown length in
                // milliseconds. It is not compared with the clock.
                if (rateAbility.getBlockedUntil() > 0) {
                    llBanTimer.setVisibility(View.VISIBLE);
                    llRateButtons.setVisibility(View.INVISIBLE);

                    startBanTimer(rateAbility.getBlockedUntil());
                } else {
                    llBanTimer.setVisibility(View.INVISIBLE);
                    // GONE rather than INVISIBLE, so a person who cannot be rated leaves no empty
                    // space.
                    llRateButtons.setVisibility(rateAbility.isCanRate() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);
                showProgress(false);
            }
        });

        // Each button gets its own detector, whose listener knows which view it animates. onTouch
        // returns the detector's result, so the view receives the rest of the gesture.
        mGestureDetectorZeroValue = new GestureDetectorCompat(this, new GestureDetectorListener(rlZero));
        rlZero.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetectorZeroValue.onTouchEvent(event);
            }
        });

        mGestureDetectorOneValue = new GestureDetectorCompat(this, new GestureDetectorListener(rlOne));
        rlOne.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetectorOneValue.onTouchEvent(event);
            }
        });

        // A message dialog restored with the recreated screen sends through this one, with the
        // rating chosen before.
        if (savedInstanceState != null) {
            mRatingValue = savedInstanceState.getInt("rating_value", -1);
            MessageAttachmentFragment dialog = (MessageAttachmentFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessageAttachmentFragment.TAG);
            if (dialog != null) {
                dialog.setListener(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the chosen rating is saved. Locks, timers and the server state are rebuilt in
        // onCreate and onStart.
        outState.putInt("rating_value", mRatingValue);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first element holds per-button lock flags (zero, one). The second is the delay's end
        // time in epoch milliseconds, checked against the clock in startTimerRateDelay. This runs
        // on every start, so locks set while the screen was away are picked up.
        Pair<Pair<Boolean, Boolean>, Long> blockedRateButtons
                = PreferencesUtils.getBlockedRateButtons(mPerson.getId());

        Pair<Boolean, Boolean> rateButtons = blockedRateButtons.getValue0();
        if (rateButtons.getValue0()) {
            rlZero.setBackgroundResource(R.drawable.round_button_gray);
            tvZeroTimer.setVisibility(View.VISIBLE);
            rlZero.setEnabled(false);
        } else {
            rlZero.setBackgroundResource(R.drawable.round_button_orange);
            tvZeroTimer.setVisibility(View.INVISIBLE);
            rlZero.setEnabled(true);
        }

        if (rateButtons.getValue1()) {
            rlOne.setBackgroundResource(R.drawable.round_button_gray);
            tvOneTimer.setVisibility(View.VISIBLE);
            rlOne.setEnabled(false);
        } else {
            rlOne.setBackgroundResource(R.drawable.round_button_green);
            tvOneTimer.setVisibility(View.INVISIBLE);
            rlOne.setEnabled(true);
        }

        Long rateDelayEnd = blockedRateButtons.getValue1();
        // Example: an end time 90 s ahead starts a 90000 ms countdown. Zero or less starts no
        // timer.
        if (rateDelayEnd > 0) {
            startTimerRateDelay(rateDelayEnd);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The delay timer is cancelled here and rebuilt in onStart from stored preferences, so its
        // countdown resumes from its saved end time. The ban has no stored end, so its timer runs
        // on until onDestroy.
        stopTimerRateDelay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBanTimer();
    }

    @Override
    public void onClick(View v) {
        // Only btnClose and llSwitch use this listener, so any click other than the switch cancels
        // and closes the screen.
        int id = v.getId();
        if (id != R.id.ll_switch) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // The change is local and is sent only with a rating.
            mShowEvalOn = !mShowEvalOn;
            showSwitchState();
        }
    }

    /**
     * Progress is shown while the request runs. The screen finishes on both outcomes, with
     * RESULT_OK only on success.
     */
    private void addRate(int ratingValue, String url, String previewUrl, String text) {
        showProgress(true);
        mApi.ratePerson(mPerson, url, previewUrl, ratingValue, mShowEvalOn, text,
                new Api.ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    /**
     * Plays the press animation on a tap and opens the rating dialog when the animation ends. One
     * instance is bound to each rate button.
     */
    private class GestureDetectorListener
            extends GestureDetector.SimpleOnGestureListener
            implements Animation.AnimationListener {
        private Animation mResizeAnimation;
        private View mView;
        /**
         * The id is read once here, so onAnimationEnd can tell the zero button from the one
         * button.
         */
        private int viewId;

        public GestureDetectorListener(View view) {
            mView = view;
            viewId = mView.getId();
            mResizeAnimation = AnimationUtils.loadAnimation(AddRatingActivity.this, R.anim.resize_rate_button);
            mResizeAnimation.setAnimationListener(this);
        }

        /**
         * Claiming the down event keeps the gesture flowing to this detector. Without it,
         * onSingleTapUp would never fire.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Suppressed while a rating dialog is open, so repeated taps cannot stack dialogs.
            if (!isMessageDialog) {
                mView.startAnimation(mResizeAnimation);
            }
            return true;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Locks are read again from preferences at animation end, so a locked button opens no
            // dialog even if its animation played.
            Pair<Boolean, Boolean> rateButtons
                    = PreferencesUtils.getBlockedRateButtons(mPerson.getId()).getValue0();

            if ((viewId == R.id.rl_zero && !rateButtons.getValue0())
                    || (viewId == R.id.rl_one && !rateButtons.getValue1())) {
                // rl_zero gives 0 and rl_one gives 1. The value waits in the field until the
                // dialog's send.
                mRatingValue = viewId == R.id.rl_zero ? 0 : 1;
                isMessageDialog = true;
                MessageAttachmentFragment dialog = MessageAttachmentFragment.newInstance();
                dialog.setListener(AddRatingActivity.this);
                dialog.show(getSupportFragmentManager(), MessageAttachmentFragment.TAG);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private void showProgress(boolean showProgress) {
        if (showProgress) {
            // INVISIBLE rather than GONE keeps the content's space while the spinner shows.
            llContent.setVisibility(View.INVISIBLE);
            pbProgress.setVisibility(View.VISIBLE);
        } else {
            llContent.setVisibility(View.VISIBLE);
            pbProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void showSwitchState() {
        if (!mShowEvalOn) {
            viewOffSwitch.setVisibility(View.VISIBLE);
            viewOnSwitch.setVisibility(View.INVISIBLE);
        } else {
            viewOffSwitch.setVisibility(View.INVISIBLE);
            viewOnSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void startTimerRateDelay(long rateDelayEnd) {
        // At most one delay timer runs. onStart calls this on every start, and stopTimerRateDelay
        // clears the field.
        if (mTimerRateDelay != null) {
            return;
        }

        // The label is chosen by visibility, which onStart set from the locks. If both buttons are
        // locked, only the zero label counts down.
        final TextView tvTimer = tvZeroTimer.getVisibility() == View.VISIBLE ? tvZeroTimer : tvOneTimer;
        // Example: an end time 125 s from now gives 125000 ms.
        long millisUntilFinished = rateDelayEnd - System.currentTimeMillis();
        mTimerRateDelay = new CountDownTimer(millisUntilFinished, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125400 ms gives sec = 125 % 60 = 5 and min = 2, so the label shows
                // "02:05". Minutes wrap at 60.
                int sec = (int) (millisUntilFinished / 1000) % 60 ;
                int min = (int) ((millisUntilFinished / (60 * 1000)) % 60);

                tvTimer.setText(String.format("%02d:%02d", min, sec));
                // Buttons are re-enabled on the tick that shows 00:00, which is any remainder
                // under one second; onFinish does the same if that tick is skipped.
                if (min == 0 && sec == 0) {
                    tvOneTimer.setVisibility(View.INVISIBLE);
                    tvZeroTimer.setVisibility(View.INVISIBLE);

                    rlZero.setBackgroundResource(R.drawable.round_button_orange);
                    rlOne.setBackgroundResource(R.drawable.round_button_green);
                    rlZero.setEnabled(true);
                    rlOne.setEnabled(true);
                    // Clearing the field makes onFinish skip its repeat of this tick, and lets a
                    // new timer start.
                    mTimerRateDelay = null;
                }
            }

            @Override
            public void onFinish() {
                // Unless the tick showing 00:00 already ran, it is run now.
                if (mTimerRateDelay == this) {
                    onTick(0);
                }
            }
        };
        mTimerRateDelay.start();
    }

    private void stopTimerRateDelay() {
        // The field is nulled so that the guard in startTimerRateDelay allows a fresh timer on the
        // next onStart.
        if (mTimerRateDelay != null) {
            mTimerRateDelay.cancel();
            mTimerRateDelay = null;
        }
    }

    private void startBanTimer(long blockedUntil) {
        if (mBanTimer != null) {
            return;
        }

        // Drops the sub-second part before the value becomes the countdown length. Example: 90750
        // becomes 90000.
        blockedUntil = blockedUntil / 1000 * 1000;
        mBanTimer = new CountDownTimer(blockedUntil, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                int sec = (int) (millisUntilFinished / 1000) % 60 ;
                int min = (int) ((millisUntilFinished / (60 * 1000)) % 60);
                // Example: 3723000 ms gives hr 1, min 2 and sec 3, so the label shows "01:02:03".
                // Hours wrap at 24.
                int hr = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);

                tvBanTimer.setText(String.format("%02d:%02d:%02d", hr, min, sec));
                // At zero the ban panel hides and the rate buttons are shown. Their lock state
                // comes from onStart.
                if (hr == 0 && min == 0 && sec == 0) {
                    llBanTimer.setVisibility(View.INVISIBLE);
                    llRateButtons.setVisibility(View.VISIBLE);

                    mBanTimer = null;
                }
            }

            @Override
            public void onFinish() {
                // Unless the tick showing 00:00 already ran, it is run now.
                if (mBanTimer == this) {
                    onTick(0);
                }
            }
        };
        mBanTimer.start();
    }

    private void stopBanTimer() {
        if (mBanTimer != null) {
            mBanTimer.cancel();
            mBanTimer = null;
        }
    }

    /**
     * mRatingValue decides the action: -1 sends a private message, 0 or 1 submits a rating with
     * the text and attachment URLs.
     */
    @Override
    public void clickOnSend(String text, String url, String previewUrl) {
        if (mRatingValue == -1) {
            //Send message
            mApi.sendPrivateMessage(mPerson.getId(), text,  url, previewUrl,
                    new Api.ApiCallback<Note>() {

                @Override
                public void onSuccess(Note note) {
                    // Storing the thread id means a later avatar tap opens the thread instead of a
                    // new dialog.
                    mPerson.setConversationThreadId(note.getMessageId());
                }

                @Override
                public void onFailure(Exception e) {
                    UiUtils.showToast(AddRatingActivity.this,
                            getString(R.string.notification_sending_reply_fail),
                            Toast.LENGTH_LONG);
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        } else {
            //Add rating
            if (PreferencesUtils.blockRateButton(mPerson.getId(), mRatingValue)) {
                addRate(mRatingValue, url, previewUrl, text);
            }
        }
    }

    @Override
    public void dismissMessageDialog() {
        // Resets both flags, so rate taps animate again and the next dialog opened from the avatar
        // sends a plain message.
        isMessageDialog = false;
        mRatingValue = -1;
    }
}
