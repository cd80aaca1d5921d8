/*
 * Runs a search for the query carried by an ACTION_SEARCH intent and lists the matching bricks.
 * onCreate and onNewIntent both pass the intent to handleIntent. handleIntent picks the bricks
 * under the "SAF-APP" knowledge domain, or every brick when that domain is absent. It keeps those
 * whose title or a keyword contains the query, reports the count and elapsed time, and installs a
 * fresh BrickViewsListAdapter. The adapter shows each match as a BrickView whose long click opens
 * a popup of download, play, delete, copy and add-to-portfolio actions. The portfolio action goes
 * through the InsertBrickHelper that onCreate builds for the default portfolio.
 */
package de.quabetix.wissensapp;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.Folder;
import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.widget.BrickView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchActivity extends WissensActivity {
	private static final String TAG = SearchActivity.class.getSimpleName();

	private BrickViewsListAdapter brickViewsListAdapter;
	private HashMap<Long, Brick> hashedBricks = new HashMap<Long, Brick>();

	private TextView message;
    private ListView bricksListView;

	/**
	 * Built once in onCreate and shared by the portfolio action of every row.
	 */
	private PortfolioActivity.InsertBrickHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		findDrawer();

		message = (TextView) findViewById(R.id.search_message);
        bricksListView = (ListView) findViewById(R.id.list_bricks);

        setTitleAndSubtitle("SAF-Mobil", "Suchergebnisse");

		// Created before the first intent is handled, because the rows built from that intent's
		// results call it from their portfolio action.
		helper = new PortfolioActivity.InsertBrickHelper(this, app.getDefaultPortfolio());

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The activity is reused for a new search instead of being recreated, so setIntent keeps
		// getIntent() in step with the newest query.
		setIntent(intent);

		handleIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch(item.getItemId()) {
		case R.id.action_gohome:
			finish();
			break;
		case R.id.action_search:
			onSearchRequested();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Only ACTION_SEARCH intents run a search; any other action opens the search input through
	 * onSearchRequested. A null query shows a prompt and leaves the current list as it was. A
	 * successful search replaces the adapter instead of updating the old one.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			if(query != null) {
				// Restricts the search to the subtree of the domain titled "SAF-APP". If no domain
				// has that title, the search falls back to every brick the app holds.
				KnowledgeDomain root = app.getKnowledgeDomainByTitle("SAF-APP");
				
				List<Brick> bricks = null;
				
				if(root != null) {
					bricks = app.getBricksWithKnowledgeDomainAsRoot(root);
				}
				else {
					bricks = app.getBricks();
				}
				
				List<Brick> brickResults = new ArrayList<Brick>();
				long started = System.currentTimeMillis();

				// Matching is a case-insensitive substring test: query "netz" matches title
				// "Netzwerke" because both sides are upper-cased. A title hit skips the keyword
				// loop through continue, and the keyword loop breaks on its first hit, so each
				// brick is added at most once.
				for(Brick brick : bricks) {
					// Does the title contain it?
					if(brick.title.toUpperCase().contains(query.toUpperCase())) {
						brickResults.add(brick); continue;
					}

					// No? Then deeper into the stash...						
					for(String keyword : brick.keywords) {
						if(keyword.toUpperCase().contains(query.toUpperCase())) {
							brickResults.add(brick); break;
						}
					}
				}

				// The measured time covers only the matching loop, not the loading of the bricks
				// before it.
				long duration = System.currentTimeMillis() - started;

				// The query is HTML-escaped before it is embedded in markup for Html.fromHtml. A
				// query such as "a<b" is therefore shown as typed instead of being parsed as a
				// tag.
				String html = "Sie haben nach <b>"+TextUtils.htmlEncode(query)+"</b> gesucht. " +
						"Dazu wurde(n) <b>"+brickResults.size()+"</b> Ergebnis(se) gefunden. " +
						"Ihre Suche benötigte <b>"+duration+"ms</b>.";
				message.setText(Html.fromHtml(html));
				
				brickViewsListAdapter = new BrickViewsListAdapter(brickResults);
				bricksListView.setAdapter(brickViewsListAdapter);				
			}
			else {
				Log.d(TAG, "Query is null!");

				String html = "Sie haben keine Sucheingabe gemacht. Bitte versuchen Sie es erneut.";
				message.setText(Html.fromHtml(html));
			}
		}
		else {
			onSearchRequested();
		}
	}

	/**
	 * Keeps the full list in bricks and the visible subset in filtered. An empty filter set shows
	 * every brick; otherwise only bricks whose mediaType is in the set are shown. Each mutator
	 * recomputes filtered and notifies the list.
	 */
	private class BrickViewsListAdapter extends BaseAdapter {
        private List<Brick> bricks = null;
        private List<Brick> filtered = null;
        private Set<Brick.MediaType> filter;

        public BrickViewsListAdapter(List<Brick> bricks, Set<Brick.MediaType> filter) {
            this.bricks = bricks;

            // With a filter, filtered starts empty and is filled without a notify, since no list
            // observes the adapter yet. Without one, an empty set stands for no filtering and
            // filtered is a separate ArrayList copy of bricks.
            if(filter != null) {
                this.filter = filter;
                this.filtered = new ArrayList<Brick>(bricks.size());

                updateFiltering(false);
            }
            else {
                this.filter = new HashSet<Brick.MediaType>(0);
                this.filtered = new ArrayList<Brick>(bricks);
            }
        }

        public BrickViewsListAdapter(List<Brick> bricks) {
            this(bricks, null);
        }

        /**
         * The given set is stored itself, not copied, so later addFilter, removeFilter and
         * clearFilter calls also change the caller's set.
         */
        public void setFilter(Set<Brick.MediaType> filter) {
            this.filter = filter;
            updateFiltering(true);
        }

        public void addFilter(Brick.MediaType filter) {
            this.filter.add(filter);
            updateFiltering(true);
        }

        public void removeFilter(Brick.MediaType filter) {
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

        @Override
        public int getCount() {
            return filtered == null ? 0 : filtered.size();
        }

        @Override
        public Object getItem(int position) {
            return filtered == null ? null : filtered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the brick's id, not its position.
            return filtered == null ? 0 : filtered.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BrickView bv = null;

            if(filtered != null) {
                // A recycled row is cast to BrickView because this adapter only produces rows
                // inflated from view_brick as BrickView.
                bv = (convertView == null) ? null : (BrickView)convertView;

                final Brick brick = filtered.get(position);

                if (bv == null) {
                    Log.d("BrickViewsListAdapter", "Inflated BrickView for Brick.Id=" + brick.id);
                    bv = (BrickView) LayoutInflater.from(SearchActivity.this).inflate(R.layout.view_brick, null);
                }

                // The brick is bound on every call, for new and recycled rows alike, so a recycled
                // view shows the brick at this position.
                bv.setBrick(brick);

                // The listener is set again on each bind. Inside it the clicked view is cast back
                // to BrickView and its current brick is read, so each action works on whatever
                // brick the row shows at click time.
                bv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final BrickView bv = (BrickView) v;
                        final PopupWindow popup = new PopupWindow(SearchActivity.this);
                        final ViewGroup view = (ViewGroup) LayoutInflater.from(SearchActivity.this).inflate(R.layout.quickaction_content_brick, null);

                        view.findViewById(R.id.quick_download).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each quick action dismisses the popup before doing its work.
                                popup.dismiss();
                                bv.doDownload();
                            }
                        });
                        view.findViewById(R.id.quick_play).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                bv.doOpenPlay();
                            }
                        });
                        view.findViewById(R.id.quick_delete).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();

                                // The brick is deleted only through the positive button; the
                                // negative button does nothing beyond closing the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                                builder.setTitle("Löschen bestätigen");
                                builder.setMessage("Wollen Sie den Baustein '" + bv.getBrick().title + "' wirklich löschen?");

                                builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        bv.doDelete();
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
                        view.findViewById(R.id.quick_copy).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();

                                Brick b = bv.getBrick();

                                // The clip is labelled with the brick's title, has the MIME type
                                // "application/wissensapp-brick", and carries the text
                                // "idBaustein=" plus the id. For example, brick 42 becomes
                                // "idBaustein=42".
                                ClipDescription desc = new ClipDescription(b.title, new String[]{"application/wissensapp-brick"});
                                ClipData clip = new ClipData(desc, new ClipData.Item("idBaustein=" + b.id));

                                app.getClipboardManager().setPrimaryClip(clip);

                                Toast.makeText(SearchActivity.this, "Baustein '" + b.title + "' wurde in die Zwischenablage kopiert.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        view.findViewById(R.id.quick_portfolio).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();

                                final Brick b = bv.getBrick();

                                // The dismiss listener is set before insertBrickIntoFolder runs,
                                // so it is in place when the helper reports dismissal. It then
                                // reads helper.getFolder() and shows a toast only for a non-null
                                // folder.
                                helper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Folder f = helper.getFolder();
                                        if(f != null){
                                            Toast.makeText(SearchActivity.this, "Baustein '" + b.title + "' wurde Mappe '" + f.title + "' hinzugefügt!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                helper.insertBrickIntoFolder(b, -1);
                            }
                        });

                        popup.setContentView(view);
                        // The popup is 60% as wide as the row, e.g. a 1080 px row gives 648 px. It
                        // is centred in the window that holds the row.
                        popup.setWidth((int) (v.getWidth() * 0.6));
                        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        popup.setFocusable(true);
                        popup.showAtLocation(v, Gravity.CENTER, 0, 0);

                        // Returning true consumes the long click so no normal click follows.
                        return true;
                    }
                });
            }

            return bv;
        }

        /**
         * Rebuilds filtered in place from bricks, keeping their order. Only the constructor passes
         * notify as false.
         */
        private void updateFiltering(boolean notify) {
            filtered.clear();

            if(filter.isEmpty()) {
                filtered.addAll(bricks);
            }
            else {
                for(Brick brick : bricks) {
                    if(filter.contains(brick.mediaType)) {
                        filtered.add(brick);
                    }
                }
            }

            if(notify) {
                notifyDataSetChanged();
            }
        }
    }
}
