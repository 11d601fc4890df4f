/*
 * Shows an Android form for adding a new member or editing an existing one: name, sex, age,
 * height, weight, waistline, hipline, target weight, signature and avatar. onCreate reads an
 * add/edit flag and an optional MemberInfo from the intent, binds the views and fills them. Each
 * row opens a dialog that writes its choice straight into a TextView, and the weight and target
 * choices also keep a kilogram string in currentWeight and currentTarget. A new avatar goes from
 * camera or gallery through a crop activity, and the saved File is stored as the tag of
 * user_photo. On OK, when that tag is set, uploadPhoto posts the file and passes the returned
 * fileUrl to addMember or modifyMemberInfo; otherwise one of those is called directly with an
 * empty URL, and on success it updates GVariable.memberList and GVariable.currentMember and closes
 * the screen.
 */
package com.zalvavex.phone.treadmill.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.WeightInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.ComSelectDialog;
import com.zalvavex.phone.treadmill.dialog.InputDialog;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.DataUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.zalvavex.phone.treadmill.view.DatePicker.SlideDateTimeListener;
import com.zalvavex.phone.treadmill.view.DatePicker.SlideDateTimePicker;
import com.zalvavex.phone.treadmill.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every tappable view, and onClick dispatches on the
 * view id, so a new row needs both a setOnClickListener(this) call and a case in the switch.
 */
public class UserInfoActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "UserInfoActivity";

	/**
	 * Cached in onCreate before any dialog can open; the selection dialogs and toasts read their
	 * strings through it.
	 */
	private Resources resources;

	private TextView btn_ok;

	/**
	 * Besides showing the avatar, its tag carries the File of a newly cropped photo. A non-null
	 * tag is what makes the OK button upload the photo before saving the profile.
	 */
	private RoundImageView user_photo;

	private TextView text_user_name, text_user_sex, text_user_age,
			text_user_height, text_user_weight, text_user_waistline,
			text_user_hipline, text_user_target, text_user_autograph;

	private LinearLayout fullScreenLayout;

	private SlidingDrawer mBootomSlidingDrawer;

	private RelativeLayout photoTakenbyPhoneLayout;

	private RelativeLayout photoTakenbyAlbumLayout;

	/**
	 * Folder for camera output, created in initDrawle; it stays null when PhotoUtil.createImgFile
	 * returns null, and photographByPhone refuses to start the camera in that case.
	 */
	private File photoDir;

	/**
	 * Builds the camera file name from the current time, to which photographByPhone appends
	 * ".jpg".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMdd_hhmmss");

	/**
	 * Target of the camera's EXTRA_OUTPUT; request code 1 in onActivityResult reads the captured
	 * image back from this path to feed the crop, so it must still be set when that result
	 * arrives.
	 */
	private File takePhotoFile;

	/**
	 * Height and width of the last cropped bitmap, sent as zoomHeight and zoomWidth by
	 * uploadPhoto; both stay 0 until a crop result is received.
	 */
	private int photoHeight = 0;

	private int photoWidth = 0;

	/**
	 * Replaced by a new one-element list holding the cropped bitmap on each crop result.
	 */
	private ArrayList<Bitmap> imageList;

	/**
	 * From the "isAddMember" extra, defaulting to true. It picks the title and decides whether OK,
	 * or a finished upload, ends in addMember or modifyMemberInfo.
	 */
	private boolean isAddMember = true;

	/**
	 * Parcelable extra that may be null (as in add mode); modifyMemberInfo refuses to run without
	 * it and takes the request token from its getId().
	 */
	private MemberInfo memberInfo;

	/**
	 * Weight in kilograms as modifyMemberInfo sends it: seeded from memberInfo, then overwritten
	 * by selectWeight, which converts pound choices through DataUtil.getKg. addMember does not use
	 * it and re-reads the text view instead.
	 */
	private String currentWeight = "";

	/**
	 * Target weight in kilograms, kept the same way as currentWeight but through selectTarget;
	 * modifyMemberInfo sends it without checking for empty.
	 */
	private String currentTarget = "";

	/**
	 * Read from the "key_unit" preference with "kg" as default. Any value containing "lb" switches
	 * the weight lists to the pound range and makes every submit convert to kilograms.
	 */
	private String mUnit;// 当前单位

	// 日期选择器监听
	private SlideDateTimeListener listener = new SlideDateTimeListener() {

		// Only the derived age in whole years is kept; the chosen date itself is dropped. For a
		// birthday of today's month and day the month difference is 0 and the day test fails, so
		// the full year difference is shown.
		@Override
		public void onDateTimeSet(Date date) {
			// 返回设备当前时间
			Date curDate = new Date();
			// Age is the difference in calendar years, minus one when the birthday (month, then day
			// of the month) comes later in the year than today. getYear()
			// counts from 1900 on both dates, so the offset cancels. Example: birth March 1990,
			// now January 2024 gives 34 - 1 = 33.
			int age = curDate.getYear() - date.getYear();
			int monthDiff = curDate.getMonth() - date.getMonth();
			if (monthDiff < 0 || monthDiff == 0 && curDate.getDate() < date.getDate()) {
				age--;
			}
			// Written as a plain integer string, which addMember and modifyMemberInfo later read
			// back from the view unchanged.
			text_user_age.setText(age + "");
		}

		// Cancelling leaves the age field as it was.
		@Override
		public void onDateTimeCancel() {
			// Overriding onDateTimeCancel() is optional.

		}
	};

	/**
	 * Each flag starts true and is only ever set, to false, by the onSuccess or onFailure callback
	 * of its request. The onFinish of that request checks it 2 seconds later and shows a network
	 * timeout toast while it is still true.
	 */
	private boolean isUploadPhotoTimeOut = true;

	private boolean isAddMemberTimeOut = true;

	private boolean isModifyMemberTimeOut = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mUnit has to be read before initLayoutButton and initMemberInfo, which use it to label
		// and format weights, and setContentView has to come before every findViewById below.
		super.onCreate(savedInstanceState);
		// 获得当前单位
		mUnit = PreferenceUtil.getString(this, "key_unit", "kg");
		setContentView(R.layout.user_info_activity);
		System.gc();
		PhotoUtil.setBackground(this);
		resources = getResources();

		// 初始化字体图标
		initAliIcon();

		// An intent without this extra opens the screen in add mode.
		isAddMember = getIntent().getBooleanExtra("isAddMember", true);
		// Null is allowed here; initMemberInfo then leaves all fields empty.
		memberInfo = getIntent().getParcelableExtra("memberInfo");
		TextView title_text = (TextView) findViewById(R.id.title_text);
		if (isAddMember) {
			title_text.setText(getResources().getString(R.string.addmember));
		} else {

			title_text.setText(getResources().getString(
					R.string.personalinformation));
		}
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		user_photo = (RoundImageView) findViewById(R.id.user_photo);
		text_user_name = (TextView) findViewById(R.id.text_user_name);
		text_user_sex = (TextView) findViewById(R.id.text_user_sex);
		text_user_age = (TextView) findViewById(R.id.text_user_age);
		text_user_height = (TextView) findViewById(R.id.text_user_height);
		text_user_weight = (TextView) findViewById(R.id.text_user_weight);
		text_user_waistline = (TextView) findViewById(R.id.text_user_waistline);
		text_user_hipline = (TextView) findViewById(R.id.text_user_hipline);
		text_user_target = (TextView) findViewById(R.id.text_user_target);
		text_user_autograph = (TextView) findViewById(R.id.text_user_autograph);

		// 初始化bootomSlideDrawer
		initDrawle();
		initLayoutButton();
		// Runs last because it writes into the text views bound just above.
		initMemberInfo(memberInfo);
	}

	@Override
	protected void onDestroy() {
		// Only forwards to the superclass; no request or handler is cancelled here.
		super.onDestroy();
	}

	/**
	 * 初始化字体图标
	 */
	private void initAliIcon() {
		// The back button is wired here rather than in initLayoutButton; it and each row's arrow
		// TextView are passed to AliIconUtil.initIcon.
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);

		TextView user_photo_right_arrow = (TextView) findViewById(R.id.user_photo_right_arrow);
		TextView user_name_right_arrow = (TextView) findViewById(R.id.user_name_right_arrow);
		TextView user_autograph_right_arrow = (TextView) findViewById(R.id.user_autograph_right_arrow);
		TextView user_sex_right_arrow = (TextView) findViewById(R.id.user_sex_right_arrow);
		TextView user_age_right_arrow = (TextView) findViewById(R.id.user_age_right_arrow);
		TextView user_height_right_arrow = (TextView) findViewById(R.id.user_height_right_arrow);
		TextView user_weight_right_arrow = (TextView) findViewById(R.id.user_weight_right_arrow);
		TextView user_waistline_right_arrow = (TextView) findViewById(R.id.user_waistline_right_arrow);
		TextView user_hipline_right_arrow = (TextView) findViewById(R.id.user_hipline_right_arrow);
		TextView user_target_right_arrow = (TextView) findViewById(R.id.user_target_right_arrow);

		AliIconUtil.initIcon(this, user_photo_right_arrow);
		AliIconUtil.initIcon(this, user_name_right_arrow);
		AliIconUtil.initIcon(this, user_autograph_right_arrow);
		AliIconUtil.initIcon(this, user_sex_right_arrow);
		AliIconUtil.initIcon(this, user_age_right_arrow);
		AliIconUtil.initIcon(this, user_height_right_arrow);
		AliIconUtil.initIcon(this, user_weight_right_arrow);
		AliIconUtil.initIcon(this, user_waistline_right_arrow);
		AliIconUtil.initIcon(this, user_hipline_right_arrow);
		AliIconUtil.initIcon(this, user_target_right_arrow);
	}

	/**
	 * 初始化各个布局按钮
	 */
	private void initLayoutButton() {
		TextView unit_user_weight = (TextView) findViewById(R.id.unit_user_weight);
		TextView unit_user_target = (TextView) findViewById(R.id.unit_user_target);
		// Both unit labels show the stored unit string as is, so weight and target read in the
		// same unit as the selection lists.
		unit_user_weight.setText(mUnit);
		unit_user_target.setText(mUnit);

		RelativeLayout layout_user_photo = (RelativeLayout) findViewById(R.id.layout_user_photo);
		RelativeLayout layout_user_name = (RelativeLayout) findViewById(R.id.layout_user_name);
		RelativeLayout layout_user_sex = (RelativeLayout) findViewById(R.id.layout_user_sex);
		RelativeLayout layout_user_age = (RelativeLayout) findViewById(R.id.layout_user_age);
		RelativeLayout layout_user_height = (RelativeLayout) findViewById(R.id.layout_user_height);
		RelativeLayout layout_user_weight = (RelativeLayout) findViewById(R.id.layout_user_weight);
		RelativeLayout layout_user_waistline = (RelativeLayout) findViewById(R.id.layout_user_waistline);
		RelativeLayout layout_user_hipline = (RelativeLayout) findViewById(R.id.layout_user_hipline);
		RelativeLayout layout_user_target = (RelativeLayout) findViewById(R.id.layout_user_target);
		RelativeLayout layout_user_autograph = (RelativeLayout) findViewById(R.id.layout_user_autograph);

		// All ten profile rows route to onClick, which opens the matching dialog or the photo
		// drawer.
		layout_user_photo.setOnClickListener(this);
		layout_user_name.setOnClickListener(this);
		layout_user_sex.setOnClickListener(this);
		layout_user_age.setOnClickListener(this);
		layout_user_autograph.setOnClickListener(this);
		layout_user_height.setOnClickListener(this);
		layout_user_weight.setOnClickListener(this);
		layout_user_waistline.setOnClickListener(this);
		layout_user_hipline.setOnClickListener(this);
		layout_user_target.setOnClickListener(this);

	}

	/**
	 * 若memberInfo不为空，则初始化用户资料
	 * 
	 * @param memberInfo
	 */
	private void initMemberInfo(MemberInfo memberInfo) {
		// A null memberInfo (add mode) leaves every field and the two kilogram fields empty.
		if (memberInfo != null) {
			// The avatar is loaded only when a URL is present; otherwise the view keeps whatever
			// initDrawle put there, with user_default_photo used by the loader options.
			if (!TextUtils.isEmpty(memberInfo.getAvatar())) {
				ImageLoader.getInstance().displayImage(
						memberInfo.getAvatar(),
						user_photo,
						HkApplication
								.options(R.drawable.user_default_photo));
			}

			// The raw stored values are kept apart from the displayed ones, because
			// DataUtil.getShowWeight formats them for mUnit; modifyMemberInfo sends these stored
			// values when the user does not pick new weights.
			currentWeight = memberInfo.getWeight();
			currentTarget = memberInfo.getTarget();

			text_user_name.setText(memberInfo.getNick());
			text_user_sex.setText(memberInfo.getSex());
			text_user_age.setText(memberInfo.getAge());
			text_user_height.setText(memberInfo.getHeight());
			text_user_weight.setText(DataUtil.getShowWeight(
					memberInfo.getWeight(), mUnit));
			text_user_waistline.setText(memberInfo.getWaistline());
			text_user_hipline.setText(memberInfo.getHipline());
			text_user_target.setText(DataUtil.getShowWeight(
					memberInfo.getTarget(), mUnit));
			text_user_autograph.setText(memberInfo.getSignature());

		}

	}

	/**
	 * 初始化bootomSlideDrawer
	 */
	private void initDrawle() {
		// 创建所需的文件
		photoDir = PhotoUtil.createImgFile(PhotoUtil.photoPath);
		// 当内存卡不存的时候
		if (photoDir == null) {
			// Only warns; setup goes on with photoDir left null, and the camera option checks it
			// again before use.
			Toast.makeText(UserInfoActivity.this,
					getResources().getString(R.string.nosd), Toast.LENGTH_SHORT)
					.show();
		}

		// Shows any bitmap PhotoUtil returns from photoPath. initMemberInfo runs after this and
		// may replace it with the member's avatar.
		Bitmap photoBitMap = PhotoUtil.getPhotoBitmap("", PhotoUtil.photoPath);
		if (photoBitMap != null) {
			user_photo.setImageBitmap(photoBitMap);
		}

		// The drawer holds the camera and album choices, and fullScreenLayout is the overlay
		// behind it; tapping the overlay (topPhotoLayout) closes both through
		// popSelectWindow(false).
		mBootomSlidingDrawer = (SlidingDrawer) findViewById(R.id.upSlidingDrawer);
		fullScreenLayout = (LinearLayout) findViewById(R.id.topPhotoLayout);
		fullScreenLayout.setOnClickListener(this);

		photoTakenbyPhoneLayout = (RelativeLayout) findViewById(R.id.layout_photo_by_phone_taken_container);
		photoTakenbyPhoneLayout.setOnClickListener(this);

		photoTakenbyAlbumLayout = (RelativeLayout) findViewById(R.id.layout_photo_by_album_taken_container);
		photoTakenbyAlbumLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_back:// 返回
			finish();
			break;
		// The tag set in onActivityResult chooses the path. With a new avatar the profile is saved
		// only from uploadPhoto's onSuccess, so a failed upload saves nothing.
		case R.id.btn_ok:// 完成
			// ①新增成员
			if (isAddMember) {
				if (user_photo.getTag() == null) {// 不修改头像,直接添加

					addMember("");

				} else {// 有修改头像，先上传头像再添加成员资料
					uploadPhoto();

				}
			} else {// ②修改成员资料
				if (user_photo.getTag() == null) {// 不修改头像,直接修改

					modifyMemberInfo("");

				} else {// 有修改头像，先上传头像再修改成员资料
					uploadPhoto();

				}
			}

			break;
		case R.id.layout_user_photo:// 用户头像
			popSelectWindow(true);
			break;
		case R.id.layout_user_name:// 用户姓名
			// The text is stored as typed; the only check, a non-empty name, happens when OK is
			// pressed.
			InputDialog inputDialog = new InputDialog(this,
					resources.getString(R.string.entername),
					new InputDialog.OptListener() {
						@Override
						public void input(String text) {
							text_user_name.setText(text);
						}
					});
			inputDialog.show();
			break;
		case R.id.layout_user_autograph:// 个性签名
			inputAutograph();
			break;
		case R.id.layout_user_sex:// 性别
			selectSex();
			break;
		case R.id.layout_user_age:// 年龄
			// 初始选择的年份是1990年
			Calendar calendar = Calendar.getInstance();
			// Only the year is replaced, so the picker opens in 1990 on today's month, day and
			// time.
			calendar.set(Calendar.YEAR, 1990);
			Date initDate = new Date(calendar.getTimeInMillis());
			new SlideDateTimePicker.Builder(getSupportFragmentManager())
					.setListener(listener).setInitialDate(initDate)
					.setIs24HourTime(true).build().show();
			break;
		case R.id.layout_user_height:// 身高
			selectHeight();
			break;
		case R.id.layout_user_weight:// 体重
			selectWeight();
			break;
		case R.id.layout_user_waistline:// 腰围
			selectWaistline();
			break;
		case R.id.layout_user_hipline:// 臀围
			selectHipline();
			break;
		case R.id.layout_user_target:// 目标体重
			selectTarget();
			break;
		case R.id.topPhotoLayout:// 关闭弹出拍照窗口
			popSelectWindow(false);

			break;
		case R.id.layout_photo_by_phone_taken_container:// 从手机拍照中获取照片
			photographByPhone();

			break;
		case R.id.layout_photo_by_album_taken_container:// 从相册中获取照片
			selectPhotoAlbum();

			break;
		default:
			break;
		}

	}

	/**
	 * Stores whatever the input dialog returns into the signature view, which both save paths send
	 * as userSignature.
	 */
	private void inputAutograph() {

		InputDialog inputDialog = new InputDialog(this, getResources()
				.getString(R.string.character), new InputDialog.OptListener() {
			@Override
			public void input(String text) {
				text_user_autograph.setText(text);
			}
		});
		inputDialog.show();

	}

	/**
	 * 选择性别
	 */
	private void selectSex() {
		// Index 0 is male and 1 is female. The preselection is 1 only when the current text equals
		// the female string, so an empty field starts on male.
		ArrayList<String> list1 = new ArrayList<String>();
		list1.add(resources.getString(R.string.male));
		list1.add(resources.getString(R.string.female));

		int num1 = 0;
		if (text_user_sex.getText().toString()
				.equals(resources.getString(R.string.female))) {
			num1 = 1;
		}
		ComSelectDialog selectSexDialog = new ComSelectDialog(this, resources
				.getString(R.string.gender), list1, num1, "",
				new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String unit_name) {
						text_user_sex.setText(unit_name);
					}
				});
		selectSexDialog.show();
	}

	/**
	 * 选择身高
	 */
	private void selectHeight() {
		// 161 entries, index i showing the value i + 40, from 40 to 200 cm. A current height of
		// "175" preselects index 135; a value outside the list, or an empty one, leaves index 0.
		int num1 = 0;
		ArrayList<String> list1 = new ArrayList<String>();
		for (int i = 0; i < 161; i++) {
			list1.add((i + 40) + "");
			if (text_user_height.getText().toString().equals((i + 40) + "")) {
				num1 = i;
			}
		}
		ComSelectDialog selectHeightDialog = new ComSelectDialog(this,
				resources.getString(R.string.selectheight), list1, num1, "cm",
				new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String unit_name) {
						text_user_height.setText(unit_name);
					}
				});
		selectHeightDialog.show();

	}

	/**
	 * 选择体重
	 */
	private void selectWeight() {
		// Pounds give 321 entries from 40 to 360, and kilograms 161 entries from 20 to 180. The
		// current text picks the start index, so a displayed "70" in kg preselects index 50.
		int num1 = 0;
		ArrayList<String> list1 = new ArrayList<String>();
		if (mUnit.contains("lb")) {// 以磅为单位

			for (int i = 0; i <= 320; i++) {
				list1.add((i + 40) + "");
				if (text_user_weight.getText().toString().equals((i + 40) + "")) {
					num1 = i;
				}
			}

		} else {// 以千克为单位

			for (int i = 0; i <= 160; i++) {
				list1.add((i + 20) + "");
				if (text_user_weight.getText().toString().equals((i + 20) + "")) {
					num1 = i;
				}
			}
		}

		ComSelectDialog selectWeightDialog = new ComSelectDialog(this,
				resources.getString(R.string.selectedweight), list1, num1,
				mUnit, new ComSelectDialog.SelectListener() {

					@Override
					public void unitName(String unit_name) {// unit_name代表对应列表中的重量
						// The view keeps the value in the chosen unit while currentWeight always
						// gets kilograms, converted by DataUtil.getKg when the unit is pounds.
						text_user_weight.setText(unit_name);

						if (mUnit.contains("lb")) {// 单位为磅
							currentWeight = DataUtil.getKg(unit_name);
						} else {
							currentWeight = unit_name;
						}

					}
				});
		selectWeightDialog.show();

	}

	/**
	 * 选择腰围
	 */
	private void selectWaistline() {
		// 171 entries from 30 to 200 cm; a current "80" preselects index 50, and an unmatched
		// value leaves index 0.
		int num1 = 0;
		ArrayList<String> list1 = new ArrayList<String>();
		for (int i = 0; i < 171; i++) {
			list1.add((i + 30) + "");
			if (text_user_waistline.getText().toString().equals((i + 30) + "")) {
				num1 = i;
			}
		}
		ComSelectDialog selectDialog = new ComSelectDialog(this, resources
				.getString(R.string.selectedwaistline), list1, num1, "cm",
				new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String unit_name) {
						text_user_waistline.setText(unit_name);
					}
				});
		selectDialog.show();
	}

	/**
	 * 选择臀围
	 */
	private void selectHipline() {
		// Same list and preselection as the waistline: values 30 to 200 cm, index = value - 30.
		int num1 = 0;
		ArrayList<String> list1 = new ArrayList<String>();
		for (int i = 0; i < 171; i++) {
			list1.add((i + 30) + "");
			if (text_user_hipline.getText().toString().equals((i + 30) + "")) {
				num1 = i;
			}
		}
		ComSelectDialog selectDialog = new ComSelectDialog(this, resources
				.getString(R.string.selectedhip), list1, num1, "cm",
				new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String unit_name) {
						text_user_hipline.setText(unit_name);
					}
				});
		selectDialog.show();
	}

	/**
	 * 选择目标体重
	 */
	private void selectTarget() {
		// Uses the same ranges and preselection as selectWeight but reads and writes the target
		// view and currentTarget.
		int num1 = 0;
		ArrayList<String> list1 = new ArrayList<String>();
		if (mUnit.contains("lb")) {// 以磅为单位，列表范围40~360

			for (int i = 0; i <= 320; i++) {
				list1.add((i + 40) + "");
				if (text_user_target.getText().toString().equals((i + 40) + "")) {
					num1 = i;
				}
			}

		} else {// 否则列表范围20~180

			for (int i = 0; i <= 160; i++) {
				list1.add((i + 20) + "");
				if (text_user_target.getText().toString().equals((i + 20) + "")) {
					num1 = i;
				}
			}
		}

		ComSelectDialog selectWeightDialog = new ComSelectDialog(this,
				resources.getString(R.string.selectedtarweight), list1, num1,
				mUnit, new ComSelectDialog.SelectListener() {
					@Override
					public void unitName(String unit_name) {// unit_name代表对应列表中的目标重量
						// As in selectWeight, the view shows the chosen unit while currentTarget
						// stores kilograms for modifyMemberInfo.
						text_user_target.setText(unit_name);

						if (mUnit.contains("lb")) {// 单位为磅
							currentTarget = DataUtil.getKg(unit_name);
						} else {
							currentTarget = unit_name;
						}
					}
				});
		selectWeightDialog.show();

	}

	/**
	 * 弹出选择照片来源窗口
	 * 
	 * @param isOpen
	 *            true为弹出窗口，false为关闭窗口
	 */
	private void popSelectWindow(boolean isOpen) {

		// Opening makes the overlay and drawer visible before animating the drawer open. Closing
		// hides the overlay at once, and animates the drawer shut only when it is open.
		if (isOpen) {
			// 显示弹出拍照popupWindow
			Animation alphaAnimation = AnimationUtils.loadAnimation(this,
					R.anim.alpha_animation1);
			fullScreenLayout.setAnimation(alphaAnimation);
			fullScreenLayout.setVisibility(View.VISIBLE);
			mBootomSlidingDrawer.setVisibility(View.VISIBLE);
			mBootomSlidingDrawer.animateOpen();
		} else {
			// 隐藏弹出拍照popupWindow
			Animation alphaAnimation = AnimationUtils.loadAnimation(this,
					R.anim.alpha_animation2);
			fullScreenLayout.setAnimation(alphaAnimation);
			fullScreenLayout.setVisibility(View.GONE);
			if (mBootomSlidingDrawer != null) {
				if (mBootomSlidingDrawer.isOpened()) {
					mBootomSlidingDrawer.animateClose();
				}
			}

		}
	}

	/**
	 * 打开手机进行拍照
	 */
	private void photographByPhone() {
		// Overlay and drawer are hidden without animation before the camera activity takes over.
		fullScreenLayout.setVisibility(View.GONE);
		mBootomSlidingDrawer.close();
		String photoName = dateFormat.format(new Date()) + ".jpg";
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// photoDir was set by initDrawle. It is null when PhotoUtil.createImgFile returned null
		// (no SD card), and then there is no folder for the photo.
		if (photoDir == null) {
			// Stops here when initDrawle found no folder for photos, before takePhotoFile is
			// touched.
			Toast.makeText(this, R.string.nosd, Toast.LENGTH_SHORT).show();
			return;
		}
		// With EXTRA_OUTPUT the camera writes the full image to this file instead of returning it
		// in the result intent, which is why request 1 reads it back from takePhotoFile.
		takePhotoFile = new File(photoDir.getAbsolutePath() + "/" + photoName);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(takePhotoFile));
		startActivityForResult(captureIntent, 1);

	}

	/**
	 * 从相册中选取照片上传
	 */
	private void selectPhotoAlbum() {
		// Opens an image picker over external media with request code 3; the chosen image's URI
		// comes back in the result intent's data.
		mBootomSlidingDrawer.close();
		fullScreenLayout.setVisibility(View.GONE);
		Intent intent = new Intent(Intent.ACTION_PICK,
				(Uri) null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 1 = camera capture into takePhotoFile, 2 = crop of that capture, 3 =
		// gallery pick, 4 = crop of the gallery pick. Both crops
		// are square (1:1) and use return-data, so the bitmap comes back in the "data" extra.
		if (requestCode == 1 && resultCode == RESULT_OK) {// 拍照返回，进行裁剪

			// The camera path crops to 80 x 80 while the gallery path below crops to 100 x 100;
			// photoWidth and photoHeight are taken from the returned bitmap either way.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(takePhotoFile), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 80);
			intent.putExtra("outputY", 80);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);

		} else if (requestCode == 3 && resultCode == RESULT_OK) {// 相册返回，进行裁剪

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(data.getData(), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 4);

		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			// Reads the cropped bitmap from the "data" extra, shows it, saves it with
			// PhotoUtil.saveBitmap and stores the returned File as the tag that the OK button
			// checks.
			Bitmap currentBitMap = (Bitmap) data.getExtras().get("data");
			imageList = new ArrayList<Bitmap>();
			imageList.add(currentBitMap);
			user_photo.setImageBitmap(currentBitMap);
			photoHeight = currentBitMap.getHeight();
			photoWidth = currentBitMap.getWidth();
			// 保存图片字节流,并返回图片File对象
			File photoFile = PhotoUtil.saveBitmap(currentBitMap,
					PhotoUtil.photoPath);
			user_photo.setTag(photoFile);

		} else if (requestCode == 4) {

			if (data != null) {
				Bundle extras = data.getExtras();

				if (extras != null) {

					Bitmap photo = extras.getParcelable("data");
					imageList = new ArrayList<Bitmap>();
					imageList.add(photo);
					user_photo.setImageBitmap(photo);
					photoHeight = photo.getHeight();
					photoWidth = photo.getWidth();
					File photoFile = PhotoUtil.savePhotoBitmap(photo);
					user_photo.setTag(photoFile);

				}

			}

		}
	}

	/**
	 * 上传头像
	 */
	private void uploadPhoto() {
		// 检查是否登录
		String msgToken = PreferenceUtil.getString(this,
				"key_token", "");
		// Upload needs the "key_token" preference to be non-empty; without it the user is asked to
		// log in and neither the upload nor the profile save happens.
		if (TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, R.string.pleaselogin, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		File photoFile = null;
		if (user_photo.getTag() != null) {
			photoFile = (File) user_photo.getTag();
		}
		if (photoFile == null) {
			Toast.makeText(this, R.string.choosepicture, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// A tag File that no longer exists on disk stops the upload with a toast.
		if (!photoFile.exists()) {
			Toast.makeText(this, R.string.nofile, Toast.LENGTH_SHORT).show();
			return;
		}
		String url = Urls.upload;

		RequestParams params = new RequestParams();

		// exists() was checked just above; if the file still can't be opened, the stack trace is
		// printed and the request goes out without it.
		try {
			params.put("uploadFile", photoFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Sends the cropped bitmap's size, read in onActivityResult, alongside fixed flags for a
		// single upload with a JSON response.
		params.put("zoomWidth", photoWidth);
		params.put("zoomHeight", photoHeight);
		params.put("mark", true);
		params.put("uploadNum", 1);
		params.put("isJson", true);

		// The language parameter is added only for English; otherwise no language is sent.
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}

		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show();

		// Unlike the profile calls, which use GET, the upload is a POST because it carries the
		// file.
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "uploadPhoto/setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isUploadPhotoTimeOut = false;
				LogUtil.i(TAG, "uploadPhoto/onSuccess", response.toString());

				// optString returns an empty string when the response has no fileUrl, and the save
				// methods then send no userImg.
				String url = response.optString("fileUrl");
				if (isAddMember) {// 添加成员

					addMember(url);

				} else {// 修改成员资料

					modifyMemberInfo(url);

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isUploadPhotoTimeOut = false;
				if (UserInfoActivity.this != null) {
					Toast.makeText(UserInfoActivity.this, R.string.uplaodfail,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFinish() {
				// Runs after the request ends, closes the loading dialog and schedules the timeout
				// check; the success and failure callbacks get those 2000 ms to clear
				// isUploadPhotoTimeOut first.
				super.onFinish();
				if (UserInfoActivity.this != null && dialog.isShowing()) {
					dialog.cancel();
				}

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (isUploadPhotoTimeOut) {
							if (UserInfoActivity.this != null) {
								Toast.makeText(UserInfoActivity.this,
										R.string.networktimeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, 2 * 1000);

			}

		});

	}

	/**
	 * 新增成员
	 * 
	 * @param photoUrl
	 */
	private void addMember(String photoUrl) {
		// 检查是否登录
		String msgToken = PreferenceUtil.getString(this,
				"key_token", "");
		// The add request is authorized with the logged-in user's token from preferences, not with
		// memberInfo.
		if (TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, R.string.pleaselogin, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		String nick = text_user_name.getText().toString();
		if (TextUtils.isEmpty(nick)) {
			Toast.makeText(this, R.string.fillusername, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Gender is sent as one of two fixed values: 男 when the displayed text contains "Male",
		// otherwise 女, so an empty field is sent as 女.
		String sex = text_user_sex.getText().toString();
		if (sex.contains("Male"))
			sex = "男";
		else
			sex = "女";

		String age = text_user_age.getText().toString();
		String height = text_user_height.getText().toString();
		// Weight is required and is read from the view rather than currentWeight; in pounds it is
		// converted to kilograms below. Target is converted the same way but has no empty check.
		String weightStr = text_user_weight.getText().toString();
		if (TextUtils.isEmpty(weightStr)) {
			Toast.makeText(this, R.string.selectweioght, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// 判断当前单位，提交时换算成千克
		String weight = weightStr;
		if (mUnit.contains("lb")) {// 单位为磅
			weight = DataUtil.getKg(weightStr);
		}

		String waistline = text_user_waistline.getText().toString();
		String hipline = text_user_hipline.getText().toString();
		String targetStr = text_user_target.getText().toString();
		// 判断当前单位，提交时换算成千克
		String target = targetStr;
		if (mUnit.contains("lb")) {// 单位为磅
			target = DataUtil.getKg(targetStr);
		}

		String userSignature = text_user_autograph.getText().toString();
		RequestParams params = new RequestParams();

		// The server method is selected by the "method" field: "register" here and "editUserInfo"
		// in modifyMemberInfo, both against Urls.address.
		params.put("requestId", HkApplication.application.getAppId());
		params.put("method", "register");
		params.put("msgToken", msgToken);
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}
		// userImg is included only after a successful upload produced a URL, leaving the server's
		// avatar untouched otherwise.
		if (!TextUtils.isEmpty(photoUrl)) {// 头像不为空
			params.put("userImg", photoUrl);
		}
		params.put("nickName", nick);
		params.put("age", age);
		Log.i("TAG", "userSignature=" + userSignature);
		params.put("userSignature", userSignature);
		params.put("gender", sex);
		params.put("height", height);
		params.put("weight", weight);
		params.put("waistline", waistline);
		params.put("hipline", hipline);
		params.put("targetWeight", target);

		String url = Urls.address;

		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show();

		HttpUtil.get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "addMember/setRequestURI", requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isAddMemberTimeOut = false;
				LogUtil.i(TAG, "addMember/onSuccess", response.toString());

				// A missing "error" gives an empty string, and a JSON null gives the text "null"
				// from optString, so both count as no error. Any other value is shown to the user
				// and the screen stays open.
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(UserInfoActivity.this, error,
							Toast.LENGTH_LONG).show();
					return;
				} else {
					// With no result object or no appUserInfoResults array, nothing is added, no
					// toast appears and the screen stays open.
					JSONArray appUserInfoResults = result == null ? null : result
							.optJSONArray("appUserInfoResults");
					if (appUserInfoResults != null) {
						for (int i = 0; i < appUserInfoResults.length(); i++) {
							JSONObject userJSON = appUserInfoResults
									.optJSONObject(i);
							// Server "id" goes into MemberInfo's msgToken and server "msgToken"
							// into its id. modifyMemberInfo relies on this mapping when it sends
							// getId() as the token and matches getMsgToken() against "id".
							MemberInfo userInfo = new MemberInfo();
							userInfo.setMsgToken(userJSON.optString("id"));
							userInfo.setId(userJSON.optString("msgToken"));
							userInfo.setIsAdmin(userJSON.optString("isAdmin"));
							userInfo.setNick(userJSON.optString("nickName"));
							userInfo.setAvatar(userJSON.optString("userImg"));
							userInfo.setHeight(userJSON.optString("height"));
							userInfo.setWeight(userJSON.optString("weight"));
							userInfo.setWaistline(userJSON
									.optString("waistline"));
							userInfo.setHipline(userJSON.optString("hipline"));
							userInfo.setAge(userJSON.optString("age"));
							userInfo.setSignature(userJSON
									.optString("userSignature"));
							userInfo.setSex(userJSON.optString("gender"));
							userInfo.setTarget(userJSON
									.optString("targetWeight"));
							userInfo.setDistance(userJSON
									.optString("distance"));
							userInfo.setHeat(userJSON.optString("calorie"));

							// 成员列表里的体重信息
							JSONObject appListWeightResult = userJSON
									.optJSONObject("appListWeightResult");
							// Weight records are optional per user; when present, each one is
							// appended to that member's weight list in server order.
							if (appListWeightResult != null) {
								JSONArray listRecordWeight = appListWeightResult
										.optJSONArray("listRecordWeight");
								if (listRecordWeight != null) {
									for (int j = 0; j < listRecordWeight
											.length(); j++) {
										JSONObject weightJSON = listRecordWeight
												.optJSONObject(j);
										WeightInfo weightInfo = new WeightInfo();
										weightInfo.setId(weightJSON
												.optString("id"));
										weightInfo.setDate(weightJSON
												.optString("date"));
										weightInfo.setTime(weightJSON
												.optString("time"));
										weightInfo.setWeight(weightJSON
												.optString("weight"));
										userInfo.getWeightInfoList().add(
												weightInfo);
									}
								}

							}

							// Every returned user is appended to the end of the shared list;
							// nothing already in it is removed or replaced.
							GVariable.memberList.add(userInfo);

							// 代表当前存储的成员，对应是管理员
							if (userInfo.getIsAdmin().equals("true")) {
								// Compares the string "true"; when several users are admins, the
								// last one in the array becomes the current member.
								GVariable.currentMember = userInfo;
							}

						}

						// Success toast and finish happen only when the array was present, even if
						// it was empty.
						Toast.makeText(
								UserInfoActivity.this,
								resources.getString(R.string.selectedsuccess),
								Toast.LENGTH_SHORT).show();
						finish();

					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isAddMemberTimeOut = false;
				Toast.makeText(UserInfoActivity.this, R.string.addmemberfail,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (UserInfoActivity.this != null && dialog.isShowing()) {
					dialog.cancel();
				}

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (isAddMemberTimeOut) {
							if (UserInfoActivity.this != null) {
								Toast.makeText(UserInfoActivity.this,
										R.string.networktimeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, 2 * 1000);

			}

		});
	}

	// 当前成员在成员列表中的位置
	private int currentIndex = 0;

	/**
	 * 修改成员资料
	 */
	private void modifyMemberInfo(String photoUrl) {

		// Edit mode needs the member passed in the intent; without it the request is not built.
		if (memberInfo == null) {
			Toast.makeText(this, resources.getString(R.string.selectedselect),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 检查是否登录
		String msgToken = memberInfo.getId();
		if (TextUtils.isEmpty(msgToken)) {
			Toast.makeText(this, R.string.pleaselogin, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		String nick = text_user_name.getText().toString();
		if (TextUtils.isEmpty(nick)) {
			Toast.makeText(this, R.string.fillusername, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Gender is mapped to the fixed server values only in the English locale; otherwise the
		// displayed text is sent unchanged.
		String sex = text_user_sex.getText().toString();
		if (HkApplication.isEn(this)) {
			if (sex.contains("Male"))
				sex = "男";
			else
				sex = "女";
		}

		String age = text_user_age.getText().toString();
		String height = text_user_height.getText().toString();
		// Uses the kilogram value kept in currentWeight rather than the view text, so no unit
		// conversion is needed here.
		if (TextUtils.isEmpty(currentWeight)) {
			Toast.makeText(this, R.string.selectweioght, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		String waistline = text_user_waistline.getText().toString();
		String hipline = text_user_hipline.getText().toString();

		String userSignature = text_user_autograph.getText().toString();
		RequestParams params = new RequestParams();

		// The token sent is memberInfo.getId(), which by the mapping in addMember holds the
		// server's "msgToken" for that member.
		params.put("requestId", HkApplication.application.getAppId());
		params.put("method", "editUserInfo");
		params.put("msgToken", msgToken);

		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}

		if (!TextUtils.isEmpty(photoUrl)) {// 头像不为空
			params.put("userImg", photoUrl);
		}
		params.put("nickName", nick);
		params.put("age", age);
		params.put("userSignature", userSignature);
		params.put("gender", sex);
		params.put("height", height);
		params.put("weight", currentWeight);
		params.put("waistline", waistline);
		params.put("hipline", hipline);

		params.put("targetWeight", currentTarget);

		String url = Urls.address;

		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show();

		HttpUtil.get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "modifyMemberInfo/setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isModifyMemberTimeOut = false;
				LogUtil.i(TAG, "modifyMemberInfo/onSuccess", response.toString());

				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(UserInfoActivity.this, error,
							Toast.LENGTH_LONG).show();
					return;
				} else {
					JSONArray appUserInfoResults = result == null ? null : result
							.optJSONArray("appUserInfoResults");
					if (appUserInfoResults != null) {

						// Finds the position of GVariable.currentMember by matching msgToken; the
						// loop does not break, so the last match wins, and the index stays 0 when
						// nothing matches.
						currentIndex = 0;
						if (GVariable.memberList != null
								&& GVariable.memberList.size() > 0) {
							for (int i = 0; i < GVariable.memberList.size(); i++) {
								if (GVariable.currentMember.getMsgToken()
										.equals(GVariable.memberList.get(i)
												.getMsgToken())) {
									currentIndex = i;
								}
							}
						}

						for (int i = 0; i < appUserInfoResults.length(); i++) {
							JSONObject userJSON = appUserInfoResults
									.optJSONObject(i);

							// 找到当前修改的对象
							if (GVariable.currentMember.getMsgToken().equals(
									userJSON.optString("id"))) {
								// Updates GVariable.currentMember in place, matched by server id.
								// Identity, name, avatar, gender and signature come from the
								// server, while height, weight, waistline, hipline, age and target
								// come from this screen.
								MemberInfo userInfo = GVariable.currentMember;
								userInfo.setId(userJSON.optString("msgToken"));
								userInfo.setMsgToken(userJSON.optString("id"));
								userInfo.setIsAdmin(userJSON.optString("isAdmin"));
								userInfo.setNick(userJSON.optString("nickName"));
								userInfo.setAvatar(userJSON.optString("userImg"));
								userInfo.setSex(userJSON.optString("gender"));
								userInfo.setSignature(userJSON
										.optString("userSignature"));
								// 以下采取UserInfoActivity里输入值，而不是服务器返回
								userInfo.setHeight(height);
								userInfo.setWeight(currentWeight);
								userInfo.setWaistline(waistline);
								userInfo.setHipline(hipline);

								userInfo.setAge(age);

								userInfo.setTarget(currentTarget);

								// Puts the same object back at currentIndex so the list entry and
								// currentMember stay one object.
								GVariable.memberList.set(currentIndex, userInfo);
								GVariable.currentMember = userInfo;

							}

						}
						// Reached whenever the results array exists, whether or not a member
						// matched, and closes the screen.
						Toast.makeText(UserInfoActivity.this,
								R.string.modified, Toast.LENGTH_SHORT).show();
						finish();

					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isModifyMemberTimeOut = false;
				if (UserInfoActivity.this != null) {
					Toast.makeText(UserInfoActivity.this, R.string.modifyfail,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				// Same ending as the other requests: closes the dialog, then after 2 seconds shows
				// a timeout toast if neither callback has cleared isModifyMemberTimeOut.
				super.onFinish();
				if (UserInfoActivity.this != null && dialog.isShowing()) {
					dialog.cancel();
				}

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (isModifyMemberTimeOut) {
							if (UserInfoActivity.this != null) {
								Toast.makeText(UserInfoActivity.this,
										R.string.networktimeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, 2 * 1000);

			}

		});

	}

}
