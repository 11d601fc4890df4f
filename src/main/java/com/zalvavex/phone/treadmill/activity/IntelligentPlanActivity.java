/*
 * Loads the intelligent sports plans from the server once and shows them in a grid; tapping a plan
 * opens its detail screen. onCreate sets up the grid over mItemList and sends a single page-1
 * request while a loading dialog is shown. A response with no error text fills mItemList with
 * SportsPlan objects; any other error text is shown as a toast. onFinish closes the dialog. Two
 * seconds later it shows a timeout toast if neither onSuccess nor onFailure has cleared isTimeOut.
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
import com.zalvavex.phone.treadmill.adapter.SportsPlanGridAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.SportsPlan;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntelligentPlanActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = "IntelligentPlanActivity";

    private GridView intelligent_plan_gridview;//gridview控件
    private SportsPlanGridAdapter mAdapter;//适配器
    /**
     * Shared with the adapter and filled only by the response handler.
     */
    private ArrayList<SportsPlan> mItemList = new ArrayList<SportsPlan>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.intelligent_plan_activity);
        System.gc();
        PhotoUtil.setBackground(this);//设置背景

        initAliIcon();

        intelligent_plan_gridview = (GridView) this.findViewById(R.id.intelligent_plan_gridview);
        mAdapter = new SportsPlanGridAdapter(this, mItemList);
        intelligent_plan_gridview.setAdapter(mAdapter);
        intelligent_plan_gridview.setOnItemClickListener(mItemClick);

        getIntelligentPlanList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initAliIcon() {
        TextView button_back = (TextView) this.findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        AliIconUtil.initIcon(this, button_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back://返回
                this.finish();
                break;
            default:
                break;
        }
    }

    private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The plan is taken from the adapter and cast to SportsPlan, so the adapter's getItem
            // must return the plan at that position.
            SportsPlan plan = (SportsPlan) parent.getAdapter().getItem(position);

            Intent intent = new Intent(IntelligentPlanActivity.this, PlanDetailActivity.class);
            // PlanDetailActivity gets the plan's id and name under these two extra keys.
            intent.putExtra("id", plan.getId());
            intent.putExtra("name", plan.getName());
            startActivity(intent);
        }
    };

    /**
     * Reset to true before each request and cleared only by onSuccess or onFailure; the delayed
     * check in onFinish reads it to decide whether to report a timeout.
     */
    private boolean isTimeOut = true;

    private void getIntelligentPlanList() {
        String msgToken = "";
        MemberInfo curMember = GVariable.currentMember;
        if (curMember != null) {
            msgToken = curMember.getId();
        }
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("msgToken", msgToken);
        params.put("method", "listIntelligentPlan");
        // Only page 1 is ever asked for; this screen does no further paging.
        params.put("page", 1);
        if (HkApplication.isEn(this)) {
            params.put("language", "en");
        }

        // Shown before the request is sent and cancelled in onFinish, which the library calls
        // after onSuccess or onFailure.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        isTimeOut = true;
        HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
            @Override
            public void setRequestURI(URI requestURI) {
                LogUtil.i(TAG, "getIntelligentPlanList/setRequestURI", requestURI.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isTimeOut = false;
                LogUtil.i(TAG, "getIntelligentPlanList/onSuccess", response.toString());

                JSONObject result = response.optJSONObject("result");
                // The error text decides the branch. optString returns the text "null" for a JSON
                // null value and an empty string for a missing key, so both count as no error.
                String error = response.optString("error");

                if (TextUtils.isEmpty(error) || error.equals("null")) {
                    // result may be absent even when there is no error; then nothing is added and
                    // the grid stays empty.
                    JSONArray listPlan = result != null ? result.optJSONArray("listPlan") : null;
                    if (listPlan != null) {
                        for (int i = 0; i < listPlan.length(); i++) {
                            JSONObject planJSON = listPlan.optJSONObject(i);

                            SportsPlan sportsPlan = new SportsPlan();
                            sportsPlan.setId(planJSON.optString("id"));
                            sportsPlan.setName(planJSON.optString("name"));
                            sportsPlan.setDistance(planJSON.optString("distance"));
                            sportsPlan.setEffect(planJSON.optString("effect"));
                            sportsPlan.setUserNum(planJSON.optString("userNumber"));
                            sportsPlan.setUrl(planJSON.optString("titleImg"));

                            // Plans are appended, so each call of getIntelligentPlanList adds to
                            // what is already shown; here it runs once per onCreate.
                            mItemList.add(sportsPlan);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The server's error text is shown as it is, and for longer than the failure
                    // toast.
                    Toast.makeText(IntelligentPlanActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Clearing the flag here keeps the delayed timeout toast from also appearing after
                // this failure message.
                isTimeOut = false;
                if (IntelligentPlanActivity.this != null) {
                    Toast.makeText(IntelligentPlanActivity.this, R.string.datafail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (this != null && loadingDialog.isShowing()) loadingDialog.cancel();

                // The check runs two seconds after onFinish on this thread's looper; a flag still
                // true then means neither success nor failure was reported for this request.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isTimeOut && IntelligentPlanActivity.this != null) {
                            Toast.makeText(IntelligentPlanActivity.this, R.string.networktimeout, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }

}
