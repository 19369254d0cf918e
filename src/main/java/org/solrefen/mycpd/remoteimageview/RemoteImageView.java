/*
 * An ImageView that loads its picture from a URL with Picasso and can use the layout's src
 * resource as a placeholder. The src resource id is read once at construction. loadImage skips a
 * request whose URL equals the last one started.
 */
package org.solrefen.mycpd.remoteimageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class RemoteImageView extends ImageView {
	/**
	 * -1 means no src resource was found.
	 */
	private int defaultResourceId = -1;
	private String currentUrl;

	public RemoteImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RemoteImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super( context, attrs, defStyle );
		// In the layout editor the attribute scan is skipped, leaving defaultResourceId at -1.
		if( isInEditMode() ) return; 
		readSrcAttribute(attrs);
	}
	
	private void readSrcAttribute(AttributeSet attrs) {
		defaultResourceId = -1;
		if( isInEditMode() ) return;
		if( attrs == null ) return;
		final int count = attrs.getAttributeCount();
		for( int i = 0; i < count; ++i ) {
			// Every attribute is scanned by name, so the last "src" seen wins.
			if( attrs.getAttributeName(i).equals("src") ) {
				defaultResourceId = attrs.getAttributeResourceValue(i, -1);
			}
		}
	}
	
	public void loadImage( final String url, final boolean withPlaceholder ) {
		// TextUtils.equals treats two nulls as equal, so loadImage(null) before any load returns
		// at once.
		if( isCurrentUrl(url) ) return;
		final RequestCreator creator;
		if( withPlaceholder && defaultResourceId != -1 ) {
			// The default resource is added to the request only when withPlaceholder is set and a
			// src resource was found.
			creator = Picasso.with(getContext()).load( url ).placeholder(defaultResourceId);
		} else {
			creator = Picasso.with(getContext()).load( url );
		}
		creator.into( this );
		// Recorded once the request is started, not on success, so a repeat of a failed URL is
		// skipped.
		currentUrl = url;
	}
	
	protected boolean isCurrentUrl(String url) {
		return TextUtils.equals( url, currentUrl );
	}

	public Drawable getDefaultDrawable() {
		if( defaultResourceId != -1 ) {
			return this.getContext().getResources().getDrawable( defaultResourceId );
		} else {
			return null;
		}
	}

	public void setImageUrl(String url) {
		loadImage( url, true );
	}
}
