/*
 * Records, plays back and uploads the user's voice note. It opens in recording mode when the user
 * has no stored note URL, otherwise in player mode. Press and hold on the record button records to
 * a temp file; on release the file is kept only if it is over MIN_SOUND_SIZE, then the screen
 * switches to player mode. Playback uses the fresh recording if there is one, else the cached or
 * downloaded note, and results arrive through the shared handler as messages. Sending uploads the
 * recording with a progress dialog and closes when the upload message returns.
 */
package com.brileno.sns.app;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.utils.Utils;

import java.io.File;
import java.io.IOException;

public class SoundRecorder extends BaseActivity implements View.OnTouchListener,
		MediaPlayer.OnCompletionListener {

	private File mSampleFile;
	/**
	 * Runs on the UI thread and handles three replies: downloaded sound bytes, the per-second
	 * duration tick, and upload completion.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_LOADED_SOUND:
				AsyncResult result = (AsyncResult) msg.obj;
				byte[] soundBytes = (byte[]) result.result;
				updateProgress(false);
				if (soundBytes != null) {
					play(soundBytes);
				}
				break;
			case WHAT_UPDATE_DURATION:
				// count down the remaining seconds once per second while playing
				if (mPlayer != null && mPlayer.isPlaying()) {
					int rest = (Integer) msg.obj;
					// The post-decrement shows the current value and sends the next one; for a
					// 7-second clip the label reads 7, 6, and so on, never below 0. Ticks stop as
					// soon as the player is released or stops playing.
					durationView.setText(Math.max(rest--, 0) + "\"");
					handler.sendMessageDelayed(handler.obtainMessage(
							WHAT_UPDATE_DURATION, rest), 1000);
				}
				break;
			case WHAT_UPLOADED_SOUND:
				finish(false);
				break;
			}
		};
	};
	/**
	 * The recorder stops writing once the file reaches 102400 bytes (100 KB).
	 */
	private static final long MAX_SOUND_SIZE = 100 * 1024;
	/**
	 * save() rejects any recording of 1024 bytes or less, such as from a quick tap.
	 */
	private static final long MIN_SOUND_SIZE = 1024;
	private MediaRecorder mRecorder;
	private ImageView recordView;
	private ImageView recordingView;
	private View soundRecorder;
	private ImageView playView;
	private TextView durationView;
	private ProgressDialog mProgressDialog;
	private final static int WHAT_LOADED_SOUND = 1;
	private final static int WHAT_UPDATE_DURATION = 2;
	private final static int WHAT_UPLOADED_SOUND = 3;
	private String mUrl;
	private MediaPlayer mPlayer;
	private ProgressBar progressView;
	private View soundPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sound_recorder);
		soundRecorder = findViewById(R.id.sound_recorder);
		soundPlayer = findViewById(R.id.sound_player);
		recordView = (ImageView) findViewById(R.id.record_btn);
		recordingView = (ImageView) findViewById(R.id.recording);
		recordView.setOnTouchListener(this);
		progressView = (ProgressBar) findViewById(R.id.progress_view);
		playView = (ImageView) findViewById(R.id.play_btn);
		durationView = (TextView) findViewById(R.id.duration);
		mUrl = UserInfoSettings
				.getCurrentUserInfo("soundnote");
		updateMode(mUrl == null);
	}

	@Override
	public void finish() {
		finish(false);
	}

	/**
	 * In player mode the send button shows only when a new recording exists; a note loaded from
	 * the server can be played or re-recorded but not sent again.
	 */
	private void updateMode(boolean recording) {
		if (recording) {
			soundRecorder.setVisibility(View.VISIBLE);
			soundPlayer.setVisibility(View.GONE);
		} else {
			soundRecorder.setVisibility(View.GONE);
			soundPlayer.setVisibility(View.VISIBLE);
			soundPlayer.findViewById(R.id.send_record_btn).setVisibility(
					mSampleFile == null ? View.GONE : View.VISIBLE);
		}
	}

	private void play(byte[] soundBytes) {
		if (soundBytes != null) {
			File soundFile = Utils.restoreCacheSoundFile(this, soundBytes);
			play(soundFile);
		}
	}

	private void updateProgress(boolean show) {
		if (show) {
			progressView.setVisibility(View.VISIBLE);
			playView.setVisibility(View.GONE);
		} else {
			progressView.setVisibility(View.GONE);
			playView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlaying() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			playView.setImageResource(R.drawable.bofang_zanting);
		} else {
			playView.setImageResource(R.drawable.bofang);
			durationView.setText(null);
		}
	}

	/**
	 * Releases the player and nulls the field, so the next play creates a new MediaPlayer, and the
	 * tick handler sees null and stops counting.
	 */
	private void stopPlay() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
		}
		mPlayer = null;
		updatePlaying();
	}

	/**
	 * Acts as a toggle: a tap while playing stops playback. Otherwise the local recording wins
	 * over the stored URL. The spinner shows only when the cache misses; the async load then
	 * replies with WHAT_LOADED_SOUND, whose obj is read as an AsyncResult holding the bytes.
	 */
	private void play() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			stopPlay();
		} else {
			if (mSampleFile != null) {
				play(mSampleFile);
			} else {
				byte[] sound = Cache.load(mUrl);
				updateProgress(sound == null);
				if (sound != null) {
					play(sound);
				} else {
					Cache.load(mUrl, handler.obtainMessage(WHAT_LOADED_SOUND));
				}
			}
		}
	}

	/**
	 * Duration is in milliseconds and the countdown starts in whole seconds: 7500 ms gives 7. If
	 * the sound fails to start, the player is released.
	 */
	private void play(File file) {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		if (Utils.playSound(mPlayer, file, this)) {
			handler.obtainMessage(WHAT_UPDATE_DURATION,
					mPlayer.getDuration() / 1000).sendToTarget();
		} else {
			stopPlay();
		}
		updatePlaying();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both the recorder and the player are released, and a showing progress dialog is
		// dismissed, before the activity goes away.
		stop();
		stopPlay();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_btn:
			finish(false);
			break;
		case R.id.send_record_btn:
			setResult(Uri.fromFile(mSampleFile));
			break;
		case R.id.rerecord_btn:
			stopPlay();
			updateMode(true);
			break;
		case R.id.play_btn:
			play();
			break;
		}
	}

	private void record() {
		try {
			// The temp file goes in the app cache directory with a time-based name; without it
			// recording cannot start.
			mSampleFile = File.createTempFile(
					String.valueOf(System.currentTimeMillis()), "amr",
					getCacheDir());
		} catch (IOException e) {
			mSampleFile = null;
			Utils.toast(this, R.string.error_msg_unknown, Toast.LENGTH_SHORT);
			return;
		}

		mRecorder = new MediaRecorder();
		try {
			mRecorder.setMaxFileSize(MAX_SOUND_SIZE);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			recordingView.setImageResource(R.anim.progress_recording_anim);
			recordingView.setVisibility(View.INVISIBLE);
			recordingView.setVisibility(View.VISIBLE);
			recordView.setImageResource(R.drawable.n_songkaijieshu);
		} catch (Exception e) {
			stop();
			delete();
			Utils.toast(this, R.string.toast_record_error, Toast.LENGTH_SHORT);
		}
	}

	private void delete() {
		if (mSampleFile != null) {
			mSampleFile.delete();
			mSampleFile = null;
		}
	}

	private void stop() {
		recordingView.setImageResource(R.drawable.luyinbiao);
		recordView.setImageResource(R.drawable.n_anzhushuohua);
		if (mRecorder != null) {
			// MediaRecorder.stop throws when no valid audio was captured; that is ignored here so
			// reset and release still run.
			try {
				mRecorder.stop();
			} catch (Exception e) {
			}
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	public void onBackPressed() {

	}

	/**
	 * Returning true consumes ACTION_DOWN, which is needed for the later ACTION_UP or
	 * ACTION_CANCEL to arrive at this view.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			record();
			break;
		case MotionEvent.ACTION_UP:
			if (save()) {
				updateMode(false);
			} else {
				delete();
				Utils.toast(this, R.string.toast_record_error,
						Toast.LENGTH_SHORT);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stop();
			delete();
			break;
		}
		return true;
	}

	/**
	 * Stops the recorder first, so the file length read here is final before it is compared with
	 * the minimum.
	 */
	private boolean save() {
		stop();
		return mSampleFile != null && mSampleFile.length() > MIN_SOUND_SIZE;
	}

	/**
	 * The progress dialog is created once and reused. The upload replies with WHAT_UPLOADED_SOUND,
	 * which closes the screen.
	 */
	private void setResult(Uri uri) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.show();
		LianaiApp.getInstance().uploadSound(uri,
				handler.obtainMessage(WHAT_UPLOADED_SOUND));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		updatePlaying();
	}

}
