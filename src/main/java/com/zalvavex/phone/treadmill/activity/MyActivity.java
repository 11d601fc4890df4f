/*
 * Runs the member profile screen: a swipeable pager of member cards built from
 * GVariable.memberList, a detail strip for GVariable.currentMember, rows that open other screens,
 * and bind rows for a treadmill and a scale. The static GVariable fields memberList, currentMember
 * and curPageIndex are shared state, and pager index i always stands for memberList index i.
 * onCreate finds the views and paints the two device rows from stored preference addresses.
 * onResume rebuilds every page through updateViewPage. Deleting a member sends a request whose
 * response replaces memberList, then calls updateViewPage again.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.MemberViewPagerAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.WeightInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.BoundBleDialog;
import com.zalvavex.phone.treadmill.dialog.ComDelectDialog;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.dialog.UnbindBleDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.zalvavex.phone.treadmill.xinlv.HistoryRecordChartActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1.头像
 * 2.成员详情
 * 3.略缩统计
 * 4.功能列表
 * 5.设备状态
 *
 */
public class MyActivity extends Activity implements View.OnClickListener{
	/**
	 * Passed as the first argument to every LogUtil.i call here.
	 */
	private static final String TAG = "MyActivity";
	/**
	 * Holds one card per member, or a single login card when memberList is empty; it is refilled
	 * by updateViewPage.
	 */
	private ViewPager mViewPager;
	/**
	 * Kept as fields so a new bind dialog can cancel the previous one before it is shown.
	 */
	private BoundBleDialog treadmillDialog,scaleDialog;
	/**
	 * Backing list for MemberViewPagerAdapter, cleared and refilled on each updateViewPage in the
	 * same order as GVariable.memberList.
	 */
	private ArrayList<View> mListViews = new ArrayList<View>();  //定义一个ArrayList来存储Views
	private TextView scale_name,scale_bound_state,treadmill_name,treadmill_bound_state,arrow_scale,arrow_treadmill;
	/**
	 * layout_viewpage_index holds one dot ImageView per page, and setIndexState expects child
	 * index to equal page index.
	 */
	private LinearLayout layout_viewpage_index,layout_member_detail;
	private RelativeLayout layout_my_medal,layout_my_ranking,layout_my_plan,layout_complete_plan,layout_history;
	private TextView member_sport,total_distance,total_heat;
	private ImageView flag_treadmill,flag_scale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_activity);
		
		//释放内存
		System.gc();
		
		//设置背景
		PhotoUtil.setBackground(this);

		//初始化图标
		initIcon();
		
		//成员滚动图
		mViewPager = (ViewPager)findViewById(R.id.member_viewpage);		
		layout_viewpage_index = (LinearLayout)findViewById(R.id.layout_viewpage_index);		
        // Page changes make the member on the selected page current and move the dot.
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		ImageView button_add = (ImageView)findViewById(R.id.button_add);
		button_add.setOnClickListener(this);
		
		layout_member_detail = (LinearLayout)findViewById(R.id.layout_member_detail);	
		member_sport = (TextView)findViewById(R.id.member_sport);
		total_distance = (TextView)findViewById(R.id.total_distance);
		total_heat = (TextView)findViewById(R.id.total_heat);
		
		layout_my_medal = (RelativeLayout)findViewById(R.id.layout_my_medal);
		layout_my_ranking = (RelativeLayout)findViewById(R.id.layout_my_ranking);
		layout_my_plan = (RelativeLayout)findViewById(R.id.layout_my_plan);
		layout_complete_plan = (RelativeLayout)findViewById(R.id.layout_complete_plan);
		layout_history = (RelativeLayout)findViewById(R.id.layout_history);
		layout_my_medal.setOnClickListener(this);
		layout_my_ranking.setOnClickListener(this);
		layout_my_plan.setOnClickListener(this);
		layout_complete_plan.setOnClickListener(this);
		layout_history.setOnClickListener(this);
		
		//设备绑定
		RelativeLayout layout_treadmill = (RelativeLayout)findViewById(R.id.layout_treadmill);
		RelativeLayout layout_scale = (RelativeLayout)findViewById(R.id.layout_scale);		
		layout_treadmill.setOnClickListener(this);
		layout_scale.setOnClickListener(this);
		
		flag_treadmill = (ImageView)findViewById(R.id.flag_treadmill);		
		treadmill_name = (TextView)findViewById(R.id.treadmill_name);
		treadmill_bound_state = (TextView)findViewById(R.id.treadmill_bound_state);
		
		flag_scale = (ImageView)findViewById(R.id.flag_scale);
		scale_name = (TextView)findViewById(R.id.scale_name);
		// This is the last view that setTreadmillState and setScaleState touch, and initIcon
		// already set arrow_treadmill and arrow_scale, so both state calls must stay below this
		// point or they would reach null views.
		scale_bound_state = (TextView)findViewById(R.id.scale_bound_state);		

		//初始化跑步机状态
		setTreadmillState();
		
		//初始化体重秤状态
		setScaleState();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	/**
	 * A null member hides the strip; otherwise it shows the nick, then the distance followed by
	 * the R.string.m text, then the heat followed by the R.string.kilocalorie text, so a distance
	 * of "1200" is shown as "1200" plus that suffix.
	 */
	private void setMemberDetail(MemberInfo memberInfo){
		if (memberInfo == null) {
			layout_member_detail.setVisibility(View.GONE);
		}else{
			layout_member_detail.setVisibility(View.VISIBLE);

			member_sport.setText(memberInfo.getNick());
			total_distance.setText(memberInfo.getDistance()+getResources().getString(R.string.m) );
			total_heat.setText(memberInfo.getHeat() + getResources().getString(R.string.kilocalorie));
		}
	}
	
	@Override
	protected void onResume() {
		// The pages are rebuilt on every return to this screen, so changes to GVariable.memberList
		// or currentMember made while another screen was on top are shown.
		super.onResume();

		//生成成员头像列表
		updateViewPage();
	}
	
	//初始化图标
	private void initIcon() {
		// Must run after setContentView. It also assigns the arrow_treadmill and arrow_scale
		// fields that the device state methods recolor.
		TextView button_back = (TextView)findViewById(R.id.button_back);	
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
		
		arrow_treadmill = (TextView)findViewById(R.id.arrow_treadmill);		
		arrow_scale = (TextView)findViewById(R.id.arrow_scale);		
		AliIconUtil.initIcon(this, arrow_treadmill);
		AliIconUtil.initIcon(this, arrow_scale);
		
		TextView arrow_my_medal = (TextView)findViewById(R.id.arrow_my_medal);
		AliIconUtil.initIcon(this, arrow_my_medal);	
		
		TextView arrow_my_ranking = (TextView)findViewById(R.id.arrow_my_ranking);
		AliIconUtil.initIcon(this, arrow_my_ranking);
		
		TextView arrow_my_plan = (TextView)findViewById(R.id.arrow_my_plan);
		AliIconUtil.initIcon(this, arrow_my_plan);
		
		TextView arrow_complete_plan = (TextView)findViewById(R.id.arrow_complete_plan);
		AliIconUtil.initIcon(this, arrow_complete_plan);
		
		TextView arrow_history = (TextView)findViewById(R.id.arrow_history);
		AliIconUtil.initIcon(this, arrow_history);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:

			finish();

			break;
		case R.id.button_add:

			// Adding a member needs a current member; without one only a login prompt toast is
			// shown.
			if (GVariable.currentMember == null) {
				Toast.makeText(this,R.string.pleaselogin, Toast.LENGTH_SHORT).show();	
			}else{
				Intent intent = new Intent(this,UserInfoActivity.class);
				intent.putExtra("isAddMember", true);
				startActivity(intent);
			}

			break;
			
		case R.id.layout_my_medal:
			// Medal and ranking both need a current member because its id goes into the msgToken
			// query parameter. Both open MyRankActivity with a title and url extra, and
			// HkApplication.isEn picks the language values.
			if (GVariable.currentMember == null) {
				Toast.makeText(this,R.string.pleaselogin, Toast.LENGTH_SHORT).show();
				break;
			}
			LogUtil.i(TAG, "layout_my_medal", "getId="+GVariable.currentMember.getId());
			Intent myMedalIntent = new Intent(this,MyRankActivity.class);	
			if (HkApplication.isEn(this)) {
				myMedalIntent.putExtra("title", "My medal");
				myMedalIntent.putExtra("url", "http://www.vendor.example/medal.jspx?language=en&msgToken=" + GVariable.currentMember.getId());
			}else{
				myMedalIntent.putExtra("title", getResources().getString(R.string.mymedal));
				myMedalIntent.putExtra("url", "http://www.vendor.example/medal.jspx?language=ch&msgToken=" + GVariable.currentMember.getId());
			}			
			startActivity(myMedalIntent);
			
			break;
			
		case R.id.layout_my_ranking:
			if (GVariable.currentMember == null) {
				Toast.makeText(this,R.string.pleaselogin, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent myRankingIntent = new Intent(this,MyRankActivity.class);
			if (HkApplication.isEn(this)) {
				myRankingIntent.putExtra("title", "My rank");
				myRankingIntent.putExtra("url", "http://www.vendor.example/wx.jspx?language=en&app=跑步机&msgToken=" + GVariable.currentMember.getId());
			}else{
				myRankingIntent.putExtra("title", getResources().getString(R.string.myplace));
				myRankingIntent.putExtra("url", "http://www.vendor.example/wx.jspx?language=ch&app=跑步机&msgToken=" + GVariable.currentMember.getId());
			}			
			
			startActivity(myRankingIntent);
			
			break;
			
		case R.id.layout_my_plan:
			
			// Plan, completed plan and history open with no login check.
			Intent myPlanIntent = new Intent(this,MySportsPlanActivity.class);	
			startActivity(myPlanIntent);
			
			break;
			
		case R.id.layout_complete_plan:
			
			Intent completePlanIntent = new Intent(this,CompletePlanActivity.class);	
			startActivity(completePlanIntent);
			
			break;
			
		case R.id.layout_history:
			
			Intent historyIntent = new Intent(this,HistoryRecordChartActivity.class);
			startActivity(historyIntent);		
			
			break;
			
		case R.id.layout_treadmill:
			
			// A non-empty stored treadmill address means bound, so the click offers unbinding; an
			// empty one offers the bind dialog.
			String treadmill = PreferenceUtil.getString(this, "key_device_treadmill", "");
			if (!TextUtils.isEmpty(treadmill)) {
				//解除绑定
				UnbindBleDialog unbindBleDialog = new UnbindBleDialog(this, new UnbindBleDialog.UnbindListener(){
					// Storing an empty string is what setTreadmillState reads as unbound, so it
					// repaints the row as gray.
					@Override
					public void unbind() {
						
						//解绑命令
						PreferenceUtil.setString(MyActivity.this, "key_device_treadmill", "");
						
						//更新按钮状态
						setTreadmillState();
					}
				});
				
				unbindBleDialog.show();
				
			}else{
				
				//释放旧窗口
				if (treadmillDialog != null) {
					// Cancelling the earlier dialog keeps at most one treadmill bind dialog open.
					treadmillDialog.cancel();
				}

				//绑定
				treadmillDialog = new BoundBleDialog(this,getResources().getString(R.string.bindtreadmill), new BoundBleDialog.SelectListener(){
					@Override
					public void address(String address) {
						
						//绑定
						PreferenceUtil.setString(MyActivity.this, "key_device_treadmill", address);
						
						// The in-memory address is kept in step with the preference because the
						// reconnect below reads GVariable.treadmillDevice.
						GVariable.treadmillDevice = address;
						//更新按钮状态
						setTreadmillState();
						
						//重新连接
						if (GVariable.bluetoothLeService != null && GVariable.isConnected == false) {
							
							// This only runs when a service exists and is not connected: it
							// closes, then connects to the new address. A live connection is left
							// untouched.
							GVariable.bluetoothLeService.close();							
							GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);							
						}	
					}					
				});
				
				treadmillDialog.show();
			}		

			break;
			
		case R.id.layout_scale:
			
			// Works like the treadmill row but only stores the preference. It touches no GVariable
			// field and makes no Bluetooth call.
			String scale = PreferenceUtil.getString(this, "key_device_scale", "");
			if (!TextUtils.isEmpty(scale)) {
				//解除绑定
				UnbindBleDialog unbindBleDialog = new UnbindBleDialog(this, new UnbindBleDialog.UnbindListener(){
					@Override
					public void unbind() {
						
						//解绑命令
						PreferenceUtil.setString(MyActivity.this, "key_device_scale", "");
						
						//更新按钮状态
						setScaleState();
					}
				});
				
				unbindBleDialog.show();
				
			}else{
				
				//释放旧窗口
				if (scaleDialog != null) { 
					scaleDialog.cancel();
				}
				
				//绑定
				scaleDialog = new BoundBleDialog(this,getResources().getString(R.string.bindscale), new BoundBleDialog.SelectListener(){
					@Override
					public void address(String address) {
						
						//绑定
						PreferenceUtil.setString(MyActivity.this, "key_device_scale", address);
						
						//更新按钮状态
						setScaleState();				
					}					
				});
				
				scaleDialog.show();
			}

			break;

		default:
			break;
		}
	}

	public void updateViewPage() {
		// Pages, pager children and dots are all cleared first so repeated calls from onResume and
		// after a delete never duplicate cards or dots.
		mListViews.clear(); //清空数据
		mViewPager.removeAllViews();
		layout_viewpage_index.removeAllViews();
		
		// With members, there is one card and one dot each. With none, one card is built from
		// null, and initMemberInfo turns it into a login card.
		if (GVariable.memberList.size() > 0) {
			
			for (int i = 0; i < GVariable.memberList.size(); i++) {
				
				MemberInfo memberInfo = GVariable.memberList.get(i);
				mListViews.add(initMemberInfo(memberInfo));
				
				//生成下面的分页按钮
				ImageView image = (ImageView) LayoutInflater.from(this).inflate( R.layout.viewpage_index_item, null); //此img为分页中的小图标
				layout_viewpage_index.addView(image);		
			}
		}else{
			
			mListViews.add(initMemberInfo(null));
			//生成下面的分页按钮
			ImageView image = (ImageView) LayoutInflater.from(this).inflate( R.layout.viewpage_index_item, null); //此img为分页中的小图标
			layout_viewpage_index.addView(image);			
		}
		
		//成员列表显示
		mViewPager.setAdapter(new MemberViewPagerAdapter(mListViews));
		
		// Restores the last page when the index still fits. For example, after a delete shrinks
		// the list from 3 to 2 with curPageIndex 2, the index is reset to 0.
		if (GVariable.curPageIndex < mListViews.size()) {
			mViewPager.setCurrentItem(GVariable.curPageIndex);
			setIndexState(GVariable.curPageIndex);
		}else{
			GVariable.curPageIndex = 0;
			mViewPager.setCurrentItem(0);
			setIndexState(0);
		}	
		
		// The detail strip follows GVariable.currentMember, which may have been set by a page
		// change or by a delete response.
		setMemberDetail(GVariable.currentMember);
	}

	/**
	 * On selection it moves the dot and saves the index in curPageIndex so a rebuild can restore
	 * it. It then makes the member at that memberList index current.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int index) {
			//当前位置
			setIndexState(index);
			GVariable.curPageIndex = index;
			
			// This depends on pager pages being built in memberList order.
			GVariable.currentMember = GVariable.memberList.get(index);
			setMemberDetail(GVariable.currentMember);
		
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	//根据序号设置分页位置状态
	private void setIndexState(int currentIndex) {
		
		// The dot matching currentIndex gets m_shi and every other dot gets m_kong. An index
		// outside the child range leaves all dots empty.
		int indexCount = layout_viewpage_index.getChildCount();
		for (int childIndex = 0; childIndex < indexCount; childIndex++) {
			ImageView index = (ImageView)layout_viewpage_index.getChildAt(childIndex);
			
			if(currentIndex == childIndex){
				index.setImageResource(R.drawable.m_shi);
			}else{
				index.setImageResource(R.drawable.m_kong);
			}			
		}		
	}

	/**
	 * Builds one card view. A non-null member gives a profile card with click and, for non-admins,
	 * long-press delete; null gives a card whose click opens LoginActivity.
	 */
	private View initMemberInfo(final MemberInfo memberInfo){
		
		View view = LayoutInflater.from(this).inflate( R.layout.viewpage_member_item, null); //此view为分页中的view 
		
		RelativeLayout layout_member_info = (RelativeLayout)view.findViewById(R.id.layout_member_info);
		
		ImageView member_photo = (ImageView)view.findViewById(R.id.member_photo);
		TextView member_nick = (TextView)view.findViewById(R.id.member_nick);
		TextView member_signature = (TextView)view.findViewById(R.id.member_signature);
		
		if (memberInfo != null) {
			
			//用户头像
			if (!TextUtils.isEmpty(memberInfo.getAvatar())) {
				// The avatar is only requested when its string is non-empty; otherwise the photo
				// keeps what the layout sets.
				ImageLoader.getInstance().displayImage(memberInfo.getAvatar(), member_photo, HkApplication.options(R.drawable.user_default_photo)); 
			}
			
			//昵称
			member_nick.setText(getResources().getString(R.string.name) + memberInfo.getNick());
			//个性签名
			member_signature.setText(getResources().getString(R.string.signature) + memberInfo.getSignature());
				
			//显示个人资料	
			layout_member_info.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Opens the profile of GVariable.currentMember rather than the card's own
					// member. The two are the same when the tapped card is the selected page.
					Intent intent = new Intent(MyActivity.this,UserInfoActivity.class);
					intent.putExtra("isAddMember", false);
					intent.putExtra("memberInfo", GVariable.currentMember);
					startActivity(intent);
				}				
			});
			
			//长按弹出删除窗口	
			if (memberInfo.getIsAdmin().equals("false")) {
				// Only cards whose isAdmin is exactly "false" get a long-press delete. Admin
				// cards, and any other value, have no long-press handler.
				layout_member_info.setOnLongClickListener(new View.OnLongClickListener(){

					@Override
					public boolean onLongClick(View v) {
						
						ComDelectDialog delectDialog = new ComDelectDialog(MyActivity.this, getResources().getString(R.string.deletemember), getResources().getString(R.string.removeuser), new ComDelectDialog.DelectListener(){

							@Override
							public void delect() {
								// The card's own captured member is deleted, not
								// GVariable.currentMember.
								delectMember(memberInfo);
							}						
						});
						
						delectDialog.show();
						
						return true;
					}					
				});
			}

		}else{
			//登录
			layout_member_info.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
										
					// Only the null-member card routes here, so an empty member list always leads
					// to login.
					startActivity(new Intent(MyActivity.this,LoginActivity.class));
				}				
			});
		}
		
		return view;						
	}
	
	//跑步机状态
	private void setTreadmillState(){
		
		// A non-empty stored address paints the icon, name, state text and arrow white with the
		// bundle text. An empty one paints them gray_more_8 with the unbundle text.
		String treadmill = PreferenceUtil.getString(this, "key_device_treadmill", "");
		if (!TextUtils.isEmpty(treadmill)) {
			flag_treadmill.setImageResource(R.drawable.m_paobuji_bai);
			treadmill_name.setTextColor(Color.WHITE);
			treadmill_bound_state.setTextColor(Color.WHITE);
			treadmill_bound_state.setText(getResources().getString(R.string.bundle));
			arrow_treadmill.setTextColor(Color.WHITE);
		}else{
			flag_treadmill.setImageResource(R.drawable.m_paobuji_hui);
			treadmill_name.setTextColor(getResources().getColor(R.color.gray_more_8));
			treadmill_bound_state.setTextColor(getResources().getColor(R.color.gray_more_8));
			treadmill_bound_state.setText(getResources().getString(R.string.unbundle));
			arrow_treadmill.setTextColor(getResources().getColor(R.color.gray_more_8));
		}
	}
		
	//体重秤状态
	private void setScaleState(){
		
		// Same scheme as the treadmill row, but the bound state text comes from R.string.bind.
		String scale = PreferenceUtil.getString(this, "key_device_scale", "");
		if (!TextUtils.isEmpty(scale)) {
			flag_scale.setImageResource(R.drawable.m_tizhongcheng_bai);
			scale_name.setTextColor(Color.WHITE);
			scale_bound_state.setTextColor(Color.WHITE);
			scale_bound_state.setText(getResources().getString(R.string.bind));
			arrow_scale.setTextColor(Color.WHITE);
		}else{
			flag_scale.setImageResource(R.drawable.m_tizhongcheng_hui);
			scale_name.setTextColor(getResources().getColor(R.color.gray_more_8));
			scale_bound_state.setTextColor(getResources().getColor(R.color.gray_more_8));
			scale_bound_state.setText(getResources().getString(R.string.unbundle));
			arrow_scale.setTextColor(getResources().getColor(R.color.gray_more_8));
		}
	}
	
	/**
	 * Set true before each delete request and false in onSuccess or onFailure. It is checked 2000
	 * ms after onFinish to decide on the timeout toast.
	 */
	private boolean isDelectMemberTimeOut = true;
	private void delectMember(final MemberInfo memberInfo){
		
	    // The stored login token is required; if it is empty, a login prompt is shown and no
	    // request is sent.
	    String msgToken = PreferenceUtil.getString(MyActivity.this, "key_token", "");
	    if (TextUtils.isEmpty(msgToken)) {
	    	Toast.makeText(this, R.string.pleaselogin, Toast.LENGTH_SHORT).show();	
	    	return;
	    }
	    
	    // The member id is sent as childToken, so an empty id stops here with the no-user toast.
	    if (TextUtils.isEmpty(memberInfo.getId())) {
	    	Toast.makeText(this, R.string.nouser, Toast.LENGTH_SHORT).show();
	    	return;
	    }
	    
		RequestParams params = new RequestParams();
		
		// Sends the app id as requestId, deleteRelation as the method, and the parent msgToken
		// plus the member's childToken.
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "deleteRelation");
		params.put("msgToken", msgToken);
		params.put("childToken", memberInfo.getId() );//子token
		
		// The language parameter is only added for English; otherwise it is left out.
		if (HkApplication.isEn(MyActivity.this)) {
			params.put("language", "en");
		}
		
		// The loading dialog stays up until onFinish cancels it, whether the request succeeds or
		// fails.
		final LoadingDialog loadingDialog = new LoadingDialog(this);		
		loadingDialog.show();
		isDelectMemberTimeOut = true;

		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG,"delectMember/setRequestURI", requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				isDelectMemberTimeOut = false;
				
				LogUtil.i(TAG,"delectMember/onSuccess", response.toString());
				
				// A non-empty error is shown as a long toast, except the literal text "null",
				// which counts as no error.
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(MyActivity.this, error, Toast.LENGTH_LONG).show();	
				}else{
					
					// Only a present appUserInfoResults array changes anything. In that case it
					// replaces the whole memberList; otherwise no list change or toast happens.
					JSONArray appUserInfoResults = result == null ? null : result.optJSONArray("appUserInfoResults");
					if (appUserInfoResults != null) {
						
						GVariable.memberList.clear();
						for (int i = 0; i < appUserInfoResults.length(); i++) {
							JSONObject appUserInfoResult = appUserInfoResults.optJSONObject(i);
													
							MemberInfo appInfo = new MemberInfo();
							
							// The JSON id field goes into msgToken, and the JSON msgToken field
							// becomes the member id that later serves as childToken and the url
							// msgToken.
							appInfo.setMsgToken(appUserInfoResult.optString("id"));
							appInfo.setId(appUserInfoResult.optString("msgToken"));
							appInfo.setIsAdmin(appUserInfoResult.optString("isAdmin"));

							appInfo.setNick(appUserInfoResult.optString("nickName"));
							appInfo.setAvatar(appUserInfoResult.optString("userImg"));	
							appInfo.setHeight(appUserInfoResult.optString("height"));
							appInfo.setWeight(appUserInfoResult.optString("weight"));
							appInfo.setWaistline(appUserInfoResult.optString("waistline"));
							appInfo.setHipline(appUserInfoResult.optString("hipline"));
							appInfo.setAge(appUserInfoResult.optString("age"));
							appInfo.setSignature(appUserInfoResult.optString("userSignature"));
							appInfo.setSex(appUserInfoResult.optString("gender"));
							appInfo.setTarget(appUserInfoResult.optString("targetWeight"));
							
							appInfo.setDistance(appUserInfoResult.optString("distance"));
							appInfo.setHeat(appUserInfoResult.optString("calorie"));
							
							// Weight records sit in appListWeightResult.listRecordWeight; if
							// either is missing, the member simply has no records added.
							JSONObject appListWeightResult = appUserInfoResult.optJSONObject("appListWeightResult");
							if (appListWeightResult != null) {
								JSONArray listRecordWeight = appListWeightResult.optJSONArray("listRecordWeight");
								if (listRecordWeight != null) {
									
									for (int j = 0; j < listRecordWeight.length(); j++) {
																		
										JSONObject weightResult = listRecordWeight.optJSONObject(j);
										
										WeightInfo weightRecord = new WeightInfo();
										weightRecord.setId(weightResult.optString("id"));
										weightRecord.setDate(weightResult.optString("date"));
										weightRecord.setTime(weightResult.optString("time"));
										weightRecord.setWeight(weightResult.optString("weight"));										
										
										// Each record is appended to the list returned by
										// getWeightInfoList, in response order.
										appInfo.getWeightInfoList().add(weightRecord);										
									}
								}
							}							

							GVariable.memberList.add(appInfo);

							// The entry whose isAdmin is "true" becomes currentMember. If several
							// are, the last one wins; if none is, currentMember keeps its earlier
							// value.
							if(appInfo.getIsAdmin().equals("true")){
								GVariable.currentMember = appInfo;
							}
						}
						
						//更新滚动图
						updateViewPage();
					
						// Shown only after the list is rebuilt and the pager refreshed from it.
						Toast.makeText(MyActivity.this, getResources().getString(R.string.removed), Toast.LENGTH_SHORT).show();	
					}
				}
			}

			@Override
			public void onFailure(int statusCode,Header[] headers, Throwable throwable, JSONObject errorResponse) {
				
				// Clearing the flag here stops the delayed timeout toast, so a failure shows only
				// the delete-failed message.
				isDelectMemberTimeOut = false;
				
				Toast.makeText(MyActivity.this, R.string.deletefail, Toast.LENGTH_SHORT).show();	
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				
				// Runs after success or failure, so the loading dialog is always dismissed.
				if (MyActivity.this != null && loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
				
				// The Handler posts to the looper of the thread running onFinish. After 2000 ms
				// the timeout toast shows only if neither onSuccess nor onFailure cleared the
				// flag.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						
						if (isDelectMemberTimeOut && MyActivity.this != null) {
							Toast.makeText(MyActivity.this, R.string.networktimeout, Toast.LENGTH_SHORT).show();			
						}						
					}
				}, 2000);

			}
		});
	}	
	
}
