/*
 * A checkable list row for one portfolio folder. It also carries the Folder and a list position
 * for whoever handles a tap. Checking it sets the view's selected state, so the layout can draw
 * the check. onFinishInflate must have run before setTitle or setCount, since both use the views
 * it looks up.
 */
package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.data.Folder;
import de.quabetix.wissensapp.saf.R;

/**
 * Checkable row of a portfolio folder with its title and brick count.
 */
public class FolderView extends RelativeLayout implements Checkable, View.OnClickListener {

	private TextView title, count;
	private Folder folder;
	/**
	 * Kept only for callers. The row itself never reads it.
	 */
	private int position;
	private boolean checked = false;

	public FolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		title = (TextView) findViewById(R.id.title);
		count = (TextView) findViewById(R.id.count);
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setCount(String count) {
		this.count.setText(count);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Does what a tap on the row does: runs the row's click listener.
	 */
	@Override
	public void onClick(View v) {
		callOnClick();
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// The checked state is mirrored into selected, so drawables with a selected state show the
		// check.
		setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		// Toggling goes through setChecked, so the selected state stays in step.
		setChecked(!checked);
	}
}
