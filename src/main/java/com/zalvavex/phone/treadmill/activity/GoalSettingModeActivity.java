/*
 * Lets the user pick one of three goal types (time, distance or calories), each opening its own
 * input dialog. When the dialog reports a value, the string is passed unchanged to PlayActivity
 * with a MODE number (2 for time, 1 for distance, 3 for calories), a goal-specific extra key, and
 * a title built from the goal text, the value and a unit text. This activity keeps no state beyond
 * its three image views, and it stays on the back stack after starting PlayActivity, so returning
 * shows it again.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.dialog.InputDialog_GoalSettingMode_Heat;
import com.zalvavex.phone.treadmill.dialog.InputDialog_GoalSettingMode_Meter;
import com.zalvavex.phone.treadmill.dialog.InputDialog_GoalSettingMode_Time;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;

/**
 * 设置目标模式界面，用于选择时间目标、距离目标、热量目标。
 */
public class GoalSettingModeActivity extends Activity implements View.OnClickListener {

    /** 设置时间目标 **/
    private ImageView time;
    /** 设置长度目标 **/
    private ImageView meter;
    /** 设置热量目标 **/
    private ImageView heat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goalsettingmode_activity);
        // 调用垃圾回收
        System.gc();
        // Runs after setContentView, so the view lookups in initAliIcon and initView can find
        // their views.
        PhotoUtil.setBackground(this);
        initAliIcon();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initAliIcon() {
        TextView button_back = (TextView)findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        AliIconUtil.initIcon(this,button_back);
    }

    private void initView() {
        time = (ImageView) findViewById(R.id.time);
        meter = (ImageView) findViewById(R.id.meter);
        heat = (ImageView) findViewById(R.id.heat);
        time.setOnClickListener(this);
        meter.setOnClickListener(this);
        heat.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back button is matched by id, but the three images are matched by identity against
        // the fields, which initView must have assigned first.
        if (v.getId() == R.id.button_back) {
            finish();
        } else if (v == time) {
            inputTime();
        } else if (v == meter) {
            inputMeter();
        } else if (v == heat) {
            inputHeat();
        }
    }

    /** 输入时间目标 **/
    private void inputTime() {
        // The entered string is not parsed here; it goes straight into both the "time" extra and
        // the title.
        InputDialog_GoalSettingMode_Time inputDialog = new InputDialog_GoalSettingMode_Time(GoalSettingModeActivity.this, getResources().getString(R.string.settime),
                new InputDialog_GoalSettingMode_Time.OptListener() {
                    @Override
                    public void input(String str) {
                        Intent intent = new Intent(GoalSettingModeActivity.this,
                                PlayActivity.class);
                        intent.putExtra("time", str);
                        intent.putExtra("MODE", 2);
                        // Example: an input of "30" gives the goal text, then "30", then the
                        // minute text, joined with no separators.
                        intent.putExtra("planTitle", getResources().getString(R.string.goalset) + str + getResources().getString(R.string.minute));
                        startActivity(intent);
                    }
                });
        inputDialog.show();
    }

    /** 输入距离目标 **/
    private void inputMeter() {
        InputDialog_GoalSettingMode_Meter inputDialog = new InputDialog_GoalSettingMode_Meter(GoalSettingModeActivity.this, getResources().getString(R.string.distanceset),
                new InputDialog_GoalSettingMode_Meter.OptListener() {
                    @Override
                    public void input(String str) {
                        Intent intent = new Intent(GoalSettingModeActivity.this,
                                PlayActivity.class);
                        intent.putExtra("distance", str);
                        // Distance uses MODE 1 and the "distance" key, with the metre unit text
                        // closing the title.
                        intent.putExtra("MODE", 1);
                        intent.putExtra("planTitle", getResources().getString(
                                R.string.goalset)
                                + str + getResources().getString(R.string.m));
                        startActivity(intent);
                    }
                });
        inputDialog.show();
    }

    /** 输入热量目标 **/
    private void inputHeat() {
        InputDialog_GoalSettingMode_Heat inputDialog = new InputDialog_GoalSettingMode_Heat(GoalSettingModeActivity.this, getResources().getString(R.string.heatset),
                new InputDialog_GoalSettingMode_Heat.OptListener() {
                    @Override
                    public void input(String str) {
                        Intent intent = new Intent(GoalSettingModeActivity.this,
                                PlayActivity.class);
                        intent.putExtra("heat", str);
                        // Calories use MODE 3 and the "heat" key, with the kilocalorie unit text
                        // closing the title.
                        intent.putExtra("MODE", 3);
                        intent.putExtra("planTitle", getResources().getString(
                                R.string.goalset)
                                + str
                                + getResources().getString(
                                R.string.kilocalorie));
                        startActivity(intent);
                    }
                });
        inputDialog.show();
    }

}
