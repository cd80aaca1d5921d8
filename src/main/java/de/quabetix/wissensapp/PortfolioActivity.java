/*
 * Shows the default portfolio as a list of folders and, once a folder is tapped, switches the same
 * ListView to that folder's bricks. The brick list has toggles that filter the bricks by media
 * type. FoldersListAdapter and BrickViewsListAdapter take turns on that one list view.
 * selectedFolderView records which folder is open and drives the menu state, the insert dialog's
 * preselection and the dismiss listener. InsertBrickHelper runs the dialogs that create, edit and
 * fill folders, changing portfolio.folders and writing through the folder DAO; in this activity
 * each dialog gets the shared listener, which rebuilds the views once it closes. Copy and cut put
 * the brick ID, and for cut the source folder ID, on the clipboard, and the paste menu item reads
 * them back to open the insert dialog.
 */
package de.quabetix.wissensapp;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.Brick.MediaType;
import de.quabetix.wissensapp.data.Folder;
import de.quabetix.wissensapp.data.Portfolio;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.BrickTypeView;
import de.quabetix.wissensapp.widget.BrickView;
import de.quabetix.wissensapp.widget.FolderView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PortfolioActivity extends WissensActivity {

	static final String TAG = PortfolioActivity.class.getSimpleName();
	
	private FoldersListAdapter foldersAdapter;
	
	private BrickViewsListAdapter brickViewsListAdapter;
	
	private ListView foldersAndBricksListView;
	
	private InsertBrickHelper helper;	
	
	/**
	 * Cache of bricks by ID, filled lazily in onClick(FolderView). Nothing in this class clears
	 * it, so a brick loaded once is reused for every later folder that lists its ID.
	 */
	private HashMap<Long, Brick> hashedBricks = new HashMap<Long, Brick>();
	
	/**
	 * The row of the open folder, or null while the folder list is shown. The menu state, the
	 * dismiss listener, the insert dialog's preselection and the brick rows' cut marking all read
	 * it.
	 */
	private FolderView selectedFolderView = null;
	
	private Portfolio portfolio = null;
	
	/**
	 * Shared by every dialog this activity opens through helper; onCreate defines what it
	 * refreshes.
	 */
	private OnDismissListener listener;
	
	private int insertFolderIdx = -1;
	
	private long insertBrickId = -1L;
	
	/**
	 * The media types the open folder shows; BrickTypeViews toggle them, and every new
	 * BrickViewsListAdapter shares this set.
	 */
	private Set<MediaType> typeFilter = new HashSet<MediaType>();
	
	/**
	 * Row of BrickTypeView toggles, made visible when a folder opens and hidden again by the up
	 * action.
	 */
	private ViewGroup brickTypes;
	
	/**
	 * Holds the state of one dialog flow at a time. insertFolderIdx and removeFolderIdx are
	 * positions in the iteration order of portfolio.folders, as used by getFolders and
	 * getFolder(int), and insertedFolder records the outcome. Each change is applied to the
	 * in-memory collection and then written through the folder DAO.
	 */
	public static class InsertBrickHelper { 
		
		Portfolio portfolio;
		
		Context context;
		
		/**
		 * Folder ticked in the insert dialog's choice list, or -1 for none.
		 */
		int insertFolderIdx = -1;
		
		/**
		 * Position of the folder that a cut brick is moved out of, or -1 for a plain copy. It
		 * survives the switch to the new-folder dialog, so the move can finish there.
		 */
		int removeFolderIdx = -1;
		
		Folder insertedFolder = null;
		
		/**
		 * Handed on when the insert dialog opens the new-folder dialog.
		 */
		DialogInterface.OnDismissListener listener = null;

		public InsertBrickHelper(Context context, Portfolio portfolio) {
			this.context = context;
			this.portfolio = portfolio;
		}
		
		/**
		 * Titles are returned in the collection's iteration order, so an index chosen in the
		 * insert dialog matches getFolder(int).
		 */
		private String[] getFolders() {
			String[] folders = new String[portfolio.folders.size()];
			int i = 0;
			for (Folder folder: portfolio.folders)
				folders[i++] = folder.title;
			return folders;
		}
		
		final Folder getFolder(int idx) {
			// Copies the whole collection to an array on every call to reach one position. idx
			// must lie between 0 and size-1, or the array access throws
			// ArrayIndexOutOfBoundsException.
			return (Folder)portfolio.folders.toArray()[idx];
		}	
		
		public void setOnDismissListener(OnDismissListener listener) {
			this.listener = listener;
		}
		
		/**
		 * With a non-null brick, the new folder is created holding it; this is how the insert
		 * dialog's new-folder button finishes a copy or a move. With null, it creates an empty
		 * folder.
		 */
		public void addNewFolder(final Brick brick, OnDismissListener listener) {
			Log.d(TAG, "addNewFolder("+brick+") called...");
			// Cleared first so that getFolder() reports null if this dialog is cancelled.
			insertedFolder = null;
			Builder alertBuilder = new Builder(context);
			ViewGroup alert_layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.dialog_add_folder, null);
			alertBuilder.setView(alert_layout);
			alertBuilder.setTitle("Mappe hinzufügen");
			alertBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Dialog for creating new Folder in Portfolio canceled!");
					dialog.cancel();
				}
			});					
			alertBuilder.setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog ad = (AlertDialog)dialog;
					String title = ((EditText)ad.findViewById(R.id.folder_title)).getEditableText().toString();
					String description = ((EditText)ad.findViewById(R.id.folder_description)).getEditableText().toString();
					Folder folder = new Folder(title, description);
					if (brick != null) {
						folder.addBrick(brick);						
						Log.d(TAG, "Trying to create Folder '"+folder.title+"' in DB; adding Brick '"+brick.id+"' to it...");
					} else {
						Log.d(TAG, "Trying to create Folder '"+folder.title+"' in DB");
					}
					
					// The collection is changed before dialog.dismiss() below, so the dismiss
					// listener's refresh of the folder list already includes the new folder.
					portfolio.folders.add(folder);
					WissensApp.getDatabaseHelper(context).getFolderDao().createOrUpdate(folder);
					insertedFolder = folder;
					
					// For a cut brick, the source folder is found by the position recorded in
					// insertBrickIntoFolder and the brick is removed from it, which turns the copy
					// into a move.
					if (removeFolderIdx > -1) {
						Folder remove = getFolder(removeFolderIdx);
						remove.removeBrick(brick);
						
						Log.d(TAG, "Trying to remove Brick '"+brick.id+"' from Folder '"+folder.title+"'...");
						try {
							portfolio.folders.update(remove);
							WissensApp.getDatabaseHelper(context).getFolderDao().createOrUpdate(remove);
						} catch (SQLException e) {				
							e.printStackTrace();
						}					
						// Reset after use, as in the insert dialog, so a later new folder does not
						// repeat the move.
						removeFolderIdx = -1;
					}					
					dialog.dismiss();
				}
			});		
			AlertDialog dialog = alertBuilder.create();
			dialog.setOnDismissListener(listener);
			dialog.show();
		}
		
		/**
		 * Edits the given folder object in place, prefilling the layout used by addNewFolder with
		 * its current title and description. Cancelling leaves the object unchanged, because the
		 * fields are only assigned on save.
		 */
		public void editFolder(final Folder folder, OnDismissListener listener) {
			Log.d(TAG, "editFolder("+folder+") called...");
			Builder alertBuilder = new Builder(context);
			ViewGroup alert_layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.dialog_add_folder, null);
			
			((EditText)alert_layout.findViewById(R.id.folder_title)).setText(folder.title);
			((EditText)alert_layout.findViewById(R.id.folder_description)).setText(folder.description);
			
			alertBuilder.setView(alert_layout);
			alertBuilder.setTitle("Mappe bearbeiten");
			alertBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Dialog for editing Folder of Portfolio canceled!");
					dialog.cancel();
				}
			});					
			alertBuilder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog ad = (AlertDialog)dialog;
					String title = ((EditText)ad.findViewById(R.id.folder_title)).getEditableText().toString();
					String description = ((EditText)ad.findViewById(R.id.folder_description)).getEditableText().toString();
					
					folder.title = title;
					folder.description = description;
					
					Log.d(TAG, "Trying to update Folder '"+folder.title+"' in DB...");
					// An SQLException is only logged. If the collection update throws, the DAO
					// write is skipped, and the dialog still closes.
					try {
						portfolio.folders.update(folder);
						WissensApp.getDatabaseHelper(context).getFolderDao().createOrUpdate(folder);
					} catch (SQLException e) {
						Log.e(TAG, "Error creating Folder in DB", e);
					}
					dialog.dismiss();
				}
			});		
			AlertDialog dialog = alertBuilder.create();
			dialog.setOnDismissListener(listener);
			dialog.show();					
		}
		
		/**
		 * Insert without a move: there is no source folder to remove the brick from.
		 */
		public void insertBrickIntoFolder(final Brick brick, int selectedIdx) {
			insertBrickIntoFolder(brick, selectedIdx, -1);
		}
		
		/**
		 * selectedIdx preselects a folder in the list (-1 for none), and removeIdx names the
		 * folder a cut brick leaves (-1 for a copy); both are positions as used by getFolder(int).
		 * For example, pasting a brick cut from the folder at position 2 while the folder at
		 * position 0 is open calls this with 0 and 2.
		 */
		public void insertBrickIntoFolder(final Brick brick, int selectedIdx, int removeIdx) {
			Log.d(TAG, "insertBrickIntoFolder("+brick+", "+selectedIdx + ", " + removeIdx+ " called...)");
			// Each dialog starts from the folder it shows as picked, so a pick from a cancelled
			// dialog is not used again.
			insertFolderIdx = selectedIdx;
			removeFolderIdx = removeIdx;
			// Cleared so that getFolder() returns null unless this dialog, or a new-folder dialog
			// started from it, is confirmed.
			insertedFolder = null;
			
			Builder alertBuilder = new Builder(context);
			alertBuilder.setTitle("Baustein in Mappe einfügen");
			// Each tap only records the choice; nothing is written until the positive button is
			// pressed.
			alertBuilder.setSingleChoiceItems(getFolders(), selectedIdx, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					insertFolderIdx = which;					
				}
			});
			alertBuilder.setPositiveButton("Einfügen", new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The source folder is changed first and its position reset, so a later dialog
					// does not remove the brick again.
					if (removeFolderIdx > -1) {	
						Folder folder = getFolder(removeFolderIdx);
						Log.d(TAG, "Removing Brick from Folder '"+folder.title+"'");
						folder.removeBrick(brick);						
						try {
							portfolio.folders.update(folder);
							WissensApp.getDatabaseHelper(context).getFolderDao().createOrUpdate(folder);
						} catch (SQLException e) {				
							e.printStackTrace();
						}		
						removeFolderIdx = -1;
					}
					// With no folder ticked, a toast asks for one. An AlertDialog's positive
					// button still closes the dialog after this handler returns.
					if (insertFolderIdx > -1) {
						Folder folder = getFolder(insertFolderIdx);
						Log.d(TAG, "Inserting Brick into Folder '"+folder.title+"'");
						folder.addBrick(brick);
						try {
							portfolio.folders.update(folder);
							WissensApp.getDatabaseHelper(context).getFolderDao().createOrUpdate(folder);
						} catch (SQLException e) {				
							e.printStackTrace();
						}			
						insertFolderIdx = -1;
						// Recorded for getFolder() before dismiss, so the dismiss listener can
						// already read it.
						insertedFolder  = folder;
						dialog.dismiss();
					} else {
						Toast.makeText(
							context, 
							"Bitte wählen Sie eine Mapp zum Einfügen des Bausteins aus", 
							Toast.LENGTH_LONG
						).show();
					}
				}
			});
			alertBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Dialog for adding Brick to Portfolio canceled!");
					dialog.dismiss();
				}
			});
			alertBuilder.setNeutralButton("Neue Mappe", new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// cancel() also fires the dismiss listener, so the views refresh before the
					// new-folder dialog opens. removeFolderIdx stays set, which carries the move
					// over to that dialog.
					dialog.cancel();
					Log.d(TAG, "Creating new Folder to add Brick...");
					addNewFolder(brick, listener);
				}
			});
			AlertDialog dialog = alertBuilder.create();
			// The listener fires on every way of closing, including cancel and the back key.
			dialog.setOnDismissListener(listener);
			dialog.show();
		}
		
		/**
		 * Returns the folder created or filled by the current dialog; null until it has been
		 * confirmed.
		 */
		public Folder getFolder() {
			return insertedFolder;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portfolio);			
		findDrawer();
		setTitleAndSubtitle("SAF-Mobil", "Sammelmappe");
		portfolio = app.getDefaultPortfolio();
		foldersAdapter = new FoldersListAdapter(portfolio);
		foldersAndBricksListView = (ListView)findViewById(R.id.list_folders_bricks);
		foldersAndBricksListView.setAdapter(foldersAdapter);
		
		brickTypes = (ViewGroup)findViewById(R.id.brick_types);
		// One toggle is made per media type except UNKNOWN, and all start unchecked, so an
		// untouched typeFilter is empty and every brick is shown.
		for (MediaType type: MediaType.values()) {
			if (type == MediaType.UNKNOWN)
				continue;
			BrickTypeView tv = (BrickTypeView)LayoutInflater.from(this).inflate(R.layout.view_brick_type, brickTypes, false);
			// A throwaway Brick carrying only the media type, built so that
			// Toolkit.getDrawableIdForBrick can pick the icon for that type.
			Brick typed = new Brick();
			typed.mediaType = type;
			tv.setMediaType(type);
			tv.setTitle(type.getName());
			tv.setIcon(Toolkit.getDrawableIdForBrick(typed));
			tv.setChecked(false);
			tv.addOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BrickTypeView tv = (BrickTypeView)v;
					tv.toggle();
					// Adding to or removing from the adapter's filter changes typeFilter itself,
					// so the choice carries over to the next folder opened.
					if (tv.isChecked())
						brickViewsListAdapter.addFilter(tv.getMediaType());
					else
						brickViewsListAdapter.removeFilter(tv.getMediaType());
				}
			});
			brickTypes.addView(tv);
		}
		
		helper = new InsertBrickHelper(this, portfolio);
		// Runs after each helper dialog closes. Folder titles and counts are reread from
		// portfolio.folders, the open folder is reloaded from the DAO and checked again, and any
		// cut marking in the brick list is reset.
		listener = new OnDismissListener() {				
			@Override
			public void onDismiss(DialogInterface dialog) {
				foldersAdapter.notifyDataSetChanged();
				if (selectedFolderView != null) {
					onClick(selectedFolderView);
					foldersAndBricksListView.setItemChecked(selectedFolderView.getPosition(), true);
				}
				if (brickViewsListAdapter != null)
					brickViewsListAdapter.setBrickRemoved();
			}
		};
		helper.setOnDismissListener(listener);				
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.portfolio, menu);		
		return true;
	}
	
	/**
	 * Paste is enabled only when the primary clip carries the brick MIME type set by copy and cut;
	 * any exception while reading the clipboard leaves it disabled. Disabled icons are drawn at
	 * alpha 127, about half of the full 255.
	 */
	@Override	
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean pasteable = false;
		try {
			ClipDescription desc = app.getClipboardManager().getPrimaryClipDescription();			
			if (desc != null && desc.hasMimeType("application/wissensapp-brick"))
				pasteable = true;
		} catch (Exception e) {
			Log.d(TAG, "onPrepareOptionsMenu: "+e.getMessage());		
		}
		menu.findItem(R.id.action_paste).setEnabled(pasteable);
		menu.findItem(R.id.action_paste).getIcon().setAlpha(pasteable ? 255 : 127);	
		// Up and add-folder are opposites: up works only inside a folder, and a new folder can
		// only be added from the folder list.
		boolean inFolder = selectedFolderView != null;
		menu.findItem(R.id.action_goup).setEnabled(inFolder);
		menu.findItem(R.id.action_goup).getIcon().setAlpha(inFolder ? 255 : 127);
		menu.findItem(R.id.action_add_folder).setEnabled(!inFolder);
		menu.findItem(R.id.action_add_folder).getIcon().setAlpha(inFolder ? 127 : 255);
		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case R.id.action_add_folder:
			// Creates an empty folder; with a null brick, the helper adds nothing to it.
			addNewFolder(null);
			return true;	
		case R.id.action_paste:
			Log.d(TAG, "Pasting from Clipboard");
			ClipboardManager clipboard = app.getClipboardManager();
			ClipData clip = clipboard.getPrimaryClip();			
			// Item 0 holds "idBaustein=<id>" from copy or cut. A second item is present only after
			// cut.
			String brickId = clip.getItemAt(0).getText().toString();
			String removeFromFolderPos = null;
			if (clip.getItemCount() == 2)
				removeFromFolderPos = clip.getItemAt(1).getText().toString();
										
			Log.d(TAG, "Data 'brickId' from Clipboard: "+brickId);
			Log.d(TAG, "Data 'removeFromFolderPos' from Clipboard: "+removeFromFolderPos);
			if (brickId.startsWith("idBaustein=")) {
				// 11 is the length of "idBaustein=", so "idBaustein=42" yields the ID 42.
				long id = Long.valueOf(brickId.substring(11));
				Brick brick = app.getBrickById(id);
				if (brick != null) 
					Log.d(TAG, "Brick '"+id+"' found: "+brick.title);
				else 
					Log.d(TAG, "Brick '"+id+"' NOT found");
				// A brick that is gone from the knowledge base since it was copied is not pasted.
				if (brick == null) {
					Toast.makeText(this, "Der Baustein ist nicht mehr vorhanden.", Toast.LENGTH_SHORT).show();
					return true;
				}
								
				int pos = -1;				
				if (removeFromFolderPos != null && removeFromFolderPos.startsWith("removeFromFolder=")) {
					// 17 is the length of "removeFromFolder=", so "removeFromFolder=3" names the
					// folder with ID 3. Its position is looked up now, so folders added or deleted
					// since the cut do not matter; a deleted source folder leaves pos at -1.
					int folderId = Integer.valueOf(removeFromFolderPos.substring(17));
					int i = 0;
					for (Folder folder: portfolio.folders) {
						if (folder.ID == folderId)
							pos = i;
						i++;
					}
					
					// The clipboard is rewritten without the folder item. Only the first paste
					// after a cut moves the brick; further pastes copy it.
					ClipDescription d = new ClipDescription(brick.title, new String[] { "application/wissensapp-brick" });
					clip = new ClipData(d, new ClipData.Item("idBaustein="+brick.id));
					Log.d(TAG, "Altered ClipData; removed 'removeFromFolder' from it");
					app.getClipboardManager().setPrimaryClip(clip);
				}
				// pos becomes the folder to remove from, while the folder to insert into is
				// preselected from the open folder.
				insertBrickIntoFolder(brick, pos);
			}
			return true;
		case R.id.action_goup:
			// Back to the folder list. A fresh adapter restarts lastCheckedPosition at -1, and
			// from Honeycomb on the menu is invalidated so that up and add-folder swap their
			// enabled state.
			selectedFolderView = null;
			brickTypes.setVisibility(View.GONE);
			foldersAdapter = new FoldersListAdapter(portfolio);
			foldersAndBricksListView.setAdapter(foldersAdapter);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				Toolkit.invalidateOptionsMenu(this);
			// Unlike the other cases, this one falls through to the superclass handler.
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
		
	private void addNewFolder(final Brick brick) {
		helper.addNewFolder(brick, listener);
	}	
	
	/**
	 * Preselects the open folder in the insert dialog, or no folder at the top level. show()
	 * returns at once, so the reload below runs right away, and the dismiss listener reloads again
	 * once the dialog closes.
	 */
	private void insertBrickIntoFolder(final Brick brick, int removeFolderIdx) {
		Log.d(TAG, "insertBrickIntoFolder("+brick+", "+removeFolderIdx+")");
		int idx = -1;
		if (selectedFolderView != null)
			idx = selectedFolderView.getPosition();
		helper.insertBrickIntoFolder(brick, idx, removeFolderIdx);
		if (selectedFolderView != null) 
			onClick(selectedFolderView);			
	}
	
	/**
	 * Posted to the handler so the adapter swap runs after the current click or dismiss callback
	 * has returned. The folder is read again as stored, since the helper changes other copies of
	 * it. Bricks are looked up once per ID and then served from hashedBricks.
	 */
	private void onClick(final FolderView fv) {
		handler.post(new Runnable() {					
			@Override
			public void run() {
				selectedFolderView = fv;
				Folder folder = fv.getFolder();				
				WissensApp.getDatabaseHelper(PortfolioActivity.this).getFolderDao().refresh(folder);
				List<Brick> bricks = new ArrayList<Brick>(folder.bricks.size());
				// Bricks keep the order of the IDs in folder.bricks.
				for (Long id: folder.bricks) {
					if (!hashedBricks.containsKey(id)) {
						hashedBricks.put(id, app.getBrickById(id));
					}
					bricks.add(hashedBricks.get(id));
				}
				// A new adapter per reload, which also drops any cut marking held by the previous
				// one. It shares typeFilter, so the active toggles apply at once.
				brickViewsListAdapter = new BrickViewsListAdapter(bricks, typeFilter);
				foldersAndBricksListView.setAdapter(brickViewsListAdapter);
				brickTypes.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					Toolkit.invalidateOptionsMenu(PortfolioActivity.this);
			}
		});		
	}

	/**
	 * Adapter over a snapshot list of portfolio.folders, recopied by init(). Positions therefore
	 * follow the collection's iteration order, the same order InsertBrickHelper indexes by.
	 */
	private class FoldersListAdapter extends BaseAdapter {
		
		private Portfolio portfolio;
		
		private List<Folder> folders;
		
		/**
		 * Position of the last folder clicked in this adapter, or -1 until then.
		 */
		private int lastCheckedPosition = -1;
		
		public FoldersListAdapter(Portfolio portfolio) {
			this.portfolio = portfolio;
			init();
		}		
		
		private void init() {
			this.folders = new ArrayList<Folder>(this.portfolio.folders);
		}
		
		@Override
		public int getCount() {
			// Counts the live collection, while getItem and getView read the snapshot;
			// notifyDataSetChanged brings the two back in line.
			return portfolio == null ? 0 : portfolio.folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return folders.get(position).ID;
		}

		@Override
		public View getView(final int position, View converted, ViewGroup parent) {
			if (portfolio == null)
				return null;
			
			final Folder folder = folders.get(position);			
			FolderView fv = null;
			// A recycled row keeps its checked state, and that state is reapplied at the end of
			// getView.
			boolean isChecked = false;
			if (converted != null) 
				fv = (FolderView)converted;
			if (fv == null) {				
				fv = (FolderView)LayoutInflater.from(PortfolioActivity.this).inflate(R.layout.view_folder, null);
			} else 
				isChecked = fv.isChecked();			
			fv.setFolder(folder);
			fv.setTitle(folder.title);
			fv.setPosition(position);
			// A folder holding three brick IDs shows "3 Baustein(e)".
			fv.setCount(folder.bricks.size()+" Baustein(e)");
			// Unchecks the previously clicked row if it differs, then checks and opens this one. A
			// click on the recorded position is ignored.
			fv.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (v instanceof FolderView) {
						FolderView fv = (FolderView)v;
						int pos = fv.getPosition();
						if (lastCheckedPosition > -1 && lastCheckedPosition != pos) {
							foldersAndBricksListView.setItemChecked(lastCheckedPosition, false);
							if (selectedFolderView != null)
								selectedFolderView.setChecked(false);
						}
						if (lastCheckedPosition != pos) {
							foldersAndBricksListView.setItemChecked(pos, true);
							fv.setChecked(true);
							lastCheckedPosition = pos;
							PortfolioActivity.this.onClick(fv);	
						}
					}					
				}
			});
			fv.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(final View v) {										
					final FolderView fv = (FolderView)v;						
					fv.onClick(v);
					// Quick actions for the folder: edit, empty and delete.
					final PopupWindow popup = new PopupWindow(PortfolioActivity.this);			
					ViewGroup viewg = (ViewGroup)LayoutInflater.from(PortfolioActivity.this).inflate(
						R.layout.quickaction_portfolio_folder, null
					);
					viewg.findViewById(R.id.quick_edit).setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {
							popup.dismiss();	
							helper.editFolder(fv.getFolder(), listener);	
						}
					});
					viewg.findViewById(R.id.quick_empty).setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {
							popup.dismiss();	
							Builder alertBuilder = new Builder(PortfolioActivity.this);										
							alertBuilder.setTitle("Leeren bestätigen");
							alertBuilder.setMessage("Wollen aus der Mappe '"+fv.getFolder().title+"' wirklich wirklich alle Bausteine entfernen?");		
							alertBuilder.setPositiveButton("Leeren", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Folder folder = fv.getFolder();
									// The folder is emptied in memory, then in the collection and
									// the DAO. On success it is opened, which shows its now empty
									// brick list.
									folder.clearBricks();
									try {
										portfolio.folders.update(folder);
										WissensApp.getDatabaseHelper(PortfolioActivity.this).getFolderDao().createOrUpdate(folder);
										PortfolioActivity.this.onClick(fv);
									} catch (SQLException e) {				
										e.printStackTrace();
									}
								}
							});
							alertBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {									
								}
							});
							alertBuilder.show();
						}
					});
					viewg.findViewById(R.id.quick_delete).setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {
							popup.dismiss();	
							Builder alertBuilder = new Builder(PortfolioActivity.this);										
							alertBuilder.setTitle("Löschen bestätigen");
							alertBuilder.setMessage("Wollen Sie die Mappe '"+fv.getFolder().title+"' wirklich löschen?");		
							alertBuilder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Folder folder = fv.getFolder();
									// The folder is removed from the collection, deleted from the
									// DAO, and the portfolio row is updated. A fresh adapter then
									// rebuilds the positions and resets lastCheckedPosition.
									portfolio.folders.remove(folder);
									
									WissensApp.getDatabaseHelper(PortfolioActivity.this).getFolderDao().delete(folder);
									WissensApp.getDatabaseHelper(PortfolioActivity.this).getPortfolioDao().update(portfolio);
									
									foldersAdapter = new FoldersListAdapter(portfolio);
									foldersAndBricksListView.setAdapter(foldersAdapter);
								}
							});
							alertBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {									
								}
							});
							alertBuilder.show();							
						}
					});			
					popup.setContentView(viewg);
					// 75% of the row width, truncated to int: a 401 px row gives 300.75, so the
					// popup is 300 px wide. The height fits the content.
					popup.setWidth((int)(v.getWidth()*0.75));
					popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setFocusable(true);
					popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					return true;
				}
			});			
			fv.setChecked(isChecked);
			foldersAndBricksListView.setItemChecked(position, isChecked);
			return fv;
		}
		
		/**
		 * Adds to the live collection and refreshes the list; init() runs here and again inside
		 * notifyDataSetChanged.
		 */
		public Folder addFolder(Folder folder) {
			portfolio.folders.add(folder);			
			init();
			notifyDataSetChanged();
			return folder;
		}
		
		@Override
		public void notifyDataSetChanged() {
			init();
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Lists the bricks of the open folder, showing only those whose media type is in filter, or
	 * all of them when filter is empty. It also marks a brick that was cut from this folder.
	 */
	private class BrickViewsListAdapter extends BaseAdapter { 
		
		private List<Brick> bricks = null;
		
		private List<Brick> filtered = null;
		
		private Set<MediaType> filter;
		
		/**
		 * Folder position and brick ID of the last cut, -1 when none. getView uses them to mark
		 * one row through setCutOut until setBrickRemoved resets them.
		 */
		private int removeFolderIdx = -1;
		
		private long removeBrickId = -1;
		
		public BrickViewsListAdapter(List<Brick> bricks) {
			this(bricks, null);		
		}
		
		/**
		 * Given a filter, the adapter shares that set, so later addFilter and removeFilter calls
		 * change the caller's set; filtering runs without a notify, as the adapter is not attached
		 * yet. Without one it uses its own empty set and shows every brick.
		 */
		public BrickViewsListAdapter(final List<Brick> bricks, Set<MediaType> filter) {
			this.bricks = bricks;
			if (filter != null) {
				this.filter = filter;
				this.filtered = new ArrayList<Brick>(bricks.size());				
				updateFiltering(false);				
			} else {
				this.filter = new HashSet<Brick.MediaType>(0);
				this.filtered = new ArrayList<Brick>(bricks);
			}
		}
		
		public void setBrickRemoved() {
			removeFolderIdx = -1;
			removeBrickId = -1;
		}
		
		public void setFilter(Set<MediaType> filter) {
			this.filter = filter;
			updateFiltering(true);
		}
		
		public void addFilter(MediaType filter) {
			this.filter.add(filter);
			updateFiltering(true);
		}

		public void removeFilter(MediaType filter) {
			this.filter.remove(filter);
			updateFiltering(true);
		}
		
		public void clearFilter() {
			this.filter.clear();
			updateFiltering(true);
		}
		
		public void setBricks(List<Brick> bricks) {
			this.bricks = bricks;
			updateFiltering(true);
		}
		
		/**
		 * Takes the brick out of the full list and filters again; the caller changes the folder
		 * itself.
		 */
		public void removeBrick(Brick brick) {
			bricks.remove(brick);
			updateFiltering(true);
		}
		
		@Override
		public int getCount() {
			return filtered == null ? 0 : filtered.size();
		}

		@Override
		public Object getItem(int idx) {
			return filtered == null ? null : filtered.get(idx);
		}

		@Override
		public long getItemId(int idx) {
			return filtered == null ? 0 : filtered.get(idx).id;
		}
		
		@Override
		public View getView(int idx, View convert, ViewGroup parent) {
			if (filtered == null) 
				return null;
			
			BrickView bv = null;
			if (convert != null)
				bv = (BrickView)convert;

			final Brick brick = filtered.get(idx);
			if (bv == null) {
				bv = (BrickView)LayoutInflater.from(PortfolioActivity.this).inflate(R.layout.view_brick, null);			
			}			
			bv.setBrick(brick);
			bv.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					final BrickView bv = (BrickView)v;
					final PopupWindow popup = new PopupWindow(PortfolioActivity.this);
					ViewGroup viewg = (ViewGroup)LayoutInflater.from(PortfolioActivity.this).inflate(
						R.layout.quickaction_portfolio_brick, null
					);
					viewg.findViewById(R.id.quick_download).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popup.dismiss();
							bv.doDownload();
						}
					});
					viewg.findViewById(R.id.quick_play).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popup.dismiss();
							bv.doOpenPlay();
						}
					});
					viewg.findViewById(R.id.quick_delete).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popup.dismiss();	
							Builder alertBuilder = new Builder(PortfolioActivity.this);										
							alertBuilder.setTitle("Löschen bestätigen");
							alertBuilder.setMessage("Wollen Sie den Baustein '"+bv.getBrick().title+"' wirklich löschen?");		
							alertBuilder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									bv.doDelete();
								}
							});
							alertBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {									
								}
							});
							alertBuilder.show();
						}
					});
					viewg.findViewById(R.id.quick_delete_from_portfolio).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popup.dismiss();
							// Removes the brick only from the open folder, writes through the DAO,
							// then drops the row through removeBrick.
							Folder folder = selectedFolderView.getFolder();
							folder.removeBrick(bv.getBrick());
							try {							
								portfolio.folders.update(folder);
								WissensApp.getDatabaseHelper(PortfolioActivity.this).getFolderDao().update(folder);
								brickViewsListAdapter.removeBrick(bv.getBrick());								
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					});
					viewg.findViewById(R.id.quick_copy).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							popup.dismiss();
							Brick brick = bv.getBrick();
							ClipDescription d = new ClipDescription(brick.title, new String[] { "application/wissensapp-brick" });
							ClipData clip = new ClipData(d, new ClipData.Item("idBaustein="+brick.id));
							// A one-item clip: pasting it inserts a copy and leaves this folder as
							// it is.
							app.getClipboardManager().setPrimaryClip(clip);
							Toast.makeText(
								PortfolioActivity.this, 
								"Baustein '"+brick.title+"' wurde in die Zwischenablage kopiert.",
								Toast.LENGTH_SHORT
							).show();
						}
					});		
					viewg.findViewById(R.id.quick_cut).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							popup.dismiss();
							Brick brick = bv.getBrick();
							// Marks this row and records the folder position and brick ID, so the
							// mark is restored whenever getView binds the row again.
							bv.setCutOut(true);
							removeFolderIdx = selectedFolderView.getPosition();							
							removeBrickId = bv.getBrick().id;
														
							ClipDescription d = new ClipDescription(brick.title, new String[] { "application/wissensapp-brick" });
							ClipData clip = new ClipData(d, new ClipData.Item("idBaustein="+brick.id));
							// The second item tells the paste action which folder to remove the
							// brick from by its ID, e.g. "removeFromFolder=3".
							clip.addItem(new ClipData.Item("removeFromFolder="+selectedFolderView.getFolder().ID));
							app.getClipboardManager().setPrimaryClip(clip);
							
							Toast.makeText(
								PortfolioActivity.this, 
								"Baustein '"+brick.title+"' wurde ausgeschnitten.",
								Toast.LENGTH_SHORT
							).show();
						}
					});
					popup.setContentView(viewg);
					popup.setWidth((int)(v.getWidth()*0.75));
					popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setFocusable(true);
					popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					return true;
				}
			});
			// Reads selectedFolderView without a null check. This adapter is only set in
			// onClick(FolderView), just after selectedFolderView is assigned. The mark is
			// reapplied on every bind because rows are recycled.
			bv.setCutOut(selectedFolderView.getPosition() == removeFolderIdx && brick.id == removeBrickId);
			return bv;
		}
		
		/**
		 * Rebuilds filtered from bricks, keeping their order. For example, with filter holding one
		 * type, a folder of four bricks in which two have that type lists those two; with an empty
		 * filter, all four are listed. Only the constructor passes false, before the adapter is
		 * attached.
		 */
		private void updateFiltering(boolean notifyDataSetChanged) {
			filtered.clear();
			if (filter.isEmpty()) {
				filtered.addAll(bricks);
			} else {
				for (Brick brick: bricks) {
					if (filter.contains(brick.mediaType))
						filtered.add(brick);
				}
			}
			if (notifyDataSetChanged)
				notifyDataSetChanged();
		}
	}
}
