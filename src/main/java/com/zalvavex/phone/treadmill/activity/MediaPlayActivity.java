/*
 * Runs the treadmill workout screen. It shows one of four kinds of content, chosen by the
 * "startMode" extra: a looping scenery video, web video pages, local music or a browser. Alongside
 * the content it displays and edits the shared workout state held in GVariable and
 * RefreshDataTask. Speed and gradient change by a single tap, by long-press auto-repeat, or by a
 * leftward swipe that opens a picker dialog, and each change briefly flashes a large readout.
 * Turning the switch on runs a spoken 3-2-1 countdown through downCountHandler, and turning it off
 * uploads the session and resets the shared totals. Broadcast receivers, registered in onCreate
 * and unregistered in onDestroy, push live time, distance, heat, connection, fault and battery
 * updates into the views.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.MusicGridAdapter;
import com.zalvavex.phone.treadmill.bean.MusicInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.CountDownDialog;
import com.zalvavex.phone.treadmill.dialog.FaultDialog;
import com.zalvavex.phone.treadmill.dialog.InputSafePasswordDialog;
import com.zalvavex.phone.treadmill.dialog.InputSafePasswordDialog.InputListener;
import com.zalvavex.phone.treadmill.dialog.SafeNotifyDialog;
import com.zalvavex.phone.treadmill.dialog.SelectSlopeDialog;
import com.zalvavex.phone.treadmill.dialog.SelectSlopeDialog.SlopeListener;
import com.zalvavex.phone.treadmill.dialog.SelectSpeedDialog;
import com.zalvavex.phone.treadmill.dialog.SelectSpeedDialog.SpeedListener;
import com.zalvavex.phone.treadmill.function.PlayMusic;
import com.zalvavex.phone.treadmill.function.PlayMusic.PlayListener;
import com.zalvavex.phone.treadmill.handler.MediaPlayWebChromeClient;
import com.zalvavex.phone.treadmill.handler.MediaPlayWebViewClient;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;
import com.zalvavex.phone.treadmill.tts.Speach;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PlayUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The activity is its own click listener, handling the back button and single taps on the four
 * speed and slope step buttons.
 */
public class MediaPlayActivity extends Activity implements OnClickListener {
	protected static final String TAG = "MediaPlayActivity";
	/**
	 * Spoken through Speach when the countdown reaches zero, but only if isSpeach is set.
	 */
	private final String run = "Start running, please watch your step";
	private Resources resourse;
	private LinearLayout layout_bootom,layout_right,layout_operation_speed,layout_operation_gradient;
	private LinearLayout layout_play_video, layout_play_music;
	private SlidingDrawer bootom_SlidingDrawer, right_SlidingDrawer;
	private TextView current_time, run_gradient, run_speed,text_big_speed_slope;
	private ImageView speed_add,speed_reduce,slope_add,slope_reduce,battery_state;
	private ProgressBar treadmill_connecting;
	private ImageView treadmill_connected;
	private CheckBox button_switch,button_play_music;
	private TextView text_time_minute,text_time_second,text_distance,text_heat,text_xinlv;
	private WebView webview_content;
	private VideoView videoview_content;
	private ImageView button_play_before,button_play_next,button_play_pptv,button_play_soho,button_play_levp,button_play_aiqiyi;
	private ImageView button_voice_reduce,button_voice_add;
	private SeekBar voice_progress_bar;
	/**
	 * Set by mLongClick when auto-repeat begins and cleared by stopOperationHandler. While it is
	 * true, a tap on a speed or slope button only stops the repetition and does not add a step.
	 */
	private boolean haveLongClick = false;
	/**
	 * Filled only on the main thread, by handler, from the background MP3 scan.
	 * mPlayMusic.playPosition indexes into this list, so every caller checks that the list is
	 * non-empty or wraps the position before calling get().
	 */
	private ArrayList<MusicInfo> mItemList=new ArrayList<MusicInfo>();
	private PlayMusic mPlayMusic;//音乐播放
	private MusicGridAdapter mMusicGridAdapter;
	private GridView music_gridview;
	/**
	 * Only when this is true do the back paths reset the GVariable totals and onDestroy clear
	 * GVariable.isInPlayer.
	 */
	private boolean isFromHome=false;//判断是否是从Home页进入播放页面的，是则为true
	private int startMode = 0;//启动模式:0-看风景,1-看视频,2-听音乐,3-上网
	private boolean isEn ;//是否为英文
	private boolean isSpeach;//是否语音
	
	/**
	 * Shows the wall clock as HH:mm and reposts message 1 to itself every 10 seconds, so the
	 * display lags by at most 10 s. initDate starts the loop, and onDestroy stops it by removing
	 * message 1.
	 */
	private Handler timerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Calendar cal=Calendar.getInstance();
			StringBuilder timeBuilder=new StringBuilder();
			// Zero-pads single digits, so 7:05 is shown as "07:05" rather than "7:5".
			if(cal.get(Calendar.HOUR_OF_DAY)<10){
				timeBuilder.append("0"+cal.get(Calendar.HOUR_OF_DAY));
			}else{
				timeBuilder.append(cal.get(Calendar.HOUR_OF_DAY));	
			}
			timeBuilder.append(":");
			if(cal.get(Calendar.MINUTE)<10){
				timeBuilder.append("0"+cal.get(Calendar.MINUTE));
			}else{
				timeBuilder.append(cal.get(Calendar.MINUTE));	
			}
			current_time.setText(timeBuilder.toString());
			timerHandler.sendEmptyMessageDelayed(1, 10*1000);
		}
	};
	/**
	 * The message's what value is the digit being counted. A value of 3, 4 or 5 opens the dialog;
	 * 2 and 1 then follow one second apart, 0 marks the belt as started, and -1 dismisses the
	 * dialog. The dialog lives in this handler's own field, so cases 1 and 2 depend on an earlier
	 * 3–5 message having created it.
	 */
	private Handler downCountHandler = new Handler(){
		CountDownDialog countDownDialog;
		@Override
		public void handleMessage(Message msg) {
			if(MediaPlayActivity.this!=null){
				switch(msg.what){
				// Countdown finished. isStart is set before setChecked so that, if the check state
				// changes, switchButtonListener sees a started belt and does not queue another
				// countdown.
				case 0:
					if(isSpeach){
						Speach.TTSPlay(run);
					}
					if(countDownDialog!=null&&countDownDialog.isShowing()){
						countDownDialog.cancel();
						countDownDialog = null;
					}
					GVariable.faultCode = 0;
					GVariable.isStart = true;
					button_switch.setChecked(GVariable.isStart);
					// Resumes the scenery video, which initSnecePart left paused while the belt
					// was stopped.
					videoview_content.start();
					break;
				case 1:
					if(isSpeach){
						Speach.TTSPlay("1");
					}
					// The dialog already exists here. For example, a message of 2 shows "2" and
					// queues 1 a second later.
					countDownDialog.setCount(msg.what+"");
					downCountHandler.sendEmptyMessageDelayed(msg.what-1, 1000);
					break;
				case 2:
					if(isSpeach){
						Speach.TTSPlay("2");
					}
					countDownDialog.setCount(msg.what+"");
					downCountHandler.sendEmptyMessageDelayed(msg.what-1, 1000);
					break;
				// Entry point. Any of 3, 4 or 5 shows its own digit but speaks "3" and continues
				// to 2 after a second. Trace: send 3 at t=0; "2" appears at 1 s, "1" at 2 s, and
				// the belt starts at 3 s.
				case 3:
				case 4:
				case 5:
					if(isSpeach){
						Speach.TTSPlay("3");
					}
					countDownDialog = new CountDownDialog(MediaPlayActivity.this, msg.what+"");
					countDownDialog.show();
					downCountHandler.sendEmptyMessageDelayed(2, 1000);
					break;
				// Sent by the stop path so that a dialog still on screen from an interrupted
				// countdown is closed.
				case -1:
					if(countDownDialog!=null&&countDownDialog.isShowing()){
						countDownDialog.cancel();
						countDownDialog = null;
					}
					break;
				}
			}
		}
		
	};
	/**
	 * Receives the MP3 list found by the background scan in initMusicPart. It also reattaches the
	 * speed and slope listeners that initMusicPart removed, so in music mode those buttons stay
	 * inert until the scan returns a non-null list.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			ArrayList<MusicInfo> list= (ArrayList<MusicInfo>) msg.obj;
			if(list!=null){
				mItemList.addAll(list);
				mMusicGridAdapter.notifyDataSetChanged();
				// The play button stays disabled when the scan found nothing, so its listener
				// never indexes an empty list.
				if(mItemList.size()>0){
					button_play_music.setEnabled(true);
				}
				
				slope_add.setOnClickListener(MediaPlayActivity.this);
				slope_reduce.setOnClickListener(MediaPlayActivity.this);
				speed_add.setOnClickListener(MediaPlayActivity.this);
				speed_reduce.setOnClickListener(MediaPlayActivity.this);
				
				slope_add.setOnLongClickListener(mLongClick);
				slope_reduce.setOnLongClickListener(mLongClick);
				speed_add.setOnLongClickListener(mLongClick);
				speed_reduce.setOnLongClickListener(mLongClick);
				
				slope_add.setOnTouchListener(mOnTouchListener);
				slope_reduce.setOnTouchListener(mOnTouchListener);
				speed_add.setOnTouchListener(mOnTouchListener);
				speed_reduce.setOnTouchListener(mOnTouchListener);
			}
		}
		
	};
	/**
	 * Checking the switch while the belt is stopped starts the countdown 50 ms later. Unchecking
	 * it always runs the stop path, including when the uncheck comes from setChecked in
	 * commandReceiver after an external stop.
	 */
	private OnCheckedChangeListener switchButtonListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				if(!GVariable.isStart){
					downCountHandler.sendEmptyMessageDelayed(3, 50);
				}
			}else{
				downCountHandler.removeCallbacksAndMessages(null);// a stop during the countdown ends it
				downCountHandler.sendEmptyMessage(-1);
				// Must run before the totals below are cleared, because it reads them. Time is
				// sent in whole minutes by integer division, so a count of 125 seconds uploads 2.
				uploadData(RefreshDataTask.mCountSecond/60,(int)GVariable.distance,GVariable.getCalorie());//上传数据
				GVariable.isStart = false;
				GVariable.calorie = 0;		
				GVariable.distance = 0;
				GVariable.speed = GVariable.MIN_SPEED;
				GVariable.gradient = 0;
				RefreshDataTask.mCountSecond = 0;	
				RefreshDataTask.setStopTime(0);
				// Refreshes every readout from the freshly reset values, so the screen shows zeros
				// and the minimum speed right away.
				run_gradient.setText(GVariable.gradient + "");
				run_speed.setText(GVariable.getSpeed());
				text_time_minute.setText(PlayUtil.formateMinute(RefreshDataTask.mCountSecond));
				text_time_second.setText(PlayUtil.formateSecond(RefreshDataTask.mCountSecond));
				text_distance.setText(String.valueOf((int)GVariable.distance));
				text_heat.setText(String.valueOf(GVariable.getCalorie()));	
				videoview_content.pause();
				RefreshDataTask.MODE = 0;
			}
		}
	};
	/**
	 * Touch-down positions in raw screen coordinates, one pair per gesture target. ACTION_UP or
	 * ACTION_MOVE compares against them.
	 */
	private float mSpeedPosX=0,mSpeedPosY=0;
	private float mSlopePosX=0,mSlopePosY=0;
	private float mSpeedButtonPosX=0,mSpeedButtonPosY=0;
	/**
	 * One listener shared by several views, dispatched on view id. It turns swipes on the speed
	 * and gradient panels into picker dialogs, gates the start switch behind connection and safety
	 * checks, cancels auto-repeat on the step buttons, and swallows touches on the drawer panels.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result=false;
			if(v.getId()==R.id.layout_operation_speed){
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSpeedPosX = event.getRawX();
					mSpeedPosY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// moveX is positive when the finger moved left. A swipe counts if it travels
					// left more than half the panel's width while drifting less than half its
					// height. For a panel 200×80 px, a 120 px left swipe with 30 px drift opens
					// the dialog; a 90 px swipe does not.
					float moveX=mSpeedPosX-event.getRawX();
					float moveY=Math.abs(event.getRawY()-mSpeedPosY);
					int width=layout_operation_speed.getRight()-layout_operation_speed.getLeft();
					int height=layout_operation_speed.getBottom()-layout_operation_speed.getTop();
					if(moveX>width/2 && moveY<height/2){
						SelectSpeedDialog sDialog = new SelectSpeedDialog(MediaPlayActivity.this, new SpeedListener() {
							
							@Override
							public void speed(int speed) {
								GVariable.speed = speed;
								run_speed.setText(GVariable.getSpeed());
							}
						});
						sDialog.show();
					}
					break;
				default:
					break;
				}
				// Consuming the whole gesture is what makes the panel receive the ACTION_UP that
				// this check needs.
				result=true;
			}else if(v.getId()==R.id.layout_operation_gradient){
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSlopePosX = event.getRawX();
					mSlopePosY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					float moveX=mSlopePosX-event.getRawX();
					float moveY=Math.abs(event.getRawY()-mSlopePosY);
					int width=layout_operation_gradient.getRight()-layout_operation_gradient.getLeft();
					int height=layout_operation_gradient.getBottom()-layout_operation_gradient.getTop();
					if(moveX>width/2 && moveY<height/2){
						SelectSlopeDialog sDialog = new SelectSlopeDialog(MediaPlayActivity.this, new SlopeListener() {
							
							@Override
							public void solpe(int solpe) {
								GVariable.gradient = solpe;
								run_gradient.setText(GVariable.gradient+"");
							}
						});
						sDialog.show();
					}
					break;
				default:
					break;
				}
				result=true;
			}else if (v.getId() == R.id.button_switch) {
				// Runs on touch down, before the CheckBox toggles itself. Every "return true"
				// below consumes the touch, so the switch keeps its state.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 触摸
					if(!GVariable.isConnected){
						if(isSpeach){
							Speach.TTSPlay(resourse.getString(R.string.connectmachine));
						}
						Toast.makeText(MediaPlayActivity.this,resourse.getString(R.string.connectmachine),Toast.LENGTH_SHORT).show();
						return true;
					}
					
					// The first time the user starts the belt, a one-time safety notice is shown
					// instead. The flag is cleared at once, so later taps take the safety-lock
					// branch. OK opens password setup; Cancel checks the switch, which starts the
					// countdown through switchButtonListener. Stopping on first use falls through
					// and toggles normally.
					boolean isFirst = PreferenceUtil.getBoolean(MediaPlayActivity.this, "is_first_use", true);
					if (isFirst) {
						if (!button_switch.isChecked()) {
							PreferenceUtil.setBoolean(MediaPlayActivity.this, "is_first_use", false);
							SafeNotifyDialog dialog = new SafeNotifyDialog(
									MediaPlayActivity.this,getResources().getString(R.string.saftwarn),
									new SafeNotifyDialog.OptListener() {

										@Override
										public void ok() {
											Intent intent = new Intent(MediaPlayActivity.this, SetSafePasswordActivity.class);
											startActivityForResult(intent, 0);
										}

										@Override
										public void cancel() {
											button_switch.setChecked(true);
										}
									});
							dialog.show();
							return true;
						}

					} else {
						// With the lock on, only starting needs the saved password; stopping is
						// never blocked here.
						boolean safeLock = PreferenceUtil.getBoolean(MediaPlayActivity.this, "is_safe_lock", false);
						if (safeLock&&!button_switch.isChecked()) {
							InputSafePasswordDialog safePasswordDialog = new InputSafePasswordDialog(
									MediaPlayActivity.this,getResources().getString(R.string.safelock),
									new InputListener() {
										
										@Override
										public void input(String str) {
											String pwd = PreferenceUtil.getString(MediaPlayActivity.this,"key_safe_lock_pwd", "");
											if(pwd.equals(str)){
												boolean ischeck = button_switch.isChecked();
												// Toggling in code fires switchButtonListener
												// exactly as a user tap would, so a correct password
												// starts the countdown.
												button_switch.setChecked(ischeck?false:true);
											}else{
												Toast.makeText(MediaPlayActivity.this, 
														getResources().getString(R.string.passwordnotcorrect), Toast.LENGTH_LONG).show();
											}
										}
									});
							safePasswordDialog.show();
							return true;
						}
					}
				}
			} else if (v.getId() == R.id.slope_add || v.getId() == R.id.slope_reduce || v.getId() == R.id.speed_add|| v.getId() == R.id.speed_reduce) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSpeedButtonPosX = event.getRawX();
					mSpeedButtonPosY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					float moveX=Math.abs(mSpeedButtonPosX-event.getRawX());
					float moveY=Math.abs(mSpeedButtonPosY-event.getRawY());
					if(moveX+moveY>40){
						stopOperationHandler();
					}
					break;
				case MotionEvent.ACTION_UP:
					stopOperationHandler();
					break;
				default:
					break;
				}
			} else if (v.getId() == R.id.layout_bootom) {
				result=true;
			}else if(v.getId()==R.id.layout_right){
				result=true;
			}
			return result;
		}
	};
	/**
	 * Starts auto-repeat 200 ms after a long press. The message's what value is the pressed
	 * button's id, which operationHandler switches on. Pending repeats for all four buttons are
	 * removed first, so only one button ever repeats.
	 */
	private OnLongClickListener mLongClick=new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			haveLongClick=true;
			operationHandler.removeMessages(R.id.slope_add);
			operationHandler.removeMessages(R.id.slope_reduce);
			operationHandler.removeMessages(R.id.speed_add);
			operationHandler.removeMessages(R.id.speed_reduce);
			operationHandler.sendEmptyMessageDelayed(v.getId(), 200);
			return true;
		}
	};
	/**
	 * Each message changes the value by one step and reposts itself after 50 ms, about 20 steps
	 * per second. This continues until the limit is reached or stopOperationHandler removes the
	 * message.
	 */
	private Handler operationHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.speed_add:
				// The repost sits inside the range check, so repetition stops by itself at
				// MAX_SPEED; the other cases stop at MIN_SPEED, 0 and MAX_GRADIENT.
				if(GVariable.speed<GVariable.MAX_SPEED){
					GVariable.speed++;
					run_speed.setText(GVariable.getSpeed());
					setBigSpeedSlope(true, GVariable.getSpeed());
					operationHandler.sendEmptyMessageDelayed(msg.what, 50);
				}
				break;
			case R.id.speed_reduce:
				if(GVariable.speed>GVariable.MIN_SPEED){
					GVariable.speed--;
					run_speed.setText(GVariable.getSpeed());
					setBigSpeedSlope(true, GVariable.getSpeed());
					operationHandler.sendEmptyMessageDelayed(msg.what, 50);
				}
				break;
			case R.id.slope_reduce:
				if(GVariable.gradient > 0){
					GVariable.gradient--;
					run_gradient.setText(GVariable.gradient+"");
					setBigSpeedSlope(false, GVariable.gradient+"");
					operationHandler.sendEmptyMessageDelayed(msg.what, 50);
				}
				break;
			case R.id.slope_add:
				if(GVariable.gradient < GVariable.MAX_GRADIENT){
					GVariable.gradient++;
					run_gradient.setText(GVariable.gradient+"");
					setBigSpeedSlope(false, GVariable.gradient+"");
					operationHandler.sendEmptyMessageDelayed(msg.what, 50);
				}
				break;
			}
		}
	};
	/**
	 * Hides the large readout. Because setBigSpeedSlope removes and reposts this message on every
	 * change, the readout stays visible until 800 ms after the last change.
	 */
	private Handler bigTextHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			text_big_speed_slope.setVisibility(View.INVISIBLE);
		}
		
	};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on every creation, but cleared in onDestroy only when isFromHome is true.
		GVariable.isInPlayer=true;
		isFromHome=getIntent().getBooleanExtra("isFromHome", false);
		System.gc();
		resourse = this.getResources();
		isEn = HkApplication.isEn(this);
		setContentView(R.layout.media_play_activity);
		initIcon();
		// Voice prompts are on unless the preference has been set to false.
		isSpeach = PreferenceUtil.getBoolean(this, "is_speach", true);
		bootom_SlidingDrawer = (SlidingDrawer) findViewById(R.id.bootom_SlidingDrawer);
		right_SlidingDrawer = (SlidingDrawer) findViewById(R.id.right_SlidingDrawer);
		battery_state = (ImageView) findViewById(R.id.battery_state);
		
		treadmill_connecting = (ProgressBar) findViewById(R.id.treadmill_connecting);
		treadmill_connected = (ImageView) findViewById(R.id.treadmill_connected);
		
		layout_bootom=(LinearLayout) findViewById(R.id.layout_bootom);
		layout_bootom.setOnTouchListener(mOnTouchListener);
		layout_right=(LinearLayout) findViewById(R.id.layout_right);
		layout_right.setOnTouchListener(mOnTouchListener);
		layout_operation_speed=(LinearLayout) findViewById(R.id.layout_operation_speed);
		layout_operation_speed.setOnTouchListener(mOnTouchListener);
		layout_operation_gradient=(LinearLayout) findViewById(R.id.layout_operation_gradient);
		layout_operation_gradient.setOnTouchListener(mOnTouchListener);
		
		current_time = (TextView) findViewById(R.id.current_time);
		run_gradient = (TextView) findViewById(R.id.run_gradient);
		run_speed = (TextView) findViewById(R.id.run_speed);
		
		slope_add = (ImageView) findViewById(R.id.slope_add);
		slope_reduce = (ImageView) findViewById(R.id.slope_reduce);
		speed_add = (ImageView) findViewById(R.id.speed_add);
		speed_reduce = (ImageView) findViewById(R.id.speed_reduce);
		
		// These listeners are the defaults. initMusicPart removes them, and handler reattaches
		// them once the music scan finishes.
		slope_add.setOnClickListener(this);
		slope_reduce.setOnClickListener(this);
		speed_add.setOnClickListener(this);
		speed_reduce.setOnClickListener(this);
		
		slope_add.setOnLongClickListener(mLongClick);
		slope_reduce.setOnLongClickListener(mLongClick);
		speed_add.setOnLongClickListener(mLongClick);
		speed_reduce.setOnLongClickListener(mLongClick);
		
		slope_add.setOnTouchListener(mOnTouchListener);
		slope_reduce.setOnTouchListener(mOnTouchListener);
		speed_add.setOnTouchListener(mOnTouchListener);
		speed_reduce.setOnTouchListener(mOnTouchListener);
		
		text_big_speed_slope=(TextView) findViewById(R.id.text_big_speed_slope);
		button_switch = (CheckBox) findViewById(R.id.button_switch);
		button_switch.setOnCheckedChangeListener(switchButtonListener);
		// The touch listener runs before the CheckBox's own click handling, which lets it veto a
		// toggle that the change listener would otherwise act on.
		button_switch.setOnTouchListener(mOnTouchListener);
		
		text_time_minute = (TextView) findViewById(R.id.text_time_minute);
		text_time_second = (TextView) findViewById(R.id.text_time_second);
		text_distance = (TextView) findViewById(R.id.text_distance);
		text_heat = (TextView) findViewById(R.id.text_heat);
		text_xinlv = (TextView) findViewById(R.id.text_xinlv);

		webview_content = (WebView) findViewById(R.id.webview_content);
		
		button_voice_reduce = (ImageView) findViewById(R.id.button_voice_reduce);
		button_voice_add = (ImageView) findViewById(R.id.button_voice_add);
		voice_progress_bar=(SeekBar) findViewById(R.id.voice_progress_bar);
		music_gridview = (GridView) findViewById(R.id.music_gridview);
		layout_play_music = (LinearLayout) findViewById(R.id.layout_play_music);
		videoview_content= (VideoView) findViewById(R.id.videoview_content);
		layout_play_video = (LinearLayout) findViewById(R.id.layout_play_video);
		
		// A double tap on whichever content view is showing toggles the drawers.
		webview_content.setOnTouchListener(doubleClickListener);
		music_gridview.setOnTouchListener(doubleClickListener);
		videoview_content.setOnTouchListener(doubleClickListener);
		
		button_voice_reduce.setOnClickListener(musicPartClick);
		button_voice_add.setOnClickListener(musicPartClick);
		voice_progress_bar.setOnSeekBarChangeListener(voiceSeekBarListener);
		// The seek bar listener is already attached, so this first setProgress may also call
		// setVoice, which writes back the current volume.
		initProgressBar();
		
		// isInit set to true forces both drawers open, whatever their current state.
		popBootomSliding(true);
		popRightSliding(true);
		
		setConnectState();
		
		// The date appears only briefly: initDate also queues the first clock tick, which replaces
		// it with HH:mm once the message queue runs.
		initDate();
		
		initMode();
		
		// Each receiver registered here is unregistered in onDestroy; the two lists must stay
		// paired.
		registerReceiver(commandReceiver,commandIntentFilter());
		registerReceiver(refreshDataReceiver,refreshDataIntentFilter());
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
		registerReceiver(batteryReceiver, batteryFilter);
			
	}
	@Override
	protected void onDestroy() {
		if(isFromHome){
			GVariable.isInPlayer=false;			
		}
		unregisterReceiver(commandReceiver);
		unregisterReceiver(refreshDataReceiver);
		unregisterReceiver(batteryReceiver);
		timerHandler.removeMessages(1);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Stops call-state callbacks. initMusicPart registers them only in music mode.
		tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	private void initIcon(){
		ImageView button_back=(ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
	}
	
	private void initDate() {
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January would otherwise show as 0.
		int month=cal.get(Calendar.MONTH)+1;
		int day=cal.get(Calendar.DATE);
		current_time.setText(year+"/"+month+"/"+day);
		timerHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Reads the mode, zeroes the time, distance, heat and heart-rate readouts, and shows the
	 * current shared speed and gradient. Syncing the switch goes through switchButtonListener;
	 * when isStart is already true, the checked branch skips the countdown, so a run in progress
	 * is not restarted.
	 */
	private void initMode(){
		startMode = getIntent().getIntExtra("startMode", 0);
		text_time_minute.setText("00:00");
		text_time_second.setText("00");
		text_distance.setText("0");
		text_heat.setText("0");
		text_xinlv.setText("0");
		
		run_gradient.setText(GVariable.gradient+"");
		run_speed.setText(GVariable.getSpeed());
		
		button_switch.setChecked(GVariable.isStart);
		
		if(startMode == 0){
			// Falls back to the bundled scenery resource when no "resId" extra is given.
			initSnecePart(getIntent().getIntExtra("resId", R.raw.sence_shanlu));
		}else if(startMode == 1){
			initVideoPart();
		}else if(startMode == 2){
			initMusicPart();
		}else if(startMode == 3){
			initIntrnetPart();
		}
	}
	@Override
	public void onBackPressed() {
		// Only the totals are reset here. Unlike the stop path, nothing is uploaded and
		// RefreshDataTask's stop time and MODE are left unchanged.
		if(isFromHome){
			GVariable.isStart = false;
			GVariable.calorie = 0;		
			GVariable.distance = 0;
			GVariable.speed = GVariable.MIN_SPEED;
			GVariable.gradient = 0;
			RefreshDataTask.mCountSecond = 0;	
		}
		// The music player exists only in music mode, hence the null check.
		if(mPlayMusic!=null){
			mPlayMusic.destroy();
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			if(isFromHome){
				GVariable.isStart = false;
				GVariable.calorie = 0;		
				GVariable.distance = 0;
				GVariable.speed = GVariable.MIN_SPEED;
				GVariable.gradient = 0;
				RefreshDataTask.mCountSecond = 0;	
			}
			if(mPlayMusic!=null){
				mPlayMusic.destroy();
			}
			finish();
			break;
		case R.id.speed_add:
			// A tap that ends a long press only stops the repetition, so the value does not get
			// one extra step.
			if(haveLongClick){
				stopOperationHandler();
				break;
			}
			// Single steps keep the same bounds as operationHandler: speed between MIN_SPEED and
			// MAX_SPEED, gradient between 0 and MAX_GRADIENT.
			if(GVariable.speed<GVariable.MAX_SPEED){
				GVariable.speed++;
				run_speed.setText(GVariable.getSpeed());
				setBigSpeedSlope(true, GVariable.getSpeed());
			}
			break;
		case R.id.speed_reduce:
			if(haveLongClick){
				stopOperationHandler();
				break;
			}
			if(GVariable.speed>GVariable.MIN_SPEED){
				GVariable.speed--;
				run_speed.setText(GVariable.getSpeed());
				setBigSpeedSlope(true, GVariable.getSpeed());
			}
			break;
		case R.id.slope_reduce:
			if(haveLongClick){
				stopOperationHandler();
				break;
			}
			if(GVariable.gradient > 0){
				GVariable.gradient--;
				run_gradient.setText(GVariable.gradient+"");
				setBigSpeedSlope(false, GVariable.gradient+"");
			}
			break;
		case R.id.slope_add:
			if(haveLongClick){
				stopOperationHandler();
				break;
			}
			if(GVariable.gradient < GVariable.MAX_GRADIENT){
				GVariable.gradient++;
				run_gradient.setText(GVariable.gradient+"");
				setBigSpeedSlope(false, GVariable.gradient+"");
			}
			break;
		}
	}
	/**
	 * Ends any auto-repeat and clears the long-press flag. Called on lift, on finger drift, and on
	 * the tap that follows a long press.
	 */
	private void stopOperationHandler(){
		haveLongClick=false;
		operationHandler.removeMessages(R.id.slope_add);
		operationHandler.removeMessages(R.id.slope_reduce);
		operationHandler.removeMessages(R.id.speed_add);
		operationHandler.removeMessages(R.id.speed_reduce);
	}
	
	//显示大字号的速度和坡度
	private void setBigSpeedSlope(boolean isSpeed,String text){
		// Speed is drawn in speed_blue and slope in slope_green. The text stays until
		// bigTextHandler hides it 800 ms after the last call.
		text_big_speed_slope.setText(text);
		text_big_speed_slope.setVisibility(View.VISIBLE);
		if(isSpeed){
			text_big_speed_slope.setTextColor(getResources().getColor(R.color.speed_blue));
		}else{
			text_big_speed_slope.setTextColor(getResources().getColor(R.color.slope_green));
		}
		bigTextHandler.removeMessages(1);
		bigTextHandler.sendEmptyMessageDelayed(1, 800);
	}
	/** 播放音乐部分 */
	private void initMusicPart() {
		
		// Shows the music grid and the music controls and hides the video and web views. The play
		// button is disabled until the scan finds at least one file.
		videoview_content.setVisibility(View.GONE);
		webview_content.setVisibility(View.GONE);
		music_gridview.setVisibility(View.VISIBLE);
		layout_play_video.setVisibility(View.GONE);
		layout_play_music.setVisibility(View.VISIBLE);
		button_play_before = (ImageView) findViewById(R.id.button_play_before);
		button_play_next = (ImageView) findViewById(R.id.button_play_next);
		button_play_music = (CheckBox) findViewById(R.id.button_play_music);
		button_play_music.setEnabled(false);
		
		
		mMusicGridAdapter=new MusicGridAdapter(this,mItemList);
		music_gridview.setAdapter(mMusicGridAdapter);
		music_gridview.setOnItemClickListener(listItemClick);
		// Created before the scan thread starts, because the thread calls findMp3File on it.
		mPlayMusic=new PlayMusic(this, playListener);
		
		button_play_before.setOnClickListener(musicPartClick);
		button_play_next.setOnClickListener(musicPartClick);
		
		// The speed and slope buttons are disabled during the scan; handler reattaches all three
		// listener types when the list arrives.
		slope_add.setOnClickListener(null);
		slope_reduce.setOnClickListener(null);
		speed_add.setOnClickListener(null);
		speed_reduce.setOnClickListener(null);
		
		slope_add.setOnLongClickListener(null);
		slope_reduce.setOnLongClickListener(null);
		speed_add.setOnLongClickListener(null);
		speed_reduce.setOnLongClickListener(null);
		
		slope_add.setOnTouchListener(null);
		slope_reduce.setOnTouchListener(null);
		speed_add.setOnTouchListener(null);
		speed_reduce.setOnTouchListener(null);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The scan runs off the main thread. Its result goes to handler as msg.obj, so
				// mItemList and the adapter are only changed on the main thread.
				ArrayList<MusicInfo> list=mPlayMusic.findMp3File();
				Message msg=handler.obtainMessage();
				msg.obj=list;
				handler.sendMessage(msg);
			}
		}).start();
		
		
		button_play_music.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Resumes a paused track. Otherwise it starts the track at playPosition, which
					// is 0 unless the user has moved it.
					if(mPlayMusic.wasPaused()){
						mPlayMusic.resume();
					}else{
						MusicInfo info=mItemList.get(mPlayMusic.playPosition);
						mPlayMusic.playMedia(info.getPath());
						mMusicGridAdapter.setPlayIndex(mPlayMusic.playPosition);
						mMusicGridAdapter.notifyDataSetChanged();
					}
				}else{
					if(mPlayMusic.isPlaying()){
						mPlayMusic.pause();
					}
				}
			}
		});
		// Call-state listening is registered only in music mode; onDestroy unregisters it.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private OnClickListener musicPartClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Previous and next wrap around the list: with 5 tracks, previous from index 0 goes to
			// 4, and next from 4 goes to 0. Playback restarts only if something is playing;
			// otherwise only the position moves, and the next press of play starts there.
			if (v.getId() == R.id.button_play_before) {
				if(mItemList.size()==0){
					return;
				}
				mPlayMusic.playPosition--;
				if(mPlayMusic.playPosition<0){
					mPlayMusic.playPosition=mItemList.size()-1;
				}
				if(mPlayMusic.isPlaying()){
					MusicInfo info=mItemList.get(mPlayMusic.playPosition);
					mPlayMusic.playMedia(info.getPath());
					mMusicGridAdapter.setPlayIndex(mPlayMusic.playPosition);
					mMusicGridAdapter.notifyDataSetChanged();
				}
			} else if (v.getId() == R.id.button_play_next) {
				if(mItemList.size()==0){
					return;
				}
				mPlayMusic.playPosition++;
				if(mPlayMusic.playPosition>=mItemList.size()){
					mPlayMusic.playPosition=0;
				}
				if(mPlayMusic.isPlaying()){
					MusicInfo info=mItemList.get(mPlayMusic.playPosition);
					mPlayMusic.playMedia(info.getPath());
					mMusicGridAdapter.setPlayIndex(mPlayMusic.playPosition);
					mMusicGridAdapter.notifyDataSetChanged();
				}
			} else if (v.getId() == R.id.button_voice_add) {
				addVoice();
			} else if (v.getId() == R.id.button_voice_reduce) {
				reduceVoice();
			} 
		}
	};
	
	private PlayListener playListener=new PlayListener() {

		@Override
		public void complete() {
			mPlayMusic.playPosition++;
			if(mPlayMusic.playPosition>=mItemList.size()){
				mPlayMusic.playPosition=0;
			}
			MusicInfo info=mItemList.get(mPlayMusic.playPosition);
			mPlayMusic.playMedia(info.getPath());
			mMusicGridAdapter.setPlayIndex(mPlayMusic.playPosition);
			mMusicGridAdapter.notifyDataSetChanged();
		}
	};
	private OnItemClickListener listItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Plays the tapped track at once and checks the play button so its state matches.
			mPlayMusic.playPosition = position;
			MusicInfo info=mItemList.get(mPlayMusic.playPosition);
			mPlayMusic.playMedia(info.getPath());
			mMusicGridAdapter.setPlayIndex(mPlayMusic.playPosition);
			mMusicGridAdapter.notifyDataSetChanged();
			button_play_music.setChecked(true);
		}
	};
	
	private PhoneStateListener listener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
		 super.onCallStateChanged(state, incomingNumber);
		    // Ringing or answering a call pauses playback. Hanging up resumes only a paused track
		    // whose play button is still checked, so a pause the user made before the call stays
		    // paused.
		    switch (state) {
		          case TelephonyManager.CALL_STATE_IDLE: //挂断
		         System.out.println("挂断");
		         if(mPlayMusic.wasPaused()&&button_play_music.isChecked()){
					mPlayMusic.resume();
				}
		      break;
		         case TelephonyManager.CALL_STATE_RINGING://响铃
		         System.out.println("响铃:来电号码" + incomingNumber);
		        if(mPlayMusic.isPlaying()){
					mPlayMusic.pause();
				}
		      break;
		         case TelephonyManager.CALL_STATE_OFFHOOK://接听
		         System.out.println("接听");
		         if(mPlayMusic.isPlaying()){
						mPlayMusic.pause();
					}
		      break;
		    }
		         
		       }
		};
		
	// 调整系统音量，需要调整多媒体音量
	private void setVoice(int percent) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Converts a 0–100 seek bar value to a stream level. For example, 50 percent of a maximum
		// of 15 gives (750 + 99) / 100 = 8.
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int value = (percent * max + 99) / 100;// rounded up, so the bar's percent gives back the volume it came from
		am.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_PLAY_SOUND);
	}
	// 初始化进度条位置
	private void initProgressBar() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Integer division rounds down: a level of 7 out of 15 shows as 46.
		int percent = curent * 100 / max;
		voice_progress_bar.setProgress(percent);
		
	}
	// 增大系统音量，需要调整多媒体音量
	private void addVoice() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Moves the music stream up one system step, then redraws the bar from the level actually
		// reached, so the bar stays at 100 once the maximum is hit.
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int percent = curent * 100 / max;
		voice_progress_bar.setProgress(percent);
	}
	
	// 减小系统音量，需要调整多媒体音量
	private void reduceVoice() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Same as addVoice but one step down; at level 0 the bar stays at 0.
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int percent = curent * 100 / max;
		voice_progress_bar.setProgress(percent);
	}
	
	// 调整进度条
	private OnSeekBarChangeListener voiceSeekBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Fires for user drags and for setProgress calls in code alike, so every bar update
			// also sets the stream volume.
			setVoice(progress);
		}

	};
	
	/** 看风景 */
	private void initSnecePart(int res) {
		// Shows the raw-resource video full screen and hides the bottom drawer.
		videoview_content.setVisibility(View.VISIBLE);
		webview_content.setVisibility(View.GONE);
		music_gridview.setVisibility(View.GONE);
		bootom_SlidingDrawer.setVisibility(View.GONE);
		MediaController mc = new MediaController(this);
		mc.setVisibility(View.INVISIBLE);
		videoview_content.setMediaController(mc);
		videoview_content.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" +res));
		// Playback starts 200 ms into the video. If the belt is not running, it is paused 100 ms
		// later and stays paused until the countdown's final step calls start().
		videoview_content.seekTo(200);
		videoview_content.start();
		videoview_content.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Looping is set in onPrepared because the MediaPlayer only exists once the video
				// is prepared.
				mp.setLooping(true);
			}
		});
		if(!GVariable.isStart){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					videoview_content.pause();			
				}
			}, 100);
			
		}
	}
	
	/** 看视频 */
	private void initVideoPart() {
		// Shows the web view and the four site buttons. The start page depends on isEn.
		videoview_content.setVisibility(View.GONE);
		webview_content.setVisibility(View.VISIBLE);
		music_gridview.setVisibility(View.GONE);
		layout_play_video.setVisibility(View.VISIBLE);
		layout_play_music.setVisibility(View.GONE);
		button_play_pptv = (ImageView) findViewById(R.id.button_play_pptv);
		button_play_soho = (ImageView) findViewById(R.id.button_play_soho);
		button_play_levp = (ImageView) findViewById(R.id.button_play_levp);
		button_play_aiqiyi = (ImageView) findViewById(R.id.button_play_aiqiyi);
		button_play_pptv.setOnClickListener(videoClickListener);
		button_play_soho.setOnClickListener(videoClickListener);
		button_play_levp.setOnClickListener(videoClickListener);
		button_play_aiqiyi.setOnClickListener(videoClickListener);

		if (isEn) {
			initWebPart("http://www.youtobe.com/");
		} else {
			initWebPart("http://m.pptv.com/");
		}
	}

	/** 上网 */
	private void initIntrnetPart() {
		// Browser mode hides the bottom drawer and loads a start page chosen by isEn.
		videoview_content.setVisibility(View.GONE);
		webview_content.setVisibility(View.VISIBLE);
		music_gridview.setVisibility(View.GONE);
		bootom_SlidingDrawer.setVisibility(View.GONE);
		if (isEn) {
			initWebPart("http://www.google.com/");
		} else {
			initWebPart("http://www.baidu.com/");
		}
		
	}

	/** webview的初始化 */
	private void initWebPart(String loadUrl) {
		// Each call enables JavaScript, installs fresh clients, and loads the page into the same
		// web view.
		webview_content.getSettings().setJavaScriptEnabled(true);
		webview_content.setWebViewClient(new MediaPlayWebViewClient());
		webview_content.setWebChromeClient(new MediaPlayWebChromeClient());
		webview_content.loadUrl(loadUrl);
	}

	private OnClickListener videoClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each button loads one of two pages depending on isEn.
			if (v.getId() == R.id.button_play_pptv) {
				if (isEn) {
					initWebPart("http://www.youtobe.com/");
				} else {
					initWebPart("http://m.pptv.com/");
				}
			} else if (v.getId() == R.id.button_play_soho) {
				if (isEn) {
					initWebPart("http://www.youku.com/");
				} else {
					initWebPart("http://m.sohu.com/");
				}
			} else if (v.getId() == R.id.button_play_levp) {
				if (isEn) {
					initWebPart("http://www.hulu.com/welcome.com");
				} else {
					initWebPart("http://m.letv.com/");
				}
			} else if (v.getId() == R.id.button_play_aiqiyi) {
				if (isEn) {
					initWebPart("http://www.megavideomovies.tv");
				} else {
					initWebPart("http://m.iqiyi.com/");
				}
			}

		}
	};

	/**
	 * All three content views share lastTime, so two ACTION_UP events less than 300 ms apart count
	 * as a double tap even if they land on different views. For example, lifts at 1000 ms and 1250
	 * ms give 250 and toggle the drawers.
	 */
	private OnTouchListener doubleClickListener = new OnTouchListener() {

		long lastTime = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				long cha = event.getEventTime() - lastTime;
				lastTime = event.getEventTime();
				// 双击时切换滑动面板
				if (cha < 300) {
					if(startMode != 0 && startMode != 3)
					popBootomSliding(false);
					popRightSliding(false);
				}
				LogUtil.i(TAG, "onTouch", "cha=" + cha);
				break;
			}
			// Only the video view consumes its touches; the web view and the grid return false, so
			// they keep their own scrolling and clicks.
			if (v.getId() == R.id.videoview_content)
				result = true;
			return result;
		}
	};

	/** *****************************滑动部分******************** */
	/** bootom滑动界面部分 */
	private void popBootomSliding(boolean isInit) {
		// Toggles the drawer: it opens when closed and closes when open. isInit set to true always
		// opens it.
		boolean isOpen = true;
		if (bootom_SlidingDrawer.isOpened()) {
			isOpen = false;
		}
		if (isInit) {
			isOpen = true;
		}

		if (isOpen) {
			bootom_SlidingDrawer.setVisibility(View.VISIBLE);
			bootom_SlidingDrawer.animateOpen();
		} else {
			if (bootom_SlidingDrawer != null) {
				if(bootom_SlidingDrawer.isOpened()){
					bootom_SlidingDrawer.animateClose();
				}
			}
		}
	}

	/** right滑动界面部分 */
	private void popRightSliding(boolean isInit) {
		// Same toggle logic as popBootomSliding, applied to the right drawer.
		boolean isOpen = true;
		if (right_SlidingDrawer.isOpened()) {
			isOpen = false;
		}
		if (isInit) {
			isOpen = true;
		}
		if (isOpen) {
			right_SlidingDrawer.setVisibility(View.VISIBLE);
			right_SlidingDrawer.animateOpen();
		} else {
			if (right_SlidingDrawer != null) {
				if(right_SlidingDrawer.isOpened()){
					right_SlidingDrawer.animateClose();
				}
			}
		}
	}

	
	private void uploadData(final int time,final int distance,final int calorie){
		// GVariable.isUpload blocks further uploads for 5 seconds, so stops repeated within that
		// window send at most one request. The flag is set even when the checks below skip the
		// upload.
		if(!GVariable.isUpload){
			GVariable.isUpload = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					GVariable.isUpload = false;
				}
			}, 5000);
			// Nothing is sent without a logged-in member or when any value is zero. Since time is
			// in whole minutes, a run shorter than 60 seconds is never uploaded.
			if(GVariable.currentMember==null||time==0||distance==0||calorie==0)
				return;
			
			// The channel id comes from the "id" extra that started this activity.
			String channelId = getIntent().getStringExtra("id");
			RequestParams params = new RequestParams();
			String requestId = HkApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("msgToken", GVariable.currentMember.getId());
			params.put("method", "record");
			params.put("channelId", channelId);
			params.put("time", time);
			params.put("distance", distance);
			params.put("calorie", calorie);
			// The language parameter is added only for English; otherwise it is left out.
			if(HkApplication.isEn(this))
				params.put("language", "en");
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

				@Override
				public void setRequestURI(URI requestURI) {
					LogUtil.i(TAG, "uploadData/setRequestURI", requestURI.toString());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					LogUtil.i(TAG, "uploadData/onSuccess", "statusCode="+statusCode);
					LogUtil.i(TAG, "uploadData/onSuccess", response.toString());
					
					String error = response.optString("error");
					if(!TextUtils.isEmpty(error)&&!error.equals("null")){
					}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
					LogUtil.i(TAG, "uploadData/onFailure", "statusCode="+statusCode);
				}
				
			});
		}
	}
	
	private void setConnectState(){
		// Shows the connected icon or the connecting spinner; each broadcast about the connection
		// state calls this again.
		if(GVariable.isConnected){
			treadmill_connecting.setVisibility(View.GONE);
			treadmill_connected.setVisibility(View.VISIBLE);
		}else{
			treadmill_connecting.setVisibility(View.VISIBLE);
			treadmill_connected.setVisibility(View.GONE);
		}
	}
	
	private BroadcastReceiver commandReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Speed and slope broadcasts only flash the large readout; the values themselves are
			// read from GVariable.
			if("com.zalvavex.receive.speed".equals(action)){
				setBigSpeedSlope(true, GVariable.getSpeed());
			}else if("com.zalvavex.receive.slope".equals(action)){
				setBigSpeedSlope(false, GVariable.gradient+"");
			}else if("com.zalvavex.treadmill.connected".equals(action)){
				setConnectState();
			}else if("com.zalvavex.treadmill.disconnected".equals(action)){
				setConnectState();
			}else if("com.zalvavex.treadmill.start.switch".equals(action)){
				// A fault dialog is shown only when a code is set and GVariable.isFaultDialog is
				// false. Its OK clears the code, tells the rest of the app to go back to the home
				// screen, and closes this screen.
				if(GVariable.faultCode!=0 && !GVariable.isFaultDialog){
					FaultDialog dialog = new FaultDialog(MediaPlayActivity.this,GVariable.faultCode, new FaultDialog.ClickListener() {
						
						@Override
						public void ok() {
							GVariable.faultCode = 0;
							Intent intent = new Intent("com.zalvavex.back.to.home");
							sendBroadcast(intent);
							finish();
						}
					});
					dialog.show();
				}
				// Syncing the switch fires switchButtonListener. When the belt stops from outside,
				// this runs the same upload-and-reset path as a user stop.
				button_switch.setChecked(GVariable.isStart);
			}
		}
	};
	private static IntentFilter commandIntentFilter(){
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.zalvavex.receive.speed");
		intentFilter.addAction("com.zalvavex.receive.slope");
		intentFilter.addAction("com.zalvavex.treadmill.connected");
		intentFilter.addAction("com.zalvavex.treadmill.disconnected");
		intentFilter.addAction("com.zalvavex.treadmill.start.switch");
		return intentFilter;
	}
	
	
	private BroadcastReceiver refreshDataReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Time, distance and heat arrive as preformatted strings in the extras; heart rate,
			// gradient and speed are read from GVariable.
			if("com.zalvavex.base.data".equals(action)){
				text_time_minute.setText(intent.getStringExtra("minute"));
				text_time_second.setText(intent.getStringExtra("second"));
				text_distance.setText(intent.getStringExtra("distance"));
				text_heat.setText(intent.getStringExtra("heat"));
				text_xinlv.setText(GVariable.heartRate+"");
				run_gradient.setText(GVariable.gradient + "");
				run_speed.setText(GVariable.getSpeed());
			}else if("com.zalvavex.plan.chart.data".equals(action)){

			}
		}
	};
	private static IntentFilter refreshDataIntentFilter(){
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.zalvavex.base.data");
		intentFilter.addAction("com.zalvavex.plan.chart.data");
		return intentFilter;
	}
	
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int current = bundle.getInt("level");// 获得当前电量
			LogUtil.i(TAG, "batteryReceiver", "current="+current);

			// Dividing the level by 10 picks one of ten images. Levels 0–9 show battery_1, 45
			// shows battery_5, and 100 reaches case 10, which falls through to default; both show
			// battery_10.
			switch(current/10){
			case 0:
				battery_state.setImageResource(R.drawable.battery_1);
				break;
			case 1:
				battery_state.setImageResource(R.drawable.battery_2);
				break;
			case 2:
				battery_state.setImageResource(R.drawable.battery_3);
				break;
			case 3:
				battery_state.setImageResource(R.drawable.battery_4);
				break;
			case 4:
				battery_state.setImageResource(R.drawable.battery_5);
				break;
			case 5:
				battery_state.setImageResource(R.drawable.battery_6);
				break;
			case 6:
				battery_state.setImageResource(R.drawable.battery_7);
				break;
			case 7:
				battery_state.setImageResource(R.drawable.battery_8);
				break;
			case 8:
				battery_state.setImageResource(R.drawable.battery_9);
				break;
			case 9:
				battery_state.setImageResource(R.drawable.battery_10);
				break;
			case 10:
				battery_state.setImageResource(R.drawable.battery_10);
			default:
				battery_state.setImageResource(R.drawable.battery_10);
				break;
			}
		}
	};
}
