/*
 * Checks the rates screen for a user whose rate another user's zero has just lowered: the rate
 * summaries with their arrows, colours and backgrounds, and the chart series for each period and
 * toggle. Small helpers read the views: backgrounds are compared by the drawable resource
 * Robolectric recorded, and swatch colours are compared with the chart's data set colours. Each
 * tab or toggle click goes through clickAndAwaitReport. It counts report requests in the stub
 * server's log and then waits for pending answers, so every assertion sees the reloaded data. The
 * steps build on each other, since the year tab and the toggles set earlier stay in force for the
 * later checks.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyRatesActivityTest {
    /**
     * The rule gives each test a stub server. Its output() holds one log line per request,
     * beginning with method and path, and reports() searches those lines.
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * Built inside the test; the instance helpers text, background and swatch read views from it,
     * so they work only after that.
     */
    private MyRatesActivity activity;

    @Test
    public void showsRatesWithArrowsAndLoadsTheReportOfEachPeriod() throws Exception {
        // Dawid gives Anna a 0 now: her rate falls from 75% to 60% in a day, her buddies' stays 75%.
        StubServer.call("POST", "/v1/person/a11ce001-5b7e-4c2a-9f10-3d2e8a6b0001/rate", "token-dawid", "{\"value\":0}");
        // The seeding call above uses its own token, so logging in afterwards and before the
        // activity is built makes the screen's loads run as this user.
        StubServer.login("token-anna");
        // setup() runs the activity through create, start and resume, so its first loads start
        // here and must be awaited.
        activity = Robolectric.buildActivity(MyRatesActivity.class).setup().get();
        LineChart chart = activity.findViewById(R.id.line_chart);

        // Both the rate text and the chart data are awaited, since either may arrive first and the
        // assertions below read both.
        StubServer.await(() -> text(R.id.tv_your_rate).length() > 0 && chart.getData() != null);
        assertEquals("60%", text(R.id.tv_your_rate));
        assertEquals("-7%", text(R.id.tv_your_last_rate));
        // The expected colour is resolved from the same resource the screen uses, so only the
        // choice between the negative and positive colour is tested.
        assertEquals(activity.getResources().getColor(R.color.negative_rate),
                ((TextView) activity.findViewById(R.id.tv_your_last_rate)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.triangle_yours_down).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.triangle_yours_up).getVisibility());
        // getCreatedFromResId gives the drawable resource the background came from, so the
        // neutral, positive or negative variant is compared by id.
        assertEquals(R.drawable.background_your_rate_neutral, background(R.id.ll_your_rate));
        assertEquals("75%", text(R.id.tv_buddies_rate));
        assertEquals("0%", text(R.id.tv_buddies_last_rate));
        assertEquals(activity.getResources().getColor(R.color.positive_rate),
                ((TextView) activity.findViewById(R.id.tv_buddies_last_rate)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.triangle_buddies_up).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.triangle_buddies_down).getVisibility());
        assertEquals(R.drawable.background_buddies_rate_positive, background(R.id.ll_buddies_rate));

        // Day tab: hourly total rating (no buddy was rated today, so no average line).
        assertEquals(Arrays.asList(swatch(R.id.iv_total_rate)), colours(chart));
        // The last hourly point of data set 0 is the current rate, so it must equal the 60 shown
        // in the summary.
        assertEquals(60f, lastValue(chart, 0), 0);

        // The four period tabs ask for their periods; the year shows the total and buddies' average.
        clickAndAwaitReport(R.id.btn_time_period_one_week, 2);
        clickAndAwaitReport(R.id.btn_time_period_one_month, 3);
        clickAndAwaitReport(R.id.btn_time_period_one_year, 4);
        // The year report adds a second data set, the buddies' average, and the test waits for it
        // to hold three entries before comparing colours.
        StubServer.await(() -> colours(chart).size() == 2 && chart.getData().getDataSetByIndex(1).getEntryCount() == 3);
        assertEquals(Arrays.asList(swatch(R.id.iv_total_rate), swatch(R.id.iv_buddies_average_rate)), colours(chart));

        // Series toggles: friends' and strangers' ratings on, the total off; their summaries show.
        clickAndAwaitReport(R.id.fl_buddies_rate, 4);
        clickAndAwaitReport(R.id.fl_strangers_rate, 4);
        clickAndAwaitReport(R.id.fl_total_rate, 4);
        StubServer.await(() -> colours(chart).size() == 3 && text(R.id.tv_strangers_rated_value).length() > 0);
        assertEquals(Arrays.asList(swatch(R.id.iv_buddies_rate), swatch(R.id.iv_strangers_rate),
                swatch(R.id.iv_buddies_average_rate)), colours(chart));
        // With the total switched off, its checkbox image is removed from layout (GONE), not just
        // made invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_checkbox_total_rate).getVisibility());
        assertEquals("2 friends rated you 2 times", text(R.id.tv_friends_rated_value));
        assertEquals("2 strangers rated you 3 times", text(R.id.tv_strangers_rated_value));

        // Day tab again: today's strangers (Ewa, Dawid) and no friends.
        clickAndAwaitReport(R.id.btn_time_period_one_day, 1);
        // With no friend rating today, the friends' summary becomes a text starting with No, which
        // marks the day report as applied.
        StubServer.await(() -> text(R.id.tv_friends_rated_value).startsWith("No"));
        assertEquals("2 strangers rated you 2 times", text(R.id.tv_strangers_rated_value));
    }

    /**
     * Clicks a tab or toggle and waits until a new report request for that period is logged and
     * its answer handled.
     */
    private void clickAndAwaitReport(int id, int period) {
        // The count is taken before the click. Taken after it, a request already logged would be
        // missed, and the wait below could never end.
        int before = reports(period);
        activity.findViewById(id).performClick();
        StubServer.await(() -> reports(period) > before);
        // awaitAnswers lets the response be applied, so the caller's next check starts from the
        // reloaded screen.
        StubServer.awaitAnswers();
    }

    private int reports(int period) {
        int count = 0;
        // Lines are matched by prefix, so a request counts whatever follows the period id.
        for (String line : server.output()) if (line.startsWith("GET /api/v1/me/rating/report?period_id=" + period)) count++;
        return count;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's shadow gives the resource id the view's background drawable was created from.
     */
    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * The view's background must be a ColorDrawable; any other drawable makes this cast throw.
     */
    private int swatch(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /**
     * Returns an empty list while the chart has no data, so await conditions can test its size
     * without a null check.
     */
    private static List<Integer> colours(LineChart chart) {
        List<Integer> colours = new ArrayList<>();
        LineData data = chart.getData();
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) colours.add(data.getDataSetByIndex(i).getColor());
        return colours;
    }

    /**
     * Reads the Y of the last entry in the given data set; the chart must already hold data.
     */
    private static float lastValue(LineChart chart, int set) {
        int count = chart.getData().getDataSetByIndex(set).getEntryCount();
        return chart.getData().getDataSetByIndex(set).getEntryForIndex(count - 1).getY();
    }
}
