/*
 * Shows one background image and, on tap, offers keep, delete or cancel through
 * BackGroundOperationDialog. The image comes from the path extra; without one, the bundled beijing
 * drawable is shown and the dialog is told the image is the default. Keeping saves the path under
 * key_background_path, deleting removes the file and returns RESULT_OK, and each of the three
 * choices finishes the activity.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.BackGroundOperationDialog;
import com.zalvavex.phone.treadmill.util.PhotoUtil;

public class ShowBackGroundActivity extends Activity {
    private ImageView img_background;
    private String bgPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.show_background_activity);
        // A missing extra yields null, which TextUtils.isEmpty treats the same as an empty string,
        // so both cases show the built-in drawable.
        bgPath = getIntent().getStringExtra("path");
        img_background = (ImageView) findViewById(R.id.img_background);
        if (TextUtils.isEmpty(bgPath)) {
            img_background.setImageResource(R.drawable.beijing);
        } else {
            // decodeFile returns null for a file it cannot read or decode, which leaves the image
            // view empty.
            Bitmap bmp = BitmapFactory.decodeFile(bgPath);
            img_background.setImageBitmap(bmp);
        }
        img_background.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isDefault = false;
                if (TextUtils.isEmpty(bgPath)) {
                    isDefault = true;
                }
                BackGroundOperationDialog dialog = new BackGroundOperationDialog(
                        ShowBackGroundActivity.this,
                        new BackGroundOperationDialog.OperationListener() {

                            @Override
                            public void ok() {
                                // bgPath is stored exactly as received, so choosing keep on the
                                // default image stores an empty or null path.
                                PreferenceUtil.setString(
                                        ShowBackGroundActivity.this,
                                        "key_background_path",
                                        bgPath);
                                finish();
                            }

                            @Override
                            public void delect() {
                                PhotoUtil.delectFile(bgPath);
                                // Only deletion sets RESULT_OK. Keep and cancel finish with the
                                // default RESULT_CANCELED, which lets the caller detect a
                                // deletion.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void cancel() {
                                finish();
                            }
                        }, isDefault);
                dialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
