/*
 * Plays a brick's video file in a SurfaceView with an on-screen MediaController. The brick object
 * or its id comes from intent extras. When the surface is created, prepare() builds a MediaPlayer
 * on a stream of the brick's file, prepares it on the calling thread and seeks to the kept
 * position. The activity itself is the controller's MediaPlayerControl, so play, pause and seek
 * reach the player through it, and currentPos carries the position across pause, instance-state
 * save and restore. Video-size callbacks and configuration changes resize the surface to fit the
 * container while keeping the video's aspect ratio.
 */
package de.quabetix.wissensapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.saf.R;

import java.io.FileInputStream;
import java.io.IOException;

public class VideoBrickActivity extends WissensActivity 
	implements 
		SurfaceHolder.Callback,
		OnCompletionListener,
		OnErrorListener,
		OnInfoListener,
		OnVideoSizeChangedListener,
		OnPreparedListener,
		MediaPlayerControl
{

	private static final String TAG = VideoBrickActivity.class.getSimpleName();
	
	public final static String EXTRA_BRICK = "Brick";
	public final static String EXTRA_BRICK_ID = "Brick.Id";
	
	/**
	 * Bundle key for the playback position in milliseconds.
	 */
	private static final String EXTRA_CURRENT_POS = "Playback.CurrentPos";
	
	/**
	 * -1 means no id was passed; prepare() only uses ids above zero.
	 */
	private long brickId = -1L;
	private Brick brick = null;
	private boolean playing = false;
	private FileInputStream stream = null;
	/**
	 * Set by onPrepared. cleanup() clears it together with the size fields before each new player
	 * is built.
	 */
	private boolean readyToBePlayed = false;
	private boolean sizeKnown = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private FrameLayout container;
	private SurfaceView surface;
	private SurfaceHolder holder;
	private MediaPlayer player;
	private MediaController controller;
	private int currentPos = 0;
	private int currentOrientation;
	
	public VideoBrickActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			// The surface does not exist yet here, so the position is only stored; prepare() seeks
			// to it later.
			currentPos = savedInstanceState.getInt(EXTRA_CURRENT_POS);
		}
		
		if(getIntent().hasExtra(EXTRA_BRICK_ID)) {
			brickId = getIntent().getLongExtra(EXTRA_BRICK_ID, -1);
			Log.d(TAG, "Found Brick.Id: " + brickId);
		}
		// When both extras are present, the Brick object takes precedence in prepare() and in the
		// title.
		if(getIntent().hasExtra(EXTRA_BRICK)) {
			brick = (Brick) getIntent().getSerializableExtra(EXTRA_BRICK);
			Log.d(TAG, "Found Brick with Id: " + brick.id);
		}
		setContentView(R.layout.activity_video_brick);
		
		findDrawer();
		
		container = (FrameLayout) findViewById(R.id.video_view_container);
		
		surface = (SurfaceView) findViewById(R.id.video_view);
		surface.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The controller is only created in prepare(), so a touch before that lands in the
				// catch. Returning false leaves the touch unconsumed.
				try {
					if(controller.isShowing()) {
						controller.hide();
					} else {
						controller.show();
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception in SurfaceView.onTouch(): " + e.getMessage());
				}
				return false;
			}
		});
		holder = surface.getHolder();
		// The player's life follows the surface: every surfaceCreated builds a new one.
		holder.addCallback(this);
		
		if(brick != null) {
			setTitleAndSubtitle(null, brick.title);
		} else {
			setTitleAndSubtitle(null, "Video #" + brickId);
		}
		
		currentOrientation = getResources().getConfiguration().orientation;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(stream != null)
			try {
				stream.close();
			} catch (Exception ex) {}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Size flags are reset first so that a size callback from the new player starts from a
		// clean state.
		cleanup();
		prepare();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { }

	private void prepare() {
		Uri uri = null;
		if(brickId > 0) {
			uri = Uri.parse(WissensApp.getFile(this, brickId).getAbsolutePath());
		}
		// Checked after the id, so the Brick's own id overrides any id extra.
		if(brick != null) {
			uri = Uri.parse(WissensApp.getFile(this, brick.id).getAbsolutePath());
		}
		// Without an id or a brick, no player or controller is created.
		if(uri != null) {
			try {
				player = new MediaPlayer();
				player.setOnCompletionListener(this);
				player.setOnVideoSizeChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnErrorListener(this);
				player.setOnInfoListener(this);
				
				controller = new MediaController(this);
				controller.setAnchorView(surface);
				
				try {
					// The Uri text is used as a plain file path. A missing or unreadable file is
					// reported like a damaged one.
					stream = new FileInputStream(uri.toString());
					player.setDataSource(stream.getFD());
				} catch (Exception ex) {
					Log.e(TAG, "Error in MediaPlayer.setDataSource(...)", ex);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					StringBuilder message = new StringBuilder();
					if(brick != null) {
						message.append("Der Baustein '" + brick.title + "' konnte nicht wiedergegeben werden.");
					} else {
						message.append("Der Basutein mit der ID " + brickId + " konnte nicht wiedergegeben werden.");
					}
					message.append("\n\nDie Datei scheint besch\u00e4digt zu sein. Bitte versuchen Sie den Baustein erneut herunterzuladen.");
					builder
						.setTitle("Fehler beim \u00d6ffnen")
						.setMessage(message.toString())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton("Schlie\u00dfen", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						}).setCancelable(false);
					builder.show();
					// The player created above stays without a data source; onPause or onDestroy
					// releases it.
					return;
				}
				
				player.setDisplay(holder);
				// Nothing here calls start, so playback begins only when the user presses play on
				// the controller, which calls start().
				player.prepare();
				
				if(currentPos > 0) {
					// Returns to the position kept by onPause, onSaveInstanceState or the saved
					// bundle.
					player.seekTo(currentPos);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	private void play(){
		player.start();
	}
	
	@Override
	public void start() {
		if(player != null) {
			// pause() and seekTo() keep currentPos up to date, so resuming continues where
			// playback stopped, e.g. pausing at 42000 ms stores 42000 and start() seeks back to
			// it.
			if(currentPos > 0) {
				player.seekTo(currentPos);
			}
			player.start();
		}
	}

	@Override
	public void pause() {
		if(player != null) {
			currentPos = player.getCurrentPosition();
			player.pause();
		}
	}

	@Override
	public int getDuration() {
		return (player == null) ? 0 : player.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return (player != null) ? player.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		currentPos = pos;
		if(player != null) {
			player.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		return (player != null) ? player.isPlaying() : false;
	}

	@Override
	public int getBufferPercentage() {
		// The file is local, so no buffering progress is reported.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero dimension leaves the size unknown and skips resize(), which divides by
		// videoHeight.
		if (width == 0 || height == 0) {
			sizeKnown = false;
		} else {
			videoWidth = width;
			videoHeight = height;
			resize();
			sizeKnown = true;
			
			if(readyToBePlayed && sizeKnown) {
				// Posted through handler so the controller is shown after this callback returns
				// rather than inside it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						controller.setEnabled(true);
						controller.show();
					}
				});
			}
		}
	}
	
	/**
	 * Fits the video into the container less 12 px on each axis, keeping the video's aspect ratio
	 * and never exceeding the size implied by the fitted side. For a 1292x732 container (1280x720
	 * after the margin): a 1920x800 video takes the width branch and becomes 1280x533, while a
	 * 640x480 video takes the height branch and becomes 960x720.
	 */
	private void resize() {
		float videoRatio = (float) videoWidth / videoHeight;
		int w = container.getWidth();
		int h = container.getHeight();
		w -= 12;
		h -= 12;
		float containerRatio = (float) w / h;
		
		Log.d(TAG, "videoRatio containerRatio " + videoRatio + " " + containerRatio);
		
		if (videoRatio > containerRatio) {
			// max out video surface width within the parent layout
			h = (int) (w / containerRatio);
			float resizeRatio = (float) w / videoWidth;
			int normalHeight = (int) (videoHeight * resizeRatio);
			if(h > normalHeight) {
				h = normalHeight;
			}
		} else { // otherwise max out height
			w = (int) (h * videoRatio);
			float resizeRatio = (float) h / videoHeight;
			int normalWidth = (int) (videoWidth * resizeRatio);
			if(w > normalWidth) {
				w = normalWidth;
			}
		}
		
		LayoutParams videoViewParams = surface.getLayoutParams();
		videoViewParams.width = w;
		videoViewParams.height = h;
		surface.setLayoutParams(videoViewParams);
		// Keeps the surface buffer the same size as the resized view.
		holder.setFixedSize(w, h);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false marks the error as unhandled, so the player goes on to call
		// onCompletion, which does nothing here.
		return false;
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		readyToBePlayed = true;

		// Connects the controller to this activity's MediaPlayerControl methods only once the
		// player is ready.
		controller.setMediaPlayer(this);
		controller.setAnchorView(surface);
		handler.post(new Runnable() {
			public void run() {
				controller.setEnabled(true);
				if(!controller.isShowing()) {
					controller.show();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The player is released on every pause, after its position is kept. A new one is built
		// only when the surface is created again, and prepare() seeks back to that position.
		if(player != null) {
			currentPos = player.getCurrentPosition();
		}
		release();
		cleanup();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
		cleanup();
		if(stream != null)
			try {
				stream.close();
			} catch (Exception ex) {}
	}
	
	private void release() {
		// Setting the field to null makes the MediaPlayerControl methods fall back to their
		// defaults after release.
		if(player != null) {
			player.release();
			player = null;
		}
	}
	
	private void cleanup() {
		// currentPos is not reset here, so the playback position survives a surface rebuild.
		videoWidth = 0;
		videoHeight = 0;
		readyToBePlayed = false;
		sizeKnown = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without a player, as after onPause, the position kept there is written.
		if(player != null) {
			// A live player's position is fresher than the stored one.
			currentPos = player.getCurrentPosition();
		}
		outState.putInt(EXTRA_CURRENT_POS, currentPos);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Also applies the restored position at once if a player already exists.
		currentPos = savedInstanceState.getInt(EXTRA_CURRENT_POS);
		if(player != null) {
			player.seekTo(currentPos);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// resize() reads the container's current width and height, so it runs 100 ms later instead
		// of immediately. Until the video size is known there is nothing to fit.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(sizeKnown) {
					resize();
				}
			}
		}, 100);
	}
	
}
