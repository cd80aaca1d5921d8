/*
 * Browses the app's private MYFILES folder as a list and previews photos, videos and audio
 * recordings beside it. It can also empty or delete folders and delete files. The inner adapter
 * holds the current folder, its listing and a stack of folders shown before. Clicking a folder
 * pushes onto that stack, and the back key and the "up" menu entry pop it; after each move the
 * options menu is prepared again, so "up" is enabled only while the stack holds a folder. Clicking
 * a file calls setPreview, which chooses the preview by file suffix. A .3gp file becomes the
 * recording that the play, pause and stop buttons control, and the four *Playing methods keep its
 * MediaPlayer and the elapsed-time clock in step.
 */
package de.quabetix.wissensapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.MyFilesFileFolderView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.FileUtils;

public class MyFilesActivity extends WissensActivity {
	
	
	/**
	 * Formats modification times as day, short month name, year and 24-hour time, both in list
	 * rows and in the photo info.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MMM yyyy HH:mm:ss");
	
	/**
	 * Milliseconds per hour, minute and second, used to split the elapsed playing time into clock
	 * fields.
	 */
	private static final long HOURS = 3600000;
	private static final long MINUTES = 60000;
	private static final long SECONDS = 1000;
	
	
	private MyFilesFoldersAdapter adapter;
	
	private ListView folders = null;
	
	private TextView elapsedTime;
	private Button playBtn;
	private Button pauseBtn;
	private Button stopBtn;
	
	private Handler clockHandler;
	
	/**
	 * Set only when a photo is shown, so testPreview clears the preview only when that photo has
	 * gone.
	 */
	private File lastPreviewFile = null;
	/**
	 * The recording picked last by clicking a .3gp file; startPlaying plays this file.
	 */
	private File lastAudioFile = null;
	
	/**
	 * Wall-clock time at which the clock last started or resumed.
	 */
	private long clockStarted = 0;
	/**
	 * Running time gathered in the segments before earlier pauses; the runnable adds it to the
	 * current segment.
	 */
	private long clockPauseElapsed = 0;
	
	private Runnable clockRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Example: 3723456 ms elapsed gives 1 hour, leaving 123456; then 2 minutes, leaving
			// 3456; then 3 seconds and 456 ms, shown as "01:02:03.456".
			long delta = System.currentTimeMillis()-clockStarted+clockPauseElapsed;
			int hours = (int) (delta/HOURS);
			delta-=(hours*HOURS);
			int minutes = (int) (delta/MINUTES);
			delta-=(minutes*MINUTES);
			int seconds = (int) (delta/SECONDS);
			delta-=(seconds*SECONDS);
			int milliseconds = (int) delta;
			elapsedTime.setText(String.format("%02d:%02d:%02d.%03d",hours,minutes,seconds,milliseconds));
			// Posting itself again makes the clock tick every 100 ms until removeCallbacks in
			// stopClock or pauseClock ends the loop.
			clockHandler.postDelayed(this, 100);
		}
	};
	
	private MediaPlayer player = null;
	
	/**
	 * True while audio is playing and false after a pause or stop; the pause button's handler
	 * reads it to choose between pausing and resuming.
	 */
	private boolean playingAudioFile = false;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfiles);
		
		findDrawer();
		
		setTitleAndSubtitle("SAF-Mobil", "Eigene Dateien");
		
		folders = (ListView) findViewById(R.id.myfiles_folders);
		folders.setEmptyView(findViewById(R.id.myfiles_folders_empty));
		
		// Start folder of the browser; the home menu entry returns to the same path.
		File root = new File(getFilesDir(),"MYFILES");
		adapter = new MyFilesFoldersAdapter(root);
		folders.setAdapter(adapter);
		
		playBtn = (Button) findViewById(R.id.btn_play);
		playBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPlaying();
			}
		});
		
		pauseBtn = (Button) findViewById(R.id.btn_pause);
		pauseBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The one button toggles: while audio plays it pauses, otherwise it resumes the
				// paused player.
				if(!playingAudioFile) resumePlaying();
				else pausePlaying();
			}
		});
		pauseBtn.setEnabled(false);
		
		stopBtn = (Button) findViewById(R.id.btn_stop);
		stopBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopPlaying();
			}
		});
		stopBtn.setEnabled(false);
		
		// Needed after the two setEnabled(false) calls so that pause and stop look disabled from
		// the start.
		dimPlayerButtons();
		
		
		elapsedTime = (TextView) findViewById(R.id.time_elapsed);
		
		// Created on the main thread, so the clock runnable runs there and may update the
		// elapsed-time view.
		clockHandler = new Handler();
	}
	
	/**
	 * A recording still playing is stopped with its clock when the screen goes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPlaying();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.myfiles, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId())
        {
            case R.id.action_gohome:
                // History is off here so nothing is pushed, and the history is then cleared, which
                // leaves "up" disabled at the root.
                adapter.setRoot(new File(getFilesDir(),"MYFILES"), false);
                adapter.clearHistory();
                Toolkit.invalidateOptionsMenu(this);
                break;
            case R.id.action_goup:
                // Does nothing when the stack is empty; the menu is still re-prepared.
                adapter.goBackInHistory();
                Toolkit.invalidateOptionsMenu(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_goup);
        // "Up" is usable only while there is a folder to return to.
        item.setEnabled(adapter.hasHistory());

        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean result = true;
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        // Back climbs the folder history first and closes the screen only when the history is
	        // empty.
	        if(!adapter.goBackInHistory())
	        {
	            finish();
	        }
	        else
	        {
	            Toolkit.invalidateOptionsMenu(this);
	        }
	    }
	    else
	    {
	        result = super.onKeyUp(keyCode, event);
	    }
	    return result;
	}

	
	/**
	 * Clears the pause sum so that each new playback counts from zero.
	 */
	private void startClock() {
		clockStarted = System.currentTimeMillis();
		clockPauseElapsed=0;
		clockHandler.post(clockRunnable);
	}
	
	/**
	 * Also shows zero at once, since the runnable that would redraw the time is no longer posted.
	 */
	private void stopClock() {
		clockHandler.removeCallbacks(clockRunnable);
		clockPauseElapsed=0;
		elapsedTime.setText("00:00:00.000");
	}
	
	/**
	 * Adds the segment that just ended to the sum; example: a pause after 5000 ms of play stores
	 * 5000, and 2000 ms after resuming the clock shows 7000 ms.
	 */
	private void pauseClock() {
		clockHandler.removeCallbacks(clockRunnable);
		clockPauseElapsed += System.currentTimeMillis()-clockStarted;
	}
	
	/**
	 * Keeps clockPauseElapsed and begins a new segment at the current time.
	 */
	private void resumeClock() {
		clockStarted = System.currentTimeMillis();
		clockHandler.post(clockRunnable);
	}
	
	/**
	 * Builds a fresh MediaPlayer for lastAudioFile on each start. prepare() runs synchronously, so
	 * start() follows right after it. The buttons switch before any I/O, and a failure puts them
	 * back through stopPlaying.
	 */
	private void startPlaying() {
		playBtn.setEnabled(false);
		pauseBtn.setEnabled(true);
		stopBtn.setEnabled(true);
		dimPlayerButtons();
		
		player = new MediaPlayer();
		try {
			player.setDataSource(lastAudioFile.getAbsolutePath());
			player.prepare();
			// When the recording ends by itself, the player is released and the buttons and clock
			// reset, the same as pressing stop.
			player.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			player.start();
		} catch(IOException e) {
			e.printStackTrace();
			// Nothing plays, so neither the clock nor a later stop may act as if it did.
			Toast.makeText(this, "Die Aufnahme kann nicht abgespielt werden", Toast.LENGTH_LONG).show();
			player.release();
			player = null;
			stopPlaying();
			return;
		}
		// The clock and the playing flag are set only after the player has really started.
		elapsedTime.setText("00:00:00.000");
		startClock();
		playingAudioFile = true;
	}
	
	/**
	 * Also called from onDestroy, on completion and after a failed start, so it must work with no
	 * player; the null check covers that.
	 */
	private void stopPlaying() {
		playBtn.setEnabled(true);
		pauseBtn.setEnabled(false);
		stopBtn.setEnabled(false);
		dimPlayerButtons();
		
		// stop() comes before release() so that the playing state ends before the player's
		// resources are freed.
		if(player!=null) {
			player.stop();
			player.release();
		}
		player = null;

		stopClock();
		playingAudioFile = false;
	}
	
	/**
	 * Holds the player at its current position and freezes the clock; setting the flag false makes
	 * the next pause-button press resume.
	 */
	private void pausePlaying() {
		playBtn.setEnabled(true);
		playBtn.setEnabled(false);
		stopBtn.setEnabled(true);
		dimPlayerButtons();
		
		if(player!=null)
			player.pause();
		
		pauseClock();
		playingAudioFile = false;
	}
	
	/**
	 * Continues the same player from where it paused and starts a new clock segment on top of the
	 * time already gathered.
	 */
	private void resumePlaying() {
		playBtn.setEnabled(false);
		pauseBtn.setEnabled(true);
		stopBtn.setEnabled(true);
		dimPlayerButtons();
		
		if(player!=null)
			player.start();
		
		resumeClock();
		playingAudioFile = true;
	}
	
	/**
	 * Gives enabled buttons full opacity and disabled ones half; every change to the enabled
	 * states has to be followed by this call.
	 */
	private void dimPlayerButtons() {
		playBtn.setAlpha(playBtn.isEnabled() ? 1 : 0.5F);
		pauseBtn.setAlpha(pauseBtn.isEnabled() ? 1 : 0.5F);
		stopBtn.setAlpha(stopBtn.isEnabled() ? 1 : 0.5F);
	}
	

	/**
	 * Chooses the preview by suffix: ".jpg" shows the image with its info, ".video" shows a video
	 * view with controls, and ".3gp" shows the audio player. Any other suffix leaves the preview
	 * as it was. Each branch hides the other preview panes so that only one shows.
	 */
	protected void setPreview(final File file) {
		String name = file.getName();
		if(name.endsWith(".jpg"))
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Besides the bitmap, decodeFile fills options.outWidth and outHeight, which are read
			// below for the size line.
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// Null for a file that is no decodable picture, e.g. a truncated one.
			if(bmp == null)
			{
				Toast.makeText(this, "Das Photo '" + name + "' kann nicht angezeigt werden", Toast.LENGTH_LONG).show();
				clearPreview();
				return;
			}
			Bitmap.Config bmpConfig = bmp.getConfig();
			
			ImageView preview = (ImageView) findViewById(R.id.myfiles_preview_image);
			preview.setImageBitmap(bmp);
			
			TextView previewTitle = (TextView) findViewById(R.id.myfiles_preview_info_title);
			// The suffix is known to be ".jpg", so a dot always exists; "Holiday.jpg" becomes
			// "Holiday".
			previewTitle.setText(name.substring(0, name.lastIndexOf('.')));
			
			TextView previewDims = (TextView) findViewById(R.id.myfiles_preview_info_dims);
			previewDims.setText(options.outWidth+"x"+options.outHeight+" Pixel "+Toolkit.getBitmapDepth(bmpConfig));
			
			TextView previewDate = (TextView) findViewById(R.id.myfiles_preview_info_date);
			previewDate.setText(dateTimeFormat.format(file.lastModified()));
			
			findViewById(R.id.myfiles_preview_hint).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_video).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_audio).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_image).setVisibility(View.VISIBLE);
			findViewById(R.id.myfiles_preview_info).setVisibility(View.VISIBLE);
			
			// Remembered so that a later refresh can tell whether this photo was deleted.
			lastPreviewFile = file;
		}
		else if(name.endsWith(".video"))
		{
			// The controller is created again on each video selection and anchored to the video
			// view.
			final VideoView vv = (VideoView) findViewById(R.id.myfiles_preview_video);
			final MediaController mc = new MediaController(this);
			mc.setAnchorView(vv);
			vv.setVideoPath(file.getAbsolutePath());
			vv.setMediaController(mc);
			
			findViewById(R.id.myfiles_preview_hint).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_image).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_info).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_audio).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_video).setVisibility(View.VISIBLE);
			
			// Shows the playback controls, anchored to the video view, once the video is ready;
			// before that the controller has no player to ask.
			vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mc.show();
				}
			});
		}
		else if(name.endsWith(".3gp"))
		{
			// Only selects the recording; playback waits for the play button.
			lastAudioFile = file;
			
			elapsedTime.setText("00:00:00.000");
			
			findViewById(R.id.myfiles_preview_hint).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_image).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_info).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_video).setVisibility(View.INVISIBLE);
			findViewById(R.id.myfiles_preview_audio).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Drops the shown bitmap and brings back the hint pane, with every preview pane hidden.
	 */
	protected void clearPreview() {
		ImageView preview = (ImageView) findViewById(R.id.myfiles_preview_image);
		preview.setImageBitmap(null);
		
		findViewById(R.id.myfiles_preview_hint).setVisibility(View.VISIBLE);
		findViewById(R.id.myfiles_preview_image).setVisibility(View.INVISIBLE);
		findViewById(R.id.myfiles_preview_info).setVisibility(View.INVISIBLE);
		findViewById(R.id.myfiles_preview_video).setVisibility(View.INVISIBLE);
		findViewById(R.id.myfiles_preview_audio).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Used after a refresh: the preview stays unless the photo it shows no longer exists.
	 */
	protected void testPreview() {
		if(lastPreviewFile!=null)
		{
			if(!lastPreviewFile.exists())
			{
				clearPreview();
			}
		}
	}

	
	
	
	/**
	 * Lists the contents of one folder, keeps the navigation history and builds the rows with
	 * their click and long-click actions.
	 */
	private class MyFilesFoldersAdapter extends BaseAdapter {
		
		protected File root = null;
		private List<File> files = null;
		/**
		 * Folders left by clicking into a subfolder, most recent on top.
		 */
		private Stack<File> history = new Stack<File>();

		/**
		 * Caches a row's child views in the row's tag so that reused rows skip findViewById.
		 */
		private class ViewHolder {
            protected ImageView icon;
            protected TextView title;
            protected TextView items;
            protected TextView time;
        }
		
        private int background;
        private int backgroundAlt;
		
		/**
		 * setRoot calls clearPreview, which looks up views, so the adapter has to be built after
		 * setContentView, as onCreate does.
		 */
		public MyFilesFoldersAdapter(File root) {
			setRoot(root, false);
			this.background = getResources().getColor(R.color.mola_myfiles_folder_background);
	        this.backgroundAlt = getResources().getColor(R.color.mola_myfiles_folder_background_alt);
		}
		
		public void setRoot(File root, boolean history) {
			setRoot(root, history, false);
		}
		
		/**
		 * With preview false (navigation), any preview is cleared; with preview true (refresh), it
		 * is kept unless the shown photo was deleted.
		 */
		public void setRoot(File root, boolean history, boolean preview) {
			if(history)
			{
				// Saves the folder being left so that goBackInHistory can return to it.
				this.history.push(this.root);
			}
			this.root = root;
			// The listing is read once here; later changes on disk appear only after setRoot or
			// refresh runs again.
			files = new ArrayList<File>(Arrays.asList(root.listFiles()));
			
			if(!preview)
			{
				clearPreview();
			}
			else
			{
				testPreview();
			}
				
			notifyDataSetChanged();
		}
		
		public boolean hasHistory() {
			return !history.isEmpty();
		}
		
		public boolean goBackInHistory() {
	        boolean result = false;
	        if (!history.isEmpty()) {
	            result = true;
	            setRoot(history.pop(), false);
	            // Checked positions belonged to the previous listing, so they are reset.
	            folders.clearChoices();
	        }
	        return result;
	    }
		
		public void clearHistory() {
	        history.clear();
	    }
		
		public void refresh() {
			// load last root again, but this time, notify about file deletion
			setRoot(root, false, true);
		}

		@Override
		public int getCount() {
			// Zero rows until a root has been set.
			return root == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return root == null ? null : files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return Long.MIN_VALUE;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final File file = files.get(position);
			MyFilesFileFolderView ffv;
	        final ViewHolder holder;
	        // A new row is inflated only when the list has none to reuse; otherwise the holder
	        // comes from the reused row's tag.
	        if (convertView == null) {
	            ffv = (MyFilesFileFolderView) getLayoutInflater().inflate(R.layout.widget_filefolder, null);
	            holder = new ViewHolder();
	            holder.icon = (ImageView) ffv.findViewById(R.id.filefolder_icon);
	            holder.title = (TextView) ffv.findViewById(R.id.filefolder_title);
	            holder.items = (TextView) ffv.findViewById(R.id.filefolder_items);
	            holder.time = (TextView) ffv.findViewById(R.id.filefolder_time);
	            ffv.setTag(holder);
	        } else {
	            ffv = (MyFilesFileFolderView) convertView;
	            holder = (ViewHolder) ffv.getTag();
	        }
	        
	        boolean isDirectory = file.isDirectory();
			String name = file.getName();
			// The four fixed folders get their own icon and a German title in place of their file
			// name; other entries get a plain folder or file icon.
			if(isDirectory && name.equals("FOLDER_AUDIO"))
			{
				holder.icon.setImageResource(R.drawable.ic_record_audio);
				holder.title.setText("Audio-Aufnahmen");
			}
			else if(isDirectory && name.equals("FOLDER_NOTES"))
			{
				holder.icon.setImageResource(R.drawable.ic_notes);
				holder.title.setText("Notizen");
			}
			else if(isDirectory && name.equals("FOLDER_PHOTO"))
			{
				holder.icon.setImageResource(R.drawable.ic_take_photo);
				holder.title.setText("Photos");
			}
			else if(isDirectory && name.equals("FOLDER_VIDEO"))
			{
				holder.icon.setImageResource(R.drawable.ic_record_video);
				holder.title.setText("Video-Aufnahmen");
			}
			else
			{
				holder.icon.setImageResource(isDirectory ? R.drawable.ic_myfiles_folder : R.drawable.ic_myfiles_file);
				holder.title.setText(name);
			}
			if(isDirectory)
			{
				// Counts direct entries only, including subfolders, without descending into them.
				holder.items.setText(file.list().length+" Element(e)");
			}
			else
			{
				holder.items.setText(Toolkit.readableFileSize(file.length()));
			}
			holder.time.setText(dateTimeFormat.format(file.lastModified()));
	        
	        if(isDirectory)
	        {
	        	// single click switches to the folder
		        ffv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opening a folder records the current one in the history, resets
						// selections and re-prepares the menu so that "up" becomes enabled.
						setRoot(file, true);
						folders.clearChoices();
						Toolkit.invalidateOptionsMenu(MyFilesActivity.this);
					}
					
				});
		        
		        // long click shows options
		        final MyFilesFileFolderView view = ffv;
		        ffv.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Marks the row both on the view and in the ListView, so that the mark
						// survives row reuse.
						view.setChecked(true);
						folders.setItemChecked(position, true);
						
						final PopupWindow popup = new PopupWindow(MyFilesActivity.this);
						ViewGroup view = (ViewGroup) LayoutInflater.from(MyFilesActivity.this).inflate(R.layout.quickaction_myfiles_folder, null);
						view.findViewById(R.id.quick_edit).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								popup.dismiss();
							}
						});
						view.findViewById(R.id.quick_empty).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The confirmation dialog uses the same German title as the row
								// for the four fixed folders.
								popup.dismiss();
								String name = file.getName();
								if(name.equals("FOLDER_AUDIO"))
									name="Audio-Aufnahmen";
								else if(name.equals("FOLDER_NOTES"))
									name="Notizen";
								else if(name.equals("FOLDER_PHOTO"))
									name="Photos";
								else if(name.equals("FOLDER_VIDEO"))
									name="Video-Aufnahmen";
								
								AlertDialog.Builder builder = new AlertDialog.Builder(MyFilesActivity.this);
								builder.setTitle("Löschen bestätigen");
								builder.setMessage("Wollen Sie den Inhalt des Ordners '"+name+"' wirklich löschen?");
								builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Deletes everything inside the folder but keeps the
											// folder itself; on an IOException part of the content
											// may already be gone.
											FileUtils.cleanDirectory(file);
										} catch(IOException e) {
											e.printStackTrace();
											Toast.makeText(MyFilesActivity.this, "Der Ordner konnte nicht ganz geleert werden", Toast.LENGTH_LONG).show();
										}
										// Counts and contents shown follow what is left.
										refresh();
									}
								});
								builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.show();
							}
						});
						view.findViewById(R.id.quick_delete).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								popup.dismiss();
								
								String name = file.getName();
								// The four fixed folders can be emptied but never deleted.
								if(name.equals("FOLDER_AUDIO") || name.equals("FOLDER_NOTES") || name.equals("FOLDER_PHOTO") || name.equals("FOLDER_VIDEO"))
								{
									Toast.makeText(MyFilesActivity.this, "Sie können diesen Ordner nicht löschen!", Toast.LENGTH_LONG).show();
									return;
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(MyFilesActivity.this);
								builder.setTitle("Löschen bestätigen");
								builder.setMessage("Wollen Sie den Ordner '"+name+"' wirklich löschen?");
								builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Removes the folder together with its whole content.
											FileUtils.deleteDirectory(file);
										} catch(IOException e) {
											e.printStackTrace();
										}
										// The deleted folder leaves the list.
										refresh();
									}
								});
								builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.show();
							}
						});
						
						popup.setContentView(view);
						// The folder menu takes 80% of the row width and is centred over the row;
						// being focusable lets it take touches and close when touched outside.
						popup.setWidth((int) (v.getWidth()*0.8));
						popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						popup.setFocusable(true);
						popup.showAtLocation(v, Gravity.CENTER, 0, 0);
						
						return true;
					}
				});
	        }
	        else
	        {
	        	// single click shows the file preview
	        	final MyFilesFileFolderView view = ffv;
		        ffv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setPreview(file);
						view.setChecked(true);
						folders.setItemChecked(position, true);
					}
					
				});
	        	
	        	// long click shows options
	        	ffv.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final PopupWindow popup = new PopupWindow(MyFilesActivity.this);
						ViewGroup view = (ViewGroup) LayoutInflater.from(MyFilesActivity.this).inflate(R.layout.quickaction_myfiles_file, null);
						view.findViewById(R.id.quick_delete).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								popup.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(MyFilesActivity.this);
								builder.setTitle("Löschen bestätigen");
								builder.setMessage("Wollen Sie die Datei '"+file.getName()+"' wirklich löschen?");
								builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Refreshing after the delete also clears the preview
										// through testPreview if this file was the photo on show.
										file.delete();
										refresh();
									}
								});
								builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.show();
							}
						});
						
						popup.setContentView(view);
						// The file menu only offers deleting and is narrower, at 60% of the row
						// width.
						popup.setWidth((int) (v.getWidth()*0.6));
						popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						popup.setFocusable(true);
						popup.showAtLocation(v, Gravity.CENTER, 0, 0);
						
						return true;
					}
				});
	        }
	        
	        // A reused row may still carry the mark of another position, so its state is taken
	        // from the ListView's record for this position.
	        ffv.setChecked(folders.isItemChecked(position));
	        
	        return ffv;
		}
	}

}
