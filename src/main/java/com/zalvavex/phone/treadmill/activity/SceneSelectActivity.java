/*
 * Shows a grid of scene tiles and starts MediaPlayActivity for the tile the user taps. mItemList
 * is the one list shared by the adapter and by both ways of filling it. initList adds two fixed
 * entries at creation, and getSceneList can append plans fetched from the server. The adapter is
 * bound to mItemList before any entries are added, so each filling step calls notifyDataSetChanged
 * to make the grid redraw. isTimeOut is shared between getSceneList's response callbacks and a
 * delayed check that decides whether to show a timeout toast.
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
import com.zalvavex.phone.treadmill.adapter.SceneGridAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.SceneInfo;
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

public class SceneSelectActivity extends Activity implements
		View.OnClickListener {

	protected static final String TAG = "SceneSelectActivity";
	
	private SceneGridAdapter mSceneGridAdapter;

	private GridView scene_gridview;
	
	/**
	 * Backing list handed to SceneGridAdapter by reference. Entries are only appended, so grid
	 * positions follow insertion order.
	 */
	private ArrayList<SceneInfo> mItemList = new ArrayList<SceneInfo>();

	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is taken from the adapter, not looked up by index in mItemList. For
			// position 1 after initList, this is the entry with resId R.raw.sence_xiashan, which
			// is passed on as the "resId" extra.
			SceneInfo sceneInfo = (SceneInfo) parent.getAdapter().getItem(position);
			Intent intent = new Intent(SceneSelectActivity.this, MediaPlayActivity.class);
			intent.putExtra("startMode", 0);
			intent.putExtra("resId", sceneInfo.getResId());
			// isFromHome is passed on unchanged from this activity's own launch intent, and
			// defaults to false when that intent did not supply it.
			intent.putExtra("isFromHome", getIntent().getBooleanExtra("isFromHome", false));
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_select_activity);
		System.gc();
		PhotoUtil.setBackground(this);
		initAliIcon();
		scene_gridview = (GridView) findViewById(R.id.scene_gridview);
		// The adapter gets mItemList before initList runs, so it starts empty and picks up the two
		// scenes through the notify call at the end of initList.
		mSceneGridAdapter = new SceneGridAdapter(this, mItemList);
		scene_gridview.setAdapter(mSceneGridAdapter);
		scene_gridview.setOnItemClickListener(listItemClick);
		initList();
	}

	private void initList(){
		// Builds exactly two scenes: index 0 gets the first raw video and background, and index 1
		// gets the second. The loop bound and the if/else branches must change together.
		for(int i=0; i<2; i++){
			SceneInfo sceneInfo = new SceneInfo();
			if(i == 0){
				sceneInfo.setResId(R.raw.sence_shanlu);
				sceneInfo.setName("Scenes 1");
				sceneInfo.setBgId(R.drawable.scene_1_bg);
			}else if(i == 1){
				sceneInfo.setResId(R.raw.sence_xiashan);
				sceneInfo.setName("Scenes 2");
				sceneInfo.setBgId(R.drawable.scene_2_bg);
			}
			mItemList.add(sceneInfo);
		}
		mSceneGridAdapter.notifyDataSetChanged();
	};
	
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(this, button_back);
		button_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}
	
	/**
	 * Requests one page of plans with the method name "listSinglePlan". msgToken is the current
	 * member's id, or an empty string when no member is set.
	 */
	private void getSceneList(int page){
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
		// The language parameter is sent only when the app is in English; otherwise it is left
		// out.
		if(HkApplication.isEn(this)) {
			params.put("language", "en");
		}
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		// Set before the request starts. onSuccess and onFailure clear it, and the Runnable posted
		// from onFinish reads it two seconds later to decide whether to show the timeout toast.
		isTimeOut = true;
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "getSingleRunList/setRequestURI", requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isTimeOut = false;
				LogUtil.i(TAG, "getModeData/onSuccess", response.toString());
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// The error field is treated as absent when it is empty or holds the literal text
				// "null".
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(SceneSelectActivity.this, error, Toast.LENGTH_LONG).show();
				} else {
					// Each returned plan sets only id and name on its SceneInfo; resId and bgId
					// are not set.
					JSONArray listPlan = result.optJSONArray("listPlan");
					if(listPlan != null){
						for(int i=0; i<listPlan.length(); i++){
							JSONObject planJSON = listPlan.optJSONObject(i);
							SceneInfo info = new SceneInfo();
							info.setId(planJSON.optString("id"));
							info.setName(planJSON.optString("name"));
							mItemList.add(info);
						}
						mSceneGridAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isTimeOut= false;
				if(SceneSelectActivity.this != null)
					Toast.makeText(SceneSelectActivity.this,
							R.string.datafail, Toast.LENGTH_SHORT).show();
			}

			public void onFinish() {
				super.onFinish();
				if(SceneSelectActivity.this != null && loadingDialog.isShowing())
					loadingDialog.cancel();
				// The Handler is created on the thread running onFinish and delays the timeout
				// check by 2000 ms.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(isTimeOut){
							if(SceneSelectActivity.this != null)
							Toast.makeText(SceneSelectActivity.this,
									R.string.networktimeout, Toast.LENGTH_SHORT).show();
						}

					}
				}, 2000);
			}
		});
	}	
	
	/**
	 * Starts true and is reset to true each time getSceneList sends a request.
	 */
	private boolean isTimeOut = true;
	
}
