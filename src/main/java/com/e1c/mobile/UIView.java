/*
 * Mirrors a native view object as an Android view group, linked through the nativeView handle. The
 * native side pushes state in batches through doSync and doSyncChildren, and geometry is kept as a
 * centre position, a size and a scroll origin. Touches and context-menu choices go back to native
 * code. Drawing follows one of two paths. Before Lollipop, draw walks the whole UIView subtree
 * without recursion, keeping its progress in per-view fields and a drawParent chain. From Lollipop
 * on, it clips inside the border, lets the platform draw through a GradientDrawable background,
 * and strokes the border afterwards. Paints, the scratch rect and the pointer arrays are static,
 * so every instance shares them.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.e1c.mobile.anim.AnimationSet;

import app.capture.listeners.BaseView;
import app.capture.listeners.NinePatchChunk;
import app.animation.PendingAnimation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UIView extends BaseView
	implements IView, MenuItem.OnMenuItemClickListener
{
	public static boolean isPreLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	/**
	 * When set, the next pre-Lollipop draw picks layerType from whether that canvas is hardware
	 * accelerated, then clears this flag.
	 */
	public static boolean needsLayerCheck;
	/**
	 * Applied by create to each new view on pre-Lollipop devices.
	 */
	public static int layerType;

	/**
	 * Handed to the content image draw and compared as a whole against 4096 (not tested bit by
	 * bit) in touch-enabling, action-mode and layout code.
	 */
	public int flags = 0;
	public int backgroundColor, borderColor;
	/**
	 * Per-view state of the pre-Lollipop draw walk: saveCount is the canvas depth when the view's
	 * content began, drawIndex is the last child visited (-1 before the first), and saveId is the
	 * save taken before the current child.
	 */
	public int saveId, saveCount, drawIndex;
	/**
	 * Zero after detachNative; from then on touches return false and draw takes the platform path.
	 */
	public long nativeView;
	/**
	 * left and top are the scroll origin, width and height the size, and posX and posY the centre
	 * of the view in parent coordinates.
	 */
	public float left, top, width, height, posX, posY;
	public float cornerRadius, shadowRadius;
	public int shadowColor;
	public boolean enabled, clipToBounds;
	public int borderWidth;
	public NinePatchChunk contentImage;
	public ActionMode actionMode;
	/**
	 * Clip bounds as drawContent received them, before the view's own clip; the walk reuses them
	 * later to decide whether to draw the border and to reset the clip for it.
	 */
	public Rect clipRect = new Rect();
	public PorterDuffColorFilter tintFilter;
	/**
	 * transformation and animBounds are created on the first animated child and reused for every
	 * child of this view during the walk.
	 */
	public Transformation transformation;
	public Animation pendingAnimation;
	/**
	 * Back link that forms the stack of the iterative walk; the walk resets it to null for the
	 * view where it starts.
	 */
	public UIView drawParent;
	public RectF animBounds;
	public static Paint layerPaint = isPreLollipop ? new Paint() : null;
	/**
	 * Created lazily by setBackgroundColor on pre-Lollipop and by setBorderColor, and shared by
	 * all views, so callers set color, stroke and shadow before each use.
	 */
	public static Paint fillPaint = null;
	public static Paint borderPaint = null;
	public static RectF tmpRect = new RectF();
	public static FrameLayout.LayoutParams defaultLayoutParams =
		new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT,
		ViewGroup.LayoutParams.WRAP_CONTENT );
	/**
	 * Cleared for all views once any canvas rejects clipPath; after that setCornerRadius ignores
	 * every call.
	 */
	public static boolean cornerRadiusEnabled = true;
	/**
	 * Scratch arrays refilled on each touch event, with room for ten pointers.
	 */
	public static int[] pointerIds = new int[10];
	public static float[] pointerXs = new float[10], pointerYs = new float[10];

	/**
	 * Entry point for native code: the pre-Lollipop layer type is applied before the handle is
	 * stored.
	 */
	@Keep
	public static IView create( long nativeView )
	{
		final UIView view = new UIView();
		if( isPreLollipop )
			view.setLayerType( layerType, layerPaint );
		view.nativeView = nativeView;
		return view;
	}

	/**
	 * Builds an action-mode menu from parallel title and id arrays and reports one result to
	 * native code: the clicked item id, or -1 when the mode closes without a click.
	 */
	public class ContextMenuCallback
		implements App.ContentRectCallback, ActionMode.Callback
	{
		public boolean handled;
		public String[] titles;
		public int[] itemIds;
		public int[] contentRect;

		public ContextMenuCallback( String[] titles, int[] itemIds,
			int[] contentRect )
		{
			this.titles = titles;
			this.itemIds = itemIds;
			this.contentRect = contentRect;
		}

		/**
		 * contentRect is read as left, top, right, bottom; without it the anchor's full size is
		 * used, and without an anchor the rect is empty.
		 */
		@Override
		public void getContentRect( ActionMode mode, View anchor,
			Rect outRect )
		{
			if( contentRect != null )
			{
				outRect.set(
					contentRect[ 0 ],
					contentRect[ 1 ],
					contentRect[ 2 ],
					contentRect[ 3 ] );
			}
			else if( anchor != null )
				outRect.set( 0, 0, anchor.getWidth(), anchor.getHeight() );
			else
				outRect.set( 0, 0, 0, 0 );
		}

		@Override
		public boolean onCreateActionMode( ActionMode mode, Menu menu )
		{
			// itemIds must be at least as long as titles, since both are read with the same index.
			for( int i = 0; i < titles.length; ++i )
			{
				String title = titles[ i ];
				MenuItem item = menu.add( Menu.NONE, itemIds[ i ], Menu.NONE,
					title );
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM |
					MenuItem.SHOW_AS_ACTION_WITH_TEXT );
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode( ActionMode mode, Menu menu )
		{
			return true;
		}

		@Override
		public boolean onActionItemClicked( ActionMode mode, MenuItem item )
		{
			// finish below triggers onDestroyActionMode, where handled stops a second report of
			// -1.
			int itemId = item.getItemId();
			if( !handled )
			{
				NativeActionItemClicked( nativeView, itemId );
				handled = true;
			}
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode( ActionMode mode )
		{
			if( !handled )
			{
				NativeActionItemClicked( nativeView, -1 );
				handled = true;
			}
			// Cleared so later detach or removal does not finish this mode again.
			actionMode = null;
		}
	}

	public UIView()
	{
		// Needs App.sActivity to exist already. Drawing is enabled so onDraw runs; the drawing
		// cache is kept only before Lollipop; children may draw outside bounds because clipping is
		// done in draw according to clipToBounds.
		super( App.sActivity );

		setWillNotDraw( false );
		setWillNotCacheDrawing( !isPreLollipop );
		setAnimationCacheEnabled( false );
		setClipChildren( false );

		setVisibility( VISIBLE );
	}

	public UIView( Context context )
	{
		// Skips the drawing settings the no-argument constructor applies.
		super( context );
	}

	@Override
	public void applyLayout()
	{
		// Example: width 100, height 40, posX 200, posY 50 gives layout 0,0,100,40 translated by
		// 150,30; scrollTo then shifts the content so left and top become the visible origin.
		layout( 0, 0, Math.round( width ), Math.round( height ) );
		setTranslationX( posX - width / 2.0f );
		setTranslationY( posY - height / 2.0f );
		scrollTo( Math.round( left ), Math.round( top ) );
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent ev )
	{
		// A disabled or invisible view rejects the whole gesture, including its children.
		if( !enabled || getVisibility() != VISIBLE )
			return false;
		return super.dispatchTouchEvent( ev );
	}

	@Override
	public void detachNative()
	{
		// The animation is cancelled before the handle is cleared, and children are removed
		// without requesting layout before the view leaves its parent.
		final Animation anim = getAnimation();
		if( anim != null )
		{
			anim.cancel();
			setAnimation( null );
		}
		nativeView = 0;
		removeAllViewsInLayout();
		removeFromParent();
	}

	@Override
	public void doSyncChildren( IView[] children )
	{
		// A null array leaves the children as they are; an empty array removes them all.
		if( children == null )
			return;

		// Moves each wanted child to index i, using detach and attach for children already present
		// so they are not fully removed. Example: current A,B,C and wanted B,A: B is detached and
		// attached at 0 giving B,A,C, A is already at 1, then C is removed. Every element must be
		// a View.
		int count = children.length;
		int i;
		for( i = 0; i < count; ++i )
		{
			final View childView = ( View )children[ i ];
			if( childView.getParent() == this )
			{
				if( getChildAt( i ) != childView )
				{
					detachViewFromParent( childView );
					attachViewToParent( childView, i, defaultLayoutParams );
				}
			}
			else
				addView( childView, i, defaultLayoutParams );
		}
		// remove the remaining children from the end so that none is skipped
		for( i = getChildCount() - 1; i >= count; --i )
		{
			// IView children go through removeFromParent so an open action mode of theirs is
			// finished first.
			final View v = getChildAt( i );
			if( v instanceof IView )
				( ( IView )v ).removeFromParent();
			else
				removeView( v );
		}
	}

	@Override
	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	@Override
	public int getBorderColor()
	{
		return borderColor;
	}

	public static native boolean setDrawn( View view );
	public static native void clearInvalidateRequiredFlag( ViewGroup viewGroup );
	public static native boolean isInvalidateRequired( ViewGroup viewGroup );
	public static native void invalidateRegion( ViewGroup parent,
		Animation anim, int w, int h, RectF animBounds, Transformation trans );
	public static native boolean optimizedInvalidate( ViewGroup parent );
	public static native void initAnimation( Animation anim, View v, int w, int h );

	@Override
	public void doSync( boolean enabledChanged, boolean enabled,
		boolean visibilityChanged, boolean visible,
		boolean borderWidthChanged, int borderColor, int borderWidth,
		boolean cornerRadiusChanged, float cornerRadius,
		boolean bgColorChanged, int bgColor,
		boolean boundsChanged, float left, float top, float right, float bottom,
		boolean positionChanged, float x, float y, boolean rotationChanged, float rotation,
		boolean scaleChanged, float scaleX, float scaleY, boolean alphaChanged,
		float alpha, boolean transformationChanged, boolean interpolation, float sx, float sy,
		float kx, float ky, boolean contentImageChanged, Object contentImage,
		int[] frameDelays, boolean tintColorChanged, int tintColor,
		int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
		boolean hasNinePatch, int ninePatchLeft, int ninePatchTop,
		int ninePatchRight, int ninePatchBottom, boolean flagsChanged, int flags,
		boolean clipToBoundsChanged, boolean clipToBounds, boolean shadowChanged,
		float shadowRadius, int shadowColor, boolean clipChildrenChanged,
		boolean clipChildren )
	{
		// Only the groups whose flag is set are applied. Size, position, alpha, scale, rotation
		// and colors go through AnimationSet helpers, and the animation they leave on the view is
		// started or cleared at the end.
		if( clipChildrenChanged )
			setClipChildren( clipChildren );
		if( enabledChanged )
			this.enabled = enabled;
		// Hit testing uses the separate enabled field; visibility hides or shows the view.
		if( visibilityChanged )
			setVisibility( visible ? VISIBLE : INVISIBLE );
		if( clipToBoundsChanged )
		{
			this.clipToBounds = clipToBounds;
			invalidate();
		}
		if( borderWidthChanged )
		{
			this.borderWidth = borderWidth;
			// The border color has no flag of its own and is applied only together with a border
			// width change.
			AnimationSet.setBorderColor( this, borderColor );
		}
		if( cornerRadiusChanged )
			setCornerRadius( cornerRadius );
		if( bgColorChanged )
			AnimationSet.setBackgroundColor( this, bgColor );
		if( boundsChanged )
			AnimationSet.setBounds( this, left, top, right, bottom );
		if( positionChanged )
			AnimationSet.setPosition( this, x, y );
		if( alphaChanged )
			AnimationSet.setAlpha( this, alpha );
		if( scaleChanged )
			AnimationSet.setScale( this, scaleX, scaleY );
		if( rotationChanged )
			AnimationSet.setRotation( this, rotation );
		if( transformationChanged )
			setTransform( interpolation, sx, kx );
		if( shadowChanged )
		{
			this.shadowRadius = shadowRadius;
			this.shadowColor = shadowColor;
			invalidate();
		}
		if( contentImageChanged )
		{
			// The content holder is created on first use and then kept; a change without a
			// nine-patch drops only its chunk buffer.
			if( this.contentImage == null )
				this.contentImage = new NinePatchChunk();
			if( hasNinePatch )
			{
				NinePatchChunk npc = this.contentImage;
				if( npc.buffer == null )
				{
					// build the nine-patch chunk once, later only the divs are updated
					npc.buffer = ByteBuffer.allocate( 84 ).order( ByteOrder.nativeOrder() );
					final ByteBuffer buffer = npc.buffer;
					buffer.put( ( byte )1 );
					buffer.put( ( byte )2 );
					buffer.put( ( byte )2 );
					buffer.put( ( byte )9 );
					buffer.putInt( 0 );
					buffer.putInt( 0 );
					buffer.putInt( 0 );
					buffer.putInt( 0 );
					buffer.putInt( 0 );
					buffer.putInt( 0 );
					buffer.putInt( 0  );
					buffer.putInt( ninePatchLeft );
					buffer.putInt( ninePatchRight );
					buffer.putInt( ninePatchTop );
					buffer.putInt( ninePatchBottom );
					for( int i = 0; i < 9; ++i )
						buffer.putInt( 0x00000001 );
				}
				else
				{
					// The divs start at 4 + 7 * 4 = 32, so the four ints at 32, 36, 40 and 44 are
					// overwritten in place.
					npc.buffer.putInt( 32, ninePatchLeft );
					npc.buffer.putInt( 36, ninePatchRight );
					npc.buffer.putInt( 40, ninePatchTop );
					npc.buffer.putInt( 44, ninePatchBottom );
				}
			}
			else
				this.contentImage.buffer = null;
			// Padding insets are replaced on every image change.
			this.contentImage.insets = new Rect( paddingLeft, paddingTop,
				paddingRight, paddingBottom );
			// Any image change without a tint change drops the filter, so a tint has to be resent
			// with each new image.
			if( tintColorChanged )
				setTintColor( tintColor );
			else
				tintFilter = null;
			if( frameDelays != null )
			{
				// With frame delays the image object is an array of Bitmaps. The first frame is
				// shown at once, and a null array removes an existing frame animation. Without
				// delays the object is a single Bitmap or null.
				Bitmap[] frames = ( Bitmap[] )contentImage;
				AnimationSet animationSet = AnimationSet.getOrCreateSet( this );
				if( frames != null )
				{
					animationSet.frameAnimation = new PendingAnimation( this, frames, frameDelays );
					animationSet.addAnimation( animationSet.frameAnimation );
				}
				else
				{
					PendingAnimation frameAnimation = animationSet.frameAnimation;
					if( frameAnimation != null )
					{
						animationSet.removeAnimation( frameAnimation );
						animationSet.frameAnimation = null;
					}
				}
				this.contentImage.setBitmap( frames != null ? frames[ 0 ] : null );
			}
			else
				this.contentImage.setBitmap( ( Bitmap )contentImage );
			invalidate();
		}
		else if( tintFilter != null && tintColorChanged )
		{
			// A tint change without an image change only replaces a filter that already exists.
			setTintColor( tintColor );
			invalidate();
		}
		if( flagsChanged )
		{
			this.flags = flags;
			invalidate();
		}

		// An animation added by the helpers above starts on the first sync. Once started, the
		// animation is cast to AnimationSet and cleared when it no longer animates.
		final Animation anim = getAnimation();
		if( anim != null )
		{
			if( !anim.hasStarted() )
				startAnimation( anim );
			else if( ( ( AnimationSet )anim ).isNotAnimating() )
				clearAnimation();
		}
	}

	/*
	 * @return correct width taking into account MeasureSpec and desired size.
	 */
	public static int getDefaultSize( int size, int measureSpec )
	{
		// Example with size 120: UNSPECIFIED gives 120, AT_MOST 100 gives 100, EXACTLY 80 gives
		// 80.
		int result = size;
		int specMode = MeasureSpec.getMode( measureSpec );
		int specSize = MeasureSpec.getSize( measureSpec );

		switch( specMode )
		{
		case MeasureSpec.UNSPECIFIED:
			result = size;
			break;
		case MeasureSpec.AT_MOST:
			// AT_MOST caps the size at the limit.
			result = Math.min(size, specSize);
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result;
	}

	@Override
	public boolean isEnabledRecursive()
	{
		// A view counts as enabled only if it is enabled, visible and, from Lollipop on, at least
		// 0.1 opaque, and the same holds for each IView ancestor.
		if( !enabled || getVisibility() != VISIBLE )
			return false;

		if( !isPreLollipop )
		{
			if( getAlpha() < 0.1f )
				return false;
		}

		ViewParent parent = getParent();
		if( parent == null )
			return false;

		if( parent instanceof IView )
			return ( ( IView )parent ).isEnabledRecursive();

		// The walk stops at the first parent that is not an IView; only a view whose flags equal
		// 4096 passes there, and a view with no parent fails.
		if( flags != 4096 )
			return false;

		return true;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Restores the animation that onDetachedFromWindow parked; it is set, not started, so the
		// next sync decides whether to start it.
		final Animation anim = pendingAnimation;
		if( anim != null )
		{
			setAnimation( anim );
			pendingAnimation = null;
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		final Animation anim = getAnimation();
		// The animation is kept in pendingAnimation before cancelling, and any action mode is
		// finished before the platform detaches the view.
		pendingAnimation = anim;
		if( anim != null )
			anim.cancel();
		if( actionMode != null )
			actionMode.finish();
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		// The image fills the area inside the border on both sides: a 100x40 view with border 2
		// gives 96x36.
		if( contentImage != null )
			contentImage.draw( canvas, getWidth() - borderWidth * 2,
			getHeight() - borderWidth * 2, flags, tintFilter, borderWidth );
	}

	public static native void NativeActionItemClicked( long nativeApp, int itemId );

	public static native void NativeOnAnimationEnd( long nativeView, boolean finished );

	@Keep
	public void showContextMenu( String[] titles, int[] itemIds, int[] contentRect )
	{
		// Called from native code; the mode is stored so detach or removal can finish it.
		actionMode = startActionMode( new ContextMenuCallback( titles, itemIds,
			contentRect ) );
	}

	@Override
	public ActionMode startActionModeForChild( View sourceView,
		ActionMode.Callback callback,
		int type )
	{
		// Views whose flags equal 4096 start child action modes through the activity; all other
		// views hand the request up through the platform.
		if( flags == 4096 )
			return App.sActivity.startActionModeForView( sourceView, callback );
		return super.startActionModeForChild( sourceView, callback, type );
	}

	@Override
	@SuppressLint ("InlinedApi")
	public ActionMode startActionModeForChild( View originalView,
		ActionMode.Callback callback )
	{
		if( flags == 4096 )
			return App.sActivity.startActionModeForView( originalView, callback );
		return super.startActionModeForChild( originalView, callback );
	}

	@Override
	public void traceViews( int level )
	{
		// Builds one line per view, indented with one bar per level, then recurses into each
		// child, so every child is expected to be an IView.
		StringBuilder indent = new StringBuilder();
		for( int i = 0; i < level; ++i )
			indent.append( "|" );
		String str = indent.toString() + level + ": " + this + ", NView=0x" +
			Long.toHexString( nativeView ) +
			" vis=" + getVisibility() +
			", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom();
		for( int i = 0, n = getChildCount(); i < n; ++i )
			( ( IView )getChildAt( i ) ).traceViews( level + 1 );
	}

	public final native void updateOpaqueFlags( boolean opaque );

	@SuppressLint ("WrongCall")
	public void drawContent( Canvas canvas )
	{
		// One step of the pre-Lollipop walk. saveCount and drawIndex are reset before the early
		// return, so the walk still visits the children when this view needs no redraw.
		final int scrollX = getScrollX();
		final int scrollY = getScrollY();
		final boolean needsRedraw = setDrawn( this );
		saveCount = canvas.getSaveCount();
		drawIndex = -1;
		clearInvalidateRequiredFlag( this );
		if( !needsRedraw )
			return;
		// Captured before this view's own clip is applied.
		canvas.getClipBounds( clipRect );
		if( clipToBounds )
		{
			if( cornerRadius > 0.0f )
			{
				// The clip is inset by half the border width so content stays off the outer half
				// of the stroke: border 4 and width 100 clip x from 2 to 98, shifted by the
				// scroll.
				final float half = borderWidth / 2.0f;
				try
				{
					canvas.clipPath( Utils.createRoundRectPath(
						half + scrollX,
						half + scrollY,
						getWidth() - half + scrollX,
						getHeight() - half + scrollY,
						cornerRadius ) );
				}
				catch( UnsupportedOperationException e )
				{
					// the canvas can't clip by path, switch to rect-based clipping
					setCornerRadius( 0.0f );
					cornerRadiusEnabled = false;
					canvas.clipRect(
						half + scrollX,
						half + scrollY,
						getWidth() - half + scrollX,
						getHeight() - half + scrollY );
				}
			}
			else
			{
				final float half = borderWidth / 2.0f;
				canvas.clipRect(
					half + scrollX, half + scrollY,
					getWidth() - half + scrollX,
					getHeight() - half + scrollY );
			}
		}
		// Background and content are skipped when the incoming clip is empty or misses the view's
		// scrolled area.
		if( clipRect.isEmpty() ||
				!clipRect.intersects( scrollX, scrollY,
					getWidth() + scrollX, getHeight() + scrollY ) )
			return;
		if( backgroundColor != Color.TRANSPARENT )
		{
			// The canvas is already in scrolled coordinates, so a nonzero scroll is undone around
			// the background to keep it fixed while content scrolls.
			if( ( scrollX | scrollY ) == 0 )
				drawBackground( canvas );
			else
			{
				canvas.translate( scrollX, scrollY );
				drawBackground( canvas );
				canvas.translate( -scrollX, -scrollY );
			}
		}
		onDraw( canvas );
	}

	@Override
	public void draw( Canvas canvas )
	{
		// Before Lollipop the whole UIView subtree is drawn here. A UIView child gets its
		// transform saved, its content drawn, and becomes the current view. Other children are
		// drawn in place. When a view runs out of children, its border is drawn and the walk
		// returns to drawParent.
		if( nativeView != 0 && isPreLollipop )
		{
			// pre-Lollipop: the whole subtree is drawn here without recursion
			if( needsLayerCheck )
			{
				layerType = canvas.isHardwareAccelerated()
						? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE;
				needsLayerCheck = false;
			}
			drawParent = null;
			drawContent( canvas );

			UIView view = this;
			while( view != null )
			{
				final int count = view.getChildCount();
				UIView child = null;

				// drawIndex resumes after the child drawn before the walk descended.
				while( ++view.drawIndex < count )
				{
					final View v = view.getChildAt( view.drawIndex );
					if( v.getVisibility() != VISIBLE )
						continue;

					int childLeft = v.getLeft();
					int childTop = v.getTop();
					int childRight = v.getRight(), childBottom = v.getBottom();
					boolean changesMatrix = false;
					Transformation transformation = null;
					final Animation anim = v.getAnimation();

					// The child's animation is initialised lazily with the child and parent sizes
					// and stepped at the parent's drawing time. Child bounds are read again after
					// the step so the invalidation and translation below use current values.
					if( anim != null )
					{
						if( view.animBounds == null )
						{
							view.animBounds = new RectF();
							view.transformation = new Transformation();
						}
						final RectF invalidationBounds = view.animBounds;
						if( !anim.isInitialized() )
						{
							final int w = childRight - childLeft;
							final int h = childBottom - childTop;
							anim.initialize( w, h, view.getWidth(), view.getHeight() );
							initAnimation( anim, v, w, h );
						}
						final boolean more = anim.getTransformation( view.getDrawingTime(),
							view.transformation );
						transformation = view.transformation;
						changesMatrix = anim.willChangeTransformationMatrix();
						childLeft = v.getLeft();
						childTop = v.getTop();
						childRight = v.getRight();
						childBottom = v.getBottom();

						// While frames remain, an animation that changes bounds invalidates its
						// computed region; any other animation invalidates the child rect when the
						// native check allows it. A finished animation without fill-after is
						// removed.
						if( more )
						{
							if( anim.willChangeBounds() )
							{
								invalidateRegion( view, anim, childRight - childLeft,
									childBottom - childTop, invalidationBounds,
									transformation );
								// Example: region left -3.7 truncates to -3, and with child left
								// 10 gives 7; width and height are rounded by adding 0.5 before
								// truncating.
								final int left = ( int )invalidationBounds.left +
									childLeft;
								final int top = ( int )invalidationBounds.top +
									childTop;
								view.invalidate( left, top,
									( int )( invalidationBounds.width() + 0.5f ) + left,
									( int )( invalidationBounds.height() + 0.5f ) + top );
							}
							else
							{
								if( optimizedInvalidate( view ) )
									view.invalidate( childLeft, childTop, childRight, childBottom );
							}
						}
						else if( !anim.getFillAfter() )
							v.clearAnimation();
					}
					setDrawn( v );
					v.computeScroll();
					final int scrollX = v.getScrollX();
					final int scrollY = v.getScrollY();
					if( transformation != null )
					{
						final float alpha = transformation.getAlpha();
						// A fully transparent child is skipped before any save is taken, so
						// nothing needs restoring.
						if( alpha == 0 )
							continue;
						view.saveId = canvas.save();
						canvas.translate( childLeft - scrollX, childTop - scrollY );
						if( changesMatrix )
						{
							canvas.translate( scrollX, scrollY );
							canvas.concat( transformation.getMatrix() );
							canvas.translate( -scrollX, -scrollY );
							view.transformation.clear();
						}
						if( alpha < 1 )
						{
							view.transformation.clear();
							// Alpha 0.5 becomes layer alpha 127, covering the child's scrolled
							// area.
							canvas.saveLayerAlpha( scrollX, scrollY,
								scrollX + childRight - childLeft,
								scrollY + childBottom - childTop,
								( int )( alpha * 255.0f ),
								Canvas.ALL_SAVE_FLAG );
						}
					}
					else
					{
						view.saveId = canvas.save();
						canvas.translate( childLeft - scrollX, childTop - scrollY );
					}

					// The canvas stays saved for a UIView child; that save is undone only when the
					// walk returns to this view.
					if( v instanceof UIView )
					{
						child = ( UIView )v;
						break;
					}
					v.draw( canvas );
					canvas.restoreToCount( view.saveId );
				}

				if( child != null )
				{
					child.drawParent = view;
					child.drawContent( canvas );
					view = child;
				}
				else
				{
					// Drops every clip and transform this view added, so the border is stroked on
					// top of its children.
					canvas.restoreToCount( view.saveCount );
					if( view.borderWidth > 0 && Color.alpha( view.borderColor ) != 0 )
					{
						if( !view.clipRect.isEmpty() &&
								view.clipRect.intersects( 0, 0, view.getWidth(), view.getHeight() ) )
						{
							borderPaint.setStrokeWidth( view.borderWidth );
							borderPaint.setColor( view.borderColor );
							final float half = view.borderWidth / 2.0f;
							tmpRect.set( half, half, view.width - half, view.height - half );
							// The clip is reset to the bounds captured on entry. The rect comes
							// from the width and height fields and is inset by half the stroke so
							// the stroke lies inside the view.
							canvas.clipRect( view.clipRect, Region.Op.REPLACE );
							float radius = view.cornerRadius;
							if( radius > 0.0f )
							{
								canvas.drawRoundRect( tmpRect, radius, radius,
									borderPaint );
							}
							else
								canvas.drawRect( tmpRect, borderPaint );
						}
					}
					// Moving back to the parent undoes the child's translation and then resumes
					// the parent's child loop.
					view = view.drawParent;
					if( view != null )
					{
						canvas.restoreToCount( view.saveId );
						if( isInvalidateRequired( view ) )
							view.invalidate();
					}
				}
			}
		}
		else
		{
			// From Lollipop on, the clip is inset by half the border. A save is taken only when a
			// border will be drawn, so that clip can be removed before stroking it.
			if( clipToBounds && !isPreLollipop )
			{
				final int scrollX = getScrollX();
				final int scrollY = getScrollY();

				final float half = borderWidth / 2.0f;
				if( borderWidth > 0 && Color.alpha( borderColor ) != 0 )
					saveCount = canvas.save();

				if( cornerRadius > 0.0f )
				{
					try
					{
						canvas.clipPath( Utils.createRoundRectPath(
							half + scrollX,
							half + scrollY,
							getWidth() - half + scrollX,
							getHeight() - half + scrollY,
							cornerRadius ) );
					}
					catch( UnsupportedOperationException e )
					{
						// the canvas can't clip by path, switch to rect-based clipping
						setCornerRadius( 0.0f );
						cornerRadiusEnabled = false;
						canvas.clipRect(
							half + scrollX,
							half + scrollY,
							getWidth() - half + scrollX,
							getHeight() - half + scrollY );
					}
				}
				else
				{
					canvas.clipRect(
						half + scrollX,
						half + scrollY,
						getWidth() - half + scrollX,
						getHeight() - half + scrollY );
				}
			}

			// The platform draw covers the GradientDrawable background, onDraw and the children.
			super.draw( canvas );

			// draw border
			if( !isPreLollipop && borderWidth > 0 && Color.alpha( borderColor ) != 0 )
			{
				// Same condition under which the save was taken above.
				if( clipToBounds )
					canvas.restoreToCount( saveCount );

				borderPaint.setStrokeWidth( borderWidth );
				borderPaint.setColor( borderColor );
				final int scrollLeft = getScrollX();
				final int scrollTop = getScrollY();
				final float half = borderWidth / 2.0f;
				// Drawn in scrolled coordinates so the border stays on the view's visible edge.
				tmpRect.set( scrollLeft + half, scrollTop + half,
					getWidth() + scrollLeft - half,
					getHeight() + scrollTop - half );
				if( cornerRadius > 0.0f )
				{
					canvas.drawRoundRect( tmpRect, cornerRadius, cornerRadius,
						borderPaint );
				}
				else
					canvas.drawRect( tmpRect, borderPaint );
			}
		}
	}

	@SuppressLint ("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if( event.getActionMasked() == MotionEvent.ACTION_DOWN )
		{
			final App activity = App.sActivity;
			// Any touch-down finishes the activity's action mode unless its anchor is a UIWeb in
			// bar mode.
			if( activity.actionMode != null )
			{
				// keep the action mode of a UIWeb in bar mode
				final boolean skip = activity.actionModeAnchor instanceof UIWeb &&
					( ( UIWeb )activity.actionModeAnchor ).barMode;

				if( !skip )
					activity.finishActionMode();
			}
		}
		if( nativeView != 0 )
		{
			final int pointerCount = event.getPointerCount();
			final int action = event.getActionMasked();
			final int index = event.getActionIndex();

			// convert coordinates to screen ones, below the status bar
			final float xOffset = event.getRawX() - event.getX();
			// Raw minus local gives the view's screen offset, and the same offset is applied to
			// every pointer. Example: rawY 500, y 100, status bar 24 gives 376.
			final float yOffset = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
			for( int i = 0; i < pointerCount; ++i )
			{
				pointerIds[ i ] = event.getPointerId( i );
				pointerXs[ i ] = event.getX( i ) + xOffset;
				pointerYs[ i ] = event.getY( i ) + yOffset;
			}
			// Returning true keeps the rest of the gesture on this view while it has a native
			// counterpart.
			NativeOnTouchEvent( nativeView, action, event.getEventTime(),
				pointerIds[ index ], pointerCount, pointerIds, pointerXs, pointerYs, false );
			return true;
		}
		else
			return false;
	}

	public static native void NativeOnTouchEvent( long nativeApp, int action,
		long time, int actionPointerId, int pointerCount, int[] pointerIds,
		float[] pointerXs, float[] pointerYs, boolean isInside );

	@Override
	public void getPosition( PointF pos )
	{
		pos.x = posX;
		pos.y = posY;
	}

	@Override
	public void setPosition( float x, float y )
	{
		// Only a real change acts. Before Lollipop the view is laid out directly at centre minus
		// half size (posX 200, width 100 gives left 150); otherwise a layout pass is requested and
		// the parent's onLayout calls applyLayout.
		if( posX != x || posY != y )
		{
			posX = x;
			posY = y;
			if( isPreLollipop )
			{
				int left = Math.round( posX - width / 2.0f );
				int top = Math.round( posY - height / 2.0f );
				layout( left, top, left + Math.round( width ),
					top + Math.round( height ) );
			}
			else
				requestLayout();
		}
	}

	@Override
	public void getBounds( RectF bounds )
	{
		bounds.left = left;
		bounds.top = top;
		bounds.right = width;
		bounds.bottom = height;
	}

	@Override
	public void setBounds( float x, float y, float width, float height )
	{
		// Size and scroll origin are checked separately, so each triggers work only when it
		// changes; updateTransform runs on every call.
		if( this.width != width || this.height != height )
		{
			this.width = width;
			this.height = height;
			if( isPreLollipop )
			{
				int left = Math.round( posX - width / 2.0f );
				int top = Math.round( posY - height / 2.0f );
				layout( left, top, left + Math.round( width ),
					top + Math.round( height ) );
			}
			else
				requestLayout();
		}
		if( left != x || top != y )
		{
			left = x;
			top = y;
			if( isPreLollipop )
				scrollTo( Math.round( x ), Math.round( y ) );
			else
				requestLayout();
		}
		updateTransform();
	}

	@Override
	public void getPivot( PointF pos )
	{
		// Before Lollipop the pivot is the centre of the view's own box; otherwise it is the
		// centre position in parent coordinates.
		if( isPreLollipop )
		{
			pos.x = width / 2.0f;
			pos.y = height / 2.0f;
		}
		else
		{
			pos.x = posX;
			pos.y = posY;
		}
	}

	@Override
	public void setVisible( boolean visible )
	{
		setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
	}

	@Override
	public long getNativeView()
	{
		return nativeView;
	}

	@Override
	public void removeFromParent()
	{
		ViewParent parent = getParent();
		if( parent == null )
			return;
		// The action mode is finished before removal; clearing disappearing children drops any
		// removal animation the parent still holds for this view.
		if( actionMode != null )
			actionMode.finish();
		( ( ViewGroup )parent ).removeView( this );
		( ( ViewGroup )parent ).clearDisappearingChildren();
	}

	public void drawBackground( Canvas canvas )
	{
		// Used on the pre-Lollipop path. backgroundColor starts transparent and is changed there
		// only by setBackgroundColor, which creates fillPaint, so the paint exists here.
		if( Color.alpha( backgroundColor ) != 0 )
		{
			fillPaint.setColor( backgroundColor );
			tmpRect.set( 0, 0, width, height );
			boolean hasShadow = shadowRadius > 0 &&
				Color.alpha( shadowColor ) != 0;
			if( hasShadow )
			{
				// The shadow grows by half the border in integer steps (border 3 adds 1) and is
				// removed after the fill so the shared paint carries no shadow to the next view.
				fillPaint.setShadowLayer( shadowRadius + borderWidth / 2, 0, 0,
					shadowColor );
			}

			if( cornerRadius > 0.0f )
			{
				canvas.drawRoundRect( tmpRect, cornerRadius, cornerRadius,
					fillPaint );
			}
			else
				canvas.drawRect( tmpRect, fillPaint );

			if( hasShadow )
				fillPaint.setShadowLayer( 0, 0, 0, 0 );
		}
	}

	@Override
	public void setBackgroundColor( int color )
	{
		if( backgroundColor == color )
			return;
		// Before Lollipop the color is stored for drawBackground, and native code is told whether
		// it is fully opaque (alpha 255).
		if( isPreLollipop )
		{
			if( fillPaint == null )
			{
				fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
				fillPaint.setStyle( Paint.Style.FILL );
			}
			this.backgroundColor = color;
			updateOpaqueFlags( Color.alpha( color ) == 255 );
			invalidate();
		}
		else
		{
			// The background is cast to GradientDrawable; if there is none, a transparent
			// rectangle is created first.
			GradientDrawable drawable = ( GradientDrawable )getBackground();
			if( drawable == null )
			{
				drawable = new GradientDrawable();
				drawable.setShape( GradientDrawable.RECTANGLE );
				drawable.setColor( Color.TRANSPARENT );
				setBackgroundDrawable( drawable );
			}
			this.backgroundColor = color;
			drawable.setColor( color );
		}
	}

	public void setCornerRadius( final float newRadius )
	{
		// Ignored once path clipping has failed on any canvas.
		if( !cornerRadiusEnabled )
			return;

		if( cornerRadius == newRadius )
			return;

		cornerRadius = newRadius;

		// From Lollipop on, the background drawable is rounded as well so it follows the clip.
		if( !isPreLollipop )
		{
			GradientDrawable drawable = ( GradientDrawable )getBackground();
			if( drawable == null )
			{
				drawable = new GradientDrawable();
				drawable.setShape( GradientDrawable.RECTANGLE );
				drawable.setColor( Color.TRANSPARENT );
				setBackgroundDrawable( drawable );
			}
			drawable.setCornerRadius( newRadius );
		}
	}

	@Override
	public void setBorderColor( int color )
	{
		if( borderColor == color )
			return;

		// Borders are drawn only when the color's alpha is nonzero, and the color starts at zero,
		// so this paint exists before any border is drawn.
		if( borderPaint == null )
		{
			borderPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
			borderPaint.setStyle( Paint.Style.STROKE );
		}

		borderColor = color;
		invalidate();
	}

	@Override
	public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int measuredWidth, measuredHeight;
		// From Lollipop on, children are measured but the size comes from the width and height
		// fields, resolved against the specs together with the children's measured states.
		if( !isPreLollipop )
		{
			int childCount = getChildCount();
			int maxWidth = 0;
			int maxHeight = 0;
			int childState = 0;

			for( int i = 0; i < childCount; ++i )
			{
				final View child = getChildAt( i );
				if( child.getVisibility() == GONE )
					continue;
				measureChild( child, widthMeasureSpec, heightMeasureSpec );
				childState = FrameLayout.combineMeasuredStates( childState, child.getMeasuredState() );
			}
			maxWidth = Math.round( width );
			maxHeight = Math.round( height );
			measuredWidth = FrameLayout.resolveSizeAndState( maxWidth, widthMeasureSpec, childState );
			measuredHeight = FrameLayout.resolveSizeAndState( maxHeight, heightMeasureSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT );
		}
		else
		{
			// Before Lollipop the current size is kept, limited by the spec through
			// getDefaultSize.
			measuredWidth = getDefaultSize( getWidth(), widthMeasureSpec );
			measuredHeight = getDefaultSize( getHeight(), heightMeasureSpec );
		}
		setMeasuredDimension( measuredWidth, measuredHeight );
	}

	@Override
	public void onLayout( boolean changed, int left, int top, int right,
		int bottom )
	{
		// IView children place themselves through applyLayout; other children keep their current
		// position and size.
		if( !isPreLollipop )
		{
			int count = getChildCount();
			for( int i = 0; i < count; ++i )
			{
				final View child = getChildAt( i );
				if( child.getVisibility() == GONE )
					continue;
				if( child instanceof IView )
					( ( IView )child ).applyLayout();
				else
				{
					final int childLeft = child.getLeft();
					final int childTop = child.getTop();
					child.layout( childLeft, childTop, childLeft + child.getWidth(),
						childTop + child.getHeight() );
				}
			}
		}
		// For a view whose flags equal 4096, a size change is reported to native code as the
		// visible area.
		if( changed && flags == 4096 )
		{
			int newWidth = right - left;
			int newHeight = bottom - top;
			final View root = App.sActivity.getWindow().getDecorView();
			View content = findViewByIdRecursive( root, android.R.id.content );
			int bottomInset = 0;
			// Sums bottom padding from the content view up to the decor view, which requires the
			// content view to exist below the decor. Example: content padding 0 and its parent 48
			// give 48, and height 1000 becomes 1048.
			do
			{
				bottomInset += content.getPaddingBottom();
				content = ( View )content.getParent();
			}
			while( root != content );

			newHeight += bottomInset;

			// On N and later, while a UIEdit has focus, a height change no larger than the
			// navigation bar keeps the old height (1000 stored, 952 new, bar 48 stays 1000), and a
			// width change exactly equal to the bar width keeps the old width.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
				findFocus() instanceof UIEdit )
			{
				final int currentRotation = Utils.getCurrentOrientation();
				final boolean isInPortraitMode = currentRotation ==
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
					currentRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				final int navBarHeight = isInPortraitMode ?
					Utils.getNavigationBarHeight() :
					Utils.getNavigationBarHeightLandscape();
				final int navBarWidth = isInPortraitMode ? 0 :
					Utils.getNavigationBarWidth();
				if( Math.abs( newHeight - ( int )height ) <= navBarHeight )
					newHeight = ( int )height;
				if( Math.abs( newWidth - ( int )width ) == navBarWidth )
					newWidth = ( int )width;
			}
			App.NativeOnDesktopVisibleAreaChanged( newWidth, newHeight,
				bottomInset );
			// The stored size follows what was reported.
			width = newWidth;
			height = newHeight;
		}
	}

	@Override
	public boolean onMenuItemClick( MenuItem item )
	{
		// Forwards every click straight to native code, with no once-only guard.
		NativeActionItemClicked( nativeView, item.getItemId() );
		return true;
	}

	public void setContentImage( Bitmap image )
	{
		// The holder is created on first use.
		if( contentImage == null )
			contentImage = new NinePatchChunk();
		contentImage.setBitmap( image );
		invalidate();
	}

	public View findViewByIdRecursive( View v, int id )
	{
		// Depth-first and pre-order: the first match is returned, and null when none is found.
		if( v.getId() == id )
			return v;
		if( v instanceof ViewGroup )
		{
			final ViewGroup parent = ( ViewGroup )v;
			for( int i = 0, count = parent.getChildCount(); i < count; ++i )
			{
				final View foundView = findViewByIdRecursive(
					parent.getChildAt( i ), id );
				if( foundView != null )
					return foundView;
			}
		}

		return null;
	}

	public void setTintColor( int tintColor )
	{
		// onDraw applies this filter to the content image, multiplying its colors by the tint.
		tintFilter = new PorterDuffColorFilter( tintColor, PorterDuff.Mode.MULTIPLY );
	}

	@Keep
	public void syncHourglass( boolean rotationChanged, float rotation )
	{
		// Ends like doSync: a new animation is started, and a started set that has stopped
		// animating is cleared.
		if( rotationChanged )
			AnimationSet.setRotation( this, rotation );
		Animation anim = getAnimation();
		if( anim != null )
		{
			if( !anim.hasStarted() )
				startAnimation( anim );
			else if( ( ( AnimationSet )anim ).isNotAnimating() )
				clearAnimation();
		}
	}
}
