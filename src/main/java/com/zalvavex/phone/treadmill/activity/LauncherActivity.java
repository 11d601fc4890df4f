/*
 * Shows a splash screen that swaps its image after 1.5 seconds and opens WarningActivity after 3
 * seconds, or at once when the second image view is tapped. Two handler timers drive this, and
 * onDestroy removes both so neither fires after the screen is gone. The back key is swallowed
 * while the splash is up.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.config.GVariable;

public class LauncherActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "LauncherActivity";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private Handler handler = null;
    private Handler handlerbg = null;
    private Runnable runnableer = null;//3秒计时
    private Runnable runnablebg = null;//1.5秒计时

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added to the global activity list here and removed again in onDestroy.
        GVariable.activityList.add(this);

        this.setContentView(R.layout.launcher_activity);
        final ImageView imageView = (ImageView) this.findViewById(R.id.launcher_image);
        imageView.setImageResource(R.drawable.launcher_image);

        ImageView imageVieww = (ImageView) this.findViewById(R.id.launcher_imagee);
        imageVieww.setOnClickListener(this);

        //1.5秒后更改启动界面的图片，但不跳转
        handlerbg = new Handler();
        runnablebg = new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(R.drawable.launcher_image1);
            }
        };
        handlerbg.postDelayed(runnablebg, 1500);

        //3秒后跳转到约法三章页面
        handler = new Handler();
        runnableer = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(
                        LauncherActivity.this,
                        WarningActivity.class);
                LauncherActivity.this.startActivity(intent);
                LauncherActivity.this.finish();
            }
        };
        // Starting WarningActivity and then finishing keeps the splash out of the back stack.
        handler.postDelayed(runnableer, 3000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnableer);
        handlerbg.removeCallbacks(runnablebg);

        GVariable.activityList.remove(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.launcher_imagee:
                // The timer is removed first so that it cannot start WarningActivity a second time
                // before onDestroy runs.
                handler.removeCallbacks(runnableer);// 去掉原本设定的3秒后跳转

                Intent intent = new Intent(this, WarningActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 监听返回键
            // Returning true consumes both the down and up events of the back key, so it cannot
            // close the splash; every other key goes through the normal dispatch.
            return true;// 屏蔽返回键
        }
        return super.dispatchKeyEvent(event);
    }
}
