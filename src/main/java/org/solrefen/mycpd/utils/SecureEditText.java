package org.solrefen.mycpd.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that always renders with the sans-serif typeface. This class
 * should be used in place of android.widget.EditText in XML layouts
 * 
 */
@SuppressWarnings("unused")
public class SecureEditText extends EditText {

	/**
	 * Applied after the superclass constructor, so it overrides any typeface given in the XML
	 * attributes.
	 */
	public SecureEditText(Context context, AttributeSet attr) {
		super(context, attr);
		applySansSerif();
	}

	public void applySansSerif() {
		setTypeface(Typeface.SANS_SERIF);
	}

}
