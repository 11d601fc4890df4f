/*
 * Lists the server's single-run plans in a grid and opens PlayActivity in mode 4 for the tapped
 * plan. onCreate binds SingleRunGridAdapter to mItemList and requests page 1 of listSinglePlan.
 * onSuccess turns each plan and its steps into PlanInfo and PlanStep objects, computes each step's
 * calorie value from the member's weight, appends the plans to mItemList and refreshes the
 * adapter. The item click reads those fields back, rescales distance and heat into strings, and
 * passes them with the step list as extras.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.SingleRunGridAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.PlanInfo;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.BleUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SingleRunActivity extends Activity implements View.OnClickListener {

    protected static final String TAG = "SingleRunActivity";

    private GridView single_run_gridview;
    /**
     * Passed to the adapter in onCreate. onSuccess appends to this same list and then calls
     * notifyDataSetChanged; entries are only ever added, never cleared.
     */
    private ArrayList<PlanInfo> mItemList = new ArrayList<PlanInfo>();
    private SingleRunGridAdapter mSingleRunGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_run_activity);
        System.gc();
        PhotoUtil.setBackground(this);
        initIcon();
        single_run_gridview = (GridView) findViewById(R.id.single_run_gridview);
        mSingleRunGridAdapter = new SingleRunGridAdapter(this, mItemList);
        single_run_gridview.setAdapter(mSingleRunGridAdapter);
        single_run_gridview.setOnItemClickListener(listItemClick);
        getSingleRunList(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Fetched through the adapter, so this is the PlanInfo built in onSuccess for that
            // grid position.
            PlanInfo cPlan = (PlanInfo) parent.getAdapter().getItem(position);
            Intent intent = new Intent(SingleRunActivity.this, PlayActivity.class);
            intent.putExtra("MODE", 4);
            intent.putExtra("planTitle", cPlan.getName());// 标题
            intent.putExtra("id", cPlan.getId());
            int distance = cPlan.getDistance();
            // The distance is divided by 10 as an integer, then by 100 as a float. For example,
            // 2345 becomes 234 and then "2.34", so the last digit is dropped.
            distance = distance / 10;
            intent.putExtra("time", String.valueOf(cPlan.getTime()));
            intent.putExtra("distance", String.valueOf((float) distance / (float) 100));
            // Heat is the int total of the step calorie values, and integer division by 1000 drops
            // the remainder: 12500 gives "12", and anything under 1000 gives "0".
            intent.putExtra("heat", String.valueOf(cPlan.getHeat() / 1000));
            // The step list goes over as a Parcelable ArrayList, so PlanStep has to implement
            // Parcelable.
            intent.putParcelableArrayListExtra("runList", cPlan.getPlanList());
            startActivity(intent);

        }
    };


    private void initIcon() {
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        AliIconUtil.initIcon(this, button_back);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
        }
    }

    /**
     * Set to true before each request and cleared by onSuccess or onFailure. onFinish's delayed
     * check uses it to decide whether to show the timeout toast.
     */
    private boolean isTimeOut = true;

    private void getSingleRunList(final int page) {
        // With no current member, an empty msgToken is sent; the request still goes out.
        String msgToken = "";
        MemberInfo curMember = GVariable.currentMember;
        if (curMember != null) {
            msgToken = curMember.getId();
        }
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("msgToken", msgToken);
        params.put("method", "listSinglePlan");
        params.put("page", page);
        if (HkApplication.isEn(this)) {
            params.put("language", "en");
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        isTimeOut = true;
        HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
            @Override
            public void setRequestURI(URI requestURI) {
                LogUtil.i(TAG, "getSingleRunList/setRequestURI", requestURI.toString());
            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isTimeOut = false;
                // The body weight for calorie estimates defaults to 60. The member's stored weight
                // replaces it only if it is non-empty, and a non-numeric value makes
                // Float.parseFloat throw.
                float weight = 60;
                MemberInfo curMenber = GVariable.currentMember;
                if (curMenber != null && !TextUtils.isEmpty(curMenber.getWeight())) {
                    weight = Float.parseFloat(curMenber.getWeight());
                }
                LogUtil.i(TAG, "getModeData/onSuccess", response.toString());
                JSONObject result = response.optJSONObject("result");
                String error = response.optString("error");
                // An empty error string, or the literal text "null", counts as success. Any other
                // value is shown in a long toast, and the list is left unchanged.
                if (TextUtils.isEmpty(error) || error.equals("null")) {
                    JSONArray listPlan = result.optJSONArray("listPlan");
                    // If listPlan is absent, nothing is added and the adapter is not notified.
                    if (listPlan != null) {
                        for (int i = 0; i < listPlan.length(); i++) {
                            JSONObject planJSON = listPlan.optJSONObject(i);
                            PlanInfo info = new PlanInfo();
                            info.setId(planJSON.optString("id"));
                            info.setName(planJSON.optString("name"));
                            info.setTime(planJSON.optInt("time"));
                            info.setDistance(planJSON.optInt("distance"));
                            JSONObject playTreadmill = planJSON.optJSONObject("playTreadmill");
                            JSONArray stepArr = playTreadmill.optJSONArray("detailPlayTreadmills");
                            float planHeat = 0;
                            for (int j = 0; j < stepArr.length(); j++) {
                                JSONObject stepJSON = stepArr.optJSONObject(j);
                                PlanStep step = new PlanStep();
                                float speed = (float) stepJSON.optDouble("speed");
                                step.setTime(stepJSON.optInt("time"));
                                // Speed is stored as an int in tenths: 8.5 becomes 85, and
                                // anything finer than a tenth is truncated.
                                step.setSpeed((int) (speed * 10));
                                step.setSlope(stepJSON.optInt("slope"));
                                // Each step's calorie value comes from BleUtil.getHeat using the
                                // step and the body weight. It is stored on the step and summed
                                // into planHeat, and the total is cast to int on the next line,
                                // dropping its fraction.
                                float heat = BleUtil.getHeat(step, weight);
                                planHeat += heat;
                                step.setCalorie(heat);
                                info.getPlanList().add(step);
                            }
                            info.setHeat((int) planHeat);
                            mItemList.add(info);
                        }
                        mSingleRunGridAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(SingleRunActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // Clearing the flag here means a failure shows datafail but not the later timeout
                // toast.
                isTimeOut = false;
                if (SingleRunActivity.this != null) {
                    Toast.makeText(SingleRunActivity.this, R.string.datafail, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closes the loading dialog after either callback, then schedules a check two
                // seconds later. Because this Handler binds to the looper of the thread running
                // onFinish, the toast is shown from that thread.
                if (this != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (isTimeOut && SingleRunActivity.this != null) {
                            Toast.makeText(SingleRunActivity.this, R.string.networktimeout,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }
}
