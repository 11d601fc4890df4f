/*
 * Fetches the logged-in member's weight detail from the server and shows it as a weight line
 * chart, a BMI line chart, a BMI scale marker and four body-composition readouts. onCreate builds
 * both charts with empty line and axis lists and then requests the "day" range; each radio change
 * requests again. weightLineData and bmiLineData refill those lists in place. The isTimeOut field
 * is shared between the start of a request and its callbacks to decide whether a timeout toast
 * appears. Weights are converted to pounds when the stored unit preference contains "lb".
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.WeightData;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.DataUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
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
 * Also the click listener for the back and share buttons, so one onClick handles both by view id.
 */
public class WeightTrendActivity extends Activity implements
		View.OnClickListener {
	protected static final String TAG = "WeightTrendActivity";
	private ImageView button_share;
	private TextView text_current_weight;
	private TextView text_change_unit;
	private TextView text_to_target;
	private TextView text_bmi;
	private TextView current_bmi_chart;
	private ImageView bmi_thumb;
	private TextView text_zhifang_num;
	private TextView text_zhifang_state;
	private TextView text_tizhilv_num;
	private TextView text_tizhilv_state;
	private TextView text_yaotun_num;
	private TextView text_yaotun_state;
	private TextView text_daixie_num;
	private TextView text_daixie_state;
	private LineChartView chart_weight;
	private LineChartView chart_bmi;
	private TextView text_weight_unit;
	private RadioGroup chartRadioGroup;
	private LineChartData weightData;
	private LineChartData bmiData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added to the shared activity list here and removed in onDestroy, so each live instance
		// appears in the list exactly once.
		GVariable.activityList.add(this);
		setContentView(R.layout.weight_trend_activity);
		System.gc();
		PhotoUtil.setBackground(this);
		initAliIcon();
		button_share = (ImageView) findViewById(R.id.button_share);
		button_share.setOnClickListener(this);

		text_current_weight = (TextView) findViewById(R.id.text_change_weight);
		text_change_unit = (TextView) findViewById(R.id.text_change_unit);
		text_to_target = (TextView) findViewById(R.id.text_to_target);
		text_bmi = (TextView) findViewById(R.id.text_bmi);
		current_bmi_chart = (TextView) findViewById(R.id.current_bmi_chart);
		bmi_thumb = (ImageView) findViewById(R.id.bmi_thumb);
		text_zhifang_num = (TextView) findViewById(R.id.text_zhifang_num);
		text_zhifang_state = (TextView) findViewById(R.id.text_zhifang_state);
		text_tizhilv_num = (TextView) findViewById(R.id.text_tizhilv_num);
		text_tizhilv_state = (TextView) findViewById(R.id.text_tizhilv_state);
		text_yaotun_num = (TextView) findViewById(R.id.text_yaotun_num);
		text_yaotun_state = (TextView) findViewById(R.id.text_yaotun_state);
		text_daixie_num = (TextView) findViewById(R.id.text_daixie_num);
		text_daixie_state = (TextView) findViewById(R.id.text_daixie_state);
		text_weight_unit = (TextView) findViewById(R.id.text_weight_unit);
		chartRadioGroup = (RadioGroup) findViewById(R.id.chart_radiogroup);
		// Checked before the listener is attached, so this initial selection does not trigger a
		// query; the explicit "day" query below covers it.
		chartRadioGroup.check(R.id.chart_day_rb);
		chartRadioGroup.setOnCheckedChangeListener(dateChangeListener);
		text_weight_unit.setText("");
		chart_weight = (LineChartView) findViewById(R.id.chart_weight);
		chart_bmi = (LineChartView) findViewById(R.id.chart_bmi);
		initialWeightLineData();
		initialBmiLineData();
		queryWeightDetail("day");
	}

	@Override
	protected void onDestroy() {
		GVariable.activityList.remove(this);
		super.onDestroy();
	}

	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
	}

	private void initialWeightLineData() {
		// These two lists stay owned by the line and axis; weightLineData clears and refills them
		// rather than creating new ones.
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> values = new ArrayList<PointValue>();
		Line line = new Line(values);
		line.setColor(getResources().getColor(R.color.white));
		line.setCubic(true);
		line.setStrokeWidth(2);
		line.setPointRadius(3);
		line.setHasLabels(true);
		// Value labels on points are shown with one decimal digit.
		line.setFormatter(new SimpleLineChartValueFormatter(1));
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);
		weightData = new LineChartData(lines);

		Axis axisXBottom = new Axis(axisValues).setHasLines(true)
				.setTextColor(getResources().getColor(R.color.white))
				.setTextSize(6);
		axisXBottom.setLineColor(getResources().getColor(R.color.white));
		weightData.setAxisXBottom(axisXBottom);
		Axis axisYLeft = new Axis().setHasLines(true).setMaxLabelChars(4)
				.setTextColor(getResources().getColor(R.color.white));
		axisYLeft.setLineColor(getResources().getColor(R.color.white));
		weightData.setAxisYLeft(axisYLeft);
		weightData.setValueLabelsTextColor(getResources()
				.getColor(R.color.white));
		weightData.setValueLabelBackgroundEnabled(false);
		weightData.setValueLabelTextSize(10);
		chart_weight.setLineChartData(weightData);
		// Automatic viewport fitting is off, so the chart shows only the viewports set here and in
		// weightLineData.
		chart_weight.setViewportCalculationEnabled(false);
		// Viewport arguments are left, top, right, bottom: the full range spans x 0 to 14 and y 69
		// to 71, while the visible window covers x 0 to 9 and scrolls within it.
		Viewport v = new Viewport(0, 71, 14, 69);
		Viewport curV = new Viewport(0, 71, 9, 69);
		chart_weight.setMaximumViewport(v);
		chart_weight.setCurrentViewport(curV);
		chart_weight.setZoomEnabled(false);
		
	}

	/**
	 * Same setup as initialWeightLineData for the BMI chart, with a starting y range of 0 to 110.
	 */
	private void initialBmiLineData() {
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> values = new ArrayList<PointValue>();
		Line line = new Line(values);
		line.setColor(Color.WHITE);
		line.setCubic(true);
		line.setStrokeWidth(2);
		line.setPointRadius(3);
		line.setHasLabels(true);
		line.setFormatter(new SimpleLineChartValueFormatter(1));
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);
		bmiData = new LineChartData(lines);

		Axis axisXBottom = new Axis(axisValues).setHasLines(true)
				.setTextColor(getResources().getColor(R.color.white))
				.setTextSize(6);
		axisXBottom.setLineColor(getResources().getColor(R.color.white));
		bmiData.setAxisXBottom(axisXBottom);
		Axis axisYLeft = new Axis().setHasLines(true).setMaxLabelChars(4)
				.setTextColor(getResources().getColor(R.color.white));
		axisYLeft.setLineColor(getResources().getColor(R.color.white));
		bmiData.setAxisYLeft(axisYLeft);
		bmiData.setValueLabelsTextColor(getResources()
				.getColor(R.color.white));
		bmiData.setValueLabelBackgroundColor(getResources().getColor(R.color.transparent));
		bmiData.setValueLabelBackgroundEnabled(false);
		bmiData.setValueLabelTextSize(10);
		chart_bmi.setLineChartData(bmiData);
		chart_bmi.setViewportCalculationEnabled(false);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas();
		canvas.drawRect(60, 90, 160, 1400, paint);
		chart_bmi.draw(canvas);
		Viewport v = new Viewport(0, 110, 14, 0);
		Viewport curV = new Viewport(0, 110, 9, 0);
		chart_bmi.setMaximumViewport(v);
		chart_bmi.setCurrentViewport(curV);
		chart_bmi.setZoomEnabled(false);
	}

	/**
	 * Rebuilds the weight line and its x labels from weightList, one point per record at x =
	 * index. Each point starts at y 0 and has its real value as target, so the 300 ms data
	 * animation raises every point from 0. The y range gets a margin of 2 units: values 70.2 and
	 * 68.5 give top 72.2 and bottom 66.5. The maximum x reaches size + 2 while the visible window
	 * stays at x 0 to 9, so at most ten points show before scrolling. An empty list yields no
	 * points and a y range of -2 to 2.
	 */
	private void weightLineData(ArrayList<WeightData> weightList) {
		float maxValue = getMaxValue(weightList);
		float minValue = getMinValue(weightList);
		// Stops any running animation before the shared point list is cleared, so the animation
		// does not keep working on points being replaced.
		chart_weight.cancelDataAnimation();
		Line line = weightData.getLines().get(0);
		Axis axisXBottom = weightData.getAxisXBottom();
		List<AxisValue> axisValues = axisXBottom.getValues();
		List<PointValue> values = line.getValues();
		axisValues.clear();
		values.clear();

		for (int i = 0; i < weightList.size(); ++i) {
			WeightData record = weightList.get(i);
			PointValue pointValue = new PointValue(i, 0.0f);
			pointValue.setTarget(i, record.getValue());
			values.add(pointValue);
			axisValues.add(new AxisValue(i).setLabel(record.getLable()));
		}
		line.setValues(values);
		axisXBottom.setValues(axisValues);
		weightData.setAxisXBottom(axisXBottom);
		// The viewports are changed in place on the objects the chart returns.
		Viewport maxViewport = chart_weight.getMaximumViewport();
		Viewport curViewport = chart_weight.getCurrentViewport();
		maxViewport.set(0, maxValue + 2, weightList.size()+2, minValue - 2);
		curViewport.set(0, maxValue + 2, 9, minValue - 2);
		chart_weight.setLineChartData(weightData);
		chart_weight.startDataAnimation(300);
	}

	/**
	 * Maps each range button to the type sent to the server: day gives "day", week gives "week"
	 * and the year button gives "month"; other ids do nothing.
	 */
	RadioGroup.OnCheckedChangeListener dateChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.chart_day_rb:
				queryWeightDetail("day");
				break;
			case R.id.chart_week_rb:
				queryWeightDetail("week");
				break;
			case R.id.chart_year_rb:
				queryWeightDetail("month");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Same rebuild as weightLineData, applied to the BMI chart; the values are plotted as given,
	 * with no unit conversion.
	 */
	private void bmiLineData(ArrayList<WeightData> weightList) {
		float maxValue = getMaxValue(weightList);
		float minValue = getMinValue(weightList);
		chart_bmi.cancelDataAnimation();
		Line line = bmiData.getLines().get(0);
		Axis axisXBottom = bmiData.getAxisXBottom();
		List<AxisValue> axisValues = axisXBottom.getValues();
		List<PointValue> values =line.getValues();
		axisValues.clear();
		values.clear();

		for (int i = 0; i < weightList.size(); ++i) {
			WeightData record = weightList.get(i);
			PointValue pointValue = new PointValue(i, 0.0f);
			pointValue.setTarget(i, record.getValue());
			values.add(pointValue);
			axisValues.add(new AxisValue(i).setLabel(record.getLable()));
		}
		line.setValues(values);
		axisXBottom.setValues(axisValues);
		bmiData.setAxisXBottom(axisXBottom);
		Viewport maxViewport = chart_bmi.getMaximumViewport();
		Viewport curViewport = chart_bmi.getCurrentViewport();
		maxViewport.set(0, maxValue + 2, weightList.size()+2, minValue - 2);
		curViewport.set(0, maxValue + 2, 9, minValue - 2);
		chart_bmi.setLineChartData(bmiData);
		chart_bmi.startDataAnimation(300);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_share:
			startActivity(new Intent(this, ShareActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Without a logged-in member only a login toast is shown and no request is made. Otherwise it
	 * asks for the detail in one page of up to 99999 records, shows a loading dialog and sets
	 * isTimeOut before sending. Success and failure both clear the flag; onFinish closes the
	 * dialog and, 2 s later, shows a timeout toast only if neither callback ran.
	 */
	private void queryWeightDetail(String type) {
		if (GVariable.currentMember == null) {
			Toast.makeText(this, R.string.pleaselogin, Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "detailWeight");
			// The member id is sent as the message token.
			params.put("msgToken", GVariable.currentMember.getId());
			params.put("page", 1);
			params.put("type", type);
			params.put("pageSize", 99999);
			if (HkApplication.isEn(this)) {
				params.put("language", "en");
			}

			final LoadingDialog loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			isTimeOut = true;
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

				@Override
				public void setRequestURI(URI requestURI) {
					LogUtil.i(TAG, "queryWeightDetail/setRequestURI",
							requestURI.toString());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					isTimeOut = false;
					LogUtil.i(TAG, "queryWeightDetail/onSuccess",
							response.toString());
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");
					// A response without a result object shows the server's error text and leaves
					// the screen unchanged.
					if (result == null) {
						Toast.makeText(WeightTrendActivity.this, error, Toast.LENGTH_SHORT).show();
					} else {
						// Unit preference under key_unit, "kg" when unset; any value containing
						// "lb" switches every weight shown here to pounds.
						String unit = PreferenceUtil.getString(
								WeightTrendActivity.this,
								"key_unit", "kg");
						JSONObject detailWeight = result
								.optJSONObject("detailWeight");
						String currentWeight = detailWeight
								.optString("currentWeight");// 当前体重
						String differetWeightComment = detailWeight
								.optString("differetWeightComment");// 对目标体重
						String curbMI = detailWeight.optString("bMI");// 当前Bmi
						String fat = detailWeight.optString("fat");// 脂肪量
						String fatComment = detailWeight.optString("fatComment");// 脂肪分级
						String fatColor = detailWeight.optString("fatColor");// 颜色
						String fatRate = detailWeight.optString("fatRate");// 体脂率
						String fatRateComment = detailWeight
								.optString("fatRateComment");// 体脂率分级
						String fatRateColor = detailWeight
								.optString("fatRateColor");// 颜色
						String wHR = detailWeight.optString("wHR");// 腰臀比例
						String wHRComment = detailWeight.optString("wHRComment");// 腰臀比例等级
						String wHRColor = detailWeight.optString("wHRColor");// 颜色
						String metabolism = detailWeight
								.optString("metabolism");// 基础代谢
						String metabolismComment = detailWeight
								.optString("metabolismComment");// 基础代谢等级
						String metabolismColor = detailWeight
								.optString("metabolismColor");// 颜色

						JSONObject appListWeightResult = result
								.optJSONObject("appListWeightResult");

						JSONArray listRecordWeight = appListWeightResult
								.optJSONArray("listRecordWeight");
						ArrayList<WeightData> weightList = new ArrayList<WeightData>();
						// The records are added in reverse order of the array, so the first server
						// entry becomes the last point on the chart.
						if (listRecordWeight != null
								&& listRecordWeight.length() > 0) {
							// 从后向前
							for (int i = listRecordWeight.length() - 1; i >= 0 ; --i) {
								JSONObject weightJSONObject = listRecordWeight
										.optJSONObject(i);
								String date = weightJSONObject.optString("date");
								String weight = weightJSONObject
										.optString("weight");
								LogUtil.i(TAG,
										"queryWeightDetail/listRecordWeight",
										"weight=" + weight);
								WeightData data = new WeightData();
								// The weight is parsed before conversion; text that is not a
								// number makes parseFloat throw NumberFormatException, which ends
								// this callback before anything below runs.
								float value = Float.parseFloat(weight);
								if (unit.contains("lb")) {
									value = DataUtil.getPound(value);
								}
								data.setValue(value);
								data.setLable(date);
								weightList.add(data);
							}
						}
						weightLineData(weightList);

						JSONArray listBMI = appListWeightResult
								.optJSONArray("listBMI");
						ArrayList<WeightData> bmiList = new ArrayList<WeightData>();
						if (listBMI != null && listBMI.length() > 0) {
							// 从后向前
							for (int i = listBMI.length() - 1; i >= 0; --i) {
								JSONObject bmiJSONObject = listBMI
										.optJSONObject(i);
								// Unlike the weight loop, a missing BMI entry is skipped instead
								// of being read.
								if (bmiJSONObject != null) {
									String date = bmiJSONObject.optString("date");
									String bMI = bmiJSONObject.optString("bMI");
									WeightData data = new WeightData();
									float value = Float.parseFloat(bMI);
									data.setValue(value);
									data.setLable(date);
									bmiList.add(data);
								}
							}
						}
						bmiLineData(bmiList);
						
						// Only the current weight and fat mass are converted; the fat rate,
						// waist-hip ratio and metabolism are shown as received.
						if (unit.contains("lb")) {
							float wKg = Float.parseFloat(currentWeight);
							currentWeight = String.valueOf(DataUtil.getPound(wKg));
							float fatKg = Float.parseFloat(fat);
							fat = String.valueOf(DataUtil.getPound(fatKg));
						}

						text_current_weight.setText(currentWeight);
						// Uses the value after conversion, so the unit label and the number agree.
						text_weight_unit.setText(currentWeight + unit);
						text_change_unit.setText(unit);
						text_to_target.setText(differetWeightComment + unit);
						text_bmi.setText("BMI      " + curbMI);
						current_bmi_chart.setText("BMI   " + curbMI);
						float bmi = Float.parseFloat(curbMI);
						LinearLayout layout_bmi_thumb = (LinearLayout) findViewById(R.id.layout_bmi_thumb);
						int thumbWidth = bmi_thumb.getWidth();
						// The track width minus the thumb is split into four equal bands, one per
						// BMI class: below 18.5, 18.5 to 24, 24 to 28, and 28 to 40. Inside a band
						// the thumb moves in proportion to where the BMI falls. With a 420 px
						// track and a 20 px thumb each band is 100 px: BMI 9.25 gives 50, and BMI
						// 21.25 gives (2.75 / 5.5) × 100 + 100 = 150.
						int progressWidth = (layout_bmi_thumb.getWidth() - thumbWidth) / 4;
						if (bmi < 18.5) {
							int trlanslate = (int) ((bmi / 18.5f) * progressWidth);
							bmi_thumb.setTranslationX(trlanslate);
						} else if (bmi >= 18.5 && bmi < 24) {
							int trlanslate = (int) ((bmi - 18.5f)
									/ (5.5f) * progressWidth + progressWidth);
							bmi_thumb.setTranslationX(trlanslate);
						} else if (bmi >= 24 && bmi < 28) {
							int trlanslate = (int) (((bmi - 24f) / 4f)
									* progressWidth + progressWidth * 2);
							bmi_thumb.setTranslationX(trlanslate);
						} else {
							// Values above 40 are clamped, so the thumb stops at the right end:
							// BMI 45 gives (12 / 12) × 100 + 300 = 400 with 100 px bands.
							if (bmi > 40) {
								bmi = 40;
							}
							int trlanslate = (int) (((bmi - 28f) / 12f)
									* progressWidth + progressWidth * 3);
							bmi_thumb.setTranslationX(trlanslate);
						}
						text_zhifang_num.setText(getResources().getString(R.string.grease) + fat + unit);
						text_tizhilv_num.setText(getResources().getString(R.string.bodyfat) + "：" + fatRate + "%");
						text_yaotun_num.setText(getResources().getString(R.string.ytb) + wHR);
						text_daixie_num.setText(getResources().getString(R.string.jcdx)
								+ metabolism
								+ getResources().getString(R.string.kilocalorie));
						text_zhifang_state.setText(fatComment);
						text_tizhilv_state.setText(fatRateComment);
						text_yaotun_state.setText(wHRComment);
						text_daixie_state.setText(metabolismComment);

						// Each state label's background follows the colour text returned with its
						// reading.
						setBackground(text_zhifang_state,fatColor);
						setBackground(text_tizhilv_state, fatRateColor);
						setBackground(text_yaotun_state, wHRColor);
						setBackground(text_daixie_state, metabolismColor);

					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					// Clearing the flag here means a failed request shows only the data failure
					// toast, not the timeout toast as well.
					isTimeOut = false;
					if (WeightTrendActivity.this != null) {
						Toast.makeText(WeightTrendActivity.this,
								R.string.datafail, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFinish() {
					// Runs after either callback, so the dialog is closed whether the request
					// succeeded or failed.
					super.onFinish();
					if (WeightTrendActivity.this != null
							&& loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}

					// Read now, so a newer request that sets the flag again within the 2 s
					// cannot show this request's timeout.
					final boolean timedOut = isTimeOut;
					// The Handler is created on the thread running onFinish and posts the check
					// there after 2000 ms.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (timedOut&&WeightTrendActivity.this!=null) {
								Toast.makeText(WeightTrendActivity.this,
										R.string.networktimeout,Toast.LENGTH_SHORT).show();
							}
						}
					}, 2000);
				}

			});
		}
	}
	
	/**
	 * Chooses one of three backgrounds by the colour text: text containing 红 gets st_height, text
	 * containing 绿 gets st_normal, and anything else, including an empty string, gets st_low.
	 */
	private void setBackground(View view,String color){
		if(color.contains("红")){
			view.setBackgroundResource(R.drawable.st_height);
		}else if(color.contains("绿")){
			view.setBackgroundResource(R.drawable.st_normal);
		}else{
			view.setBackgroundResource(R.drawable.st_low);
		}
	}

	/**
	 * Set to true before each request and cleared by onSuccess or onFailure; onFinish copies it to
	 * decide on the timeout toast.
	 */
	private boolean isTimeOut = true;

	/**
	 * Starts from -100, so values below -100 never replace it. An empty list gives 0, as in
	 * getMinValue, so that the viewport's top stays above its bottom.
	 */
	private float getMaxValue(ArrayList<WeightData> weightList) {
		// The result is the largest value in the list: [70.2, 68.5] gives 70.2.
		float result = weightList.isEmpty() ? 0 : -100;
		for (int i = 0; i < weightList.size(); ++i) {
			float temp = weightList.get(i).getValue();
			if (result < temp) {
				result = temp;
			}
		}
		return result;
	}

	/**
	 * Starts from 10000, so values above 10000 never replace it. An empty list gives 0, as in
	 * getMaxValue.
	 */
	private float getMinValue(ArrayList<WeightData> weightList) {
		// The result is the smallest value in the list: [70.2, 68.5] gives 68.5, which sets the
		// chart's lower bound at 66.5.
		float result = weightList.isEmpty() ? 0 : 10000;
		for (int i = 0; i < weightList.size(); ++i) {
			float temp = weightList.get(i).getValue();
			if (result > temp) {
				result = temp;
			}
		}
		return result;
	}
}
