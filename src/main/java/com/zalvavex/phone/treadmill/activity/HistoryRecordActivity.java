/*
 * Shows the current member's play records in a list and fetches more pages from the server as the
 * user scrolls. onCreate builds the list with a footer view and an adapter, then asks for page 1.
 * After that, the scroll listener asks for the next page once the bottom of the list is reached.
 * Each response becomes maps with date, time, distance and calorie keys, which are appended to the
 * list the adapter shares. A short, empty or malformed page sets isLoadOver so no further pages
 * are asked for. isLoading keeps only one next-page request out at a time.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.HistoryListAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.zalvavex.phone.treadmill.view.ComListViewFooter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryRecordActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = "HistoryRecordActivity";
    private ListView history_listview;//历史记录
    private ComListViewFooter mComListViewFooter;//视图脚
    private HistoryListAdapter mHistoryListAdapter;//列表适配器
    /**
     * Rows shown by the list; the adapter is built over this same list, so rows appended here
     * appear after notifyDataSetChanged. Rows are only ever added, never removed.
     */
    private ArrayList<HashMap<String, String>> historyListData = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.history_record_activity);
        System.gc();
        PhotoUtil.setBackground(this);//设置背景

        initAliIcon();

        history_listview = (ListView) this.findViewById(R.id.history_listview);
        mComListViewFooter = new ComListViewFooter(this);
        // The footer is added before setAdapter, and it is counted as an item in the
        // totalItemCount that onScroll receives.
        history_listview.addFooterView(mComListViewFooter);
        mHistoryListAdapter = new HistoryListAdapter(this, historyListData);
        history_listview.setAdapter(mHistoryListAdapter);
        history_listview.setOnScrollListener(mOnScrollListener);

        getHistoryRecordList(1);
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

    /**
     * Set by loadOver when the server returns no result, no record array or fewer than 10 records;
     * nothing resets it, so paging stops for the life of this screen.
     */
    private boolean isLoadOver = false;
    /**
     * True while a next-page request is out; the page 1 request made from onCreate does not set
     * it.
     */
    private boolean isLoading = false;
    // 滑动视图事件
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // 得到当前屏幕处于第一条的位置
            int firstIndex = firstVisibleItem;
            // 得到当前屏幕最后可见位置之后的序号
            int lastVisibleItem = firstIndex + visibleItemCount;

            // Only acts when the last item, footer included, is on screen and there are at least
            // 10 items, so a list with fewer than 10 items never starts paging from scrolling.
            if (lastVisibleItem == totalItemCount && lastVisibleItem >= 10) {
                // 到底部了
                if (!isLoadOver && !isLoading) {
                    // Set before the request so that repeated onScroll calls, while the bottom
                    // stays visible, do not send the same page twice. It is cleared in onSuccess and
                    // onFailure, so a page that failed is asked for again on the next scroll.
                    isLoading = true;

                    // The footer is counted in totalItemCount, so 10 records give 11 items and 11
                    // / 10 + 1 = 2; 20 records give 21 and page 3.
                    int nextPage = (totalItemCount / 10) + 1;
                    getHistoryRecordList(nextPage);
                }
            }
        }
    };

    /**
     * Stops further paging and moves the footer to its state 1.
     */
    private void loadOver() {
        isLoadOver = true;
        mComListViewFooter.setState(1);
    }

    private void getHistoryRecordList(int page) {
        // With no current member the token is still sent, as an empty string.
        String msgToken = "";
        MemberInfo curMember = GVariable.currentMember;
        if (curMember != null) {
            msgToken = curMember.getId();
        }
        RequestParams params = new RequestParams();
        String requestId = HkApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("msgToken", msgToken);
        params.put("method", "listRecord");
        params.put("page", page);
        // The language parameter is added only for English; otherwise none is sent.
        if (HkApplication.isEn(this)) {
            params.put("language", "en");
        }

        HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
            @Override
            public void setRequestURI(URI requestURI) {
                LogUtil.i(TAG, "getHistoryRecordList/setRequestURI", requestURI.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.i(TAG, "getHistoryRecordList/onSuccess", response.toString());

                // Cleared before the response is read, so the next scroll may ask again whatever
                // this response holds.
                isLoading = false;

                // A missing result or a missing record array ends paging without adding any rows.
                JSONObject result = response.optJSONObject("result");
                if (result == null) {
                    loadOver();
                } else {
                    JSONArray playRecords = result.optJSONArray("playRecords");
                    if (playRecords == null) {
                        loadOver();
                    } else {
                        // A page with fewer than 10 records is taken as the last one, but its
                        // records are still added below.
                        if (playRecords.length() < 10) {
                            loadOver();
                        }

                        for (int i = 0; i < playRecords.length(); i++) {
                            JSONObject planJSON = playRecords.optJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            // optString gives an empty string for a missing key, so every map
                            // holds all four keys.
                            map.put("date", planJSON.optString("date"));
                            map.put("time", planJSON.optString("time"));
                            map.put("distance", planJSON.optString("distance"));
                            map.put("calorie", planJSON.optString("calorie"));

                            historyListData.add(map);
                        }

                        mHistoryListAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Paging is not marked over, so the same page is asked for again on the next
                // scroll; if page 1 fails, the list stays empty and only the toast is shown.
                isLoading = false;
                if (HistoryRecordActivity.this != null) {
                    Toast.makeText(HistoryRecordActivity.this, getResources().getString(R.string.datafail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
