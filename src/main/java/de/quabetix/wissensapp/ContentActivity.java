/*
 * Shows one knowledge domain's content as an expandable list with two groups: the sub-domains that
 * are not empty, and the domain's brick links, which are resolved through a map of bricks keyed by
 * id. A background task started in onCreate fills that map. Tapping a sub-domain pushes the
 * current domain onto a history stack and rebinds the adapter; the back key and the go-up item pop
 * that stack. Long-pressing a brick opens a popup of quick actions. A filter dialog sets author,
 * publisher and media-type filters, which the adapter applies on each notifyDataSetChanged, after
 * which the registered observer expands every group again.
 */
package de.quabetix.wissensapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.BrickLink;
import de.quabetix.wissensapp.data.Folder;
import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.BrickView;
import de.quabetix.wissensapp.widget.ContentGroupView;
import de.quabetix.wissensapp.widget.FilterDialog;
import de.quabetix.wissensapp.widget.KnowledgeDomainView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class ContentActivity extends WissensActivity {	
	
	/**
	 * Tag for logging
	 */
	private static final String TAG = ContentActivity.class.getSimpleName();

    /**
     * Intent extra holding the domain id; onCreate opens that single domain only when the value is
     * positive, otherwise it shows the top-level domain list.
     */
    public static final String EXTRA_ID = "KnowledgeDomain.Id";
	
	/**
	 * Holds the current domain, which contentClick and goBackInHistory replace directly; after
	 * each replacement filterDomains and then notifyDataSetChanged must run, the first rebuilding
	 * the sub-domain list and the second the brick list.
	 */
	private class ContentListAdapter extends BaseExpandableListAdapter {
		
		/**
		 * getGroupCount reports this many groups, so only positions 0 and 1 are ever shown and the
		 * case 2 branches are reached only if this value grows.
		 */
		private static final int NUMBER_OF_GROUPS = 2;
		
		private static final boolean INCLUDE_EMPTY_DOMAINS = false;
		
		/**
		 * Set by updateFilters whenever at least one of the four filter arrays is non-null;
		 * onPrepareOptionsMenu reads it to dim or light the filter icon.
		 */
		private boolean filtering = false;
		
		/**
		 * Null means the filter is off; any non-null array, even an empty one, turns it on.
		 */
		private String[] filterAuthors = null;
		
		private String[] filterPublishers = null;
		
		private String[] filterKeyWords = null;
		
		private Brick.MediaType[] filterTypes = null;
		
		/**
		 * Links of the current domain that passed the filters; updateFilters rebuilds it, so it
		 * stays empty until the first notifyDataSetChanged.
		 */
		private List<BrickLink> filteredBrickLinks = new ArrayList<BrickLink>();
		
		/**
		 * Sub-domains for which isEmpty() is false, rebuilt by filterDomains and indexed by child
		 * position in group 0.
		 */
		private List<KnowledgeDomain> filteredDomains = new ArrayList<KnowledgeDomain>();
		
		private KnowledgeDomain domain;
		
		@SuppressWarnings("unused")
		private int colorEven = Color.argb(255, 232, 232, 232);
		
		@SuppressWarnings("unused")
		private int colorOdd = Color.argb(255, 240, 240, 240);
		
		/**
		 * Only the sub-domain list is built here; the brick list waits for notifyDataSetChanged,
		 * which onPostExecute calls once the bricks are hashed.
		 */
		public ContentListAdapter(KnowledgeDomain domain) {
			super();
			this.domain = domain;
			filterDomains();
		}
		
		/**
		 * Wraps the top-level domains in a root domain so that the same two-group view and history
		 * handling work for the start screen.
		 */
		public ContentListAdapter(List<KnowledgeDomain> domains) {
			this.domain = new KnowledgeDomain();
			this.domain.title = "<ROOT>";
			this.domain.domains = domains;
			filterDomains();
		}
		
		/**
		 * Creates an internal list of sub domains, skipping domains without elements.
		 */
		private void filterDomains() {
			// Cleared first because this is called again each time the current domain changes.
			filteredDomains.clear();
			if(domain != null && domain.domains != null) {
				// The loop variable shadows the field, so the current domain is reached through
				// this.domain.
				for(KnowledgeDomain domain : this.domain.domains) {
					if(!domain.isEmpty()) {
						filteredDomains.add(domain);
					}
				}
			}
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object result = null;
			switch (groupPosition) {
	        case 0: // KnowledgeDomains
	        	result = filteredDomains.get(childPosition);
                break;
	        case 1: // Bricks
	        	result = filteredBrickLinks.get(childPosition);
                break;
	        case 2: // Processes
	        	result = domain.processLinks.get(childPosition);
                break;
	        default:
			}
			return result;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Domains yield their own id and bricks the referenced brick id, not a position;
			// unknown groups yield -2.
			long id = -2;
			switch (groupPosition) {
	        case 0: // KnowledgeDomains
	        	id = filteredDomains.get(childPosition).id;
                break;
	        case 1: // Bricks
	        	id = filteredBrickLinks.get(childPosition).reference;
                break;
	        case 2: // Processes
	        	id = domain.processLinks.get(childPosition).reference;
                break;
	        default:
	        	id = -2;
			}
			return id;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if(domain == null) {
				return null;
			} 
			
			// Reuse convertView, first
			KnowledgeDomainView domainView = null;
			BrickView brickView = null;
			RelativeLayout reuse = null;
			// For example, a recycled BrickView offered for a domain row leaves reuse null, so a
			// fresh domain view is inflated instead.
			if(convertView != null) {
				// reuse specific layouts
				if(convertView instanceof KnowledgeDomainView) {
					domainView = (KnowledgeDomainView) convertView;
					reuse = domainView;
				} else if(convertView instanceof BrickView) {
					brickView = (BrickView) convertView;
				} 
			}
			
			// decide which layout is to be inserted
			switch (groupPosition) {
	        case 0: /* KNOWLEGDE DOMAINS */
	        	if(reuse == null) {
	        		domainView = (KnowledgeDomainView) LayoutInflater.from(ContentActivity.this).inflate(R.layout.view_knowledge_domain, null);
	        		reuse = domainView;
	        	}
	    		KnowledgeDomain sub = filteredDomains.get(childPosition);
	        	domainView.setKnowledgeDomain(sub);
	    		break;
	        case 1: /* BRICKS */
	        	if(brickView == null) {
	        		brickView = (BrickView) LayoutInflater.from(ContentActivity.this).inflate(R.layout.view_brick, null);
	        	}
	        	BrickLink link = filteredBrickLinks.get(childPosition);
	        	// link.reference is the brick id used as the key into bricks, which is filled once
	        	// the background hashing started in onCreate is done.
	        	Brick brick = bricks.get(link.reference);
	        	brickView.setBrick(brick);
	        	// Attached on every bind so recycled brick rows also open the quick-action popup.
	        	brickView.setOnLongClickListener(contentLongClick);
	        	reuse = brickView;
	    		break;
	        case 2: /* TODO: PROCESSES */
	        default:
	            return null;
			}
			
			return reuse;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int children = 0;
			
			switch (groupPosition) {
	        case 0:
	        	children = filteredDomains.size();
	        	break;
	        case 1: 
	            children = filteredBrickLinks.size();
	            break;
	        case 2: 
	            children = domain.processLinks.size();
	            break;
	        default:
			}
			
			return children;
		}

		@Override
		public Object getGroup(int groupPosition) {
			Object result = null;
			switch (groupPosition) {
	        case 0: result = domain.domains;
		        	break;
	        case 1: result = domain.brickLinks;
	        		break;
	        case 2: result = domain.processLinks;
	        		break;
	        default:
			}
			return result;
		}

		@Override
		public int getGroupCount() {
			// With no domain there are no groups, matching the null returns in getChildView and
			// getGroupView.
			return domain == null ? 0 : NUMBER_OF_GROUPS;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are simply the positions 0 and 1; hasStableIds reports false.
			return groupPosition;
		}
		
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(domain == null) {
				return null;
			} 
			
			ContentGroupView view;
			
			if (convertView == null) {
				view = (ContentGroupView) LayoutInflater.from(ContentActivity.this).inflate(R.layout.view_content_group, null);
			} else {
				view = (ContentGroupView) convertView;
			}
			// Set on every bind, because a recycled header may come from another group.
			Button button = (Button) view.findViewById(R.id.expand);
			// The listener copies groupPosition into a field, so a click toggles the group this
			// header is bound to at this moment.
			button.setOnClickListener(new View.OnClickListener() {
				private int position = groupPosition;
				@Override
				public void onClick(View v) {
					if(contentList.isGroupExpanded(position)) {
						contentList.collapseGroup(position);
					} else {
						contentList.expandGroup(position);
					}
				}
			});
			switch (groupPosition) {
	        case 0:
				view.setTitle("Wissensgebiete");
				// The domain header counts the listed sub-domains, i.e. those that are not empty.
				view.setCount(filteredDomains.size() +" Einträge");
	            break;
	        case 1:
				view.setTitle("Bausteine");
				view.setCount(domain.brickLinks.size() +" Einträge");
	            break;
	        case 2:
				view.setTitle("Prozesse");
				view.setCount(domain.processLinks.size() +" Einträge");
	            break;
	        default:
				view.setTitle("Ähhh... Fehler! Master Error! Fatal!!!!");
			}
			// Passes the current state to the header so it can show whether its group is open.
			view.setExpanded(isExpanded);
			
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}
		
		/**
		 * Rebuilds filteredBrickLinks from domain.brickLinks. Within one filter the values are
		 * combined by OR, and the active filters are combined by AND. For example, with authors
		 * {"A","B"} and one media type T, a brick by B of type T passes, while a brick by B of
		 * another type fails. While filtering, links whose brick is not in the bricks map are
		 * dropped.
		 */
		private void updateFilters() {
			filteredBrickLinks.clear();
			
			boolean doFilterAuthors = filterAuthors != null;
			boolean doFilterKeywords = filterKeyWords != null;
			boolean doFilterPublisher = filterPublishers != null;
			boolean doFilterMediaType = filterTypes != null;

			filtering = doFilterAuthors || doFilterKeywords || doFilterPublisher || doFilterMediaType;
			
			if(filtering) { // FILTERING
				 /* 
				  * roughly quadratic filter... #filter * #bricks
				  */
				for(BrickLink link : domain.brickLinks) {
					Brick brick = bricks.get(link.reference);
					// A brick not hashed yet, or unknown, can match no filter.
					if(brick == null) {
						continue;
					}
					// OR
					boolean matchedAuthor = !doFilterAuthors;
					boolean matchedKeyword = !doFilterKeywords;
					boolean matchedPublisher = !doFilterPublisher;
					boolean matchedType = !doFilterMediaType;
					
					boolean selected = true;
					
					// start checking each filter
					if(doFilterAuthors) {
						for(String author : filterAuthors) {
							// A brick with an empty author matches every author value. With an
							// empty filter array the loop never runs, so matchedAuthor stays false
							// and the brick is dropped.
							matchedAuthor |= brick.author.isEmpty() || brick.author.equals(author);
						}
						selected &= matchedAuthor; 
					}
					if(doFilterKeywords) {
						for(String filter : filterKeyWords) {
							// A keyword hit needs any filter string to equal any keyword of the
							// brick.
							for(String keyword : brick.keywords) {
								matchedKeyword |= filter.equals(keyword);
							}
						}
						selected &= matchedKeyword;
					}
					if(doFilterPublisher) {
						for(String publisher : filterPublishers) {
							matchedPublisher |= brick.publisher.isEmpty() || brick.publisher.equals(publisher);
						}
						selected &= matchedPublisher;
					}
					if(doFilterMediaType) {
						for(Brick.MediaType type : filterTypes) {
							matchedType |= brick.mediaType == type;
						}
						selected &= matchedType;
					}
					
					if(selected) {
						filteredBrickLinks.add(link);
					}
				}
			} else {
				// Without any filter every link is kept, including links whose brick has not been
				// hashed yet.
				filteredBrickLinks.addAll(domain.brickLinks); 
			}
		}
		
		/**
		 * The setters only store the array, keeping this reference; nothing is filtered until
		 * notifyDataSetChanged runs updateFilters.
		 */
		public void setAuthorsFilter(String[] authors) {
			filterAuthors = authors;
		}
		
		public void setAuthorsFilter(List<String> authors) {
			// The list is copied into an array; a null list switches the filter off.
			filterAuthors = authors == null ? null : authors.toArray(new String[authors.size()]);
		}
		
		public void clearAuthorsFilter() {
			filterAuthors = null;
		}
		
		public void setPublishersFilter(String[] publishers) {
			filterPublishers = publishers;
		}
		
		public void setPublishersFilter(List<String> publishers) {
			filterPublishers = publishers == null ? null : publishers.toArray(new String[publishers.size()]);
		}
		
		public void clearPublishersFilter() {
			filterPublishers = null;
		}
		
		public void setKeyWordsFilter(String[] keywords) {
			filterKeyWords = keywords;
		}
		
		public void setKeyWordsFilter(List<String> keywords) {
			filterKeyWords = keywords == null ? null : keywords.toArray(new String[keywords.size()]);
		}
		
		public void clearKeyWordsFilter() {
			filterKeyWords = null;
		}
		
		public void setTypesFilter(Brick.MediaType[] types) {
			filterTypes = types;
		}
		
		public void setTypesFilter(List<Brick.MediaType> types) {
			filterTypes = types == null ? null : types.toArray(new Brick.MediaType[types.size()]);
		}
		
		public void clearTypesFilter() {
			filterTypes = null;
		}
		
		/**
		 * With all four cleared, the next update copies every link and sets filtering to false.
		 */
		public void clearFilters() {
			clearAuthorsFilter();
			clearKeyWordsFilter();
			clearPublishersFilter();
			clearTypesFilter();
		}
		
		@Override
		public void notifyDataSetChanged() {
			updateFilters();
			super.notifyDataSetChanged();
		}
		
		public boolean isFiltering() {
			return filtering;
		}
		
	}
	
	private ExpandableListView contentList;
	private ContentListAdapter contentAdapter;
	/**
	 * Maps bricks by id; written only in onPostExecute on the UI thread and read when brick rows
	 * are bound or filtered.
	 */
	private HashMap<Long,KnowledgeDomain> domains;
	private HashMap<Long,Brick> bricks = new HashMap<Long,Brick>();
	/**
	 * Domains visited before the current one, with the direct parent on top; an empty stack means
	 * go-up is disabled.
	 */
	private Stack<KnowledgeDomain> history = new Stack<KnowledgeDomain>();
	private PortfolioActivity.InsertBrickHelper helper;
	/**
	 * Long.MIN_VALUE marks a missing extra; any value up to 0 leads to the top-level list.
	 */
	private long knowledgeDomainId = Long.MIN_VALUE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// get content layout
		setContentView(R.layout.activity_content);
		findDrawer();
		
		// on create - initialization
		Intent intent = getIntent();
		if(intent.hasExtra(EXTRA_ID)) {
			knowledgeDomainId = intent.getLongExtra(EXTRA_ID, Long.MIN_VALUE);
		}
		
		contentList = (ExpandableListView) findViewById(R.id.content_list);
		// For example, an extra of 5 opens domain 5, while a missing extra keeps MIN_VALUE and
		// shows every top-level domain.
		if(knowledgeDomainId > 0) {
			contentAdapter = new ContentListAdapter( this.app.getKnowledgeDomainById(knowledgeDomainId) );
		} else {
			contentAdapter = new ContentListAdapter( this.app.getKnowledgeDomains() );
		}
		// Registered before setAdapter, so every later data change expands all groups again.
		contentAdapter.registerDataSetObserver(contentDataObserver);
		contentList.setAdapter(contentAdapter);
		contentList.setOnChildClickListener( contentClick );
		
		setTitleAndSubtitle(null, "Inhalt");
		
		/*
		 *  store all bricks by id, so brick links can be resolved
		 */
		
		new AsyncTask<Void, Void, Void>() {
			/**
			 * Filled in the background; bricks itself is only touched on the UI thread.
			 */
			private HashMap<Long,Brick> hashed = new HashMap<Long,Brick>();
			@Override public String toString() { return "AsyncBrickHashMapTask"; }
			@Override
			protected Void doInBackground(Void... params) {
				// The map is filled inside the Runnable handed to app.getBricks, which reads the
				// list through the argument-free app.getBricks().
				app.getBricks(new Runnable() {
					@Override
					public void run() {
						List<Brick> list = app.getBricks();
						if(list != null) {
							Log.d("AsyncBrickHashMapTask", "Hashing " + list.size() + " Bricks...");
							for(Brick b : list) {
								// If two bricks share an id, the later one replaces the earlier
								// entry.
								hashed.put(b.id, b);
							}
						} else {
							Log.d("AsyncBrickHashMapTask", "No Bricks to hash; WissensApp.getBricks() returned null");
						}
					}
				});

				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Now the links can be resolved, so the brick group is filled.
				bricks.putAll(hashed);
				// Runs updateFilters over the now resolvable links, and the observer then expands
				// the groups.
				contentAdapter.notifyDataSetChanged();
			}
		}.execute();
		
		// Used by the add-to-portfolio action in the long-press popup, targeting the default
		// portfolio.
		helper = new PortfolioActivity.InsertBrickHelper(this, app.getDefaultPortfolio());
		
	}
	
	/**
	 * A tap on a domain row descends into that domain; taps on brick and process rows are consumed
	 * so that the list does nothing further with them.
	 */
	private ExpandableListView.OnChildClickListener contentClick = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			boolean result = false;
			
			if(groupPosition == 0) { // knowledge domains
				// The current domain is pushed before it is replaced, so goBackInHistory can
				// restore it; the filters stay set and apply to the new domain's bricks.
				ContentActivity.this.history.push(contentAdapter.domain);
				ContentActivity.this.contentAdapter.domain = contentAdapter.filteredDomains.get(childPosition);
				ContentActivity.this.contentAdapter.filterDomains();
				ContentActivity.this.contentAdapter.notifyDataSetChanged();
				// invalidate top actionbar
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Refreshes the menu so that onPrepareOptionsMenu enables go-up now that the
					// history holds an entry.
					Toolkit.invalidateOptionsMenu(ContentActivity.this);
				}
				result = true;
			}
			else if(groupPosition == 1) { // bricks
				v.performClick(); // activate "press" effect
				
				result = true;
			}
			else if(groupPosition == 2) { // processes
				result = true;
			}
			
			return result;
		}
	};
	
	/**
	 * Builds a new popup on every long-press of a brick row; the cast holds because this listener
	 * is set only on BrickViews. Each action dismisses the popup before it runs.
	 */
	private View.OnLongClickListener contentLongClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			final BrickView bv = (BrickView) v;
			final PopupWindow popup = new PopupWindow(ContentActivity.this);
			ViewGroup view = (ViewGroup) LayoutInflater.from(ContentActivity.this).inflate(R.layout.quickaction_content_brick, null);
			View.OnClickListener listener = null;
			
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					bv.doDownload();
				}
			};
			view.findViewById(R.id.quick_download).setOnClickListener(listener);
			
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					bv.doOpenPlay();
				}
			};
			view.findViewById(R.id.quick_play).setOnClickListener(listener);
			
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					AlertDialog.Builder ad = new AlertDialog.Builder(ContentActivity.this);
					ad.setTitle("Löschen bestätigen");
					// The brick is deleted only when the user confirms; the negative button merely
					// closes the dialog.
					ad.setMessage("Wollen Sie den Baustein '" + bv.getBrick().title + "' wirklich löschen?");
					ad.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bv.doDelete();
						}
					});
					ad.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					ad.show();
				}
			};
			view.findViewById(R.id.quick_delete).setOnClickListener(listener);
			
			listener = new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					popup.dismiss();
					Brick brick = bv.getBrick();
					Log.d(TAG, "Creating ClipDescription for Brick '" + brick.id + "'...");
					
					// API >= 11
					ClipDescription desc = new ClipDescription(brick.title, new String[] { "application/wissensapp-brick" } );
					ClipData clip = new ClipData(desc, new ClipData.Item("idBaustein=" + brick.id));
					app.getClipboardManager().setPrimaryClip(clip);
					
					Log.d(TAG, "Set as PrimaryClip in ClipboardManager");
					Toast.makeText(ContentActivity.this, "Baustein '" + brick.title + "' wurde in die Zwischenablage kopiert.", Toast.LENGTH_SHORT).show();
				}
			};
			view.findViewById(R.id.quick_copy).setOnClickListener(listener);
			
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					final Brick brick = bv.getBrick();
					// The listener is set before the insert starts, so the toast on dismiss can
					// name the chosen folder; a null folder shows no toast.
					helper.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Folder f = helper.getFolder();
							if(f != null) {
								Toast.makeText(ContentActivity.this, "Baustein '" + brick.title + "' wurde Mappe '" + f.title + "' hinzugefügt!", Toast.LENGTH_SHORT).show();
							}
						}
					});
					helper.insertBrickIntoFolder(brick, -1);
				}
			};
			view.findViewById(R.id.quick_portfolio).setOnClickListener(listener);
			
			popup.setContentView(view);
			// The popup takes 60 percent of the row width, so a 500 px row gives a 300 px popup.
			popup.setWidth((int) (v.getWidth() * 0.6));
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setFocusable(true);
			popup.showAtLocation(v, Gravity.CENTER, 0, 0);
			
			return true;
		}
	};
	
	private PopupWindow popup = null;
	private BrickView popupBrickView = null;
	
	/**
	 * Expands every group after each data change, so a freshly entered or filtered domain is shown
	 * fully open.
	 */
	private DataSetObserver contentDataObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			super.onChanged();
			for(int groupPos = 0; groupPos < contentAdapter.getGroupCount(); groupPos++) {
				contentList.expandGroup(groupPos);
			}
		}
		
	};
	
	/***
	 * Action bar stuff
	 */
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first climbs the domain history and finishes the activity only when the history is
		// empty; the key is always consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!goBackInHistory()) {
				finish();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.content, m);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		// Go-up is enabled only with history; inactive icons are drawn at alpha 127 instead of
		// 255.
		boolean hasHistory = !history.isEmpty();
		m.findItem(R.id.action_goup).setEnabled( hasHistory );
		m.findItem(R.id.action_goup).getIcon().setAlpha( hasHistory ? 255 : 127 );
		boolean isFiltering = contentAdapter.isFiltering();
		m.findItem(R.id.action_filter).getIcon().setAlpha( isFiltering ? 255 : 127 );
		return super.onPrepareOptionsMenu(m);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		int itemId = item.getItemId();
		if(itemId == R.id.action_goup) {
			goBackInHistory();
        } else if(itemId == R.id.action_gohome) {
        	finish();
        } else if(itemId == R.id.action_search) {
            onSearchRequested();
        } else if(itemId == R.id.action_filter) {
        	showFilterDialog();
        } else {
        	result = super.onOptionsItemSelected(item);
        }
		
		return result;
	}
	
	/**
	 * Returns false when there is nothing to pop; the menu is refreshed in both cases so the go-up
	 * state stays current.
	 */
	private boolean goBackInHistory() {
		boolean result;
		if(!history.isEmpty()) {
    		contentAdapter.domain = history.pop();
    		contentAdapter.filterDomains();
    		contentAdapter.notifyDataSetChanged();
    		
			result = true;
    	} else {
    		// disable "go up" button
			result = false;
    	}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Toolkit.invalidateOptionsMenu(this);
	    }
    	
		return result;
	}
	
	private FilterDialog filterDlg = null;
	
	private void showFilterDialog() {
		// The dialog and its dismiss listener are created on first use and reused afterwards.
		if(filterDlg == null) {
			filterDlg = new FilterDialog(this); // context
			filterDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					FilterDialog.Result result = filterDlg.getResult();
					// CANCEL leaves the filters unchanged. OK replaces the author, publisher and
					// type filters and leaves the keyword filter as it was, while RESET clears all
					// four.
					if(result != FilterDialog.Result.CANCEL) {
						if( result == FilterDialog.Result.OK ) {
							// apply lists...
							contentAdapter.setAuthorsFilter(filterDlg.getAuthors());
							contentAdapter.setPublishersFilter(filterDlg.getPublishers());
							contentAdapter.setTypesFilter(filterDlg.getMediaTypes());
							// filter list data set
							contentAdapter.notifyDataSetChanged();
						} else if ( result == FilterDialog.Result.RESET ){
							contentAdapter.clearFilters();
							contentAdapter.notifyDataSetChanged();
						}
						
						// Refreshes the menu so that the filter icon reflects the new isFiltering
						// value.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Toolkit.invalidateOptionsMenu(ContentActivity.this);
					    }						
					}
					
				}
			});
		}
		filterDlg.show();
	}
	
}
