package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Card consists of a header containing a title and a icon
 * and is used to display a menu as popup view.
 */
public abstract class Card extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Text view to draw title text.
	 */
	protected TextView tvTitle = null;
	/**
	 * Image view to draw icon image.
	 */
	protected ImageView ivIcon = null;
	/**
	 * List of registered OnClickListeners for button view.
	 */
	protected List<OnClickListener> clicks = null;
	/**
	 * List of registered long click listeners.
	 */
	protected List<OnLongClickListener> longClicks = null;
	/**
	 * Image button to show popup menu. 
	 */
	protected ImageButton ibMenu = null;
	/**
	 * Resource id of menu resource to show.
	 */
	protected int popupMenuResId = -1;
	/**
	 * Popup menu instance.
	 */
	protected PopupMenu popup = null;
	/**
	 * Listener for popup menu click items.
	 */
	protected PopupMenu.OnMenuItemClickListener popupMenuListener = null;


	/**
	 * See {@code RelativeLayout#RelativeLayout(Context)}
	 */
	public Card(Context context) {
		super(context);
	}

	/**
	 * See {@code RelativeLayout#RelativeLayout(Context, AttributeSet)}
	 */
	public Card(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * See {@code RelativeLayout#RelativeLayout(Context, AttributeSet, int)}
	 */
	public Card(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addOnClickListener(OnClickListener click) {
		if(this.clicks == null) this.clicks = new ArrayList<View.OnClickListener>(2);
		this.clicks.add(click);
	}

	public void addOnLongClickListener(OnLongClickListener longClick) {
		if(this.longClicks == null) this.longClicks = new ArrayList<View.OnLongClickListener>(2);
		this.longClicks.add(longClick);
	}

	protected void setInternalListeners() {
		setOnClickListener(this);
		setOnLongClickListener(this);
		//listener to popup menu button
		this.ibMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// -1 means no menu is set, so the tap is ignored. A new PopupMenu is built on
				// every tap, so it always uses the current resource and listener.
				if(popupMenuResId > -1) {
					popup = new PopupMenu(getContext(), v);
					popup.getMenuInflater().inflate(popupMenuResId, popup.getMenu());
					popup.setOnMenuItemClickListener(popupMenuListener);
					popup.show();
				}
			}
		});
	}

	/**
	 * Obtain references to views of this view.
	 */
	protected void findViews() {
		this.tvTitle = (TextView) findViewById(R.id.title);
		this.ivIcon = (ImageView) findViewById(R.id.icon);
		this.ibMenu = (ImageButton) findViewById(R.id.menu);
	}
	
	protected void setViewsVisibility() {
		// INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
		// when a menu is set later.
		this.ibMenu.setVisibility(popupMenuResId > -1 ? VISIBLE : INVISIBLE);
		// getHitRect only reflects the button's bounds after a layout pass, so the enlarged touch
		// area is set up 500 ms later instead of right away.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Rect r = new Rect();
				if(popupMenuResId > -1) {
					ibMenu.getHitRect(r);
					// Widens the touch area by 16 raw pixels on each side. A 48x48 button at
					// (100,10) gets the rect (84,-6)-(164,74), which is 80x80.
					r.bottom += 16;
					r.left -= 16;
					r.right += 16;
					r.top -= 16;
				}
			    // With no menu set, r stays empty, so the delegate never forwards touches to the
			    // hidden button.
			    TouchDelegate touchDelegate = new TouchDelegate(r, ibMenu);
			    ((View)ibMenu.getParent()).setTouchDelegate(touchDelegate);
			}
		}, 500);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// get instances of views
		findViews();
		// setInternalListeners and setViewsVisibility both dereference ibMenu, so the layout must
		// contain a child with id menu.
		if(isInEditMode() == false) {
			setInternalListeners();
			setViewsVisibility();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Rebuilds the touch delegate on every attach. As in setViewsVisibility, the area is only
		// enlarged while a menu is set; without one it stays empty.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Rect r = new Rect();
				if(popupMenuResId > -1) {
					ibMenu.getHitRect(r);
					r.bottom += 16;
					r.left -= 16;
					r.right += 16;
					r.top -= 16;
				}
			    TouchDelegate touchDelegate = new TouchDelegate(r, ibMenu);
			    ((View)ibMenu.getParent()).setTouchDelegate(touchDelegate);
			}
		}, 500);
	}

	@Override
	public boolean onLongClick(View v) {
		boolean retVal = false;
		if(this.longClicks != null) {
			// Every listener is called; the result is true if any of them consumed the event.
			for(OnLongClickListener longClick : this.longClicks) retVal |= longClick.onLongClick(v);
		}
		return retVal;
	}

	@Override
	public void onClick(View v) {
		if(this.clicks != null) {
			for(OnClickListener click : this.clicks) click.onClick(v);
		}
	}

	public void setTitle(String title) {
		if(this.tvTitle != null) this.tvTitle.setText(title);
	}

	public void setTitle(int textId) {
		if(this.tvTitle != null) this.tvTitle.setText(textId);
	}

	/**
	 * Sets the given ID as resource used to render icon image.
	 *
	 * @param resId
	 * 		ID of drawable to use to render icon.
	 */
	public void setIcon(int resId) {
		if(this.ivIcon != null) this.ivIcon.setImageResource(resId);
	}

	/**
	 * Sets the given image as icon image.
	 *
	 * @param icon
	 * 		Drawable to use as bitmap to draw icon.
	 */
	public void setIcon(Drawable icon) {
		if(this.ivIcon != null) this.ivIcon.setImageDrawable(icon);
	}

	public void setMenu(int menuResId) {
		this.popupMenuResId = menuResId;
		// Re-runs so that the button's visibility and touch area follow the new menu resource.
		setViewsVisibility();
	}

	public void setMenuListener(PopupMenu.OnMenuItemClickListener listener) {
		this.popupMenuListener = listener;
	}
}
