/*
 * Shows one knowledge domain as a title line and an item-count line inside a RelativeLayout that
 * is inflated from XML. onFinishInflate looks up both text views once the children exist, and
 * until then setTitle and setItemCount do nothing because the fields are still null.
 * setKnowledgeDomain stores the domain and fills both lines from its title and list sizes.
 */
package de.quabetix.wissensapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.saf.R;

public class KnowledgeDomainView extends RelativeLayout {

	private TextView title, count;
	private KnowledgeDomain domain;
	
	public KnowledgeDomainView(Context context) {
		super(context);
	}
	
	public KnowledgeDomainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public KnowledgeDomainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.title = (TextView) findViewById(R.id.title);
		this.count = (TextView) findViewById(R.id.item_count);
	}
	
	public void setTitle(String title) {
		if(this.title != null) {
			this.title.setText(title);
		}
	}
	
	/**
	 * The text is built from the subdomain and brick counts: for example, 3 and 5 give "3
	 * Wissensgebiet(e) und 5 Baustein(e)".
	 */
	public void setItemCount(int subdomains, int bricks, int processes) {
		if(this.count != null) {
			StringBuffer buff = new StringBuffer(64);
			
			buff.append(subdomains + " Wissensgebiet(e) und ");
			buff.append(bricks + " Baustein(e)");
			
			count.setText(buff);
		}
	}
	
	public KnowledgeDomain getKnowledgeDomain() {
		return domain;
	}

	public void setKnowledgeDomain(KnowledgeDomain domain) {
		this.domain = domain;
		
		// The domain and its domains, brickLinks and processLinks lists must all be non-null,
		// since each is dereferenced here.
		setTitle(domain.title);
		setItemCount(domain.domains.size(), domain.brickLinks.size(), domain.processLinks.size());
	}
}
