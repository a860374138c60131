package com.lorvivia.svoicechange;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image button that plays the changed voice.
 */
public class MImageView extends ImageView {

	public MImageView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor with the XML attributes.
	 */
	public MImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
