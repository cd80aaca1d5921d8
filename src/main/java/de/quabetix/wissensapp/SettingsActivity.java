/*
 * Edits the account settings and the choice of database, stores them in shared preferences, and
 * reports through setResult whether the username changed. onCreate loads the database list, then
 * init fills the widgets from preferences and tracks the spinner choice in newDatabase. Saving
 * with the demo box ticked calls applyPreferences directly. Otherwise checkCredentials first
 * verifies the entered account against the chosen database's address and, on success, calls
 * applyPreferences after a delay. applyPreferences writes the values and, when a different
 * database was chosen, asks before deleting data and switching.
 */
package de.quabetix.wissensapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.quabetix.wissensapp.data.Database;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.task.CheckCredentialsTask;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettingsActivity extends WissensActivity {
	/**
	 * Returned as the result code: CHANGES when the saved username differs from the one loaded in
	 * init, NOCHANGES otherwise.
	 */
	public static final int RETURN_CODE_CHANGES = 8;
	public static final int RETURN_CODE_NOCHANGES = 16;
	
	/**
	 * The username as loaded in init; applyPreferences compares the edited text against it.
	 */
	private String initialUsername = null;
	private boolean changedUsername = false;
	
	private CheckBox demo;
	private EditText username;
	private EditText password;
	private Spinner databasesSpinner;
	
	private Database activeDatabase;
	private Database newDatabase;
	
	private DatabaseSpinnerAdapter adapter;
	private List<Database> databases;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loaded before init because the spinner adapter and the selection loop read this list.
		databases = WissensApp.getDatabaseHelper(this).getDatabases();
		
		setContentView(R.layout.activity_settings);
		setTitleAndSubtitle("SAF-Mobil", "Einstellungen");
		
		init();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	private void init() {
		// Demo-Account
		boolean demo = preferences.getBoolean("use_demo_account", true); 
		this.demo = (CheckBox) findViewById(R.id.demo_check);
		this.demo.setChecked(demo);
		// Ticking demo disables the account fields and unticking enables them. Nothing is stored
		// until save.
		this.demo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				username.setEnabled(!isChecked);
				password.setEnabled(!isChecked);
			}
		});

		// Benutzername
		String username = preferences.getString("account_user", "demo-user@account.example");
		this.username = (EditText) findViewById(R.id.username_edit);
		this.username.setText(username);
		this.username.setEnabled(!demo);

		initialUsername = username;
		
		// Passwort
		String password = preferences.getString("account_password", "DEMO_PASSWORD");
		this.password = (EditText) findViewById(R.id.password_edit);
		this.password.setText(password);
		this.password.setEnabled(!demo);
		
		// Datenbanken
		adapter = new DatabaseSpinnerAdapter();
		databasesSpinner = (Spinner)findViewById(R.id.wdb_spinner);
		databasesSpinner.setAdapter(adapter);
		
		// Aktiven Eintrag auswählen...
		int idx = 0;
		for(Database database : databases) {
			if(database.IsActive) {
				this.activeDatabase = database;
				databasesSpinner.setSelection(idx);
			}
			else {
				idx++;
			}
		}
		
		// newDatabase follows the spinner. Because Spinner can also report the initial selection,
		// newDatabase may equal the active database; applyPreferences compares IDs to tell the
		// cases apart.
		databasesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				newDatabase = databases.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// Speichern
		Button save = (Button)findViewById(R.id.btn_save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The demo account skips the server check entirely.
				if(SettingsActivity.this.demo.isChecked()) {
					applyPreferences();
				}
				else {
					checkCredentials();
				}
			}
		});

		// Abbrechen
		Button abort = (Button)findViewById(R.id.btn_abort);
		abort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void applyPreferences() {
		String username = this.username.getText().toString();

		// Hat sich der Benutzername geändert?
		try {
			// If initialUsername is null the comparison throws, and changedUsername keeps its
			// earlier value, false unless a previous save set it.
			changedUsername = !initialUsername.equals(username);
		}
		catch(NullPointerException ex) { /* Nix passiert! */ }

		// Demo?
		preferences.edit().putBoolean("use_demo_account", demo.isChecked()).commit();

		// Name
		preferences.edit().putString("account_user", username).commit();
		
		// Passwort
		preferences.edit().putString("account_password", password.getText().toString()).commit();

		// Ergebnis...
		setResult(changedUsername ? RETURN_CODE_CHANGES : RETURN_CODE_NOCHANGES);

		// Neue Datenbank verwenden?
		if(newDatabase != null &&
		   newDatabase.ID != activeDatabase.ID) {
			
			// The preferences are already saved at this point. Yes deletes the data with
			// deleteData(true) and then activates newDatabase; No keeps the old database. Both
			// buttons finish the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setTitle(R.string.dialog_deleteall_title)
				.setMessage(R.string.dialog_deleteall_message)
				.setPositiveButton(R.string.dialog_deleteall_yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.dismiss();
						app.deleteData(true);
						app.setActiveDatabase(newDatabase);
						
						finish();
					}
				})
				.setNegativeButton(R.string.dialog_deleteall_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});
			builder.show();
			// The dialog's buttons finish the activity
			return;
		}

		finish();
	}
	
	private void checkCredentials() {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage("Überprüfe Zugangsdaten...");
		// The non-cancelable progress dialog blocks input until the check ends in any of its
		// outcomes.
		progress.setCancelable(false);
		progress.show();
		
		handler.postDelayed(new Runnable() {
			public void run() {
				final CheckCredentialsTask task = new CheckCredentialsTask();
				CheckCredentialsTask.Credentials c = new CheckCredentialsTask.Credentials();
				c.UserName = username.getText().toString();
				c.Password = password.getText().toString();
				// Credentials are checked against the newly chosen database if there is one, else
				// against the active one. The task starts one second after the dialog appears.
				c.DatabaseUrl = (newDatabase != null) ? newDatabase.Address : activeDatabase.Address;
				task.execute(c);

				// The answer is awaited on a thread of its own, so the screen stays responsive;
				// what it shows goes back to the main thread.
				new Thread(new Runnable() {
					public void run() {
						try {
							// Waits at most 10 seconds. A timeout, an interruption or a failure
							// inside the task all end in "Server nicht erreichbar!". On success
							// the confirmation stays on screen for 2.75 seconds before
							// applyPreferences saves and closes.
							boolean success = task.get(10, TimeUnit.SECONDS);

							progress.dismiss();
							
							if(success) {
								showText("Zugangsdaten gültig!", Style.CONFIRM);

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										applyPreferences();
									}
								}, 2750);
							}
							else {
								showText("Zugangsdaten fehlerhaft!", Style.ALERT);
							}

						} catch (InterruptedException | ExecutionException | TimeoutException e) {
							progress.dismiss();
							
							showText("Server nicht erreichbar!", Style.ALERT);
						}
					}
				}).start();
			}
		}, 1000);
	}
	
	/**
	 * Shows a Crouton from any thread.
	 */
	private void showText(final String text, final Style style) {
		// Posting through handler lets the worker thread in checkCredentials show messages on the
		// thread that owns the views.
		handler.post(new Runnable() {
			public void run() {
				Crouton.showText(SettingsActivity.this, text, style);
			}
		});
	}
	
	/**
	 * Reads databases directly, so it reflects the list loaded in onCreate. Item ids are database
	 * IDs. Rows reuse convertView and show each database's name and address.
	 */
	private class DatabaseSpinnerAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return databases.size();
		}

		@Override
		public Database getItem(int position) {
			return databases.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return getItem(position).ID;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view =	convertView;
			
			if(convertView == null) {
				view = inflater.inflate(R.layout.view_database_entry, null);
			}
			
			Database db = getItem(position);
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(db.Name);
			
			TextView url = (TextView)view.findViewById(R.id.url);
			url.setText(db.Address);
			
			return view;
		}
	}
}
