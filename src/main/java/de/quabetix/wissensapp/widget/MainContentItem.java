/*
 * Provides a clickable tile for a knowledge domain whose background becomes a square preview image
 * of a brick, loaded on a background thread. Inflation, listener fan-out and the delayed 16 px
 * widening of the image's touch area follow the same pattern as the list cells.
 * setDescriptionBrick starts a PreviewImageTask at most once per item. The task uses a cached
 * thumbnail, a cached preview file or a fresh download, stores a thumbnail scaled to the layout
 * width, and onPostExecute sets the result as the background. On an IOException the bundled
 * no-preview image is shown instead.
 */
package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.Toolkit;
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
import java.util.Date;
import java.util.List;

public class MainContentItem extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

	//interaction management
		protected List<OnClickListener> clicks;
		/**
		 * Both lists are created on the first add, so null means no listener of that kind has been
		 * registered.
		 */
		protected List<OnLongClickListener> longClicks;
		
		//views
		protected TextView tvTitle;
		protected TextView tvDescription;
		protected ImageView icImage;
		
		//properties
		protected KnowledgeDomain domain;

		public MainContentItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public MainContentItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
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
		
		protected void findViews() {
			this.tvTitle = (TextView) findViewById(R.id.title);
			
			this.tvDescription = (TextView) findViewById(R.id.description);
			this.icImage = (ImageView) findViewById(R.id.image);
		}
		
		protected void setViewsVisibility() {
			//vergroessere den klickbereich des bildes
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					Rect rect = new Rect();
					
					icImage.getHitRect(rect);
					rect.bottom += 16;
					rect.left -= 16;
					rect.right += 16;
					rect.top -= 16;
					
					TouchDelegate delegate = new TouchDelegate(rect, icImage);
					((View) icImage.getParent()).setTouchDelegate(delegate);
				}
			}, 500L);
		}
		
		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
		
			if(!isInEditMode()) {
				findViews();
				setInternalListeners();
				setViewsVisibility();
			}
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// In the layout editor's preview no views are looked up, so there is nothing to enlarge.
			if(isInEditMode()) {
				return;
			}
			
			// Runs again on each attach, and the new delegate replaces the older one on the same
			// parent.
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					Rect rect = new Rect();
					
					icImage.getHitRect(rect);
					rect.bottom += 16;
					rect.left -= 16;
					rect.right += 16;
					rect.top -= 16;
					
					TouchDelegate delegate = new TouchDelegate(rect, icImage);
					((View) icImage.getParent()).setTouchDelegate(delegate);
				}
			}, 500L);
		}
		
		@Override
		public boolean onLongClick(View view) {
			// All listeners run, and the ORed result reports the long click as consumed if any one
			// of them returned true.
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
		
		public void setTitle(String title) {
			if(this.tvTitle != null) {
				this.tvTitle.setText(title);
			}
		}
		
		public void setTitle(int title) {
			if(this.tvTitle != null) {
				this.tvTitle.setText(title);
			}
		}
		
		public void setDescription(String title) {
			if(this.tvDescription != null) {
				this.tvDescription.setText(title);
			}
		}
		
		public void setDescription(int title) {
			if(this.tvDescription != null) {
				this.tvDescription.setText(title);
			}
		}
		
		public void setImage(int id) {
			if(this.icImage != null) {
				this.icImage.setImageResource(id);
			}
		}
		
		public void setImage(Drawable drawable) {
			if(this.icImage != null) {
				this.icImage.setImageDrawable(drawable);
			}
		}

		public KnowledgeDomain getKnowledgeDomain() {
			return domain;
		}

		public void setKnowledgeDomain(KnowledgeDomain domain) {
			this.domain = domain;
		}
		
		/**
		 * Holds the first task started. Later calls are ignored while it is non-null, and nothing
		 * here resets it, so an item shows the preview of the first brick it was given.
		 */
		private PreviewImageTask task = null;
		
		public void setDescriptionBrick(Brick brick) {
			if(task == null) {
				task = new PreviewImageTask();
				task.execute(brick);
			}
		}
		
		/**
		 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread.
		 */
		private class PreviewImageTask extends AsyncTask<Brick, Void, Bitmap> {
			@Override
			protected Bitmap doInBackground(Brick... params) {
				Bitmap result;
				
				try {
					Brick brick = params[0];
					File file = WissensApp.getFileForPreview(getContext(), brick);
					Date date = Toolkit.getBrickTimestamp(brick);
					// A download stamps the file with the brick's timestamp, so the file counts as
					// outdated only once the brick has a newer one. A missing file has
					// lastModified 0, so any timestamp after 1970 marks it outdated.
					Date dateLocal = new Date(file.lastModified());
					boolean outdated = date.after(dateLocal);
					
					Bitmap thumb = WissensApp.getThumbnailForBrick(getContext(), brick);
					
					// The thumbnail is reused only when it exists and the preview file is current;
					// otherwise it is rebuilt.
					if(outdated || (thumb == null)) {
						if(outdated) {
							Log.d("PreviewImageTask", "Lokales Thumbnail f\u00fcr Baustein " + brick.id + " ist veraltet!");
						}
						
						Bitmap preview = WissensApp.getPreviewForBrick(getContext(), brick);
						
						// The side of the square thumbnail is the layout width in pixels, so the
						// width must be an exact positive size, because createScaledBitmap rejects
						// sizes of zero or less.
						int side = MainContentItem.this.getLayoutParams().width;
						
						if((preview == null) || (outdated)) {
							WissensApp app = (WissensApp) getContext().getApplicationContext();
							
							// The request goes to the address returned by
							// getUserCredentialsForUrl, while the log line shows the plain preview
							// address.
							String url = app.getUserCredentialsForUrl(brick.urls.preview);
							
							Log.d("PreviewImageTask", "Lade Vorschau-Bild von '" + brick.urls.preview + "' herunter...");
							
							URLConnection conn = new URL(url).openConnection();
							conn.connect();
												
							// Both streams are closed also when the copy fails.
							try(InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
								copyStreams(is, os);
							}
							
							// Stamping the file with the brick time keeps the next staleness check
							// from downloading it again until the brick timestamp moves forward.
							file.setLastModified(date.getTime());
							
							preview = WissensApp.getPreviewForBrick(getContext(), brick);
						} else {
							// A preview exists and is current, so the bitmap is decoded straight
							// from the preview file, replacing the one returned above.
							BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
							preview = BitmapFactory.decodeStream(bis);
							bis.close();
						}
						
						if(preview == null) {
							// The fallback image is returned but not written as a thumbnail, so
							// the next run tries again.
							result = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
						} else {
							// Scaling ignores aspect ratio: an 800x600 preview with side 200
							// becomes 200x200. The PNG is lossless, so the quality value 90 has no
							// effect on the written thumbnail.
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
					// Download, file and thumbnail write failures all end here with the no-preview
					// image.
					Log.w("BrickView", "Fehler beim Abruf des Vorschau-Bildes vom Server: " + e.getMessage());
					result = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Bitmap result) {
				// This Handler is bound to the thread running onPostExecute, the UI thread, so
				// posting only defers setting the background to a later turn of its message loop.
				Handler handler = new Handler();
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						MainContentItem.this.setBackground(new BitmapDrawable(getResources(), result));
					}
				});
				
				super.onPostExecute(result);
			}
			
			private void copyStreams(InputStream is, OutputStream os) throws IOException {
				// Copies in 1024-byte chunks until read returns -1, writing only the len bytes
				// each read delivered. Closing the streams is left to the caller.
				byte[] buf = new byte[1024];
				int len;
				
				while((len = is.read(buf, 0, buf.length)) != -1) {
					os.write(buf, 0, len);
				}
			}
		}
}
