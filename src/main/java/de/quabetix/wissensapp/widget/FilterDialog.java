/*
 * Builds a three-tab filter dialog over the app's bricks (media type, author, publisher), each tab
 * backed by a list adapter that keeps one boolean per entry. Entry clicks flip that flag, and the
 * action buttons set all, none, inverted or reset flags on the current tab through alterList,
 * which finds the adapter by tab index. The OK and Cancel buttons record a Result and dismiss.
 * After dismissal the caller reads getResult and the getMediaTypes, getAuthors and getPublishers
 * getters, which return null when nothing on that tab is excluded.
 */
package de.quabetix.wissensapp.widget;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TabHost;

import de.quabetix.wissensapp.WissensActivity;
import de.quabetix.wissensapp.WissensApp;
import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.saf.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This {@link android.app.AlertDialog AlertDialog} class can be used to show
 * lists of filter entries (media type, author, publisher) to select from.
 * The user's decision will be stored as result, which can be retrieved after
 * selection.
 */
public class FilterDialog extends AlertDialog {

	/**
	 * Brick list taken from the app at construction; the author and publisher adapters read it in
	 * their constructors to build their entries.
	 */
	private List<Brick> bricks = null;

	/**
	 * Panel holding the all/none/invert/reset buttons; hidden until btnActions toggles it.
	 */
	private View actions = null;

	private Button btnOK = null;
	private Button btnCancel = null;
	private Button btnActions = null;
	
	private Button btnActionAll = null;
	private Button btnActionNone = null;
	private Button btnActionInvert = null;
	private Button btnActionReset = null;

	private TabHost host = null;
	private ListView typeListView = null;
	private ListView authorsListView = null;
	private ListView publishersListView = null;

	/**
	 * Result after showing dialog.
	 */
	private Result result;

	private WissensApp app;

	/**
	 * Only stores the app and its bricks; the views and adapters are created later in onCreate.
	 */
	public FilterDialog(WissensActivity activity) {
		super(activity);
		this.app = activity.getWissensApp();
		this.bricks = this.app.getBricks();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setInverseBackgroundForced(true);

		// Inflated with no parent and then set as the dialog's whole content at the end of
		// onCreate.
		View view = getLayoutInflater().inflate(R.layout.dialog_filter, null);
		
		this.host = (TabHost)view.findViewById(android.R.id.tabhost);
		// Required before addTab because this TabHost is found by id inside a custom layout rather
		// than hosted by a tab activity.
		this.host.setup();
		 
		// Tabs are added in the order type, author, publisher, so their indices 0, 1 and 2 match
		// the cases in alterList.
		TabHost.TabSpec spec;
		spec = this.host.newTabSpec("tab_zero");
		spec.setIndicator("Typ");
		spec.setContent(R.id.tab_filetype);
		this.host.addTab(spec);
		
		spec = this.host.newTabSpec("tab_one");
		spec.setIndicator("Autor");
		spec.setContent(R.id.tab_author);
		this.host.addTab(spec);
		
		spec = this.host.newTabSpec("tab_two");
		spec.setIndicator("Herausgeber");
		spec.setContent(R.id.tab_publisher);
		this.host.addTab(spec);
		
		this.host.setCurrentTab(0);

		// Each adapter fills its checked array in its constructor, so every entry starts out
		// checked.
		this.typeListView = (ListView)view.findViewById(R.id.filetype_listview);
		this.typeListView.setAdapter(new FiletypeListAdapter());
		
		this.authorsListView = (ListView)view.findViewById(R.id.author_listview);
		this.authorsListView.setAdapter(new AuthorListViewAdapter());
		
		this.publishersListView = (ListView)view.findViewById(R.id.publisher_listview);
		this.publishersListView.setAdapter(new PublisherListViewAdapter());

		this.actions = view.findViewById(R.id.filter_actions);
		this.actions.setVisibility(View.GONE);
		
		this.btnActionAll = (Button)view.findViewById(R.id.filter_action_all);
		// The action buttons change the flags of the current tab and set result without
		// dismissing, then hide the panel again.
		this.btnActionAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alterList(host.getCurrentTab(), Action.ALL);
				result = Result.OK;
				actions.setVisibility(View.GONE);
			}
		});
		
		this.btnActionNone = (Button)view.findViewById(R.id.filter_action_none);
		this.btnActionNone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alterList(host.getCurrentTab(), Action.NONE);
				result = Result.OK;
				actions.setVisibility(View.GONE);
			}
		});

		this.btnActionInvert = (Button)view.findViewById(R.id.filter_action_invert);
		this.btnActionInvert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alterList(host.getCurrentTab(), Action.INVERT);
				result = Result.OK;
				actions.setVisibility(View.GONE);
			}
		});
		
		// Reset is the only action that records Result.RESET instead of Result.OK.
		this.btnActionReset = (Button)view.findViewById(R.id.filter_action_reset);
		this.btnActionReset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alterList(host.getCurrentTab(), Action.RESET);
				result = Result.RESET;
				actions.setVisibility(View.GONE);
			}
		});

		// OK records the result before dismissing, so a listener on dismissal already sees it.
		this.btnOK = (Button)view.findViewById(R.id.btnOK);
		this.btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				result = Result.OK;
				dismiss();
			}
		});
		
		// Shows or hides the action panel, depending on whether it is currently visible.
		this.btnActions = (Button)view.findViewById(R.id.btnActions);
		this.btnActions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(actions.getVisibility() == View.VISIBLE) actions.setVisibility(View.GONE);
				else actions.setVisibility(View.VISIBLE);
			}
		});

		this.btnCancel = (Button)view.findViewById(R.id.btnCancel);
		// Cancel leaves the adapters' flags unchanged; only the recorded result differs from OK.
		this.btnCancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				result = Result.CANCEL;
				dismiss();
			}
		});
		
		// If the dialog closes in another way, for example with the back key, result keeps its
		// last value, which is null when no button was used.
		setContentView(view);
	}

	/**
	 * Maps a tab index to its adapter and applies the action to it; after each change
	 * notifyDataSetChanged redraws the rows from the flags.
	 */
	private void alterList(int tab, Action a) {
		CheckableListAdapter cla = null;
		switch(tab) {
			case 0: cla = (CheckableListAdapter) this.typeListView.getAdapter(); break;
			case 1: cla = (CheckableListAdapter) this.authorsListView.getAdapter(); break;
			case 2: cla = (CheckableListAdapter) this.publishersListView.getAdapter(); break;
		}
		switch(a) {
			case ALL:
				for(int i = 0; i < cla.getCount(); ++i) cla.checkAll();
				cla.notifyDataSetChanged();
				break;
			case NONE:
				for(int i = 0; i < cla.getCount(); ++i) cla.uncheckAll();
				cla.notifyDataSetChanged();
				break;
			case INVERT:
				cla.invertChecked();
				cla.notifyDataSetChanged();
				break;
			// RESET checks and refreshes every entry on all three tabs, not just the current one.
			case RESET:
				((CheckableListAdapter) this.typeListView.getAdapter()).checkAll();
				((CheckableListAdapter) this.authorsListView.getAdapter()).checkAll();
				((CheckableListAdapter) this.publishersListView.getAdapter()).checkAll();
				((CheckableListAdapter) this.typeListView.getAdapter()).notifyDataSetChanged();
				((CheckableListAdapter) this.authorsListView.getAdapter()).notifyDataSetChanged();
				((CheckableListAdapter) this.publishersListView.getAdapter()).notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Obtain the types of decision the user made for this dialog after the dialog was dismissed.
	 *
	 * @return List of checked media types to filter, or null if all are checked.
	 */
	public List<Brick.MediaType> getMediaTypes() {
		// Example: if only VIDEO is unchecked, this returns PDF, HTML, AUDIO and URL in the order
		// of the types array; if every type is checked it returns null.
		FiletypeListAdapter adapter = (FiletypeListAdapter)this.typeListView.getAdapter();
		return adapter.areAllChecked() ? null : adapter.getChecked();
	}

	/**
	 * Obtain the authors of decision the user made for this dialog after the dialog was dismissed.
	 *
	 * @return List of checked authors to filter, or null if all are checked.
	 */
	public List<String> getAuthors() {
		AuthorListViewAdapter adapter = (AuthorListViewAdapter)this.authorsListView.getAdapter();
		return adapter.areAllChecked() ? null : adapter.getChecked();
	}

	/**
	 * Obtain the publishers of decision the user made for this dialog after the dialog was dismissed.
	 *
	 * @return List of checked publishers to filter, or null if all are checked.
	 */
	public List<String> getPublishers() {
		PublisherListViewAdapter adapter = (PublisherListViewAdapter)this.publishersListView.getAdapter();
		return adapter.areAllChecked() ? null : adapter.getChecked();
	}

	/**
	 * Obtain the result of this dialog after it was dismissed.
	 *
	 * @return Result of the dialog.
	 */
	public Result getResult() {
		return this.result;
	}
	
	/**
	 * Outcome read by the caller after the dialog is dismissed.
	 */
	public static enum Result {OK, CANCEL, RESET}
	
	/**
	 * Bulk operations offered in the action panel and dispatched by alterList.
	 */
	private static enum Action {ALL, NONE, INVERT, RESET}

	/**
	 * Base {@link android.widget.ListAdapter ListAdapter} for the {@link android.widget.ListView ListView}
	 * to show a list of items that can be checked.
	 */
	private abstract class CheckableListAdapter extends BaseAdapter {
		/**
		 * One flag per entry, at the entry's list position; each subclass creates it in its
		 * constructor, and the base methods expect it to be set.
		 */
		protected boolean[] checked = null;

		/**
		 * Changes only the flag; the caller must refresh the list for the row to show it.
		 */
		public void setChecked(int position, boolean check) {
			checked[position] = check;
		}
		
		/**
		 * Flips every flag, so checked entries become unchecked and the reverse.
		 */
		public void invertChecked() {
			for(int i = 0; i < this.checked.length; ++i) {
				this.checked[i] = !this.checked[i];
			}
		}
		
		public void checkAll() {
			for(int i = 0; i < this.checked.length; ++i) {
				this.checked[i] = true;
			}
		}

		public void uncheckAll() {
			for(int i = 0; i < this.checked.length; ++i) {
				this.checked[i] = false;
			}
		}


		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}

	/**
	 * Lists every distinct non-blank author of the bricks in sorted order and toggles an entry's
	 * flag when its row is clicked.
	 */
	private class AuthorListViewAdapter extends CheckableListAdapter implements View.OnClickListener {
		/**
		 * Added to a row's position to form its view id, so onClick can read the position back
		 * from the clicked view.
		 */
		private static final int POS_TO_ID_OFFSET = 1000;

		List<String> authors = new ArrayList<String>();
		
		/**
		 * Authors are trimmed, blank ones skipped and duplicates dropped with contains before
		 * sorting; each brick's author must be non-null because trim is called on it directly.
		 */
		public AuthorListViewAdapter() {
			super();
			for(Brick b : bricks) {
				String author = b.author.trim();
				if(author.isEmpty() == false && authors.contains(author) == false) this.authors.add(author);
			}
			// Sorted in String natural order, which is case-sensitive, so upper-case names sort
			// before lower-case ones.
			Collections.sort(this.authors);
			this.checked = new boolean[this.authors.size()];
			for(int i = 0; i < this.authors.size(); ++i) this.checked[i] = true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list passes one, otherwise inflates a new one; the
			// text, flag, listener and id are set again either way because a recycled row may have
			// shown another entry.
			CheckedTextView view = (CheckedTextView)convertView;
			if(view == null) {
				view = (CheckedTextView)LayoutInflater.from(getContext()).inflate(R.layout.view_filter_entry, null);
			}
			view.setText(this.authors.get(position));
			view.setChecked(this.checked[position]);
			view.setOnClickListener(this);
			view.setId(position + POS_TO_ID_OFFSET);
			return view;
		}
		
		@Override
		public void onClick(View v) {
			// Example: the row at position 3 has id 1003, so 1003 minus 1000 gives 3, and that
			// flag is flipped and shown on the row.
			final int pos = v.getId() - POS_TO_ID_OFFSET;
			this.checked[pos] = !this.checked[pos];
			((CheckedTextView)v).setChecked(this.checked[pos]);
		}
		
		@Override
		public int getCount() {
			return this.authors.size();
		}

		@Override
		public String getItem(int position) {
			return this.authors.get(position);
		}
		
		@Override
		public boolean isEmpty() {
			return this.authors.isEmpty();
		}

		/**
		 * Walks the flags with a running index so each true flag picks the author at the same
		 * position.
		 */
		public List<String> getChecked() {
			List<String> result = new ArrayList<String>();
			int pos = 0;
			for(boolean b:this.checked) {
				if(b) result.add(this.authors.get(pos));
				pos++;
			}
			return result;
		}
		
		/**
		 * ANDs all flags together; with no entries the result is true, so getAuthors returns null
		 * for an empty list.
		 */
		public boolean areAllChecked() {
			boolean result = true;
			for(boolean b:this.checked) result &= b;
			return result;
		}
	}

	/**
	 * Same scheme as the author adapter, applied to each brick's publisher field.
	 */
	private class PublisherListViewAdapter extends CheckableListAdapter implements View.OnClickListener {
		/**
		 * Row ids for publishers are position plus 10000.
		 */
		private static final int POS_TO_ID_OFFSET = 10000;

		List<String> publishers = new ArrayList<String>();

		/**
		 * Each brick's publisher must be non-null because it is trimmed directly; blank and
		 * duplicate names are skipped.
		 */
		public PublisherListViewAdapter() {
			super();
			for(Brick b : bricks) {
				String publisher = b.publisher.trim();
				if(publisher.isEmpty() == false && publishers.contains(publisher) == false) this.publishers.add(publisher);
			}
			Collections.sort(this.publishers);
			this.checked = new boolean[this.publishers.size()];
			for(int i = 0; i < this.publishers.size(); ++i) this.checked[i] = true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView view = (CheckedTextView)convertView;
			if(view == null) {
				view = (CheckedTextView)LayoutInflater.from(getContext()).inflate(R.layout.view_filter_entry, null);
			}
			view.setText(this.publishers.get(position));
			view.setChecked(this.checked[position]);
			view.setOnClickListener(this);
			view.setId(position + POS_TO_ID_OFFSET);
			return view;
		}

		@Override
		public void onClick(View v) {
			final int pos = v.getId() - POS_TO_ID_OFFSET;
			this.checked[pos] = !this.checked[pos];
			((CheckedTextView)v).setChecked(this.checked[pos]);
		}

		@Override
		public int getCount() {
			return this.publishers.size();
		}

		@Override
		public String getItem(int position) {
			return this.publishers.get(position);
		}

		@Override
		public boolean isEmpty() {
			return this.publishers.isEmpty();
		}

		public List<String> getChecked() {
			List<String> result = new ArrayList<String>();
			int pos = 0;
			for(boolean b:this.checked) {
				if(b) result.add(this.publishers.get(pos));
				pos++;
			}
			return result;
		}

		public boolean areAllChecked() {
			boolean result = true;
			for(boolean b:this.checked) result &= b;
			return result;
		}
	}

	/**
	 * {@link android.widget.ListAdapter ListAdapter} for the {@link android.widget.ListView ListView}
	 * to show the list of items to select from.
	 * This class handles clicks on the list entries.
	 */
	private class FiletypeListAdapter extends CheckableListAdapter implements View.OnClickListener {
		/**
		 * Row ids for types are position plus 100, decoded the same way in onClick.
		 */
		private static final int POS_TO_ID_OFFSET = 100;
		
		/**
		 * Fixed set of media types offered; the list order and the order returned by getChecked
		 * follow this array.
		 */
		Brick.MediaType[] types = new Brick.MediaType[]{Brick.MediaType.PDF, Brick.MediaType.HTML, Brick.MediaType.VIDEO, Brick.MediaType.AUDIO, Brick.MediaType.URL};

		public FiletypeListAdapter() {
			super();
			this.checked = new boolean[this.types.length];
			for(int i = 0; i < this.types.length; ++i) this.checked[i] = true;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return this.types.length;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int pos) {
			return this.types[pos];
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int pos) {
			// Uses the enum constant's ordinal as the row id instead of the base class's fixed -1.
			return this.types[pos].ordinal();
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			CheckedTextView view = (CheckedTextView)convertView;
			if(view == null) {
				view = (CheckedTextView)LayoutInflater.from(getContext()).inflate(R.layout.view_filter_entry, null);
			}
			// The row shows the display name the media type provides, not the enum constant's
			// name.
			view.setText(this.types[pos].getName());
			view.setChecked(this.checked[pos]);
			view.setOnClickListener(this);
			view.setId(pos + POS_TO_ID_OFFSET);
			return view;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return this.types.length == 0;
		}
		
		/**
		 * Handle clicks on entries within the list.
		 */
		@Override
		public void onClick(View v) {
			final int pos = v.getId() - POS_TO_ID_OFFSET;
			this.checked[pos] = !this.checked[pos];
			((CheckedTextView)v).setChecked(this.checked[pos]);
		}

		/**
		 * Adds the types whose flags are true, keeping the array order.
		 */
		public List<Brick.MediaType> getChecked() {
			List<Brick.MediaType> result = new ArrayList<Brick.MediaType>();
			for(int i = 0; i < this.checked.length; ++i) {
				if(this.checked[i]) result.add(this.types[i]);
			}
			return result;
		}
		
		/**
		 * True only when no type is unchecked; getMediaTypes then returns null.
		 */
		public boolean areAllChecked() {
			boolean result = true;
			for(boolean b:this.checked) result &= b;
			return result;
		}
	}
}
