/*
 * Shows a display-only line chart of rating points for a chosen time period. Each start, and each
 * period change, requests a rating report. On success, an AsyncTask turns the records into sorted
 * chart entries and computes the x range and the highest rating off the main thread, then
 * onPostExecute redraws the chart. Only the latest task is kept: a new report or onStop cancels
 * the previous one, so a stale or stopped result is never drawn. Touch, scaling, legend,
 * description, x axis and right axis are turned off in onCreateView.
 */
package com.galvavia.zeroone.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
import com.galvavia.zeroone.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class MyPointsFragment extends Fragment {

	public static final String TAG = MyPointsFragment.class.getSimpleName();

	/**
	 * Period values are passed unchanged to getRatingReport; TIME_PERIOD_NONE is used when no
	 * argument was given.
	 */
	public static final int TIME_PERIOD_NONE = 0;
	public static final int TIME_PERIOD_ONE_DAY = 1;
	public static final int TIME_PERIOD_ONE_WEEK = 2;
	public static final int TIME_PERIOD_ONE_MONTH = 3;
	public static final int TIME_PERIOD_ONE_YEAR = 4;
	public static final String TIME_PERIOD = "time_period";

	private static final int COLOR_MY_POINTS = Color.parseColor("#5B88D2");

	private LineChart mLineChart;
	private int mTimePeriod = TIME_PERIOD_NONE;
	/**
	 * The task's result pairs the chart entries with (xMin, xMax, yMax) for the axis bounds.
	 */
	private AsyncTask<String, Void, Pair<List<Entry>, Triplet<Long, Long, Long>>> mAsyncTask;

	public static MyPointsFragment newInstance(int timePeriod) {
		MyPointsFragment myPointsFragment = new MyPointsFragment();
		Bundle arguments = new Bundle();
		// Keeping the period in the arguments lets onCreate read it back after the fragment is
		// recreated.
		arguments.putInt(TIME_PERIOD, timePeriod);
		myPointsFragment.setArguments(arguments);
		return myPointsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			mTimePeriod = arguments.getInt(TIME_PERIOD, TIME_PERIOD_NONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout fragmentView = (LinearLayout) inflater.inflate(R.layout.fragment_my_points, container, false);
		mLineChart = (LineChart) fragmentView.findViewById(R.id.line_chart);
		mLineChart.setScaleEnabled(false);
		mLineChart.setTouchEnabled(false);
		mLineChart.getLegend().setEnabled(false);
		Description description = new Description();
		description.setText("");
		mLineChart.setDescription(description);
		mLineChart.animateX(1000);
		XAxis xAxis = mLineChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setEnabled(false);
		YAxis yAxis = mLineChart.getAxisRight();
		yAxis.setEnabled(false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Data is reloaded on every start, because onStop cancels any task still running.
		getMyPointsData();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mAsyncTask != null) {
			// With cancel(false), doInBackground may finish, but onPostExecute is not called, so a
			// stopped fragment is not redrawn; onStart loads the data again.
			mAsyncTask.cancel(false);
		}
	}

	/**
	 * Changing the period refetches immediately instead of waiting for the next onStart.
	 */
	public void setTimePeriod(int timePeriod) {
		mTimePeriod = timePeriod;
		getMyPointsData();
	}

	private void getMyPointsData() {
		ArrayList<Integer> ids = new ArrayList<>();
		ids.add(1151);
		Api.getInstance().getRatingReport(mTimePeriod, ids, new Api.ApiCallback<RatingReport>() {
			@Override
			public void onSuccess(final RatingReport report) {
				// Cancelling with false suppresses the older task's onPostExecute, so only the
				// newest report reaches the chart.
				if (mAsyncTask != null) {
					mAsyncTask.cancel(false);
				}
				mAsyncTask = new AsyncTask<String, Void, Pair<List<Entry>, Triplet<Long, Long, Long>>>() {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Pair<List<Entry>, Triplet<Long, Long, Long>> doInBackground(String... params) {
						List<Entry> values = new ArrayList<>();
						// The extremes start at the opposite limits so the first record replaces
						// them; with no records they stay unused, because updateChart sets no axis
						// bounds for empty data.
						long xMin = Long.MAX_VALUE;
						long xMax = Long.MIN_VALUE;
						long yMax = 0;
						if (!report.data.isEmpty()) {
							if (report.data.size() > 1) {
								for (RatingReportRecord record : report.data) {
									// A task cancelled mid-loop returns partial entries, but its
									// onPostExecute is not called, so they are never drawn.
									if (isCancelled()) {
										break;
									}
									if (record.date > xMax) {
										xMax = record.date;
									}
									if (record.date < xMin) {
										xMin = record.date;
									}
									if (record.rating > yMax) {
										yMax = record.rating;
									}
									Entry entry = new Entry(record.date, record.rating);
									values.add(entry);
								}
							} else {
								// A single record becomes two points so the chart can draw a line.
								// Example: date 500, rating 80 gives entries (0,0) and (500,80),
								// with xMin 0, xMax 500 and yMax 80.
								RatingReportRecord record = report.data.get(0);
								xMin = 0;
								xMax = record.date;
								yMax = record.rating;
								Entry entry = new Entry(xMin, 0);
								values.add(entry);
								entry = new Entry(xMax, record.rating);
								values.add(entry);
							}

						}
						// Entries are put in ascending x order, as the line data set expects.
						sortData(values);
						return new Pair<List<Entry>, Triplet<Long, Long, Long>>(values, new Triplet<Long, Long, Long>(xMin, xMax, yMax));
					}

					private void sortData(List<Entry> data) {
						Collections.sort(data, new Comparator<Entry>() {
							@Override
							public int compare(Entry lhs, Entry rhs) {
								if (lhs.getX() < rhs.getX()) {
									return -1;
								} else if (lhs.getX() > rhs.getX()) {
									return 1;
								} else {
									return 0;
								}
							}
						});
					}

					@Override
					protected void onPostExecute(Pair<List<Entry>, Triplet<Long, Long, Long>> result) {
						// The fragment may have been removed while the task ran; updateChart then
						// has no view to draw into.
						if (isAdded()) {
							List<Entry> data = result.getValue0();
							Triplet<Long, Long, Long> axisBounds = result.getValue1();
							updateChart(axisBounds.getValue0(), axisBounds.getValue1(), axisBounds.getValue2(), data);
						}
					}
				};
				mAsyncTask.execute();
			}

			@Override
			public void onFailure(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		});
	}

	private void updateChart(long xMin, long xMax, long yMax, List<Entry> data) {
		// The chart is null before onCreateView, so a result that arrives early is dropped.
		if (mLineChart == null) {
			return;
		}

		ArrayList<ILineDataSet> dataSets = new ArrayList<>();
		if (!data.isEmpty()) {
			XAxis xAxis = mLineChart.getXAxis();
			xAxis.setAxisMinimum(xMin);
			xAxis.setAxisMaximum(xMax);

			YAxis yAxis = mLineChart.getAxisLeft();
			yAxis.setAxisMinimum(0);
			// The y axis always starts at 0 and leaves 50 points of headroom, e.g. yMax 120 gives
			// 0..170; all-zero ratings get a fixed 0..100.
			if (yMax > 0) {
				yAxis.setAxisMaximum(yMax + 50);
			} else {
				yAxis.setAxisMaximum(100);
			}

			dataSets.add(getLineDataSet(data, COLOR_MY_POINTS));
		}
		// The chart is always cleared, so an empty report leaves it blank rather than showing old
		// data.
		mLineChart.clear();
		if (!dataSets.isEmpty()) {
			mLineChart.animateX(1000);
			mLineChart.setData(new LineData(dataSets));
		}
	}

	private LineDataSet getLineDataSet(List<Entry> entries, int lineColor) {
		// Draws one smooth line with no point markers, value labels or label text.
		LineDataSet lineDataSet = new LineDataSet(entries, null);
		lineDataSet.setColor(lineColor);
		lineDataSet.setDrawCircles(false);
		lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
		lineDataSet.setDrawValues(false);
		lineDataSet.setLineWidth(2);
		return lineDataSet;
	}

}
