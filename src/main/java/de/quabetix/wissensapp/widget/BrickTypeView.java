package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.saf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a brick type with its name and icon as button (view that
 * receives click events).
 * The view can be marked as 'checked' to be selected.
 */
public class BrickTypeView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, Checkable {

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
	 * Position in parent view.
	 */
	protected int position = 0;
	/**
	 * Indicates if this view is checked or not.
	 */
	protected boolean checked = false;
	/**
	 * Media type for which this '{@link BrickTypeView}' instance stands.
	 */
	protected Brick.MediaType type = Brick.MediaType.UNKNOWN;


	/**
	 * See {@code RelativeLayout#RelativeLayout(Context, AttributeSet)}
	 */
	public BrickTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * See {@code RelativeLayout#RelativeLayout(Context, AttributeSet, int)}
	 */
	public BrickTypeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adds an OnClickListener to the list of listeners that get notified.
	 *
	 * @param click
	 * 		OnClickListener to register.
	 */
	public void addOnClickListener(OnClickListener click) {
		// The list is created lazily. Null means no listener is registered, and clicks are then
		// ignored.
		if(this.clicks == null) this.clicks = new ArrayList<View.OnClickListener>(2);
		this.clicks.add(click);
	}

	/**
	 * Adds an OnLongClickListener to the list of listeners that get notified.
	 *
	 * @param longClick
	 * 		OnLongClickListener to register.
	 */
	public void addOnLongClickListener(OnLongClickListener longClick) {
		if(this.longClicks == null) this.longClicks = new ArrayList<View.OnLongClickListener>(2);
		this.longClicks.add(longClick);
	}

	/**
	 * Internal method that adds the internal OnClick- and OnLongClickListener to this view.
	 */
	protected void setInternalListeners() {
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	/**
	 * Obtain references to views of this view.
	 */
	protected void findViews() {
		// The inflated layout must contain children with ids title and icon. A missing child
		// leaves its field null, and the setters then do nothing.
		this.tvTitle = (TextView) findViewById(R.id.title);
		this.ivIcon = (ImageView) findViewById(R.id.icon);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		//get instances of views
		findViews();
		// Listeners are attached only outside edit mode, so the layout editor preview gets no
		// click handling. The child views are still looked up, so the title and icon setters work
		// in the preview.
		if(isInEditMode() == false) setInternalListeners();
	}

	@Override
	public boolean onLongClick(View v) {
		boolean retVal = false;
		if(this.longClicks != null) {
			// Uses |= rather than || so that every registered listener is called even after one
			// has consumed the event. The result is true if any listener returned true, which
			// tells the framework the long click was handled.
			for(OnLongClickListener longClick : this.longClicks) retVal |= longClick.onLongClick(v);
		}
		return retVal;
	}

	@Override
	public void onClick(View v) {
		if(this.clicks != null) {
			// Listeners are notified in registration order. A listener added twice is called
			// twice.
			for(OnClickListener click : this.clicks) click.onClick(v);
		}
	}

	/**
	 * Sets the given string as title of the label of this view.
	 *
	 * @param title
	 * 		String to show as text in the view.
	 */
	public void setTitle(String title) {
		// Does nothing before inflation has finished.
		if(this.tvTitle != null) this.tvTitle.setText(title);
	}

	/**
	 * Sets the given string as title of the label of this view.
	 *
	 * @param textId
	 * 		Resource ID of the string to show as text in the view.
	 */
	public void setTitle(int textId) {
		if(this.tvTitle != null) this.tvTitle.setText(textId);
	}

	/**
	 * Sets the given ID as resource used to render icon image.
	 *
	 * @param imageId
	 * 		ID of drawable to use to render icon.
	 */
	public void setIcon(int imageId) {
		if(this.ivIcon != null) this.ivIcon.setImageResource(imageId);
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

	/**
	 * Obtain the position of this widget in its parent view.
	 *
	 * @return Zero-based position (order) in its parent.
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 * Set the position of this view in its parent view.
	 *
	 * @param pos
	 * 		New zero-based position (order).
	 */
	public void setPosition(int pos) {
		// Only stores the value. Nothing here moves the view within its parent.
		this.position = pos;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Unlike setTitle and setIcon, this dereferences tvTitle and ivIcon directly, so it may
		// only be called after onFinishInflate has found both children.
		tvTitle.setTextColor(getResources().getColor(checked ? R.color.mola_bt_active : R.color.mola_bt_inactive));
		ivIcon.setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void toggle() {
		setChecked(!this.checked);
	}

	/**
	 * Obtain the media type represented by this view instance.
	 *
	 * @return Enum constant of media types that this view stands for.
	 */
	public Brick.MediaType getMediaType() {
		return this.type;
	}

	/**
	 * Set the media type represented by this view instance.
	 *
	 * @param type
	 * 		Enum constant of media type to set.
	 */
	public void setMediaType(Brick.MediaType type) {
		// Until this is called, the type stays UNKNOWN.
		this.type = type;
	}
}
