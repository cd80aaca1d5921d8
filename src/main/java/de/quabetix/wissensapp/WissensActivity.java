/*
 * Base screen for the app's activities. onCreate sets up the shared app object, the default
 * preferences and a Handler. findDrawer builds the left navigation drawer with its toggle, version
 * text and sync date, and wires the drawer buttons to the open* methods, which start other screens
 * and close the drawer. Capture runs in two steps: openCamera, openVideoRecorder or
 * openAudioRecorder start a recording, then onActivityResult asks for a title and copies the
 * recording into a per-type folder under the app's private MYFILES directory. The photo path keeps
 * its target file in lastCameraFile between the two steps and across re-creation of the screen.
 */
package de.quabetix.wissensapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.quabetix.wissensapp.data.Database;
import de.quabetix.wissensapp.saf.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Abstract, so only subclasses run; their layout must contain the views findDrawer looks up by id.
 */
public abstract class WissensActivity extends ActionBarActivity
{

	/**
	 * Private folder under getFilesDir() for captured media. Each type gets a subfolder named by
	 * the FOLDER_* key string, for example filesDir/MYFILES/FOLDER_PHOTO, not by the *_NAME text,
	 * which this class does not read.
	 */
	protected final static String DIR_MYFILES = "MYFILES";
	protected final static String FOLDER_AUDIO_NAME = "Audio-Aufnahmen";
	protected final static String FOLDER_AUDIO = "FOLDER_AUDIO";
	protected final static String FOLDER_VIDEO_NAME = "Video-Aufnahmen";
	protected final static String FOLDER_VIDEO = "FOLDER_VIDEO";
	protected final static String FOLDER_PHOTO_NAME = "Photos";
	protected final static String FOLDER_PHOTO = "FOLDER_PHOTO";
	protected final static String FOLDER_NOTES_NAME = "Notizen";
	protected final static String FOLDER_NOTES = "FOLDER_NOTES";

	/**
	 * Each request code is a distinct single bit (1, 2, 4 … 0x1000). onActivityResult compares
	 * them with ==, so only their distinctness matters here, and it handles only AUDIO, VIDEO and
	 * PHOTO itself.
	 */
	protected final static int REQUEST_CODE_SETTINGS = 1;
	protected final static int REQUEST_CODE_STORAGE = 2;
	protected final static int REQUEST_CODE_SCANNER = 4;
	protected final static int REQUEST_CODE_PORTFOLIO = 8;
	protected final static int REQUEST_CODE_NEWS = 0x0010;
	protected final static int REQUEST_CODE_NOTES = 0x0020;
	protected final static int REQUEST_CODE_MYFILES = 0x0040;
	protected final static int REQUEST_CODE_HELP = 0x0080;
	protected final static int REQUEST_CODE_AUDIO = 0x0400;
	protected final static int REQUEST_CODE_VIDEO = 0x0800;
	protected final static int REQUEST_CODE_PHOTO = 0x1000;

	protected WissensApp app;
	protected SharedPreferences preferences;

	/**
	 * Created in onCreate on the main thread, so work posted to it runs on the UI thread.
	 */
	protected Handler handler;

	/**
	 * Both stay null until findDrawer runs. refreshInfoInDrawer and the home button check drawer
	 * for null, but the open* methods call drawer.closeDrawer directly, so findDrawer must have
	 * run before any of them.
	 */
	protected DrawerLayout drawer = null;
	protected ActionBarDrawerToggle toggle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		handler = new Handler();
		// The cast requires the application object to be a WissensApp; otherwise it throws
		// ClassCastException.
		app = (WissensApp) this.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A screen rebuilt while the camera app was in front still knows the file it writes to.
		if (savedInstanceState != null)
		{
			lastCameraFile = (File) savedInstanceState.getSerializable(EXTRA_CAMERA_FILE);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Null is stored as well when no photo is pending, and onCreate then restores null.
		outState.putSerializable(EXTRA_CAMERA_FILE, lastCameraFile);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// A long press on Back finishes the screen at once; every other long press gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Set by openCamera() and read when the camera returns. The camera writes the full image to
	 * this file, so the photo result ignores the returned Intent. It is kept in the saved state.
	 */
	private File lastCameraFile;

	/**
	 * Bundle key under which lastCameraFile is saved and restored.
	 */
	private final static String EXTRA_CAMERA_FILE = "Camera.File";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every capture branch requires RESULT_OK. A cancelled capture falls through to the
		// superclass, so nothing is copied or deleted for it.
		if (requestCode == REQUEST_CODE_VIDEO && resultCode == RESULT_OK)
		{
			// Final so the dialog listeners, which run later, can read the Uri of the recording
			// returned by the video app.
			final Uri uri = data.getData();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_add_video, null));
			builder.setTitle("Video hinzufügen");
			builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancelling discards the recording by deleting it through the content
					// resolver.
					getContentResolver().delete(uri, null, null);
					dialog.cancel();
				}
			});
			builder.setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AlertDialog alertDialog = (AlertDialog) dialog;
					EditText editText = ((EditText) alertDialog.findViewById(R.id.video_title));

					// The typed title is used as the file name unchanged: "Lecture 1" gives
					// MYFILES/FOLDER_VIDEO/Lecture 1.video. A file that already has that name is
					// overwritten.
					String title = editText.getEditableText().toString();
					File dir = new File(new File(getFilesDir(), DIR_MYFILES), FOLDER_VIDEO);
					dir.mkdir();
					File toFile = new File(dir, title + ".video");
					try
					{
						// Commons IO opens the target, creating missing parent folders, and copies
						// the whole stream from the content resolver.
						FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), toFile);
						// The source is removed only after the copy succeeds. If the copy throws,
						// the recording stays where it is and the user is told.
						getContentResolver().delete(uri, null, null);
						Toast.makeText(WissensActivity.this, "Video '" + title + "' erfolgreich Ihren Eigenen Dateien hinzugefügt", Toast.LENGTH_LONG).show();
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						Toast.makeText(WissensActivity.this, "Video '" + title + "' konnte nicht gespeichert werden", Toast.LENGTH_LONG).show();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Toast.makeText(WissensActivity.this, "Video '" + title + "' konnte nicht gespeichert werden", Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK)
		{
			// The returned Intent is not read here; the image is already in lastCameraFile.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_add_photo, null));
			builder.setTitle("Photo hinzufügen");
			builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancelling removes the camera's temp image from the public Pictures folder.
					lastCameraFile.delete();
					dialog.cancel();
				}
			});
			builder.setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AlertDialog alertDialog = (AlertDialog) dialog;
					EditText editText = ((EditText) alertDialog.findViewById(R.id.photo_title));

					String title = editText.getEditableText().toString();
					File dir = new File(new File(getFilesDir(), DIR_MYFILES), FOLDER_PHOTO);
					// Only this last folder level is created; an existing folder is left as it is.
					dir.mkdir();
					File toFile = new File(dir, title + ".jpg");
					FileChannel in = null;
					FileChannel out = null;
					try
					{
						in = new FileInputStream(lastCameraFile).getChannel();
						out = new FileOutputStream(toFile).getChannel();
						// Asks for the whole camera file in one call, from position 0 for
						// in.size() bytes, into MYFILES/FOLDER_PHOTO/<title>.jpg.
						in.transferTo(0, in.size(), out);
						// The temp image is removed only after the transfer returns; if an
						// exception is thrown, it stays in place.
						lastCameraFile.delete();
						Toast.makeText(WissensActivity.this, "Photo '" + title + "' erfolgreich Ihren Eigenen Dateien hinzugefügt", Toast.LENGTH_LONG).show();
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						Toast.makeText(WissensActivity.this, "Photo '" + title + "' konnte nicht gespeichert werden", Toast.LENGTH_LONG).show();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Toast.makeText(WissensActivity.this, "Photo '" + title + "' konnte nicht gespeichert werden", Toast.LENGTH_LONG).show();
					}
					finally
					{
						// Closing in finally releases both channels on success and on failure; an
						// error while closing is ignored.
						try
						{
							if (in != null)
							{
								in.close();
							}
							if (out != null)
							{
								out.close();
							}
						}
						catch (IOException e)
						{
						}
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else if (requestCode == REQUEST_CODE_AUDIO && resultCode == RESULT_OK)
		{
			// Unlike the video branch, the confirm button reads this Uri as a plain file path via
			// getPath(), while cancel deletes it through the content resolver.
			final Uri uri = data.getData();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_add_audio, null));
			builder.setTitle("Audio hinzufügen");
			builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					getContentResolver().delete(uri, null, null);
					dialog.cancel();
				}
			});
			builder.setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AlertDialog alertDialog = (AlertDialog) dialog;
					EditText editText = ((EditText) alertDialog.findViewById(R.id.audio_title));

					String title = editText.getEditableText().toString();
					File dir = new File(new File(getFilesDir(), DIR_MYFILES), FOLDER_AUDIO);
					dir.mkdir();
					// For example, the title "Memo" gives MYFILES/FOLDER_AUDIO/Memo.3gp.
					File toFile = new File(dir, title + ".3gp");
					FileChannel in = null;
					FileChannel out = null;
					try
					{
						File fromFile = new File(uri.getPath());
						in = new FileInputStream(fromFile).getChannel();
						out = new FileOutputStream(toFile).getChannel();
						in.transferTo(0, in.size(), out);
						// The source recording is deleted only after the transfer returns without
						// an exception.
						fromFile.delete();
						Toast.makeText(WissensActivity.this,"Audio-Aufnahme '" + title + "' erfolgreich Ihren Eigenen Dateien hinzugefügt", Toast.LENGTH_LONG).show();
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						Toast.makeText(WissensActivity.this, "Audio-Aufnahme '" + title + "' konnte nicht gespeichert werden", Toast.LENGTH_LONG).show();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Toast.makeText(WissensActivity.this, "Audio-Aufnahme '" + title + "' konnte nicht gespeichert werden", Toast.LENGTH_LONG).show();
					}
					finally
					{
						try
						{
							if (in != null)
							{
								in.close();
							}
							if (out != null)
							{
								out.close();
							}
						}
						catch (IOException e)
						{
						}
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			// Other request codes, and any capture result that is not RESULT_OK, go to the default
			// handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Variant that lets findDrawer build its own toggle.
	 */
	protected void findDrawer()
	{
		findDrawer(null);
	}

	/**
	 * Must run after the content view is set. The layout needs drawer_layout, activity_drawer,
	 * wdb_version, wdb_date and the seven drawer buttons used below. A caller may pass its own
	 * toggle to replace the default one.
	 */
	protected void findDrawer(ActionBarDrawerToggle newToggle)
	{
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		DrawerLayout.LayoutParams p = (DrawerLayout.LayoutParams) findViewById(R.id.activity_drawer).getLayoutParams();
		p.gravity = Gravity.LEFT;
		// The panel takes 90% of the screen width. On a screen 1080 pixels wide, (int) (1080 *
		// 0.9) = 972 pixels. LEFT gravity matches the Gravity.LEFT used by every openDrawer and
		// closeDrawer call.
		p.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
		findViewById(R.id.activity_drawer).setLayoutParams(p);

		if (newToggle == null)
		{
			// The default toggle refreshes the options menu whenever the drawer opens or closes,
			// so menu items can react to the drawer state.
			toggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
			{
				@Override
				public void onDrawerClosed(View view)
				{
					Toolkit.invalidateOptionsMenu(WissensActivity.this);
				}

				@Override
				public void onDrawerOpened(View drawerView)
				{
					Toolkit.invalidateOptionsMenu(WissensActivity.this);
				}
			};
		}
		else
		{
			toggle = newToggle;
		}

		TextView version = (TextView) drawer.findViewById(R.id.wdb_version);
		try
		{
			// Shows the installed versionName; the fallback text covers the checked lookup
			// exception.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setText("Version: " + info.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version.setText("Version unbekannt");
		}

		// drawer is set by now, so this call fills in the sync date rather than skipping it.
		refreshInfoInDrawer();

		// syncState is posted so it runs after the views are laid out, letting the toggle icon
		// match the drawer's restored open or closed state.
		drawer.post(new Runnable()
		{
			@Override
			public void run()
			{
				toggle.syncState();
			}
		});
		// Registering the toggle as listener is what makes its open and close callbacks fire.
		drawer.setDrawerListener(toggle);

		drawer.findViewById(R.id.btn_news).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openNews();
			}
		});

		drawer.findViewById(R.id.btn_portfolio).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openPortfolio();
			}
		});

		drawer.findViewById(R.id.btn_qrscanner).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openQRCodeScanner();
			}
		});

		drawer.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openSearch();
			}
		});

		drawer.findViewById(R.id.btn_storage).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openStorage();
			}
		});

		drawer.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openSettings();
			}
		});

		// This button only shows a notice; it does not start a screen.
		drawer.findViewById(R.id.btn_disclaimer).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(WissensActivity.this, "Impressum noch nicht verfügbar!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Creates the target file before launching the camera, so the camera writes the full image
	 * there through EXTRA_OUTPUT. The result arrives in onActivityResult under REQUEST_CODE_PHOTO.
	 */
	protected void openCamera()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		lastCameraFile = createCameraFile();
		if (lastCameraFile == null)
		{
			Toast.makeText(this, "Das Photo kann nicht gespeichert werden", Toast.LENGTH_LONG).show();
			drawer.closeDrawer(Gravity.LEFT);
			return;
		}
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(lastCameraFile));

		// resolveActivity returns null when no installed app handles the capture intent, so this
		// check comes before starting it.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			startActivityForResult(takePictureIntent, REQUEST_CODE_PHOTO);
		}
		else
		{
			Toast.makeText(this, "Es ist keine App vorhanden um ein Photo aufzunehmen", Toast.LENGTH_LONG).show();
		}

		drawer.closeDrawer(Gravity.LEFT);
	}

	protected File createCameraFile()
	{
		// Timestamp to the second. createTempFile adds a unique part to the prefix, so two shots
		// in the same second still get distinct files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp;
		// Public external Pictures folder, a location outside the app's own storage for the camera
		// app to write to.
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = null;
		try
		{
			image = File.createTempFile(imageFileName, ".jpg", storageDir);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Null when the temp file cannot be created; openCamera then reports it.
		return image;
	}

	protected void openVideoRecorder()
	{
		// No EXTRA_OUTPUT is set, so the recorder picks the location and returns its Uri in the
		// result Intent, which onActivityResult reads.
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null)
		{
			startActivityForResult(takeVideoIntent, REQUEST_CODE_VIDEO);
		}
		else
		{
			Toast.makeText(this, "Es ist keine App vorhanden um Videos aufzunehmen", Toast.LENGTH_LONG).show();
		}

		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openAudioRecorder()
	{
		// The app's own recorder screen; its result is handled under REQUEST_CODE_AUDIO.
		Intent audioRecorderIntent = new Intent(this, AudioRecorderActivity.class);
		startActivityForResult(audioRecorderIntent, REQUEST_CODE_AUDIO);

		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openEMail()
	{
		// Opens an email send target with no recipient or text set; no result is expected.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		startActivity(intent);
		drawer.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Does nothing until findDrawer has set drawer. LastSync is formatted as a millisecond time in
	 * the pattern dd.MM.yy HH:mm. A missing database, or a LastSync of 0 or less, shows the "not
	 * updated" text instead.
	 */
	protected void refreshInfoInDrawer()
	{
		if (drawer != null)
		{
			TextView date = (TextView) findViewById(R.id.wdb_date);
			Database db = app.getActiveDatabase();
			if (db != null && db.LastSync > 0)
			{
				date.setText("Datenbank: " + DateFormat.format("dd.MM.yy HH:mm", db.LastSync));
			}
			else
			{
				date.setText("Datenbank: Nicht aktualisiert!");
			}
		}
	}

	/**
	 * A null title falls back to the app_name string; a null subtitle leaves the current one. The
	 * home button is always enabled, so the home item in onOptionsItemSelected can toggle the
	 * drawer. Requires the screen to have a support action bar.
	 */
	protected void setTitleAndSubtitle(String title, String subtitle)
	{
		ActionBar bar = getSupportActionBar();
		if (title != null)
		{
			bar.setTitle(title);
		}
		else
		{
			bar.setTitle(com.radaee.reader.R.string.app_name);
		}
		if (subtitle != null)
		{
			bar.setSubtitle(subtitle);
		}
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action buttons
		int id = item.getItemId();

		// Home toggles the drawer. Without a drawer the tap is still reported as handled.
		if (id == android.R.id.home)
		{
			if (drawer != null)
			{
				if (drawer.isDrawerOpen(Gravity.LEFT))
				{
					drawer.closeDrawer(Gravity.LEFT);
				}
				else
				{
					drawer.openDrawer(Gravity.LEFT);
				}
			}
		}
		else if (id == R.id.action_settings)
		{
			openSettings();
		}
		else
		{
			// Any other item goes to the default handling, and its return value is passed on.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	protected void openNews()
	{
		Intent intent = new Intent(getBaseContext(), NewsActivity.class);
		startActivityForResult(intent, REQUEST_CODE_NEWS);
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openSearch()
	{
		drawer.closeDrawer(Gravity.LEFT);
		// Closes the drawer before starting the framework search.
		onSearchRequested();
	}

	protected void openLearnManagementSystem()
	{
		// Only closes the drawer; no screen is started.
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openNotes()
	{
		Intent intent = new Intent(getBaseContext(), NotesActivity.class);
		startActivityForResult(intent, REQUEST_CODE_NOTES);
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openMyFiles()
	{
		// Compares the exact class, so a MyFilesActivity does not start another copy of itself,
		// while a subclass of it would.
		if (!getClass().equals(MyFilesActivity.class))
		{
			Intent intent = new Intent(getBaseContext(), MyFilesActivity.class);
			startActivityForResult(intent, REQUEST_CODE_MYFILES);
		}
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openHelp()
	{
		Intent intent = new Intent(getBaseContext(), HelpActivity.class);
		startActivityForResult(intent, REQUEST_CODE_HELP);
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openQRCodeScanner()
	{
		Intent intent = new Intent(getBaseContext(), ScannerActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCANNER);
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openPortfolio()
	{
		Intent intent = new Intent(getBaseContext(), PortfolioActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PORTFOLIO);
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openStorage()
	{
		Intent intent = new Intent(getBaseContext(), StorageActivity.class);
		startActivityForResult(intent, REQUEST_CODE_STORAGE);
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openSettings()
	{
		Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SETTINGS);
		drawer.closeDrawer(Gravity.LEFT);
	}

	protected void openDisclaimer()
	{
		Intent intent = new Intent(getBaseContext(), DisclaimerActivity.class);
		// Started without a request code, so no result comes back to this screen.
		startActivity(intent);
		drawer.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Returns the application object cast in onCreate; it is null until onCreate has run.
	 */
	public WissensApp getWissensApp()
	{
		return app;
	}

}
