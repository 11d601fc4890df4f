/*
 * Builds a summary card of the current member's latest weight figures and shares a snapshot of it
 * to one of four platforms through ShareSDK. onCreate binds the views, shows today's month and
 * day, fills the nickname and avatar from GVariable.currentMember, and requests the day's weight
 * detail from the server; the reply fills the change, BMI, fat-rate and metabolism text views. A
 * share tap swaps layout_flag_zalvavex in for the button strip. About 200 ms later shareHandler
 * draws share_layout to a bitmap, saves it, and passes its file path to the chosen platform before
 * swapping the strips back. ShareSDK is started in onCreate and stopped in onDestroy.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.BitmapUtil;
import com.zalvavex.phone.treadmill.util.DataUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ShareActivity extends Activity implements View.OnClickListener {

    protected static final String TAG = "ShareActivity";
    /**
     * Root view drawn into a fresh bitmap at its current size on every share message.
     */
    private RelativeLayout share_layout;

    /**
     * These two layouts are kept in opposite states: onResume and the end of each share show the
     * buttons, while onClick shows the flag layout 200 ms before share_layout is captured.
     */
    private LinearLayout layout_flag_zalvavex, layout_share_button;
    private ImageView member_photo, button_share_weixin, button_friend_circle,
            button_share_qq, button_share_sina;
    private TextView nick_name, text_compare_last, text_change_weight,
            text_change_unit, text_bmi, text_tizhilv, text_daixie, share_date;

    /**
     * Cleared by onSuccess or onFailure. onFinish checks it two seconds later and shows the
     * network-timeout toast only if it is still true, that is, if neither callback ran.
     * queryWeightDetail sets it back to true before each request.
     */
    private boolean isTimeOut = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        // Only a hint to the runtime; a collection is not guaranteed to run.
        System.gc();
        PhotoUtil.setBackground(this);
        initAliIcon();
        share_layout = (RelativeLayout) findViewById(R.id.share_layout);
        layout_flag_zalvavex = (LinearLayout) findViewById(R.id.layout_flag_zalvavex);
        layout_share_button = (LinearLayout) findViewById(R.id.layout_share_button);
        member_photo = (ImageView) findViewById(R.id.member_photo);
        nick_name = (TextView) findViewById(R.id.nick_name);
        text_compare_last = (TextView) findViewById(R.id.text_compare_last);
        text_change_weight = (TextView) findViewById(R.id.text_change_weight);
        text_change_unit = (TextView) findViewById(R.id.text_change_unit);
        text_bmi = (TextView) findViewById(R.id.text_bmi);
        text_tizhilv = (TextView) findViewById(R.id.text_tizhilv);
        text_daixie = (TextView) findViewById(R.id.text_daixie);
        share_date = (TextView) findViewById(R.id.share_date);
        button_share_weixin = (ImageView) findViewById(R.id.button_share_weixin);
        button_friend_circle = (ImageView) findViewById(R.id.button_friend_circle);
        button_share_qq = (ImageView) findViewById(R.id.button_share_qq);
        button_share_sina = (ImageView) findViewById(R.id.button_share_sina);

        button_share_weixin.setOnClickListener(this);
        button_friend_circle.setOnClickListener(this);
        button_share_qq.setOnClickListener(this);
        button_share_sina.setOnClickListener(this);
        // Uses the same key_unit preference, defaulting to kg, that onSuccess reads to decide on
        // pound conversion, so the label and the number agree.
        text_change_unit.setText(PreferenceUtil.getString(this, "key_unit", "kg"));
        initDate();
        queryWeightDetail();
        ShareSDK.initSDK(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns to the resting state each time the activity comes to the foreground: buttons
        // shown, flag layout hidden.
        layout_flag_zalvavex.setVisibility(View.INVISIBLE);
        layout_share_button.setVisibility(View.VISIBLE);
    }

    private void initDate(){
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added; in the third month get returns 2 and the
        // text begins with 3, followed by a space and the day of the month.
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DATE);
        share_date.setText(month + " " + day);
    }

    private void initAliIcon() {
        // The back button is wired to this activity's onClick, which finishes it, and is then
        // passed to AliIconUtil.initIcon.
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        AliIconUtil.initIcon(this, button_back);
    }

    /**
     * Every click, back included, first shows the flag layout and hides the buttons. Each share
     * button posts a code to shareHandler with a 200 ms delay: 0 for Wechat, 1 for WechatMoments,
     * 2 for QQ and 3 for SinaWeibo. The delay gives the visibility change a chance to be laid out
     * and drawn before share_layout is captured.
     */
    public void onClick(View v) {

        layout_flag_zalvavex.setVisibility(View.VISIBLE);
        layout_share_button.setVisibility(View.INVISIBLE);

        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_share_weixin:
                shareHandler.sendEmptyMessageDelayed(0, 200);
                break;
            case R.id.button_friend_circle:
                shareHandler.sendEmptyMessageDelayed(1, 200);
                break;
            case R.id.button_share_sina:
                shareHandler.sendEmptyMessageDelayed(3, 200);
                break;
            case R.id.button_share_qq:
                shareHandler.sendEmptyMessageDelayed(2, 200);
                break;
        }
    }
    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views. Every message captures share_layout, and
     * msg.what picks the platform. A code outside 0 to 3 still captures the view and restores the
     * strips, but shares nothing.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The bitmap uses share_layout's laid-out width and height, so it has the same size as
            // the card on screen.
            Bitmap bitmap = BitmapUtil.convertViewToBitmap(share_layout, share_layout.getWidth(), share_layout.getHeight());
            Platform platform = null;
            switch (msg.what) {
                case 0:
                    platform = ShareSDK.getPlatform(Wechat.NAME);
                    shareImage(platform, bitmap);
                    break;
                case 1:
                    platform = ShareSDK.getPlatform(WechatMoments.NAME);
                    shareImage(platform, bitmap);
                    break;
                case 2:
                    platform = ShareSDK.getPlatform(QQ.NAME);
                    shareImage(platform, bitmap);
                    break;
                case 3:
                    platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                    shareImage(platform, bitmap);
                    break;
            }
            // The capture has already been taken by this point, so the buttons can be shown again
            // right after share() is called.
            layout_flag_zalvavex.setVisibility(View.INVISIBLE);
            layout_share_button.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Shares the card as an image (SHARE_IMAGE) by local file path; the title, the URL fields and
     * an empty text are set alongside it. A listener is set on the platform object before each
     * share() call, and it reports the outcome with one of three toasts.
     */
    private void shareImage(Platform platform, Bitmap bitmap) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle("Sample Fitness");
        sp.setTitleUrl("http://www.fitness-share.example");
        sp.setShareType(Platform.SHARE_IMAGE);
        // The bitmap must be written to a file first, because the platform receives the image as a
        // path; the File returned by savePhotoBitmap supplies that path.
        sp.setImagePath(BitmapUtil.savePhotoBitmap(bitmap).getPath());// 确保SDcard下面存在此张图片
        sp.setUrl("www.fitness-share.example");
        sp.setImageUrl("www.fitness-share.example");
        sp.setText("");

        platform.setPlatformActionListener(new PlatformActionListener() {

            public void onError(Platform arg0, int arg1, Throwable arg2) {
                // Only the platform, the action code and the throwable's message are logged. The
                // user sees the generic share_error text.
                LogUtil.i(TAG, arg0.toString() + "," + arg1 + "," + arg2.getMessage());
                Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_error), Toast.LENGTH_SHORT).show();
            }

            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_complete), Toast.LENGTH_SHORT).show();
            }

            public void onCancel(Platform arg0, int arg1) {
                Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_cancel), Toast.LENGTH_SHORT).show();
            }
        });
        platform.share(sp);
    }

    /**
     * The nickname is set directly. The avatar URL is handed to ImageLoader with options built
     * from user_default_photo, and the image loads into member_photo.
     */
    private void initUserInfo(MemberInfo member) {
        nick_name.setText(member.getNick());// 昵称
        ImageLoader.getInstance().displayImage(member.getAvatar(), member_photo,
                HkApplication.options(R.drawable.user_default_photo));

    }

    /**
     * When GVariable.currentMember is null, nothing happens: no views are filled, no dialog
     * appears and no request is sent. Otherwise it fills the name and avatar, then sends a GET
     * with method detailWeight, page 1 and type day, using the member id as msgToken. Language en
     * is added only when HkApplication.isEn is true, and a LoadingDialog stays open until
     * onFinish.
     */
    private void queryWeightDetail() {
        // 查询体重详情
        MemberInfo curMember = GVariable.currentMember;
        if (curMember != null) {
            initUserInfo(curMember);
            RequestParams params = new RequestParams();
            String requestId = HkApplication.application.getAppId();
            params.put("requestId", requestId);
            params.put("method", "detailWeight");
            params.put("msgToken", curMember.getId());
            params.put("page", 1);
            params.put("type", "day");
            if (HkApplication.isEn(this)) {
                params.put("language", "en");
            }
            final LoadingDialog loadingDialog = new LoadingDialog(
                    this);
            loadingDialog.show();
            // Reset before each request, so a false value left by an earlier response cannot
            // suppress this request's timeout toast.
            isTimeOut = true;
            HttpUtil.get(Urls.address, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void setRequestURI(URI requestURI) {
                            LogUtil.i(TAG,
                                    "queryWeightDetail/setRequestURI",
                                    requestURI.toString());
                        }

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers,
                                              JSONObject response) {
                            // Records that a reply arrived, which stops the delayed timeout toast
                            // scheduled in onFinish.
                            isTimeOut = false;
                            LogUtil.i(TAG,
                                    "queryWeightDetail/onSuccess",
                                    response.toString());
                            JSONObject result = response
                                    .optJSONObject("result");
                            String error = response
                                    .optString("error");
                            // A reply with no result object counts as an error. Its error string
                            // is toasted (optString gives an empty string if the key is absent),
                            // and no view changes.
                            if (result == null) {
                                Toast.makeText(ShareActivity.this, error,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                JSONObject detailWeight = result
                                        .optJSONObject("detailWeight");
                                String lostWeightComment = detailWeight
                                        .optString("lostWeightComment");
                                String lostWeight = detailWeight
                                        .optString("lostWeight", "0");
                                String differetWeightComment = detailWeight
                                        .optString("differetWeightComment");
                                String curbMI = detailWeight
                                        .optString("bMI");
                                String bMIComment = detailWeight
                                        .optString("bMIComment");
                                String fat = detailWeight
                                        .optString("fat");
                                String fatComment = detailWeight
                                        .optString("fatComment");
                                String fatColor = detailWeight
                                        .optString("fatColor");
                                String fatRate = detailWeight
                                        .optString("fatRate");
                                String fatRateComment = detailWeight
                                        .optString("fatRateComment");
                                String fatRateColor = detailWeight
                                        .optString("fatRateColor");
                                String wHR = detailWeight.optString("wHR");
                                String wHRComment = detailWeight
                                        .optString("wHRComment");
                                String wHRColor = detailWeight
                                        .optString("wHRColor");
                                String metabolism = detailWeight
                                        .optString("metabolism");
                                String metabolismComment = detailWeight
                                        .optString("metabolismComment");
                                String metabolismColor = detailWeight
                                        .optString("metabolismColor");

                                JSONObject appListWeightResult = result
                                        .optJSONObject("appListWeightResult");
                                String type = appListWeightResult
                                        .optString("type");
                                String standardMaxBmi = appListWeightResult
                                        .optString("standardMaxBmi");
                                String standardMinBmi = appListWeightResult
                                        .optString("standardMinBmi");
                                String standardMaxWeight = appListWeightResult
                                        .optString("standardMaxWeight");
                                String standardMinWeight = appListWeightResult
                                        .optString("standardMinWeight");
                                String targetWeight = appListWeightResult
                                        .optString("targetWeight");
                                String targetBMI = appListWeightResult
                                        .optString("targetBMI");

                                // Same key and default as the unit label set in onCreate.
                                String unit = PreferenceUtil.getString(ShareActivity.this,
                                        "key_unit", "kg");

                                Log.i(TAG, ";lostWeightComment="
                                        + lostWeightComment);
                                // The comment text is shown as received; the number below carries
                                // no sign, so this text is what tells the direction of the change.
                                text_compare_last.setText(lostWeightComment);
                                String weight = lostWeight;
                                // lostWeight is treated as kilograms. When the unit string
                                // contains lb, it is converted with DataUtil.getPound before
                                // display.
                                if (unit.contains("lb")) {
                                    float wKg = Float
                                            .parseFloat(lostWeight);
                                    weight = String.valueOf(DataUtil
                                            .getPound(wKg));
                                }
                                // Only the magnitude is shown. For example, "-1.5" becomes "1.5",
                                // and the direction comes from lostWeightComment in
                                // text_compare_last. A missing lostWeight counts as 0; a present
                                // one must be numeric, because an empty or non-numeric value makes
                                // Float.parseFloat throw NumberFormatException.
                                text_change_weight.setText(String.valueOf(Math
                                        .abs(Float.parseFloat(weight))));
                                // BMI, fat rate and metabolism are shown exactly as the server
                                // sent them. An absent key gives empty text, because optString
                                // defaults to an empty string.
                                text_bmi.setText(curbMI);
                                text_tizhilv.setText(fatRate);
                                text_daixie.setText(metabolism);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                            // Also clears isTimeOut, so a failed request shows the datafail toast
                            // but not the timeout toast.
                            isTimeOut = false;
                            if (ShareActivity.this != null) {
                                Toast.makeText(ShareActivity.this,
                                        R.string.datafail, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // Closes the loading dialog if it is still showing. This runs after
                            // either onSuccess or onFailure.
                            if (this != null && loadingDialog.isShowing()) {
                                loadingDialog.cancel();
                            }
                            // The Handler attaches to the looper of the thread running onFinish.
                            // The delayed check shows networktimeout only if neither onSuccess nor
                            // onFailure cleared isTimeOut within two seconds.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (isTimeOut && ShareActivity.this != null) {
                                        Toast.makeText(ShareActivity.this,
                                                R.string.networktimeout,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }, 2000);
                        }
                    });
        }
    }

}
