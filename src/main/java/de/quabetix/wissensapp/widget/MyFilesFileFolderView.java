package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Checkable row of a file or folder in the own files; the checked row is shown selected.
 */
public class MyFilesFileFolderView extends RelativeLayout implements Checkable {

	private boolean checked = false;

	public MyFilesFileFolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
