/*
 * Provides a checkable cell for a sub-domain that shows either a title text or, once a brick is
 * set, a preview image as its background. onFinishInflate finds the highlight and title views and
 * makes the cell its own click and long-click handler, which forwards events to every registered
 * listener. setDescriptionBrick hides the title and starts a PreviewImageTask at most once. The
 * task reuses a cached thumbnail or builds one from the preview file or a download, then sets it
 * as the background on the UI thread. setTitle shows the title again, and the checked state is
 * mirrored into the selected state of the cell and its highlight.
 */
package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.WissensApp;
import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.saf.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class SubLearningFieldView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, Checkable {
 
	//interaction management
	protected List<OnClickListener> clicks;
	/**
	 * Created on the first add, so null means no listener of that kind exists yet.
	 */
	protected List<OnLongClickListener> longClicks;
	
	protected boolean checked;
	
	//views
	protected TextView title;
	protected View highlight;
	
	//properties
	protected int position;
	protected KnowledgeDomain domain;

	public SubLearningFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubLearningFieldView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Listeners run in the order added, and duplicates are called once per add.
	 */
	public void addOnClickListener(OnClickListener listener) {
		if(clicks == null) {
			clicks = new ArrayList<View.OnClickListener>(2);
		}
		
		clicks.add(listener);
	}
	
	public void addOnLongClickListener(OnLongClickListener listener) {
		if(longClicks == null) {
			longClicks = new ArrayList<View.OnLongClickListener>(2);
		}
		
		longClicks.add(listener);
	}
	
	protected void setInternalListeners() {
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	
		// setTitle, setDescriptionBrick and setChecked use title and highlight without null
		// checks, so they require inflation outside the editor preview.
		if(!isInEditMode()) {
			this.highlight = findViewById(R.id.highlight);
			this.title = (TextView) findViewById(R.id.title);
			setInternalListeners();
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Every listener is called, and the ORed result reports the event as handled if any
		// listener returned true.
		boolean intercepted = false;
		
		if(this.longClicks != null) {
			for(OnLongClickListener listener : longClicks) {
				intercepted |= listener.onLongClick(view);
			}
		}
		
		return intercepted;
	}
	
	@Override
	public void onClick(View view) {
		if(this.clicks != null) {
			for(OnClickListener listener : clicks) {
				listener.onClick(view);
			}
		}
	}

	public KnowledgeDomain getKnowledgeDomain() {
		return domain;
	}

	public void setKnowledgeDomain(KnowledgeDomain domain) {
		this.domain = domain;
	}
	
	/**
	 * Holds the first task started. Nothing here clears it, so only the first brick passed to
	 * setDescriptionBrick is ever loaded.
	 */
	private PreviewImageTask task = null;
	
	public void setDescriptionBrick(Brick brick) {
		if(task == null) {
			task = new PreviewImageTask();
			task.execute(brick);
		}
		
		// The title is hidden on every call, even when a task already exists, so the image
		// background is not covered by text.
		title.setVisibility(GONE);

	}
	
	public void setTitle(String text) {
		title.setText(text);
		
		// This undoes the hiding done by setDescriptionBrick, so the call order decides whether
		// text or image shows.
		title.setVisibility(VISIBLE);
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		this.setSelected(checked);
		// highlight must have been found in onFinishInflate, since it is used unchecked here.
		this.highlight.setSelected(checked);
	}
	
	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void toggle() {
		setChecked(!this.checked);
	}
	
	private class PreviewImageTask extends AsyncTask<Brick, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Brick... params) {
			Bitmap result;
			
			try {
				Brick brick = params[0];	
				
				Bitmap thumb = WissensApp.getThumbnailForBrick(getContext(), brick);
				
				// There is no timestamp check here: an existing thumbnail is reused as is, and the
				// preview is downloaded only when getPreviewForBrick returns null.
				if(thumb == null) {
					File file = WissensApp.getFileForPreview(getContext(), brick);
					
					Bitmap preview = WissensApp.getPreviewForBrick(getContext(), brick);
					
					// The thumbnail side is the layout width in pixels and must be an exact
					// positive size for createScaledBitmap.
					int side = SubLearningFieldView.this.getLayoutParams().width;
					
					if(preview == null) {
						WissensApp app = (WissensApp) getContext().getApplicationContext();
						
						// The connection uses the address from getUserCredentialsForUrl, while the
						// log shows only the plain preview address.
						String url = app.getUserCredentialsForUrl(brick.urls.preview);
						
						Log.d("PreviewImageTask", "Lade Vorschau-Bild von '" + brick.urls.preview + "' herunter...");
						
						URLConnection conn = new URL(url).openConnection();
						conn.connect();
											
						// Both streams are closed also when the copy fails.
						try(InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
							copyStreams(is, os);
						}
						
						preview = WissensApp.getPreviewForBrick(getContext(), brick);
					} else {
						// A preview already exists, so the bitmap is decoded directly from the
						// preview file, replacing the one fetched above.
						BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
						preview = BitmapFactory.decodeStream(bis);
						bis.close();
					}
					
					if(preview == null) {
						// The fallback image is not cached, so a later task retries the download.
						result = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
					} else {
						// Scaling is square and ignores aspect ratio: a 640x480 preview with side
						// 160 becomes 160x160. It is cached as a PNG thumbnail, so the next call
						// takes the thumbnail branch.
						result = Bitmap.createScaledBitmap(preview, side, side, true);
						FileOutputStream os = new FileOutputStream(WissensApp.getFileForThumbnail(getContext(), brick));
						result.compress(Bitmap.CompressFormat.PNG, 90, os);
						os.close();
					}
					
					// createScaledBitmap hands back preview itself when it has the size already.
					if(preview != null && preview != result) {
						preview.recycle();
					}
				} else {
					Log.d("PreviewImageTask", "Verwende lokales Thumbnail f\u00fcr Baustein " + brick.id);
					result = thumb;
				}
			} catch(IOException e) {
				// Any IOException from download, decoding or writing yields the bundled no-preview
				// image.
				Log.w("BrickView", "Fehler beim Abruf des Vorschau-Bildes vom Server: " + e.getMessage());
				result = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Bitmap result) {
			// The Handler binds to the UI thread running onPostExecute, so the post merely defers
			// setting the background.
			Handler handler = new Handler();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					SubLearningFieldView.this.setBackground(new BitmapDrawable(getResources(), result));
				}
			});
			
			super.onPostExecute(result);
		}
		
		private void copyStreams(InputStream is, OutputStream os) throws IOException {
			// Copies in 1024-byte chunks until read returns -1, writing only the bytes actually
			// read. The caller's try-with-resources closes both streams.
			byte[] buf = new byte[1024];
			int len;
			
			while((len = is.read(buf, 0, buf.length)) != -1) {
				os.write(buf, 0, len);
			}
		}
	}
}
