package org.solrefen.mycpd.tutorial;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solrefen.mycpd.R;

/**
 * A custom layout which is added on top of a FrameLayout in a view tree and
 * positions each of its children relative to an anchor view.
 *
 * The anchor is specified by the anchorId property of the
 * OverlayLayout.OverlayLayoutParams of the child views. If there is no anchor
 * id set the child is aligned directly to the OverlayLayout itself; a child
 * whose anchor view cannot be found is not laid out.
 */
public class OverlayLayout extends ViewGroup {
	/**
	 * Find a view in a Sub-tree of the view view tree with a particular type
	 * @param topView The root of the section of the view tree to search.
	 * @param type The type to search for
	 * @return The first view in the section of the view tree with the type
	 * `type`.
	 */
	private static <T extends View> T findFirstViewOfType( View topView, Class<T> type ) {
		List<View> viewList = new ArrayList<View>();
		viewList.add( topView );
		return findViewOfTypeInList( viewList, type );
	}

	/**
	 * Breadth-first search using viewList as a queue, so the first match in level order wins, and
	 * the start view itself can match. Each visited view adds one recursion frame.
	 */
	private static <T extends View> T findViewOfTypeInList( List<View> viewList, Class<T> type ) {
		// Reach the end of the view tree (no views left to process).
		if( viewList.size() < 1 ) {
			return null;
		}

		View head = viewList.remove(0);
		if( type.isInstance( head ) ) {
			return type.cast( head );
		}

		if( head instanceof ViewGroup ) {
			ViewGroup headGroup = (ViewGroup)head;
			for( int i = 0; i < headGroup.getChildCount(); ++i ) {
				viewList.add( headGroup.getChildAt( i ) );
			}
		}

		return findViewOfTypeInList( viewList, type );
	}

	/**
	 * Find an overlay layout in the currently displayed view tree, if one is
	 * present.
	 * @param anyView A view in a view hierarchy
	 * @return The overlay layout, if one is present.
	 */
	public static OverlayLayout findOverlay(View anyView) {
		// The search starts from the root, so any view in the window can be passed. Returns null
		// if no overlay is present.
		View topRootView = anyView.getRootView();
		return findFirstViewOfType( topRootView, OverlayLayout.class );
	}

	public static void show(final View view, final int layoutId, final Runnable onDismiss) {
		// The first FrameLayout found breadth-first from view, which may be view itself, becomes
		// the overlay's parent.
		FrameLayout contentView = findFirstViewOfType( view, FrameLayout.class );
		if( contentView == null ) {
			throw new IllegalArgumentException( "No FrameLayout found in view" );
		}

		final LayoutInflater inflater = (LayoutInflater) view.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout's root must be an OverlayLayout and must contain R.id.tap_to_dismiss. The
		// parent is passed only so that layout params are generated; nothing is attached yet.
		final OverlayLayout inflatedOverlay = (OverlayLayout)inflater
				.inflate(layoutId, contentView, false);

		// An empty listener makes the overlay clickable, so taps on it are consumed instead of
		// reaching the views beneath.
		inflatedOverlay.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) { }
		});

		final View tapToDismiss = inflatedOverlay.findViewById( R.id.tap_to_dismiss );

		// Set 'tap to dismiss' depending on the inflated layout state.
		boolean isClickable = tapToDismiss.isClickable();
		// Setting a click listener makes the view clickable, so the value read above is restored
		// afterwards.
		tapToDismiss.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clickability is checked again at tap time, so it can be switched on or off after
				// show.
				if( !tapToDismiss.isClickable() ) return;
				// The overlay is removed before onDismiss runs; onDismiss must not be null.
				dismiss( view );
				onDismiss.run();
			}
		});
		tapToDismiss.setClickable( isClickable );

		contentView.addView( inflatedOverlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );

		// force at least one extra layout pass
		view.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				// The listener is never removed. The flag alternates, so only every other global
				// layout calls forceLayout, and a forced pass does not force the next one.
				boolean laidOut = false;

				@Override
				public void onGlobalLayout() {
					if( !laidOut ) {
						laidOut = true;
						inflatedOverlay.forceLayout();
					} else {
						laidOut = false;
					}
				}
			});
	}


	@SuppressWarnings("unchecked")
	private static <T extends Enum<T>> T readEnumAttribute( TypedArray attributes, int index,
			T defaultValue ) {
		// Maps an attribute's ordinal to an enum constant. A missing value gives -1 and falls back
		// to the default, as does an out-of-range one. For HorizontalAlignment, 2 gives Right and
		// 3 gives defaultValue.
		int value = attributes.getInt( index, -1 );
		T[] values = (T[])defaultValue.getDeclaringClass().getEnumConstants();
		return value >= 0 && value < values.length ? values[value] : defaultValue;
	}

	public static void dismiss(View view) {
		OverlayLayout overlay = findOverlay( view );
		if( overlay != null ) {
		    // The parent is the FrameLayout that show added the overlay to.
		    ViewManager manager = (ViewManager)overlay.getParent();
		    manager.removeView( overlay );
		}
	}

	public OverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected OverlayLayoutParams createDefaultLayoutParams() {
		return new OverlayLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	public OverlayLayoutParams createLayoutParams(AttributeSet attrs) {
		return new OverlayLayoutParams(getContext(), attrs);
	}

	protected OverlayLayoutParams copyLayoutParams(LayoutParams origParams) {
		return new OverlayLayoutParams(origParams);
	}

	/**
	 * The generate methods below always produce OverlayLayoutParams, so this check passes for
	 * inflated and copied params. onLayout relies on that cast.
	 */
	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof OverlayLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return copyLayoutParams( p );
	}

	private Map<View,View> childViewMap;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Anchor views are looked up once per measure pass. Only children with anchorId > 0 get an
		// entry. An anchor that cannot be found is stored as null, and that child is skipped.
		if( childViewMap == null ) {
			// Look up the anchor views once after each measure pass.
			childViewMap = new HashMap<View,View>();
			View rootView = getRootView();
			for( int i = 0; i < getChildCount(); ++i ) {
				View child = getChildAt(i);
				OverlayLayoutParams childParams = (OverlayLayoutParams)child.getLayoutParams();
				if( childParams.anchorId > 0 ) {
					View anchorView = rootView.findViewById( childParams.anchorId );
					childViewMap.put( child, anchorView );
				}
			}
		}

		// Positions are relative to this overlay's window location. For example, an anchor at x
		// 100 with width 200 and Right anchoring adds 200. A child of width 50 with Centre
		// alignment subtracts 25. With offsetX 10 and the overlay at x 0, the child's left edge is
		// 285.
		int[] anchorLoc = new int[2];
		int[] thisLoc = new int[2];
		this.getLocationInWindow( thisLoc );
		for( int i = 0; i < getChildCount(); ++i ) {
			View child = getChildAt(i);
			OverlayLayoutParams childParams = (OverlayLayoutParams)child.getLayoutParams();

			// Excluded children are measured but never given bounds here.
			if( !childParams.excludedFromLayout ) {
				final View anchorView;
				if( childViewMap.containsKey( child ) ) {
					anchorView = childViewMap.get( child );
					if( anchorView == null ) {
						continue;
					}
				} else {
					anchorView = this;
				}
				anchorView.getLocationInWindow(anchorLoc);
				int xAnchorChange = childParams.horizontalAnchor
						.resolve( anchorView.getMeasuredWidth() );
				int yAnchorChange = childParams.verticalAnchor
						.resolve( anchorView.getMeasuredHeight() );
				int xAlignAdjust = -childParams.horizontalParentAlignment
						.resolve( child.getMeasuredWidth() );
				int yAlignAdjust = -childParams.verticalParentAlignment
						.resolve( child.getMeasuredHeight() );
				int xBound = anchorLoc[0] - thisLoc[0] + xAnchorChange + xAlignAdjust
						+ childParams.offsetX;
				int yBound = anchorLoc[1] - thisLoc[1] + yAnchorChange + yAlignAdjust
						+ childParams.offsetY;
				child.layout( xBound, yBound, xBound + child.getMeasuredWidth(),
						yBound + child.getMeasuredHeight() );
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with this view's own specs. Clearing the map makes the next
		// onLayout look the anchors up again.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren( widthMeasureSpec, heightMeasureSpec );
		childViewMap = null;
	}

	/**
	 * An alignment is a fraction of a length. For example, Centre.resolve(45) is round(22.5),
	 * which is 23.
	 */
	public enum VerticalAlignment {
		Top(0.0f),
		Centre(0.5f),
		Bottom(1.0f);

		private float fraction;

		private VerticalAlignment( float fraction ) {
			this.fraction = fraction;
		}

		public int resolve( float length ) {
			return Math.round( fraction * length );
		}
	}

	public enum HorizontalAlignment {
		Left(0.0f),
		Centre(0.5f),
		Right(1.0f);

		private float fraction;

		private HorizontalAlignment( float fraction ) {
			this.fraction = fraction;
		}

		public int resolve( float length ) {
			return Math.round( fraction * length );
		}
	}

	public static class OverlayLayoutParams extends LayoutParams {
		public int anchorId;
		public VerticalAlignment verticalAnchor;
		public HorizontalAlignment horizontalAnchor;
		public VerticalAlignment verticalParentAlignment;
		public HorizontalAlignment horizontalParentAlignment;
		public int offsetX;
		public int offsetY;
		public boolean excludedFromLayout;

		public OverlayLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);

			TypedArray attributes = c.obtainStyledAttributes( attrs,
					R.styleable.OverlayLayout_LayoutParams );
			anchorId = attributes.getResourceId( 7, 0 );

			// Map the action_bar id to the platform's action bar container.
			if( anchorId == R.id.action_bar ) {
				// getIdentifier returns 0 if there is no such id, which leaves the child aligned
				// to the overlay itself.
				anchorId = c.getResources()
						.getIdentifier( "action_bar_container", "id", "android" );
			}

			// All four alignments default to Centre, the offsets to 0, and excludedFromLayout to
			// false.
			horizontalAnchor = readEnumAttribute( attributes, 5,
					HorizontalAlignment.Centre );
			verticalAnchor = readEnumAttribute( attributes, 6,
					VerticalAlignment.Centre );
			horizontalParentAlignment = readEnumAttribute( attributes, 0,
					HorizontalAlignment.Centre );
			verticalParentAlignment = readEnumAttribute( attributes, 2,
					VerticalAlignment.Centre );
			offsetX = attributes.getDimensionPixelOffset( 1, 0 );
			offsetY = attributes.getDimensionPixelOffset( 3, 0 );
			excludedFromLayout = attributes.getBoolean( 4, false );

			attributes.recycle();
		}

		/**
		 * Params built without attributes keep anchorId 0 and null alignment fields.
		 */
		public OverlayLayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Only the base width and height are taken from source; the overlay fields are not copied.
		 */
		public OverlayLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

	}
}
