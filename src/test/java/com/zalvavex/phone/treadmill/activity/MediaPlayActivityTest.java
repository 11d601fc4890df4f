package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.handler.MediaPlayWebViewClient;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stub.device.Treadmill;
import stub.device.TreadmillLink;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media run screen: scenery, video sites, music and web, the run controls, start and stop. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayActivityTest {

	/**
	 * Every run changes these statics, and the next test would start from the changed values
	 * unless they are reset here.
	 */
	@After
	public void tearDown() throws InterruptedException {
		TreadmillLink.reset();
		GVariable.currentMember = null;
		GVariable.isUpload = false;
		GVariable.isFaultDialog = false;
		GVariable.distance = 0;
		GVariable.calorie = 0;
		GVariable.heartRate = 0;
		RefreshDataTask.mCountSecond = 0;
	}

	/**
	 * Builds the screen through setup, so it is created, started, resumed and visible, with
	 * startMode choosing the media type.
	 */
	private static MediaPlayActivity start(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayActivity.class).putExtra("startMode", mode);
		return Robolectric.buildActivity(MediaPlayActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The event has no meta state, and its down time and event time are both now, so each call
		// acts as a single touch point.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Holds a finger on the view for ms milliseconds. */
	private static void hold(View view, long ms) {
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		idle(ms);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
		// The extra idle after lifting the finger lets any tasks still queued by the hold run
		// before the caller checks state.
		idle(100);
	}

	/** Swipes from the middle of the view to the left by 60 % of its width. */
	private static void swipeLeft(View view) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// A view that has not been laid out has width 0, and its swipe would have no length; the
		// assert makes that case fail at once.
		assertTrue(x > 0);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x - view.getWidth() * 0.6f, y);
	}

	@Test
	public void sceneryListsTheTwoScenesAndATapPlaysThatVideo() {
		Intent home = new Intent(RuntimeEnvironment.getApplication(), SceneSelectActivity.class).putExtra("isFromHome", true);
		SceneSelectActivity scenes = Robolectric.buildActivity(SceneSelectActivity.class, home).setup().get();
		GridView grid = (GridView) scenes.findViewById(R.id.scene_gridview);
		// There are exactly two scenes, and row 1 is the second, with its own name and background.
		assertEquals(2, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(1, null, grid);
		assertEquals("Scenes 2", ((TextView) tile.findViewById(R.id.scene_name)).getText().toString());
		ImageView image = (ImageView) tile.findViewById(R.id.scene_img);
		assertEquals(R.drawable.scene_2_bg, shadowOf(image.getDrawable()).getCreatedFromResId());

		shadowOf(grid).performItemClick(1);
		Intent started = shadowOf(scenes).getNextStartedActivity();
		assertEquals(MediaPlayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("startMode", -1));
		assertTrue(started.getBooleanExtra("isFromHome", false));

		MediaPlayActivity media = Robolectric.buildActivity(MediaPlayActivity.class, started).setup().get();
		ShadowVideoView video = shadowOf((VideoView) media.findViewById(R.id.videoview_content));
		assertEquals("android.resource://" + media.getPackageName() + "/" + R.raw.sence_xiashan, video.getVideoURIString());
		// After 200 ms the video is still paused, because the scene plays only while a run is
		// going.
		idle(200);
		// Not running yet: the scene waits, paused.
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertEquals(View.GONE, media.findViewById(R.id.webview_content).getVisibility());
		assertEquals(View.GONE, media.findViewById(R.id.bootom_SlidingDrawer).getVisibility());
	}

	@Test
	public void videoSitesAndTheWebLoadThePagesOfTheLocale() {
		MediaPlayActivity media = start(1);
		WebView web = (WebView) media.findViewById(R.id.webview_content);
		assertTrue(shadowOf(web).getWebViewClient() instanceof MediaPlayWebViewClient);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Mode 1 opens the default video page for the locale, and each site button loads its own
		// page in the same web view.
		assertEquals("http://www.youtobe.com/", shadowOf(web).getLastLoadedUrl());
		int[] buttons = {R.id.button_play_soho, R.id.button_play_levp, R.id.button_play_aiqiyi, R.id.button_play_pptv};
		String[] pages = {"http://www.youku.com/", "http://www.hulu.com/welcome.com", "http://www.megavideomovies.tv",
				"http://www.youtobe.com/"};
		for (int i = 0; i < buttons.length; i++) {
			media.findViewById(buttons[i]).performClick();
			assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
		}
		assertEquals("http://www.google.com/", shadowOf((WebView) start(3).findViewById(R.id.webview_content)).getLastLoadedUrl());

		// Switching the qualifiers to Chinese changes which pages each mode opens; only screens
		// built after the switch see it.
		RuntimeEnvironment.setQualifiers("zh");
		media = start(1);
		web = (WebView) media.findViewById(R.id.webview_content);
		assertEquals("http://m.pptv.com/", shadowOf(web).getLastLoadedUrl());
		media.findViewById(R.id.button_play_soho).performClick();
		assertEquals("http://m.sohu.com/", shadowOf(web).getLastLoadedUrl());
		media = start(3);
		assertEquals("http://www.baidu.com/", shadowOf((WebView) media.findViewById(R.id.webview_content)).getLastLoadedUrl());
		assertEquals(View.GONE, media.findViewById(R.id.bootom_SlidingDrawer).getVisibility());
	}

	/** MediaStore's audio table, as PlayMusic reads it. */
	public static class AudioProvider extends ContentProvider {
		/**
		 * These columns are filled from each inserted row by name, and a column a row lacks is
		 * null.
		 */
		private static final String[] COLUMNS = {Media.TITLE, Media.ARTIST, Media.ALBUM, Media.SIZE, Media.DURATION,
				Media.DATA, Media.DISPLAY_NAME, Media.MIME_TYPE};
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			rows.sort(Comparator.comparing(row -> row.getAsString(Media.TITLE)));
			for (ContentValues row : rows) {
				Object[] values = new Object[COLUMNS.length];
				for (int i = 0; i < COLUMNS.length; i++) {
					values[i] = row.get(COLUMNS[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The returned URI ends in the new row count, so the first insert gives 1.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Puts a small file in the music folder and lists it in MediaStore; a player can play it for a second. */
	private static String addTrack(String title, String fileName) throws Exception {
		// The file only has to exist and have a size; real playback comes from the media info
		// registered below.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Music"), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
		}
		ContentValues row = new ContentValues();
		row.put(Media.TITLE, title);
		row.put(Media.ARTIST, "Artist");
		row.put(Media.ALBUM, "Album");
		row.put(Media.SIZE, file.length());
		row.put(Media.DURATION, 1000);
		row.put(Media.DATA, file.getPath());
		row.put(Media.DISPLAY_NAME, fileName);
		row.put(Media.MIME_TYPE, "audio/mpeg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
		// The player is told the file lasts 1000 ms and prepares with no delay, so a track ends
		// after one second of idle time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file.getPath();
	}

	@Test
	public void musicListsTheLocalMp3sAndPlaysPausesSkipsAndFollowsOn() throws Exception {
		// Registering the provider under MediaStore's authority sends the app's audio queries to
		// AudioProvider.
		Robolectric.setupContentProvider(AudioProvider.class, "media");
		String b = addTrack("Song B ", "b.mp3");
		// The amr recording is stored but not listed: only the two mp3 files reach the grid.
		addTrack("Voice memo", "memo.amr");
		String a = addTrack("Song A", "a.mp3");
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		MediaPlayActivity media = start(2);
		final GridView grid = (GridView) media.findViewById(R.id.music_gridview);
		CheckBox play = (CheckBox) media.findViewById(R.id.button_play_music);
		// The list loads in the background, so the test waits for both rows before it touches the
		// play button.
		TestUtil.waitFor(() -> grid.getAdapter().getCount() == 2);
		assertTrue(play.isEnabled());
		TextView name = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.music_name);
		// The title was stored with a trailing space and is shown trimmed; row 1 is Song B because
		// of the title sort.
		assertEquals("Song B", name.getText().toString());
		assertEquals(Color.WHITE, name.getCurrentTextColor());

		shadowOf(grid).performItemClick(1);
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(b), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(play.isChecked());
		name = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.music_name);
		// The track that is playing turns green, while the others stay white.
		assertEquals(Color.GREEN, name.getCurrentTextColor());

		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		media.findViewById(R.id.button_play_next).performClick();
		assertEquals(DataSource.toDataSource(a), players.get(players.size() - 1).getDataSource());
		// From B, "next" wraps round to A, and "before" goes back to B; each change creates a new
		// player, so the newest one is read.
		media.findViewById(R.id.button_play_before).performClick();
		assertEquals(DataSource.toDataSource(b), players.get(players.size() - 1).getDataSource());
		// Song B ends: Song A follows.
		idle(1100);
		player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(a), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// The run controls come back once the list is there.
		media.findViewById(R.id.speed_add).performClick();
		// Speed is at its minimum after the list loads, so one press gives MIN_SPEED + 1.
		assertEquals(GVariable.MIN_SPEED + 1, GVariable.speed);
	}

	@Test
	public void controlsStayWithinTheLimitsAndGoToTheTreadmill() {
		Treadmill treadmill = new Treadmill();
		MediaPlayActivity media = start(1);
		View connecting = media.findViewById(R.id.treadmill_connecting), connected = media.findViewById(R.id.treadmill_connected);
		// Until a treadmill links, the connecting view shows and the connected view stays hidden.
		assertEquals(View.VISIBLE, connecting.getVisibility());
		assertEquals(View.GONE, connected.getVisibility());
		TreadmillLink.connect(treadmill);
		TestUtil.waitFor(() -> connected.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, connecting.getVisibility());
		// The speed and slope buttons act only while a run is started.
		GVariable.isStart = true;

		View speedAdd = media.findViewById(R.id.speed_add), speedReduce = media.findViewById(R.id.speed_reduce);
		TextView big = (TextView) media.findViewById(R.id.text_big_speed_slope);
		// Starting one below the maximum, two presses stop at MAX_SPEED: the value is clamped, not
		// wrapped.
		GVariable.speed = GVariable.MAX_SPEED - 1;
		speedAdd.performClick();
		speedAdd.performClick();
		assertEquals(GVariable.MAX_SPEED, GVariable.speed);
		assertEquals(GVariable.getSpeed(), text(media, R.id.run_speed));
		assertEquals(View.VISIBLE, big.getVisibility());
		assertEquals(media.getResources().getColor(R.color.speed_blue), big.getCurrentTextColor());
		// The large overlay shows after each change in blue for speed and green for slope, and it
		// hides again within 900 ms.
		idle(900);
		assertEquals(View.INVISIBLE, big.getVisibility());
		speedReduce.performClick();
		assertEquals(GVariable.MAX_SPEED - 1, GVariable.speed);
		// Holding reduce repeats the step; ten seconds are enough to reach MIN_SPEED from near the
		// top, and the value stays there.
		hold(speedReduce, 10000);
		assertEquals(GVariable.MIN_SPEED, GVariable.speed);
		View slopeAdd = media.findViewById(R.id.slope_add);
		media.findViewById(R.id.slope_reduce).performClick();
		// The slope is already 0, so reduce leaves it at 0; a two-second hold on add reaches
		// MAX_GRADIENT.
		assertEquals(0, GVariable.gradient);
		hold(slopeAdd, 2000);
		assertEquals(GVariable.MAX_GRADIENT, GVariable.gradient);
		assertEquals(String.valueOf(GVariable.MAX_GRADIENT), text(media, R.id.run_gradient));
		assertEquals(media.getResources().getColor(R.color.slope_green), big.getCurrentTextColor());

		// A left swipe on a control opens its preset dialog: speed 8 stores 80 (tenths of a unit,
		// shown as "8.0") and gradient 6 stores 6, and both values are sent to the treadmill.
		swipeLeft(media.findViewById(R.id.layout_operation_speed));
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_speed_8).performClick();
		assertEquals(80, GVariable.speed);
		assertEquals("8.0", text(media, R.id.run_speed));
		swipeLeft(media.findViewById(R.id.layout_operation_gradient));
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_speed_6).performClick();
		assertEquals("6", text(media, R.id.run_gradient));
		TestUtil.waitFor(() -> treadmill.speed() == 80 && treadmill.slope() == 6);

		// The treadmill's own changes flash on the screen.
		idle(900);
		treadmill.reportSpeed(120);
		TestUtil.waitFor(() -> big.getVisibility() == View.VISIBLE && "12.0".equals(big.getText().toString()));
		treadmill.reportSlope(3);
		TestUtil.waitFor(() -> "3".equals(big.getText().toString()));
		assertEquals(media.getResources().getColor(R.color.slope_green), big.getCurrentTextColor());

		// Once the link drops, the connecting view returns.
		treadmill.dropLink();
		TestUtil.waitFor(() -> connecting.getVisibility() == View.VISIBLE);
	}

	@Test
	public void volumeButtonsAndBarSetTheMusicVolumeAndTheBatteryShows() {
		MediaPlayActivity media = start(0);
		AudioManager audio = (AudioManager) media.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar bar = (SeekBar) media.findViewById(R.id.voice_progress_bar);
		// With a maximum of 15, a bar at 40 % gives volume 40*15/100 = 6.
		assertEquals(15, max);
		bar.setProgress(40);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		media.findViewById(R.id.button_voice_add).performClick();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Volume 7 moves the bar to 7*100/15 = 46 (rounded down); two reductions give 5 and
		// 5*100/15 = 33.
		assertEquals(46, bar.getProgress());
		media.findViewById(R.id.button_voice_reduce).performClick();
		media.findViewById(R.id.button_voice_reduce).performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(33, bar.getProgress());

		// A battery level of 45 picks the battery_5 image; the short idle lets the broadcast reach
		// the receiver.
		media.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45));
		idle(10);
		ImageView battery = (ImageView) media.findViewById(R.id.battery_state);
		assertEquals(R.drawable.battery_5, shadowOf(battery.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void startFollowsTheRunRulesAndAFaultEndsTheRun() throws Exception {
		PlayActivityTest.freshRun();
		// With first use on, the first start with a treadmill shows the safety notice.
		PreferenceUtil.setBoolean(HkApplication.application, "is_first_use", true);
		MediaPlayActivity media = start(0);
		CheckBox button_switch = (CheckBox) media.findViewById(R.id.button_switch);
		// Without a treadmill, a start is refused with a toast and the same words spoken, and the
		// switch stays off.
		PlayActivityTest.touch(button_switch);
		assertEquals(media.getString(R.string.connectmachine), ShadowToast.getTextOfLatestToast());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(media.getString(R.string.connectmachine), tts.getLastSpokenText());
		assertFalse(button_switch.isChecked());

		Treadmill treadmill = PlayActivityTest.connect();
		PlayActivityTest.touch(button_switch);
		Dialog notice = ShadowDialog.getLatestDialog();
		// OK on the notice opens the safe-password screen and does not start the run.
		assertEquals(media.getString(R.string.saftwarn), text(notice, R.id.text_content));
		notice.findViewById(R.id.btn_ok).performClick();
		assertEquals(SetSafePasswordActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
		assertFalse(button_switch.isChecked());

		PreferenceUtil.setBoolean(media, "is_safe_lock", true);
		PreferenceUtil.setString(media, "key_safe_lock_pwd", "1234");
		// With the lock on, a wrong code shows the not-correct toast and leaves the switch off;
		// the right code turns the switch on.
		for (String password : new String[]{"4321", "1234"}) {
			PlayActivityTest.touch(button_switch);
			Dialog lock = ShadowDialog.getLatestDialog();
			((TextView) lock.findViewById(R.id.edit_text_input)).setText(password);
			lock.findViewById(R.id.btn_ok).performClick();
		}
		assertEquals(media.getString(R.string.passwordnotcorrect), ShadowToast.getTextOfLatestToast());
		assertTrue(button_switch.isChecked());
		// The countdown dialog appears after a short idle and shows and speaks 3, 2 and 1, one
		// second apart, with isStart still false.
		idle(50);
		Dialog countDown = ShadowDialog.getLatestDialog();
		for (String number : new String[]{"3", "2", "1"}) {
			assertEquals(number, text(countDown, R.id.count_down_num));
			assertEquals(number, tts.getLastSpokenText());
			assertFalse(GVariable.isStart);
			idle(1000);
		}
		// After the countdown the start phrase is spoken, the dialog is closed, the run is started
		// and the scenery plays.
		assertEquals("Start running, please watch your step", tts.getLastSpokenText());
		assertFalse(countDown.isShowing());
		assertTrue(GVariable.isStart);
		ShadowVideoView video = shadowOf((VideoView) media.findViewById(R.id.videoview_content));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// A fault report opens the fault dialog and turns the switch off; OK clears the fault code
		// and closes the screen.
		treadmill.reportFault(3);
		TestUtil.waitFor(() -> GVariable.isFaultDialog);
		assertFalse(button_switch.isChecked());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(0, GVariable.faultCode);
		assertTrue(media.isFinishing());
	}

	@Test
	public void stopUploadsTheRunAndResetsButLeavingFromHomeOnlyResets() throws Exception {
		PlayActivityTest.freshRun();
		PreferenceUtil.setBoolean(HkApplication.application, "is_first_use", true);
		Treadmill treadmill = PlayActivityTest.connect();
		MediaPlayActivity media = start(0);
		CheckBox button_switch = (CheckBox) media.findViewById(R.id.button_switch);
		// The notice's cancel starts the run.
		PlayActivityTest.touch(button_switch);
		// Cancel on the notice starts the run as well, and 4000 ms covers the three-second
		// countdown.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
		idle(4000);
		assertTrue(GVariable.isStart);
		GVariable.speed = 80;
		GVariable.gradient = 2;
		GVariable.heartRate = 72;
		// Sixty-one ticks are one minute and one second, shown as "00:01" and "01"; speed 80 for
		// that time gives distance 135.
		PlayActivityTest.tick(new RefreshDataTask(media), 61);
		assertEquals("00:01", text(media, R.id.text_time_minute));
		assertEquals("01", text(media, R.id.text_time_second));
		assertEquals("135", text(media, R.id.text_distance));
		assertEquals(String.valueOf(GVariable.getCalorie()), text(media, R.id.text_heat));
		assertEquals("72", text(media, R.id.text_xinlv));
		assertEquals("2", text(media, R.id.run_gradient));
		TestUtil.waitFor(() -> treadmill.speed() == 80);

		int calorie = GVariable.getCalorie();
		assertTrue(calorie > 0);
		// The last record is kept before stopping, so the wait below sees the upload this stop
		// makes.
		Map<String, String> record = StubServer.get().last("record");
		PlayActivityTest.touch(button_switch);
		assertFalse(GVariable.isStart);
		TestUtil.waitFor(() -> StubServer.get().last("record") != record);
		// The record's time is in whole minutes: 61 seconds are sent as 1.
		assertEquals("1", StubServer.get().last("record").get("time"));
		assertEquals("135", StubServer.get().last("record").get("distance"));
		assertEquals(String.valueOf(calorie), StubServer.get().last("record").get("calorie"));
		// After the upload the screen and the globals reset: zeros shown, speed back to MIN_SPEED,
		// video paused and the belt stopped.
		assertEquals("00:00", text(media, R.id.text_time_minute));
		assertEquals("00", text(media, R.id.text_time_second));
		assertEquals("0", text(media, R.id.text_distance));
		assertEquals("0", text(media, R.id.text_heat));
		assertEquals(GVariable.getSpeed(), text(media, R.id.run_speed));
		assertEquals(GVariable.MIN_SPEED, GVariable.speed);
		assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) media.findViewById(R.id.videoview_content)).getCurrentVideoState());
		TestUtil.waitFor(() -> treadmill.speed() == 0);

		// The same run started from home ends through the back button and the screen's lifecycle,
		// resetting the globals.
		Intent home = new Intent(media, MediaPlayActivity.class).putExtra("startMode", 1).putExtra("isFromHome", true);
		ActivityController<MediaPlayActivity> controller = Robolectric.buildActivity(MediaPlayActivity.class, home).setup();
		PlayActivityTest.touch(controller.get().findViewById(R.id.button_switch));
		idle(4000);
		assertTrue(GVariable.isStart);
		GVariable.speed = 80;
		PlayActivityTest.tick(new RefreshDataTask(controller.get()), 61);
		int requests = StubServer.get().requests.size();
		controller.get().findViewById(R.id.button_back).performClick();
		controller.pause().stop().destroy();
		assertFalse(GVariable.isStart);
		assertFalse(GVariable.isInPlayer);
		assertEquals(0, RefreshDataTask.mCountSecond);
		assertEquals(0, (int) GVariable.distance);
		assertEquals(GVariable.MIN_SPEED, GVariable.speed);
		// Half a second with no new request shows that leaving from home uploads nothing.
		Thread.sleep(500);
		assertEquals(requests, StubServer.get().requests.size());
	}

	@Test
	public void switchingOffDuringTheCountdownKeepsTheBeltStopped() throws Exception {
		PlayActivityTest.freshRun();
		PlayActivityTest.connect();
		MediaPlayActivity media = start(0);
		CheckBox button_switch = (CheckBox) media.findViewById(R.id.button_switch);
		PlayActivityTest.touch(button_switch);
		// One second in, the countdown is running; switching off then keeps the run from starting
		// even after the countdown would have ended.
		idle(1000);
		Dialog countDown = ShadowDialog.getLatestDialog();
		PlayActivityTest.touch(button_switch);
		idle(4000);
		assertFalse(GVariable.isStart);
		assertFalse(button_switch.isChecked());
		assertFalse(countDown.isShowing());
	}

	/** Opens the music screen on one track and plays it; returns the screen's controller. */
	private static ActivityController<MediaPlayActivity> playTrack(List<ShadowMediaPlayer> players) throws Exception {
		Robolectric.setupContentProvider(AudioProvider.class, "media");
		// Song A is row 0, so the tap below plays A.
		addTrack("Song A", "a.mp3");
		addTrack("Song B", "b.mp3");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayActivity.class).putExtra("startMode", 2);
		ActivityController<MediaPlayActivity> controller = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup();
		GridView grid = (GridView) controller.get().findViewById(R.id.music_gridview);
		TestUtil.waitFor(() -> grid.getAdapter().getCount() == 2);
		shadowOf(grid).performItemClick(0);
		return controller;
	}

	@Test
	public void aPausedTrackIsReleasedWhenAnotherPlaysOrThePlayerEnds() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		MediaPlayActivity media = playTrack(players).get();
		View play = media.findViewById(R.id.button_play_music);
		ShadowMediaPlayer first = players.get(players.size() - 1);
		play.performClick();
		shadowOf((GridView) media.findViewById(R.id.music_gridview)).performItemClick(1);
		// Pausing A and then picking B releases A's player: it ends instead of staying paused.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		ShadowMediaPlayer second = players.get(players.size() - 1);
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, second.getState());
		media.findViewById(R.id.button_back).performClick();
		// Going back releases the paused player as well.
		assertEquals(ShadowMediaPlayer.State.END, second.getState());
	}

	@Test
	public void aCallThatEndsAfterTheMusicScreenClosedPlaysNothing() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ActivityController<MediaPlayActivity> controller = playTrack(players);
		ShadowMediaPlayer player = players.get(players.size() - 1);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing call pauses the track; after the screen is destroyed, the call ending does not
		// resume it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		controller.pause().stop().destroy();
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
	}

	@Test
	public void theClockStopsWithTheScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayActivity.class);
		Robolectric.buildActivity(MediaPlayActivity.class, intent).setup().pause().stop().destroy();
		idle(60000);
		// Sixty seconds after the screen is destroyed, nothing is left scheduled on the main
		// looper, so the screen's clock stopped with it.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
