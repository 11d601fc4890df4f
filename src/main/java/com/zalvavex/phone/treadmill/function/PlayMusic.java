/*
 * Lists MP3 files from the device's media store and plays one at a time through a single
 * MediaPlayer that is replaced on each play. The constructor registers a phone call-state listener
 * that can stop playback, and playMedia will not start while the phone is not idle. pause, resume
 * and isPlaying act on whichever player is current and do nothing when there is none. destroy must
 * be called when the owner is done, to release the player and unregister the call listener.
 */
package com.zalvavex.phone.treadmill.function;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavex.phone.treadmill.bean.MusicInfo;

import java.io.IOException;
import java.util.ArrayList;

public class PlayMusic {

	private MediaPlayer mMediaPlayer;
	public int playPosition = 0;
	private Activity mActivity;
	private PlayListener mPlayListener;
	
	private boolean wasPaused = false;

	 private TelephonyManager mTelephonyManager;
	
	
	public interface PlayListener{
		public void complete();
	}
	
	public PlayMusic(Activity mActivity,PlayListener mPlayListener){
		this.mActivity = mActivity;
		this.mPlayListener = mPlayListener;
		// The listener stays registered until destroy passes LISTEN_NONE for it.
		mTelephonyManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);   
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	 private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {   
		   @Override
		   public void onCallStateChanged(int state, String incomingNumber) {
		    // state 当前状态 incomingNumber,貌似没有去电的API
		    	if(state == TelephonyManager.CALL_STATE_IDLE){
		    		// An idle report never stops playback. For ringing or off-hook, media is
		    		// stopped only when the reported state differs from the state the manager
		    		// gives at that moment.
		    		return;
		    	}
		    	//关闭
		    	if(state!=mTelephonyManager.getCallState()){
		    		stopMedia();
		    	}
		   } 
		  };  
	
	/**
	 * Returns null if the content resolver or cursor is null, and an empty list if no row
	 * qualifies. Rows are read in TITLE_KEY order and kept only if the display name ends in
	 * lower-case ".mp3", so "SONG.MP3" is skipped.
	 */
	public ArrayList<MusicInfo> findMp3File(){
		System.gc();
		ArrayList<MusicInfo> mItemList = new ArrayList<MusicInfo>();
        ContentResolver mResolver = mActivity.getApplication().getContentResolver();
        if (mResolver == null) {
        	mItemList = null;
        }else{
        	Cursor c = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Audio.Media.TITLE_KEY);
            if (c == null) {
               mItemList = null;
            }else{
            	if (c.moveToFirst()) {
                    do {
                        String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artist_original = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        long fileLength = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE));
                        int duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String url = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                        String mFileName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                        String mFileType = c.getString(c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                        
                        if (mFileName.endsWith(".mp3")) {
                        	MusicInfo mItem = new MusicInfo();
                        	mItem.setName(title);
                        	mItem.setPath(url);
                        	// Album art is extracted and decoded for every kept row, so this loop
                        	// opens each MP3 file and can take a long time on a large library.
                        	// setAlbumBitmap is skipped for files with no embedded art.
                        	Bitmap mAlbumBitmap  = createAlbumArt(url);
                        	if(mAlbumBitmap != null){
                        		mItem.setAlbumBitmap(mAlbumBitmap);
                        	}
                            mItemList.add(mItem);
                        }
                    } while (c.moveToNext());
                }
            	c.close();
            }
        }
        
        return mItemList;
    }

	
	/**
	 * 播放音频
	 * @param Path
	 */
	public void playMedia(String Path){
		// The previous player is released before a new one is created, so only one player exists
		// at a time.
		stopMedia();
		mMediaPlayer = new MediaPlayer();
		try {
			int callState = mTelephonyManager.getCallState();   
			// While a call rings or is active, the new player gets no data source and is never
			// started, so isPlaying reports false.
			if(callState == TelephonyManager.CALL_STATE_IDLE){
					mMediaPlayer.setDataSource(Path);
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							if(mPlayListener!=null){
								mPlayListener.complete();
							}
						}
					});
					startPlayer(mMediaPlayer);
			}
		} catch (Exception e) {
			// Any failure while setting the source or preparing is only logged. The failed player
			// stays in mMediaPlayer until the next stopMedia releases it.
			Log.v("playMedia", "Using the fallback ringtone");
		}
	}
	
	
	public void pause(){
		// wasPaused is never set back to false in this class, so it stays true after the first
		// pause.
		wasPaused = true;
		if(mMediaPlayer!=null){
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
			}
		}
		
	}
	
	/**
	 * Starts an existing player only if it is not already playing, and does not check the call
	 * state.
	 */
	public void resume(){
		if(mMediaPlayer!=null){
			if(!mMediaPlayer.isPlaying()){
				mMediaPlayer.start();
			}
		}
	}
	
	public boolean wasPaused(){
		return wasPaused;
	}
	
	public boolean isPlaying(){
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}
	
	/**
	 * A player that is playing is stopped; any player, paused too, is released and cleared.
	 */
	private void stopMedia() {
		if (mMediaPlayer != null) {
    		if(mMediaPlayer.isPlaying()){
    			mMediaPlayer.stop();
    		}
    		mMediaPlayer.release();
    		mMediaPlayer = null;
		}
	}

	public void destroy(){
		stopMedia();
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);//取消电话监听；
	}
	
	/**
	 * prepare() is synchronous and blocks the calling thread until the file is ready. The stream
	 * type must be set before it to take effect. Looping is off, so the completion listener fires
	 * at the end of each track.
	 */
	private void startPlayer(MediaPlayer player) throws IOException,
			IllegalArgumentException, IllegalStateException {
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setLooping(false);
		player.prepare();
		player.start();
	}

	/**
	 * 从音频文件中获取专辑文件
	 * 
	 * @param path
	 */
	public Bitmap createAlbumArt(String path) {
		System.gc();
		Bitmap bmp = null;
		// A null or empty path returns null without touching MediaMetadataRetriever.
		if (TextUtils.isEmpty(path)) {
			return bmp;
		}
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		byte[] art = null;
		try {
			mmr.setDataSource(path);
			art = mmr.getEmbeddedPicture();
			if (art != null) {
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				bmp = BitmapFactory.decodeByteArray(art, 0, art.length);
			} else {
				// Returning here still runs the finally block, so the retriever is released on
				// every path.
				return null;
			}
		} catch (Exception ex) {
			// A failed read or decode leaves bmp null, so callers receive null rather than an
			// exception.
			ex.printStackTrace();
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.gc();
		return bmp;
	}

}
