/*
 * Shows a user's daily run totals as line charts for time, distance and calories, with one chart
 * visible at a time through a radio group. onCreate binds the views and starts a GET request. On
 * success each returned record is parsed into a RunHistory, short ones are dropped, and
 * updateViewPage builds all three charts from the same list. Touch listeners look records up in
 * historyListData by point index and write that record's distance and calories into two text
 * views, which first show the first record. Type codes are 0 time, 1 distance, 2 heat and 3 step;
 * updateViewPage passes only 0, 1 and 2.
 */
package com.zalvavex.phone.treadmill.xinlv;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 心旅的历史记录图表
 * 
 * 
 */
public class HistoryRecordChartActivity extends Activity implements
		View.OnClickListener {
	protected static final String TAG = "HistoryRecordChartActivity";
	/**
	 * Filled only by the request's success callback; each chart's touch listener indexes into it,
	 * so its order must match the x positions.
	 */
	private ArrayList<RunHistory> historyListData = new ArrayList<RunHistory>();
	private TextView text_distance;
	private TextView text_heat;
	private LineChartView chart_history_distance;
	private LineChartView chart_history_time;
	private LineChartView chart_history_heat;
	private RadioGroup chart_radiogroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_record_chart_activity);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		text_distance = (TextView) findViewById(R.id.text_distance);
		text_heat = (TextView) findViewById(R.id.text_heat);

		chart_radiogroup = (RadioGroup) findViewById(R.id.chart_radiogroup);
		chart_radiogroup.setOnCheckedChangeListener(checkedListener);
		chart_history_time = (LineChartView) findViewById(R.id.chart_history_time);
		chart_history_distance = (LineChartView) findViewById(R.id.chart_history_distance);
		chart_history_heat = (LineChartView) findViewById(R.id.chart_history_heat);

		// Charts stay empty until the asynchronous response arrives.
		getHistoryRecordList();
	}

	/**
	 * Builds one chart: a single line of points, with record index as x and the value picked by
	 * type as y, plus date labels on the bottom axis and a fixed viewport whose top sits just
	 * above the largest value.
	 */
	private void initialHistoryLineData(LineChartView chart_history,
			ArrayList<RunHistory> historyList, int type) {
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> values = new ArrayList<PointValue>();
		Line line = new Line(values);

		if (type == 1) {
			line.setFilled(true); // the fill takes the line's colour
			line.setColor(ContextCompat.getColor(this, R.color.blue_light));
		} else if (type == 2) {
			line.setFilled(true); // the fill takes the line's colour
			line.setColor(ContextCompat.getColor(this, R.color.red_brick));
		} else {
			line.setColor(ContextCompat.getColor(this, R.color.white)); 
		}
		line.setCubic(false); // 设置这条线上的点是否连接成曲线
		line.setStrokeWidth(2); // 设置这条线的粗细
		line.setPointRadius(4); // 设置点的半径
		line.setHasLabels(true); // 设置有标签
		// This applies to every type, so the white time line is filled as well.
		line.setFilled(true); // 点下面的填充区域
		// Every type except distance gets integer labels; distance, in km, keeps two decimals.
		if(type == 0 || type == 2 || type == 3 ){
			line.setFormatter(new SimpleLineChartValueFormatter(0));
		} else {
			line.setFormatter(new SimpleLineChartValueFormatter(2));
		}
		line.setHasPoints(true); // 设置点可见，false变成空心曲线

		List<Line> lines = new ArrayList<Line>();
		lines.add(line); // 可以添加多条曲线

		LineChartData historyData = new LineChartData(lines);

		Axis axisXBottom = new Axis(axisValues).setHasLines(true).setTextColor(
				ContextCompat.getColor(this, R.color.white)); // 设置X轴坐标

		axisXBottom.setLineColor(ContextCompat.getColor(this, R.color.white));
		axisXBottom.setTextSize(20); // 设置轴上文字的大小
		axisXBottom.setHasLines(false); // 是否X轴到另一边的分隔线
		historyData.setAxisXBottom(axisXBottom);

		Axis axisYLeft = new Axis().setHasLines(true).setMaxLabelChars(4)
				.setTextColor(
						ContextCompat.getColor(this, R.color.white));// 设置y轴坐标
		axisYLeft.setLineColor(ContextCompat.getColor(this, R.color.white));
		axisYLeft.setTextSize(20);
		historyData.setAxisYLeft(axisYLeft);

		// 设置数字的颜色
		historyData.setValueLabelsTextColor((ContextCompat.getColor(this, R.color.red)));
		historyData.setValueLabelBackgroundEnabled(false);
		historyData.setValueLabelTextSize(20);

		// 关闭缩放，只允许水平方向
		chart_history.setZoomEnabled(false);
		// With automatic viewport calculation off, the viewports set below alone decide the
		// visible axis ranges.
		chart_history.setViewportCalculationEnabled(false);
		chart_history.setZoomType(ZoomType.HORIZONTAL);

		float maxValue =getMaxValue(historyList, type);
		
		HLog.i(TAG, "initialHistoryLineData", "type="+type);
		HLog.i(TAG, "initialHistoryLineData", "maxValue="+maxValue);

		// 添加点
		for (int i = 0; i < historyList.size(); i++) {
			RunHistory history = historyList.get(i);
			// Each of the three calls resets the text views to the first record, so they end up
			// showing it after all charts are built.
			if (i == 0) {
				setRunInfo(history);
			}

			if (type == 1) {
				values.add(new PointValue(i, history.getDiatance()));
			} else if (type == 0) {
				values.add(new PointValue(i, history.getTime()));
				HLog.i(TAG, "initialHistoryLineData", "history.getTime()="+history.getTime());
			} else if (type == 2) {
				values.add(new PointValue(i, history.getHeat()));
				HLog.i(TAG, "initialHistoryLineData", "history.getHeat()="+history.getHeat());
			} else if (type == 3) {
				values.add(new PointValue(i, history.getStep()));
				HLog.i(TAG, "initialHistoryLineData", "history.getStep()="+history.getStep());
			}
			
			// Each x position gets that record's date string as its label.
			axisValues.add(new AxisValue(i).setLabel(history.getDate()));
		}
		line.setValues(values);
		axisXBottom.setValues(axisValues);
		historyData.setAxisXBottom(axisXBottom);

		// 设置显示中显示的数据范围
		chart_history.setMaximumViewport(new Viewport(0, 0.5f + maxValue,
				historyList.size() - 1, 0));// 数据范围，顶部比最大值高0.5
		chart_history.setCurrentViewport(new Viewport(0, 0.5f + maxValue, 5, 0));// 显示的初始范围，不能大于Maximumviewport

		// 刷新
		chart_history.setLineChartData(historyData);
		chart_history.startDataAnimation(300);

		// 设置监听
		chart_history
				.setOnValueTouchListener(new LineChartOnValueSelectListener() {
					@Override
					public void onValueDeselected() {
					}

					@Override
					public void onValueSelected(int lineIndex, int pointIndex,
							PointValue value) {
						// pointIndex is the x index, and updateViewPage passes historyListData
						// itself, so this lookup finds the tapped record.
						RunHistory history = historyListData.get(pointIndex);
						setRunInfo(history);
					}
				});
	}

	private void setRunInfo(RunHistory history) {
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		int disBai = (int) (history.getDiatance() * 100);
		decimalFormat.format(Math.round(disBai / 10f) / 10f);
		// Distance is kept in kilometres and turned back into the raw integer here; e.g. 1.5
		// becomes 1500, with the int cast truncating any fraction.
		text_distance
				.setText("" + (int) (history.getDiatance() * 1000));
		text_heat.setText("" + history.getHeat());

	}

	/**
	 * Returns the largest value of the series chosen by type; it starts at -100, so an empty list
	 * returns -100, and an unknown type falls back to distance.
	 */
	private float getMaxValue(ArrayList<RunHistory> historyList,int type) {
		float result = -100;
		float temp;
		for (int i = 0; i < historyList.size(); i++) {
			temp = historyList.get(i).getDiatance();
			if (type == 1) { // 距离
				temp = historyList.get(i).getDiatance();
			} else if (type == 0) { // 时间
				temp = historyList.get(i).getTime();
			} else if (type == 2) { // 能量
				temp = historyList.get(i).getHeat();
				
			} else if (type == 3) {
				 temp = historyList.get(i).getStep();
			}
			if (result < temp) {
				result = temp;
			}
		}
		return result;
	}

	/**
	 * RadioGroup切换显示的图表
	 */
	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The three chart fields are looked up in onCreate, so a tab switches before any record
			// has come.
			if (checkedId == R.id.rb_time) {
				chart_history_time.setVisibility(View.VISIBLE);
				chart_history_distance.setVisibility(View.GONE);
				chart_history_heat.setVisibility(View.GONE);
			} else if (checkedId == R.id.rb_distance) {
				chart_history_time.setVisibility(View.GONE);
				chart_history_distance.setVisibility(View.VISIBLE);
				chart_history_heat.setVisibility(View.GONE);
			} else if (checkedId == R.id.rb_heat) {
				chart_history_time.setVisibility(View.GONE);
				chart_history_distance.setVisibility(View.GONE);
				chart_history_heat.setVisibility(View.VISIBLE);				
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 向后台请求心旅的记录
	 */
	private void getHistoryRecordList() {
		// The token is null when none has been stored, and it is sent as the msgToken parameter.
		String msgToken = PreferenceUtil.getString(this,
				"key_token", null);
		RequestParams params = new RequestParams();
		
		params.put("msgToken", msgToken);
		// Asks the backend for per-day summed records; the language parameter is added only for
		// English.
		params.put("method", "listSumRecordByDayWithoutPlan");
		if(HkApplication.isEn(this)){
			params.put("language", "en");
		}

		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				// 只记录路径，查询参数中含有msgToken
				HLog.i(TAG, "getHistoryRecordList/setRequestURI",
						String.valueOf(requestURI.getPath()));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The opt* getters return null or defaults instead of throwing, so missing fields
				// do not abort parsing.
				JSONObject result = response.optJSONObject("result");
				if (result != null) {
					JSONArray playRecords = result.optJSONArray("playRecords");
					if (playRecords != null) {
						for (int i = 0; i < playRecords.length(); i++) {
							JSONObject planJSON = playRecords.optJSONObject(i);
							RunHistory history = new RunHistory();
							history.setDate(planJSON.optString("date"));
							history.setTime(planJSON.optInt("time"));
							int diatance = planJSON.optInt("distance"); // 距离
							// The raw distance is divided by 1000 for the chart, e.g. 2350 becomes
							// 2.35.
							history.setDiatance(diatance / 1000f);
							history.setHeat(planJSON.optInt("calorie"));
							history.setStep(planJSON.optInt("step"));
							
							// Records whose raw distance is under 80 are left out, e.g. 79 is
							// skipped and 80 is kept as 0.08.
							if (diatance >= 80) {
								historyListData.add(history);
							}
						}
						// Runs even when no record passed the filter.
						updateViewPage(historyListData);
					}
				}
			}

			// Failures are ignored, so the charts simply stay empty.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
			}
		});
	}

	private void updateViewPage(ArrayList<RunHistory> historyList) {
		// Looks up the same ids that onCreate already bound.
		chart_history_time = (LineChartView) findViewById(R.id.chart_history_time);
		chart_history_distance = (LineChartView) findViewById(R.id.chart_history_distance);
		chart_history_heat = (LineChartView) findViewById(R.id.chart_history_heat);
		initialHistoryLineData(chart_history_time, historyList, 0);
		initialHistoryLineData(chart_history_distance, historyList, 1);
		initialHistoryLineData(chart_history_heat, historyList, 2);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int arg0) {

		}

	}
}
