/*
 * Provides a checkable, clickable list cell for a knowledge domain that passes its own click and
 * long-click events on to any number of registered listeners. After inflation it looks up the
 * title, description and icon views and makes itself its own click handler. It then widens the
 * icon's touch area by 16 px on each side, once after inflation and again on each attach to a
 * window. The text and icon setters skip silently when a view was not found, as in the layout
 * editor preview. The checked state is mirrored into the selected state of the cell and of its
 * title.
 */
package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.saf.R;

import java.util.ArrayList;
import java.util.List;

public class LearningField extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, Checkable {
 
	//interaction management
	protected List<OnClickListener> clicks;
	/**
	 * Both listener lists are created on the first add, so null means no listener of that kind has
	 * been added yet.
	 */
	protected List<OnLongClickListener> longClicks;
	
	protected boolean checked;
	
	//views
	protected TextView tvTitle;
	protected TextView tvDescription;
	protected ImageView ivIcon;
	
	//properties
	protected int position;
	protected KnowledgeDomain domain;

	public LearningField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LearningField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Listeners are called in the order they were added, and a listener added twice is called
	 * twice.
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
	
	protected void findViews() {
		this.tvTitle = (TextView) findViewById(R.id.title);
		
		this.tvDescription = (TextView) findViewById(R.id.description);
		this.ivIcon = (ImageView) findViewById(R.id.info);
	}
	
	protected void setViewsVisibility() {
		//vergroessere den klickbereich des info buttons
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				
				ivIcon.getHitRect(rect);
				rect.bottom += 16;
				rect.left -= 16;
				rect.right += 16;
				rect.top -= 16;
				
				TouchDelegate delegate = new TouchDelegate(rect, ivIcon);
				((View) ivIcon.getParent()).setTouchDelegate(delegate);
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
		
		// Builds the rect again after each attach, and the new delegate replaces the one set
		// earlier on the same parent, so the enlarged area follows the current layout.
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				
				ivIcon.getHitRect(rect);
				rect.bottom += 16;
				rect.left -= 16;
				rect.right += 16;
				rect.top -= 16;
				
				TouchDelegate delegate = new TouchDelegate(rect, ivIcon);
				((View) ivIcon.getParent()).setTouchDelegate(delegate);
			}
		}, 500L);
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Every listener is called, even after one has returned true, and the results are ORed, so
		// the long click counts as handled if any listener consumed it.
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
	
	public void setIcon(int id) {
		if(this.ivIcon != null) {
			this.ivIcon.setImageResource(id);
		}
	}
	
	public void setIcon(Drawable drawable) {
		if(this.ivIcon != null) {
			this.ivIcon.setImageDrawable(drawable);
		}
	}

	public KnowledgeDomain getKnowledgeDomain() {
		return domain;
	}

	public void setKnowledgeDomain(KnowledgeDomain domain) {
		this.domain = domain;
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
		
		// tvTitle is used without a null check, so this needs onFinishInflate to have found the
		// title view.
		this.tvTitle.setSelected(checked);
		this.setSelected(checked);
	}
	
	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void toggle() {
		setChecked(!this.checked);
	}
}
