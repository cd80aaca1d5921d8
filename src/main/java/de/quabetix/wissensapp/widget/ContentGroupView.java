package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;

/**
 * Header of a group in the content list: title, number of entries and the button that expands
 * or collapses the group.
 */
public class ContentGroupView extends RelativeLayout {

	private TextView title, count;
	private Button expand;

	public ContentGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		title = (TextView) findViewById(R.id.title);
		count = (TextView) findViewById(R.id.count);
		expand = (Button) findViewById(R.id.expand);
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setCount(String count) {
		this.count.setText(count);
	}

	public void setExpanded(boolean expanded) {
		expand.setText(expanded ? "\u25B2" : "\u25BC");
	}
}
