/*
 * Shows a user's rating history as up to four colored lines on one chart, with toggle rows that
 * pick which lines are requested and two texts summarizing friend and stranger votes. The time
 * period comes from the fragment arguments or from setTimePeriod. Each start, toggle or period
 * change calls getRatingData. That method builds the list of enabled report types and asks Api for
 * a RatingReport. The response is converted off the main thread by an AsyncTask into sorted entry
 * lists plus an X range, and updateChart then draws them. visibleReports is the shared state that
 * the request, the checkboxes and the drawn data sets all read.
 */
package com.galvavia.zeroone.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.RatingReport;
import com.galvavia.zeroone.models.RatingReportRecord;
import com.galvavia.zeroone.models.RatingReportSummaryRecord;
import com.galvavia.zeroone.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.javatuples.Pair;
import org.javatuples.Quartet;

/**
 * Фрагмент с рейтингом 01 для профиля пользователя (fragment_user_rating.xml)<br>
 * <p>
 * Параметры фрагмента передаются через {@link #newInstance(int)}<br>
 * <p>
 *
 * <ul>
 * <li>time_period - Период строки 01, возможные значения:<br>
 * <p>
 *
 * {@link #TIME_PERIOD_NONE} - Без отрисовки графика<br>
 * {@link #TIME_PERIOD_ONE_DAY} - За 24 часа<br>
 * {@link #TIME_PERIOD_ONE_WEEK} - За неделю<br>
 * {@link #TIME_PERIOD_ONE_MONTH} - За месяц<br>
 * {@link #TIME_PERIOD_ONE_YEAR} - За год<br></li>
 * </ul>
 */
public class UserRatingFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "UserRatingFragment";

    /**
     * Arguments key written by newInstance and read back in onCreate.
     */
    public static final String TIME_PERIOD = "time_period";
    /**
     * Без отрисовки чарта
     */
    public static final int TIME_PERIOD_NONE = 0;
    /**
     * Период строки 01 - 24 часа
     */
    public static final int TIME_PERIOD_ONE_DAY = 1;
    /**
     * Период строки 01 - неделя
     */
    public static final int TIME_PERIOD_ONE_WEEK = 2;
    /**
     * Период строки 01 - месяц
     */
    public static final int TIME_PERIOD_ONE_MONTH = 3;
    /**
     * Период строки 01 - год
     */
    public static final int TIME_PERIOD_ONE_YEAR = 4;

    /**
     * Each color is used twice: as a toggle row's swatch background in onCreateView and as that
     * series' line color in updateChart, so a swatch always matches its line.
     */
    private static final int COLOR_MY_TOTAL_RATE = Color.parseColor("#EE317D");
    private static final int COLOR_FRIENDS_RATE_ME = Color.parseColor("#DCCA00");
    private static final int COLOR_STRANGERS_RATE_ME = Color.parseColor("#5B88D2");
    private static final int COLOR_FRIENDS_AVERAGE = Color.parseColor("#00C4B4");

    /**
     * Stays TIME_PERIOD_NONE when no arguments are given. Only TIME_PERIOD_ONE_DAY changes the
     * requested report types; every other value is passed to the API unchanged.
     */
    private int mTimePeriod = TIME_PERIOD_NONE;
    private LineChart mLineChart;
    private FrameLayout flTotalRate;
    private ImageView ivTotalRate;
    private ImageView ivCheckboxTotalRate;
    private FrameLayout flBuddiesRate;
    private ImageView ivBuddiesRate;
    private ImageView ivCheckboxBuddiesRate;
    private FrameLayout flStrangersRate;
    private ImageView ivStrangersRate;
    private ImageView ivCheckboxStrangersRate;
    private FrameLayout flBuddiesAverageRate;
    private ImageView ivBuddiesAverageRate;
    private ImageView ivCheckboxBuddiesAverageRate;
    private TextView tvFriendsRatedValue;
    private TextView tvStrangersRatedValue;
    /**
     * The conversion task for the latest response. Replacing it only happens on the main thread,
     * in onSuccess, and it is cancelled on stop. A cancelled AsyncTask skips onPostExecute, so a
     * stale result never reaches the chart.
     */
    private AsyncTask<String, Void, Pair<Quartet<List<Entry>, List<Entry>, List<Entry>, List<Entry>>, Pair<Long, Long>>> mAsyncTask;

    // типы отчетов: 110 - общий рейтинг, 111 - оценки незнакомых,
    // 112 - оценки друзей, 100 - средний рейтинг друзей
    HashMap<Integer, Boolean> visibleReports = new HashMap<Integer, Boolean>() {{
        // Initial selection: total and friends-average on, strangers and friends off. Every reader
        // unboxes get() directly, so the keys must remain exactly these four constants; a missing
        // key would throw NullPointerException. As an instance field it outlives view recreation.
        put(RatingReport.RATING_MY_TOTAL, true);
        put(RatingReport.RATING_STRANGERS, false);
        put(RatingReport.RATING_FRIENDS, false);
        put(RatingReport.RATING_FRIENDS_AVERAGE, true);
    }};

    /**
     * Создание экземпляра фрагмента с параметрами
     *
     * @param timePeriod Период строки 01<br>
     *                   Возможные значения: {@link #TIME_PERIOD_NONE}, {@link #TIME_PERIOD_ONE_DAY}, {@link #TIME_PERIOD_ONE_WEEK},
     *                   {@link #TIME_PERIOD_ONE_MONTH}, {@link #TIME_PERIOD_ONE_YEAR}
     * @return Экземпляр фрагмента с графиками за выбранный период
     */
    public static UserRatingFragment newInstance(int timePeriod) {
        // Storing the period in arguments lets the framework restore it when it recreates the
        // fragment; onCreate reads it back.
        UserRatingFragment fragment = new UserRatingFragment();
        Bundle args = new Bundle();
        args.putInt(TIME_PERIOD, timePeriod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment built without newInstance has no arguments and keeps the default period.
        if (getArguments() != null) {
            this.mTimePeriod = getArguments().getInt(TIME_PERIOD, TIME_PERIOD_NONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_user_rating, container, false);

        mLineChart = (LineChart) rootView.findViewById(R.id.line_chart);
        // The chart is display-only. The built-in legend is off because the four toggle rows, each
        // with its color swatch, act as the legend.
        mLineChart.setScaleEnabled(false);
        mLineChart.setTouchEnabled(false);
        mLineChart.getLegend().setEnabled(false);
        Description description = new Description();
        description.setText("");
        mLineChart.setDescription(description);
        mLineChart.animateX(1000);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Hidden, but updateChart still sets its minimum and maximum so the lines span the
        // report's time range.
        xAxis.setEnabled(false);

        YAxis yAxis = mLineChart.getAxisLeft();
        // The Y range is fixed at 0..100 whatever the data holds, and two labels place marks only
        // at the ends.
        yAxis.setAxisMinimum(0);
        yAxis.setAxisMaximum(100);
        yAxis.setLabelCount(2);
        YAxis yAxisRight = mLineChart.getAxisRight();
        yAxisRight.setEnabled(false);

        // Each report row has a clickable frame handled by onClick, a color swatch, and a checkbox
        // image whose visibility shows whether the series is on.
        flTotalRate = (FrameLayout) rootView.findViewById(R.id.fl_total_rate);
        flTotalRate.setOnClickListener(this);
        ivTotalRate = (ImageView) rootView.findViewById(R.id.iv_total_rate);
        ivTotalRate.setBackgroundColor(COLOR_MY_TOTAL_RATE);
        ivCheckboxTotalRate = (ImageView) rootView.findViewById(R.id.iv_checkbox_total_rate);

        flBuddiesRate = (FrameLayout) rootView.findViewById(R.id.fl_buddies_rate);
        flBuddiesRate.setOnClickListener(this);
        ivBuddiesRate = (ImageView) rootView.findViewById(R.id.iv_buddies_rate);
        ivBuddiesRate.setBackgroundColor(COLOR_FRIENDS_RATE_ME);
        ivCheckboxBuddiesRate = (ImageView) rootView.findViewById(R.id.iv_checkbox_buddies_rate);

        flStrangersRate = (FrameLayout) rootView.findViewById(R.id.fl_strangers_rate);
        flStrangersRate.setOnClickListener(this);
        ivStrangersRate = (ImageView) rootView.findViewById(R.id.iv_strangers_rate);
        ivStrangersRate.setBackgroundColor(COLOR_STRANGERS_RATE_ME);
        ivCheckboxStrangersRate = (ImageView) rootView.findViewById(R.id.iv_checkbox_strangers_rate);

        flBuddiesAverageRate = (FrameLayout) rootView.findViewById(R.id.fl_buddies_average_rate);
        flBuddiesAverageRate.setOnClickListener(this);
        ivBuddiesAverageRate = (ImageView) rootView.findViewById(R.id.iv_buddies_average_rate);
        ivBuddiesAverageRate.setBackgroundColor(COLOR_FRIENDS_AVERAGE);
        ivCheckboxBuddiesAverageRate = (ImageView) rootView.findViewById(R.id.iv_checkbox_buddies_average_rate);

        // Checkbox visibility is taken from visibleReports, so a recreated view shows the
        // selection the fragment kept.
        ivCheckboxTotalRate.setVisibility(visibleReports.get(RatingReport.RATING_MY_TOTAL) ? View.VISIBLE : View.GONE);
        ivCheckboxBuddiesRate.setVisibility(visibleReports.get(RatingReport.RATING_FRIENDS) ? View.VISIBLE : View.GONE);
        ivCheckboxStrangersRate.setVisibility(visibleReports.get(RatingReport.RATING_STRANGERS) ? View.VISIBLE : View.GONE);
        ivCheckboxBuddiesAverageRate.setVisibility(visibleReports.get(RatingReport.RATING_FRIENDS_AVERAGE) ? View.VISIBLE : View.GONE);

        tvFriendsRatedValue = (TextView) rootView.findViewById(R.id.tv_friends_rated_value);
        tvStrangersRatedValue = (TextView) rootView.findViewById(R.id.tv_strangers_rated_value);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Data reloads every time the fragment starts. The pending API call is not cancelled on
        // stop; onPostExecute guards against a detached fragment.
        getRatingData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(false) does not interrupt doInBackground. Its record loop checks isCancelled and
        // stops early, and the result is then dropped.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(false);
        }
    }

    /**
     * Получение графиков рейтинга 0/1 за выбранный период<br>
     *
     * @param timePeriod Период строки 01, возможные значения:<br>
     *                   {@link #TIME_PERIOD_NONE} - Без отрисовки графика<br>
     *                   {@link #TIME_PERIOD_ONE_DAY} - За 24 часа<br>
     *                   {@link #TIME_PERIOD_ONE_WEEK} - За неделю<br>
     *                   {@link #TIME_PERIOD_ONE_MONTH} - За месяц<br>
     *                   {@link #TIME_PERIOD_ONE_YEAR} - За год<br>
     */
    public void setTimePeriod(int timePeriod) {
        // Reloads at once, even before a view exists; updateChart skips the chart while mLineChart
        // is still null.
        this.mTimePeriod = timePeriod;
        getRatingData();
    }

    private void getRatingData() {

        // передаем в запрос только разрешенные пользователем графики
        ArrayList<Integer> report_types = new ArrayList<>();
        // HashMap key order is unspecified, so the order of report_types can vary. For example,
        // with the defaults and ONE_DAY the list holds the total and friends-average types, each
        // raised by 1000.
        for (Integer report_type : visibleReports.keySet()) {
            if (visibleReports.get(report_type)) {
                // для получения почасового рейтинга добавляем 1000 к типу отчета
                if (mTimePeriod == TIME_PERIOD_ONE_DAY) {
                    report_type = report_type + 1000;
                }
                report_types.add(report_type);
            }
        }

        // параметры выбраны не были, обновляем чарт пустыми данными
        if (report_types.size() == 0) {
            // With nothing selected no request is made. The X axis becomes 0..0, the chart is
            // cleared, and the null report makes both summary texts show their "no one rated you"
            // strings.
            updateChart(0, 0, null, null, null, null, null);
            return;
        }

        Api.getInstance().getRatingReport(mTimePeriod, report_types, new Api.ApiCallback<RatingReport>() {
            @Override
            public void onSuccess(RatingReport report) {
                // The report is captured by the new task, and onPostExecute later passes it to
                // updateChart for the summary texts.
                if (mAsyncTask != null) {
                    mAsyncTask.cancel(false);
                }

                mAsyncTask = new AsyncTask<String, Void, Pair<Quartet<List<Entry>, List<Entry>, List<Entry>, List<Entry>>, Pair<Long, Long>>>() {
                    @Override
                    protected Pair<Quartet<List<Entry>, List<Entry>, List<Entry>, List<Entry>>, Pair<Long, Long>> doInBackground(String... params) {

                        List<Entry> totalRates = new ArrayList<>();
                        List<Entry> friendsRates = new ArrayList<>();
                        List<Entry> strangersRates = new ArrayList<>();
                        List<Entry> averageRates = new ArrayList<>();

                        // Sentinels that the first record replaces. If data is empty they stay as
                        // they are, but every list is also empty, so updateChart adds no data set
                        // and only clears the chart.
                        long minDate = Long.MAX_VALUE;
                        long maxDate = Long.MIN_VALUE;

                        Entry entry;
                        if (!report.data.isEmpty()) {

                            // если только одна запись
                            if (report.data.size() <= 1) {
                                RatingReportRecord record = report.data.get(0);

                                // для единичной записи добавляем на ось X точку со
                                // значением отчета 50% и точку со сдвигом времени по оси Х на 0.
                                // если пользователь выбрал несколько типов отчетов
                                // и они вернулись с одним значением по времени,
                                // то на оси Y будет вертикальная линия, длинна которой будет равна разнице
                                // между рейтингом пользователего и 50%
                                minDate = 0;
                                maxDate = record.date;
                                entry = new Entry(record.date, record.rating);

                                // Removes the hourly offset so the switch matches the base
                                // constants: a type sent as X + 1000 comes back and becomes X.
                                // This changes the record in place.
                                if (record.relation > 1000) {
                                    record.relation -= 1000;
                                }

                                // A relation matching none of the four cases is dropped, leaving
                                // every list empty.
                                switch (record.relation) {
                                    case RatingReport.RATING_MY_TOTAL:
                                        totalRates.add(new Entry(0, 50));
                                        totalRates.add(entry);
                                        break;

                                    case RatingReport.RATING_STRANGERS:
                                        strangersRates.add(new Entry(0, 50));
                                        strangersRates.add(entry);
                                        break;

                                    case RatingReport.RATING_FRIENDS:
                                        friendsRates.add(new Entry(0, 50));
                                        friendsRates.add(entry);
                                        break;

                                    case RatingReport.RATING_FRIENDS_AVERAGE:
                                        averageRates.add(new Entry(0, 50));
                                        averageRates.add(entry);
                                        break;
                                }
                            } else {
                                for (RatingReportRecord record : report.data) {
                                    // Once cancelled, the remaining records are skipped; the
                                    // partial lists are never drawn because onPostExecute does not
                                    // run.
                                    if (isCancelled()) break;

                                    // находим минимальное и максимальное значения отчета по времени
                                    if (record.date > maxDate) maxDate = record.date;
                                    if (record.date < minDate) minDate = record.date;

                                    entry = new Entry(record.date, record.rating);

                                    if (record.relation > 1000) {
                                        record.relation -= 1000;
                                    }

                                    switch (record.relation) {
                                        case RatingReport.RATING_MY_TOTAL:
                                            totalRates.add(entry);
                                            break;

                                        case RatingReport.RATING_STRANGERS:
                                            strangersRates.add(entry);
                                            break;

                                        case RatingReport.RATING_FRIENDS:
                                            friendsRates.add(entry);
                                            break;

                                        case RatingReport.RATING_FRIENDS_AVERAGE:
                                            averageRates.add(entry);
                                            break;
                                    }
                                }
                            }
                        }

                        // сортируем данные по дате
                        sortData(totalRates);
                        sortData(strangersRates);
                        sortData(friendsRates);
                        sortData(averageRates);

                        // в первом параметре возвращаем данные для графиков
                        // во втором минимальное и максимальное значение времени для отчета
                        return new Pair<>(
                                new Quartet<>(totalRates, strangersRates, friendsRates, averageRates),
                                new Pair<>(minDate, maxDate));
                    }

                    @Override
                    protected void onPostExecute(Pair<Quartet<List<Entry>, List<Entry>, List<Entry>, List<Entry>>, Pair<Long, Long>> result) {
                        // updateChart calls getString and touches views, which needs an attached
                        // fragment, so a result arriving after detach is discarded.
                        if (!isAdded()) {
                            return;
                        }
                        Quartet<List<Entry>, List<Entry>, List<Entry>, List<Entry>> ratings = result.getValue0();
                        Pair<Long, Long> scaleRange = result.getValue1();

                        updateChart(scaleRange.getValue0(), scaleRange.getValue1(),
                                ratings.getValue0(), ratings.getValue1(), ratings.getValue2(), ratings.getValue3(), report);
                    }

                    //сортировка данных по дате
                    private void sortData(List<Entry> entries) {
                        // Entries are compared by their float x. Collections.sort is stable, so
                        // entries with equal x keep the order of the records.
                        Collections.sort(entries, new Comparator<Entry>() {
                            @Override
                            public int compare(Entry o1, Entry o2) {
                                if (o1.getX() < o2.getX()) {
                                    return -1;
                                } else if (o1.getX() > o2.getX()) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                    }

                    @Override
                    protected void onPreExecute() {
                    }
                };
                // Runs with no arguments; doInBackground reads the captured report instead of
                // params.
                mAsyncTask.execute();
            }

            @Override
            public void onFailure(Exception exception) {
                // A failure is only logged; the chart and texts keep whatever they showed before.
                Log.e(TAG, exception.getMessage(), exception);
            }
        });
    }

    // обновление данных чарта
    private void updateChart(final long minDate,
                             final long maxDate,
                             final List<Entry> myTotalRate,
                             final List<Entry> strangersRateMe,
                             final List<Entry> friendsRateMe,
                             final List<Entry> averrageFriendsRate,
                             final RatingReport ratingReport) {
        // mLineChart is null until onCreateView has run, and then the chart part is skipped.
        if (mLineChart != null) {

            // задаем минимальное и максимальное значение оси оХ
            XAxis xAxis = mLineChart.getXAxis();
            // The long bounds become the float axis limits. In the single-record case this is
            // 0..record.date.
            xAxis.setAxisMinimum(minDate);
            xAxis.setAxisMaximum(maxDate);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // Each series is checked again against visibleReports, so a series turned off after
            // the request was sent is not drawn. Empty or null lists add nothing.
            if (visibleReports.get(RatingReport.RATING_MY_TOTAL) && myTotalRate != null && myTotalRate.size() > 0) {
                dataSets.add(getLineDataSet(myTotalRate, COLOR_MY_TOTAL_RATE));
            }
            if (visibleReports.get(RatingReport.RATING_FRIENDS) && friendsRateMe != null && friendsRateMe.size() > 0) {
                dataSets.add(getLineDataSet(friendsRateMe, COLOR_FRIENDS_RATE_ME));
            }
            if (visibleReports.get(RatingReport.RATING_STRANGERS) && strangersRateMe != null && strangersRateMe.size() > 0) {
                dataSets.add(getLineDataSet(strangersRateMe, COLOR_STRANGERS_RATE_ME));
            }
            if (visibleReports.get(RatingReport.RATING_FRIENDS_AVERAGE) && averrageFriendsRate != null && averrageFriendsRate.size() > 0) {
                dataSets.add(getLineDataSet(averrageFriendsRate, COLOR_FRIENDS_AVERAGE));
            }

            // Clearing first removes the previous lines. When no data set qualifies the chart
            // stays empty, because setData is then never called.
            mLineChart.clear();

            if (!dataSets.isEmpty()) {
                // Each new data set replays the one-second X animation.
                mLineChart.animateX(1000);
                mLineChart.setData(new LineData(dataSets));
            }
        }

        // выводим сводную информацию по отчету
        if (ratingReport != null) {
            // The hourly offset is stripped here as in doInBackground. Only friends and strangers
            // entries change the texts; any other relation is ignored, and a relation missing from
            // the summary leaves its text unchanged.
            for (RatingReportSummaryRecord summaryRecord : ratingReport.summary) {
                if (summaryRecord.relation > 1000) {
                    summaryRecord.relation -= 1000;
                }

                if (summaryRecord.relation == RatingReport.RATING_FRIENDS) {
                    // For example, voterCount 3 and voteCount 7 format friends_rated_you with 3
                    // and 7. voterCount 0 shows no_friends_rated_you whatever voteCount is.
                    tvFriendsRatedValue.setText(summaryRecord.voterCount > 0 ?
                            getString(R.string.friends_rated_you, summaryRecord.voterCount, summaryRecord.voteCount) :
                            getString(R.string.no_friends_rated_you));
                } else if (summaryRecord.relation == RatingReport.RATING_STRANGERS) {
                    tvStrangersRatedValue.setText(summaryRecord.voterCount > 0 ?
                            getString(R.string.strangers_rated_you, summaryRecord.voterCount, summaryRecord.voteCount) :
                            getString(R.string.no_strangers_rated_you));
                }
            }
        } else {
            // Reached only from the path with no report types selected, which passes a null
            // report.
            tvFriendsRatedValue.setText(getString(R.string.no_friends_rated_you));
            tvStrangersRatedValue.setText(getString(R.string.no_strangers_rated_you));
        }
    }

    // получение графика для отображения на чарте
    private LineDataSet getLineDataSet(List<Entry> entries, int color) {
        // The label is null because the legend is disabled. Circles and value labels are off and
        // the line is drawn as a horizontal bezier 2 units wide.
        LineDataSet lineDataSet = new LineDataSet(entries, null);
        lineDataSet.setColor(color);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        lineDataSet.setDrawValues(false);
        lineDataSet.setLineWidth(2);
        return lineDataSet;
    }

    @Override
    public void onClick(View view) {
        // A row click flips that report type and shows or hides its checkbox to match.
        switch (view.getId()) {
            case R.id.fl_total_rate:
                ivCheckboxTotalRate.setVisibility(invertReportVisiblity(RatingReport.RATING_MY_TOTAL) ? View.VISIBLE : View.GONE);
                break;
            case R.id.fl_buddies_rate:
                ivCheckboxBuddiesRate.setVisibility(invertReportVisiblity(RatingReport.RATING_FRIENDS) ? View.VISIBLE : View.GONE);
                break;
            case R.id.fl_strangers_rate:
                ivCheckboxStrangersRate.setVisibility(invertReportVisiblity(RatingReport.RATING_STRANGERS) ? View.VISIBLE : View.GONE);
                break;
            case R.id.fl_buddies_average_rate:
                ivCheckboxBuddiesAverageRate.setVisibility(invertReportVisiblity(RatingReport.RATING_FRIENDS_AVERAGE) ? View.VISIBLE : View.GONE);
                break;
        }
        // Runs after any click, even for an id not listed, and sends a new request built from the
        // updated selection.
        getRatingData();
    }

    // инвертирование видимости отчета
    private Boolean invertReportVisiblity(int report_type) {
        // Unboxes the current value, so the key must be present. It then stores the inverted value
        // and returns it for the checkbox.
        Boolean newVisibility = !visibleReports.get(report_type);
        visibleReports.put(report_type, newVisibility);
        return newVisibility;
    }
}
