/*
 * Shows a chat-style feedback thread: on creation it fetches the user's past messages and their
 * replies from the server and flattens them into feedbackDataList, which MyAdapter draws as left
 * or right bubbles. Sending posts the typed text and, on success, clears the field and fetches the
 * whole thread again, so the list is always rebuilt from the server response rather than appended
 * locally. Both requests need a stored "key_token"; without one they do nothing at all, and the
 * list stays empty. Touching outside the focused text field hides the soft keyboard.
 */
package com.zalvavex.phone.treadmill.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.Feedbackdata;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackActivity extends Activity implements View.OnClickListener {
    private String TAG = "FeedBackActivity";
    private ListView feedback_list;
    private EditText edit_comment;
    private TextView send_btn;
    private TextView feed_back_info;
    private Resources resources;
    private LayoutInflater inflater;
    private Handler handler;
    private MyAdapter myAdapter;
    /**
     * Used only to date the greeting entry when no thread exists; entries from the server keep
     * their date strings exactly as received.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Backing list that MyAdapter reads directly; anialysisData clears and refills it on each
     * response, then calls notifyDataSetChanged so the ListView redraws.
     */
    ArrayList<Feedbackdata> feedbackDataList = new ArrayList<Feedbackdata>();
    /**
     * MyAdapter.getView picks the left or right block by these values.
     */
    private final int TYPE_LEFT = 1;
    private final int TYPE_RIGHT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feed_back_activity);
        resources = getResources();
        inflater = LayoutInflater.from(this);
        handler = new Handler();
        initLayout();
        // Runs after initLayout because the response path fills myAdapter and scrolls
        // feedback_list, so both must exist first.
        getQuestion();
    }

    private void initLayout() {
        feedback_list = (ListView) findViewById(R.id.feedback_list);
        edit_comment = (EditText) findViewById(R.id.edit_comment);
        send_btn = (TextView) findViewById(R.id.send_btn);
        feed_back_info = (TextView) findViewById(R.id.feed_back_info);
        // The adapter is attached while the list is still empty; rows appear only after the first
        // response arrives.
        myAdapter = new MyAdapter();
        feedback_list.setAdapter(myAdapter);
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        AliIconUtil.initIcon(this, button_back);

        send_btn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.send_btn:
                submitQuestion();
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                // v is non-null here, because isShouldHideKeyboard returns true only for a focused
                // EditText.
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘
     *
     * @param v
     * @param event
     * @return
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Example: a field at window position (40, 600) sized 300x80 spans x 40..340 and y
            // 600..680; a tap at (100, 650) is inside and keeps the keyboard, a tap at (100, 700)
            // hides it. The comparisons are strict, so a tap exactly on an edge counts as outside.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        // The token is null when the view is not attached to a window; the call is skipped in that
        // case.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void getQuestion() {
        // An empty token skips the request entirely: no dialog, no toast, no greeting entry.
        String msgToken = PreferenceUtil.getString(this, "key_token", "");
        if (!TextUtils.isEmpty(msgToken)) {
            RequestParams params = new RequestParams();
            // getDeviceId needs the phone-state permission to have been granted.
            params.put("deviceId", ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId());
            params.put("platType", "A");
            params.put("platDesc", Build.MODEL );
            String requestId = HkApplication.application.getAppId();
            params.put("requestId", requestId);
            // The "method" value picks the server operation: "myguestbook" here reads the thread,
            // and "guestbook" in submitQuestion posts a new message.
            params.put("method","myguestbook");
            params.put("msgToken", msgToken);

            // Shown before the request starts and closed in onFinish, which the handler calls
            // after either onSuccess or onFailure.
            final LoadingDialog ladingDialog = new LoadingDialog(this);
            ladingDialog.show();
            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
                @Override
                public void setRequestURI(URI requestURI) {
                    // 只记录路径，查询参数中含有msgToken
                    LogUtil.i(TAG, "submitQuestion/setRequestURI" + requestURI.getPath());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    LogUtil.i(TAG, "submitQuestion/onSuccess" + response.toString());
                    final JSONObject result = response.optJSONObject("result");
                    // optString gives "" when "error" is absent and the text "null" when it holds
                    // JSON null, so a missing, empty or null error all count as success here.
                    String error = response.optString("error");
                    if (TextUtils.isEmpty(error) || error.contains("null")) {
                        // A missing "result" object or "listGuestBook" array becomes null, which
                        // anialysisData turns into a thread holding only the greeting.
                        JSONArray listGuestBook = result == null ? null : result.optJSONArray("listGuestBook");
                        anialysisData(listGuestBook);
                    } else if (FeedBackActivity.this != null) {
                        Toast.makeText(FeedBackActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (FeedBackActivity.this != null) {
                        Toast.makeText(FeedBackActivity.this, R.string.sendfail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // The isShowing check avoids dismissing a dialog that is already closed.
                    if (ladingDialog.isShowing()) {
                        ladingDialog.dismiss();
                    }
                }
            });
        }
    }


    private void submitQuestion() {
        String msgToken = PreferenceUtil.getString(this, "key_token", "");
        if (!TextUtils.isEmpty(msgToken)) {
            // Only a completely empty string counts as empty; text made only of spaces is sent as
            // it is.
            final String feed = edit_comment.getText().toString();
            if (TextUtils.isEmpty(feed)) {
                final float curTranslationY = feed_back_info.getTranslationY();
                // Six values over 4000 ms give five equal 800 ms steps: the hint slides 90 px down
                // and fades in during the first step, holds for 2400 ms, then slides back and
                // fades out during the last step.
                ObjectAnimator moveIn = ObjectAnimator.ofFloat(feed_back_info, "translationY", curTranslationY,90f,90f,90f,90f,curTranslationY);
                ObjectAnimator fade = ObjectAnimator.ofFloat(feed_back_info, "alpha", 0f,1f,1f,1f,1f,0f);
                AnimatorSet animSet = new AnimatorSet();
                animSet.play(moveIn).with(fade);
                animSet.setDuration(4000);
                animSet.start();
                Toast.makeText(this, resources.getString(R.string.feedbackinfo), Toast.LENGTH_SHORT).show();
                return;
            }

            RequestParams params = new RequestParams();
            params.put("deviceId", ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId());
            params.put("platType", "A");
            params.put("platDesc", Build.MODEL );
            String requestId = HkApplication.application.getAppId();
            params.put("requestId", requestId);
            // The typed text travels as the "content" parameter alongside the same identifying
            // fields that getQuestion sends.
            params.put("method","guestbook");
            params.put("msgToken", msgToken);
            params.put("content",feed);

            final LoadingDialog ladingDialog = new LoadingDialog(this);
            ladingDialog.show();
            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
                @Override
                public void setRequestURI(URI requestURI) {
                    // 只记录路径，查询参数中含有msgToken
                    LogUtil.i(TAG, "submitQuestion/setRequestURI" + requestURI.getPath());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    LogUtil.i(TAG, "submitQuestion/onSuccess" + response.toString());
                    final JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    // Success here is judged by whether a "result" object is present, not by the
                    // error string as in getQuestion; without it, the error text, which may be
                    // empty, is shown as a toast.
                    if (result == null ) {
                        Toast.makeText(FeedBackActivity.this, error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The input gives up its focus, and takes it again from a touch.
                    edit_comment.setText("");
                    edit_comment.clearFocus();
                    // setAnimation only attaches the animation rather than starting it at once, so
                    // it runs from the view's next drawn frame.
                    Animation anim = AnimationUtils.loadAnimation(FeedBackActivity.this, R.anim.feedback);
                    feed_back_info.setAnimation(anim);
                    // Re-fetches the whole thread so the new message shows with its server date
                    // and any replies; that call opens its own loading dialog before this
                    // request's onFinish closes the current one.
                    getQuestion();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (FeedBackActivity.this != null) {
                        Toast.makeText(FeedBackActivity.this, resources.getString(R.string.sendfail), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (ladingDialog.isShowing()) {
                        ladingDialog.dismiss();
                    }
                }
            });
        }

    }



    /**
     * Rebuilds the list from scratch on each call. Both a null and an empty array yield one
     * greeting entry dated now. Otherwise each message adds a right entry followed by its replies
     * as left entries, and a greeting is put in front. Example: two messages, the first with one
     * reply and the second with none, give [greeting, message 1, reply 1, message 2], four rows in
     * all.
     */
    private void anialysisData(JSONArray listGuestBook) {
        if(listGuestBook==null){
            feedbackDataList.clear();
            Feedbackdata greeting = new Feedbackdata();
            greeting.setDate(format.format(System.currentTimeMillis()));
            greeting.setContent(getResources().getString(R.string.feedback_back_first));
            greeting.setType(TYPE_LEFT);
            feedbackDataList.add(greeting);
            myAdapter.notifyDataSetChanged();
            return;
        }
        if(listGuestBook.length()==0){
            feedbackDataList.clear();
            Feedbackdata greeting = new Feedbackdata();
            greeting.setDate(format.format(System.currentTimeMillis()));
            greeting.setContent(getResources().getString(R.string.feedback_back_first));
            greeting.setType(TYPE_LEFT);
            feedbackDataList.add(greeting);
            myAdapter.notifyDataSetChanged();
            return;
        }
        feedbackDataList.clear();
        for (int i = 0; i < listGuestBook.length(); i++) {
            // Each element is read as an object with "date", "content" and an optional "replies"
            // array.
            JSONObject item = (JSONObject) listGuestBook.opt(i);
            Feedbackdata feedbackDataRight = new Feedbackdata();
            feedbackDataRight.setDate(item.optString("date"));
            feedbackDataRight.setContent(item.optString("content"));
            feedbackDataRight.setType(TYPE_RIGHT);
            feedbackDataList.add(feedbackDataRight);
            JSONArray replies = item.optJSONArray("replies");
            if(replies==null || replies.length() <= 0){
                continue;
            }
            for (int j = 0; j < replies.length(); j++) {
                JSONObject reply = (JSONObject) replies.opt(j);
                Feedbackdata feedbackData = new Feedbackdata();
                feedbackData.setDate(reply.optString("date"));
                // A reply's text is under "reply", not "content" as on the message itself.
                feedbackData.setContent(reply.optString("reply"));
                feedbackData.setType(TYPE_LEFT);
                feedbackDataList.add(feedbackData);
            }
        }
        Feedbackdata feedbackDataFirst = new Feedbackdata();
        // The list cannot be empty here, because the array had at least one message and each
        // message adds an entry; the greeting takes that first message's date.
        feedbackDataFirst.setDate(feedbackDataList.get(0).getDate());
        feedbackDataFirst.setContent(getResources().getString(R.string.feedback_back_first));
        feedbackDataFirst.setType(TYPE_LEFT);
        feedbackDataList.add(0,feedbackDataFirst);
        myAdapter.notifyDataSetChanged();


        if(feedbackDataList.size()>1){
            // Scrolls to the last row, which is the newest message or its last reply.
            feedback_list.setSelection(feedbackDataList.size()-1);
        }
    }


    /**
     * Reads feedbackDataList directly with no copy, so the list must change only with a
     * notifyDataSetChanged call following it.
     */
    class MyAdapter extends BaseAdapter {

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return feedbackDataList.size();
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            return feedbackDataList.get(position);
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id does not follow an entry once the list is rebuilt.
            return position;
        }

        /**
         * Get a View that displays the data at the specified position in the data
         * set. You can either create a View manually or inflate it from an XML
         * layout file. When the View is inflated, the parent View (GridView,
         * ListView...) will apply layout
         * parameters defined in the XML file. You can these LayoutParameters
         * by calling {@link View#getLayoutParams()}.
         *
         * @param position    The position of the item within the adapter's data set of
         *                    the item whose view we want.
         * @param convertView The old view to reuse, if possible. Note: You should check
         *                    that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display
         *                    the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return a View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows may have shown the other side before, which is why each case below
            // sets the visibility of both blocks.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                //如果缓存convertView为空,则初始化convertView并实例化ViewHolder
                convertView = inflater.inflate(R.layout.feedback_item, null);
                viewHolder = new ViewHolder();
                viewHolder.feedback_content = (TextView) convertView.findViewById(R.id.feedback_content);
                viewHolder.feedback_time = (TextView) convertView.findViewById(R.id.feedback_time);
                viewHolder.feedback_time_right = (TextView) convertView.findViewById(R.id.feedback_time_right);
                viewHolder.feedback_content_right = (TextView) convertView.findViewById(R.id.feedback_content_right);
                viewHolder.feedback_left = (RelativeLayout) convertView.findViewById(R.id.feedback_left);
                viewHolder.feedback_right = (RelativeLayout) convertView.findViewById(R.id.feedback_right);
                convertView.setTag(viewHolder);
            } else {
                //如果缓存convertView不为空,则直接取出
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //设置控件所需显示的数据
            Feedbackdata feedbackData = (Feedbackdata) getItem(position);
            switch (feedbackData.getType()){
                // TYPE_LEFT and TYPE_RIGHT are final fields set from literals, which makes them
                // constant expressions that can serve as case labels.
                case TYPE_LEFT:
                    viewHolder.feedback_right.setVisibility(View.GONE);
                    viewHolder.feedback_left.setVisibility(View.VISIBLE);
                    viewHolder.feedback_time.setText(feedbackData.getDate());
                    viewHolder.feedback_content.setText(feedbackData.getContent());
                    break;
                case TYPE_RIGHT:
                    viewHolder.feedback_right.setVisibility(View.VISIBLE);
                    viewHolder.feedback_left.setVisibility(View.GONE);
                    viewHolder.feedback_time_right.setText(feedbackData.getDate());
                    viewHolder.feedback_content_right.setText(feedbackData.getContent());
                    break;
            }
            return convertView;
        }

       /**
        * Holds the six view lookups of one row and is stored as that row's tag, so a reused row
        * skips findViewById.
        */
       class ViewHolder{
           TextView feedback_content;
           TextView feedback_time;
           TextView feedback_time_right;
           TextView feedback_content_right;
           RelativeLayout feedback_left;
           RelativeLayout feedback_right;
       }

    }
}
