/*
 * Wraps an Android WebView as a view driven by native code, which holds the other end of
 * nativePtr. Native code pushes attributes in through doSync and the @Keep setters, and the view
 * reports focus, touch, page load and JavaScript results back through the static native methods.
 * Touches pass through dispatchTouchEvent, onInterceptTouchEvent and onTouchEvent.
 * checkScrollIntercept decides when a drag becomes a web-content scroll, at which point native
 * code gets one CANCEL and the parent is told not to intercept. Size and centre position are kept
 * as floats and turned into a layout directly before Lollipop, or into match-parent params plus
 * translation otherwise.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.e1c.mobile.anim.AnimationSet;

import app.capture.listeners.JsEvaluationCallback;
import app.capture.listeners.UIWebChromeClient;
import app.capture.listeners.UIWebViewClient;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
public class UIWeb extends WebView implements IView {

	// -----------------------------------------------
	// Constants
	// -----------------------------------------------

	public static final ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

	// -----------------------------------------------
	// Variables
	// -----------------------------------------------

	public long nativePtr = 0;

	// Attribute values.
	public boolean interactive;
	/**
	 * Scroll offsets of the page content, applied through scrollTo in setBounds; they do not place
	 * the view.
	 */
	public float left;
	public float top;
	/**
	 * Size in pixels; together with posX and posY it fixes the view's frame, since posX and posY
	 * mark its centre.
	 */
	public float width;
	public float height;
	public float posX;
	public float posY;
	public int backgroundColor;
	public int borderColor;
	public int borderWidth;
	public float cornerRadius;

	public boolean dirty;

	// Touch and scroll state.
	public boolean scrollEnabled = true;
	public boolean clipToBounds = true;
	/**
	 * Baseline for the dx and dy measured in checkScrollIntercept, reset on DOWN, on a pointer
	 * change, and whenever the content cannot scroll in the moved direction.
	 */
	public float lastTouchX, lastTouchY;
	/**
	 * scrolling means the WebView owns the gesture; dragStarted marks that native code still has
	 * to be sent the CANCEL for it.
	 */
	public boolean scrolling, dragStarted;
	/**
	 * Set by onTouchEvent and cleared by dispatchTouchEvent before dispatch, so dispatchTouchEvent
	 * can tell whether onTouchEvent ran.
	 */
	public boolean touchHandled;
	public int activePointerId = MotionEvent.INVALID_POINTER_ID;
	public int touchSlop;

	/**
	 * On-screen origin captured at DOWN; onTouchEvent compares it to detect that the view moved
	 * during the gesture.
	 */
	public int[] screenLocation = new int[2];
	public boolean touchCancelled;
	/**
	 * Animation saved on detach and reapplied on attach, so detaching the view does not lose it.
	 */
	public Animation pendingAnimation;

	public boolean barMode;

	// -----------------------------------------------
	// Overrides
	// -----------------------------------------------

	@Keep
	public static IView create( long nativePtr )
	{
		// @Keep stops code shrinking from removing this factory, so it stays reachable by name.
		return new UIWeb( nativePtr );
	}

	public UIWeb( long nativePtr )
	{
		// The context is App.sActivity, so that activity must be set before any instance is
		// created.
		super( App.sActivity );

		this.nativePtr = nativePtr;

		this.setPadding( 0, 0, 0, 0 );

		// setBackgroundColor and setCornerRadius cast getBackground() to GradientDrawable, so this
		// drawable must remain the background.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape( GradientDrawable.RECTANGLE );
		drawable.setColor( Color.TRANSPARENT );
		this.setBackgroundDrawable( drawable );

		this.setEnabled( true );

		this.setClipChildren( false );
		this.setClipToPadding( false );
		this.setVerticalScrollBarEnabled( false );
		this.setHorizontalScrollBarEnabled( false );
		this.setVisibility( VISIBLE );

		this.setOverScrollMode( OVER_SCROLL_ALWAYS );

		// Basic config settings
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setBuiltInZoomControls( true );
		settings.setDisplayZoomControls( false );
		settings.setUseWideViewPort( true );
		settings.setSupportZoom( true );
		this.setInitialScale( 0 );

		// Scaled distance a move must exceed on one axis before checkScrollIntercept treats it as
		// a scroll.
		touchSlop = ViewConfiguration.get( this.getContext() ).getScaledTouchSlop();

		// evaluateJavascript exists only from KitKat, so older systems return script results
		// through this bridge, which runJSScript calls as jsResults.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
			this.addJavascriptInterface( new UIWeb.JsResultBridge(), "jsResults" );

		// Add clients
		this.setWebViewClient( new UIWebViewClient( this ) );
		this.setWebChromeClient( new UIWebChromeClient( this ) );
	}

	/**
	 * Turns a move into a WebView scroll once the content can scroll that way and the move exceeds
	 * touchSlop. For example, with touchSlop 16, a vertical range of 500 and curScrollY 0, dy of
	 * +30 cannot scroll, so the baseline moves to y. A dy of -30 sets scrolling and dragStarted.
	 */
	public void checkScrollIntercept( MotionEvent ev )
	{
		if ( !scrollEnabled )
			return;

		if ( activePointerId != MotionEvent.INVALID_POINTER_ID && !scrolling )
		{
			int pointerIndex = ev.findPointerIndex( activePointerId );
			float x = ev.getX( pointerIndex );
			float y = ev.getY( pointerIndex );

			// Scroll range minus extent is the largest scroll offset; zero or less means this axis
			// cannot scroll.
			int scrollableXRange = this.computeHorizontalScrollRange() - this.computeHorizontalScrollExtent();
			int scrollableYRange = this.computeVerticalScrollRange() - this.computeVerticalScrollExtent();

			if ( scrollableYRange > 0 )
			{
				int curScrollY = this.computeVerticalScrollOffset();
				int dy = (int) ( y - lastTouchY );

				if ( dy != 0 )
				{
					// Should be able to scroll?
					if ( ( dy > 0 && curScrollY > 0 ) || ( dy < 0 && curScrollY < scrollableYRange - 1 ) )
					{
						// Both flags are set together; onTouchEvent consumes dragStarted once to
						// cancel the native gesture.
						if ( Math.abs( dy ) > touchSlop )
						{
							dragStarted = true;
							scrolling = true;
						}
					}
					else
					{
						// Moving the baseline means motion toward an edge that cannot scroll is
						// not accumulated, so the slop counts only from where scrolling became
						// possible.
						lastTouchY = y;
					}
				}
			}
			if ( scrollableXRange > 0 )
			{
				int curScrollX = this.computeHorizontalScrollOffset();
				int dx = (int) ( x - lastTouchX );

				if ( dx != 0 )
				{
					// Should be able to scroll?
					if ( ( dx > 0 && curScrollX > 0 ) || ( dx < 0 && curScrollX < scrollableXRange - 1 ) )
					{
						if ( Math.abs( dx ) > touchSlop )
						{
							dragStarted = true;
							scrolling = true;
						}
					}
					else
					{
						lastTouchX = x;
					}
				}
			}
		}

		// Repeated on every call while scrolling, so ancestors cannot take the gesture away from
		// the WebView.
		if ( scrolling )
		{
			ViewParent parent = getParent();
			if ( parent != null )
				parent.requestDisallowInterceptTouchEvent( true );
		}
	}

	/**
	 * Only matters when the tracked pointer lifts. Tracking then moves to index 1 if index 0
	 * lifted, otherwise to index 0, and the baseline is re-read from that pointer so the next
	 * delta does not jump.
	 */
	public void handlePointerUp( MotionEvent ev )
	{
		final int pointerIndex = ( ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = ev.getPointerId( pointerIndex );

		if ( pointerId == activePointerId )
		{
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = ( pointerIndex == 0 ) ? 1 : 0;
			lastTouchX = ev.getX( newPointerIndex );
			lastTouchY = ev.getY( newPointerIndex );
			activePointerId = ev.getPointerId( newPointerIndex );
		}
	}

	/**
	 * dragStarted and touchCancelled are left as they are; DOWN and onTouchEvent handle them.
	 */
	public void resetTouchState()
	{
		scrolling = false;
		activePointerId = MotionEvent.INVALID_POINTER_ID;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// setAnimation only attaches the animation; doSync starts it later if it has not started.
		if ( pendingAnimation != null )
			this.setAnimation( pendingAnimation );
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Saved before super runs; cancelling stops it while the view is off-window.
		pendingAnimation = this.getAnimation();

		if ( pendingAnimation != null )
			pendingAnimation.cancel();

		super.onDetachedFromWindow();
	}

	@Override
	public void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect )
	{
		// Always call parent's implementation even if native pointer is disposed
		super.onFocusChanged( focused, direction, previouslyFocusedRect );

		// detachNative zeroes nativePtr, so no focus callback reaches native code after that.
		if ( this.nativePtr != 0 )
			NativeOnFocusChanged( this.nativePtr, focused );
	}

	/**
	 * A MOVE during a scroll goes straight to the WebView's own logic. Otherwise the tracking
	 * state is updated and the event is intercepted when the superclass intercepts it, or when it
	 * is the UP that ends a scroll.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		boolean wasScrolling = scrolling;
		int action = ev.getActionMasked();

		// Handle move events
		if ( action == MotionEvent.ACTION_MOVE && wasScrolling )
			return super.onInterceptTouchEvent( ev );

		boolean intercept = true;

		switch ( action )
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastTouchX = ev.getX();
				lastTouchY = ev.getY();

				activePointerId = ev.getPointerId( 0 );
				ev.getEventTime();

				scrolling = false;
				touchCancelled = false;

				// Snapshot used by onTouchEvent to spot a view that moved on screen mid-gesture.
				this.getLocationOnScreen( this.screenLocation );
			}
			break;

			case MotionEvent.ACTION_MOVE:
				checkScrollIntercept( ev );
			break;

			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp( ev );
			break;

			case MotionEvent.ACTION_UP:
				// A final check on UP, so a drag that passes the slop on release still counts as a
				// scroll.
				checkScrollIntercept( ev );
			break;

			case MotionEvent.ACTION_CANCEL:
				resetTouchState();
			break;
		}

		boolean superHandled = super.onInterceptTouchEvent( ev );

		// Worked cases: super returns false on a plain MOVE, so the result is false; if it was
		// scrolling and the action is UP, the result stays true.
		if ( !superHandled && ( !wasScrolling || action != MotionEvent.ACTION_UP ) )
			intercept = false;

		return intercept;
	}

	@Override
	@SuppressLint( { "ClickableViewAccessibility", "Recycle" } )
	public boolean onTouchEvent( MotionEvent ev )
	{
		final int pointerCount = ev.getPointerCount();
		int action = ev.getActionMasked();
		final int actionIndex = ev.getActionIndex();
		// Raw minus local gives the view's screen origin, and the y offset also removes the status
		// bar. For example, rawY 400, getY 100 and a 24-pixel bar give yOffset 276, so a pointer
		// at y 100 is reported as 376.
		final float xOffset = ev.getRawX() - ev.getX();
		final float yOffset = ev.getRawY() - ev.getY() - Utils.getStatusBarHeight();

		// Tells dispatchTouchEvent that this method ran for the current dispatch.
		touchHandled = true;

		switch ( action )
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastTouchX = ev.getX();
				lastTouchY = ev.getY();
				activePointerId = ev.getPointerId( 0 );
				ev.getEventTime();
				touchCancelled = false;
				this.getLocationOnScreen( this.screenLocation );
			}
			break;

			case MotionEvent.ACTION_MOVE:
				checkScrollIntercept( ev );
			break;

			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp( ev );
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Tracking is reset only for a scroll that ends; for a plain tap activePointerId
				// stays until the next DOWN.
				if ( this.scrolling )
					this.resetTouchState();
			break;
		}

		// Native code sees every event while not scrolling or when scrolling is off. When a scroll
		// begins, it sees exactly one more event, rewritten as CANCEL, and then nothing until the
		// scroll ends.
		if ( this.nativePtr != 0 && ( !this.scrolling || !this.scrollEnabled || this.dragStarted ) )
		{
			for ( int i = 0 ; i < pointerCount ; ++i )
			{
				// Fills the shared static buffers with screen-adjusted pointer data; index i
				// matches pointer index i of this event.
				pointerIds[ i ] = ev.getPointerId( i );
				pointerXs[ i ] = ev.getX( i ) + xOffset;
				pointerYs[ i ] = ev.getY( i ) + yOffset;
			}

			if ( this.dragStarted )
			{
				this.dragStarted = false;
				action = MotionEvent.ACTION_CANCEL;
			}

			// Always notify before WebView takes the event.
			UIView.NativeOnTouchEvent( this.nativePtr, action, ev.getEventTime(), pointerIds[ actionIndex ], pointerCount, pointerIds, pointerXs, pointerYs, true );
		}

		// If the view moved on screen since DOWN, for example because a parent scrolled it, the
		// WebView gets a synthetic CANCEL. Later events of this gesture skip the WebView until the
		// next DOWN clears touchCancelled.
		if ( !this.touchCancelled )
		{
			int[] newScreenLocation = new int[ 2 ];
			this.getLocationOnScreen( newScreenLocation );

			try
			{
				if ( this.screenLocation[ 0 ] != newScreenLocation[ 0 ] || this.screenLocation[ 1 ] != newScreenLocation[ 1 ] )
				{
					this.resetTouchState();
					this.touchCancelled = true;

					// Cancel any pending events before scrolling the web-view.
					MotionEvent cancelEv = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0 );
					super.onTouchEvent( cancelEv );
					cancelEv.recycle();
				}
				else
				{
					return super.onTouchEvent( ev );
				}
			}
			catch ( Throwable p )
			{ }
		}

		// Reached when the WebView was not given the event, so it reports the event as not
		// consumed.
		return false;
	}

	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event )
	{
		boolean handled = super.onKeyPreIme( keyCode, event );

		// On releasing Back, the keyboard is hidden and focus cleared; handled is ORed so the
		// superclass result is kept.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
		{
			handled |= resetFocus();
		}

		return handled;
	}

	@Keep
	public boolean resetFocus()
	{
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		// Short-circuit order matters: hiding is tried only while the input method is active for
		// this view, and focus is cleared only if hiding succeeded and the view has focus.
		if ( imm != null && imm.isActive( this ) && imm.hideSoftInputFromWindow( this.getWindowToken(), 0 ) && this.hasFocus() )
		{
			App.clearViewFocus( this );
			return true;
		}
		return false;
	}

	/**
	 * Clips the content to the view rectangle inset by half the border width and shifted by the
	 * scroll offset, because the canvas is in scrolled content coordinates. For example, width
	 * 200, height 200, border 4 and scroll (0, 50) clip to (2, 52)-(198, 248).
	 */
	@Override
	public void draw( Canvas canvas )
	{
		int saveCount = 0;

		if ( this.clipToBounds )
		{
			int sx = this.getScrollX();
			int sy = this.getScrollY();

			float halfBorderWidth = (float) this.borderWidth / 2;

			// Save canvas state only when borders would be over-drawn
			if ( this.borderWidth > 0 && Color.alpha( this.borderColor ) != 0 )
				saveCount = canvas.save();

			if ( this.cornerRadius > 0.0f )
			{
				try
				{
					canvas.clipPath( Utils.createRoundRectPath( sx + halfBorderWidth, sy + halfBorderWidth, this.getWidth() + sx - halfBorderWidth, this.getHeight() + sy - halfBorderWidth, this.cornerRadius ) );
				}
				catch ( UnsupportedOperationException e )
				{
					// Rounded clipping is dropped for all instances, because cornerClipSupported
					// is static. setCornerRadius(0) runs before the flag is cleared so the zero
					// radius still gets applied.
					this.setCornerRadius( 0 );
					cornerClipSupported = false;

					canvas.clipRect( sx + halfBorderWidth, sy + halfBorderWidth, this.getWidth() + sx - halfBorderWidth, this.getHeight() + sy - halfBorderWidth );
				}
			}
			else
			{
				canvas.clipRect( sx + halfBorderWidth, sy + halfBorderWidth, this.getWidth() + sx - halfBorderWidth, this.getHeight() + sy - halfBorderWidth );
			}
		}

		super.draw( canvas );

		if ( this.borderWidth > 0 && Color.alpha( this.borderColor ) != 0 )
		{
			// Restore the clip saved above
			if ( this.clipToBounds )
				canvas.restoreToCount( saveCount );

			// borderPaint is static and shared, created by setBorderColor.
			borderPaint.setStrokeWidth( this.borderWidth );
			borderPaint.setColor( this.borderColor );

			int sx = this.getScrollX();
			int sy = this.getScrollY();

			float halfBorderWidth = (float) this.borderWidth / 2;
			// Insetting by half the stroke width keeps the centred stroke inside the view bounds.
			borderRect.set( sx + halfBorderWidth, sy + halfBorderWidth, this.getWidth() + sx - halfBorderWidth, this.getHeight() + sy - halfBorderWidth );

			if ( this.cornerRadius > 0.0f )
				canvas.drawRoundRect( borderRect, this.cornerRadius, this.cornerRadius, borderPaint );
			else
				canvas.drawRect( borderRect, borderPaint );
		}
	}

	@Override
	public void traceViews( int level )
	{
		final StringBuilder s = new StringBuilder();
		for ( int i = 0 ; i < level ; i++ )
			s.append( '|' );
		s.append( level ).append( ": " ).append( this ).toString();
		boolean logEnabled = Utils.isAllwinner;
	}

	@Override
	public void applyLayout()
	{
		// Lays out at the origin with rounded size, then translation moves the centre to (posX,
		// posY). For example, width 100 and posX 300 give translationX 250.
		this.layout( 0, 0, Math.round( this.width ), Math.round( this.height ) );
		this.setTranslationX( this.posX - this.width / 2 );
		this.setTranslationY( this.posY - this.height / 2 );
	}

	// -----------------------------------------------
	// WebView Clients
	// -----------------------------------------------

	public void onPageLoadFinished( String url )
	{
		// Native code is told first. Before KitKat the view is then laid out twice, the first time
		// one pixel taller, so each call is a real size change. For example, posX 160 and width
		// 100 give l = 110.
		NativeOnLoadComplete( nativePtr, url );

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			int l = (int) ( this.posX - this.width / 2 );
			int t = (int) ( this.posY - this.height / 2 );
			int w = Math.round( this.width );
			int h = Math.round( this.height );

			this.layout( l, t, l + w, t + h + 1 );
			this.layout( l, t, l + w, t + h );
		}
	}

	/**
	 * Registered as jsResults before KitKat; runJSScript's older path calls returnResult with the
	 * value of stAndroidResult.
	 */
	@SuppressWarnings( "unused" )
	public class JsResultBridge
	{
		@JavascriptInterface
		public void returnResult( String result )
		{
			NativeOnJSResult( UIWeb.this.nativePtr, result );
		}
	}

	// -----------------------------------------------
	// Extras
	// -----------------------------------------------

	@Keep
	public static String getMimeTypeFromExtension( String ext )
	{
		// An unknown or empty result falls back to text/html; for example "png" maps to image/png,
		// while an unmapped extension yields text/html.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension( ext );
		if ( type == null || type.length() == 0 )
			type = "text/html";
		return type;
	}

	@Keep
	public void loadData( String data, final String extension )
	{
		// Scrollbars are off during the load and switched on afterwards, so after any load they
		// are enabled even though the constructor disabled them.
		final String type = getMimeTypeFromExtension( extension );

		// Disable scrollbars when loading the data only.
		super.setVerticalScrollBarEnabled( false );
		super.setHorizontalScrollBarEnabled( false );

		super.loadDataWithBaseURL( null, data, type, "utf-8", null );

		// Enable scrollbars back once the data was handed to the WebView
		super.setVerticalScrollBarEnabled( true );
		super.setHorizontalScrollBarEnabled( true );
	}

	/**
	 * Static and shared by all instances; loadFile reads into it in chunks of up to 10000 chars.
	 */
	public static char[] readBuffer = new char[ 10000 ];

	@Keep
	public boolean loadFile( String filename, final String extension )
	{
		FileReader fileReader = null;
		try
		{
			fileReader = new FileReader( filename );
			StringBuilder sb = new StringBuilder();

			int cnt = 0;
			while ( ( cnt = fileReader.read( readBuffer ) ) != -1 )
				sb.append( readBuffer, 0, cnt );

			fileReader.close();
			this.loadData( sb.toString(), extension );
		}
		catch ( Exception ignore )
		{
			try
			{
				if ( fileReader != null )
					fileReader.close();
			}
			catch ( IOException p )
			{ }
			return false;
		}
		return true;
	}

	@Keep
	public void loadHTMLString( String html )
	{
		// Disable scrollbars when loading the data only.
		super.setVerticalScrollBarEnabled( false );
		super.setHorizontalScrollBarEnabled( false );

		// Same as loadData, but with a fixed text/html type and no explicit encoding.
		super.loadDataWithBaseURL( null, html, "text/html", null, null );

		// Enable scrollbars back once the data was handed to the WebView
		super.setVerticalScrollBarEnabled( true );
		super.setHorizontalScrollBarEnabled( true );
	}

	@Keep
	public void setUserAgent( String userAgent )
	{
		String message = this + ".setUserAgent( " + userAgent + " )";
		boolean logEnabled = Utils.isAllwinner;
		this.getSettings().setUserAgentString( userAgent );
	}

	@Keep
	public String getUserAgent()
	{
		return this.getSettings().getUserAgentString();
	}

	@Keep
	public void setSupportZoom( boolean enabled )
	{
		this.getSettings().setSupportZoom( enabled );
	}

	@Keep
	public void setStorageEnabled( boolean enabled )
	{
		String message = this + ".setStorageEnabled( " + enabled + " )";
		boolean logEnabled = Utils.isAllwinner;

		// DOM storage follows the flag; the app cache is switched on in both cases.
		this.getSettings().setDomStorageEnabled( enabled );

		this.getSettings().setAppCacheEnabled( true );
	}

	@Keep
	public void setBarMode( boolean barMode )
	{
		// Only stored; nothing in this class reads barMode.
		this.barMode = barMode;
	}

	@SuppressLint( "NewApi" )
	@Keep
	public void runJSScript( String script, final boolean withResult )
	{
		// From KitKat, evaluateJavascript is called through reflection, with a result callback
		// only when withResult is set. Earlier systems load a javascript: URL; "1+1" with a result
		// becomes "javascript:stAndroidResult=1+1;jsResults.returnResult(stAndroidResult)". Any
		// failure reports "false" to native code, whether or not a result was requested.
		try
		{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			{
				final JsEvaluationCallback callback = !withResult ? null : new JsEvaluationCallback( this );

				Method method = WebView.class.getMethod( "evaluateJavascript", String.class, ValueCallback.class );
				method.invoke( this, script, callback );
			}
			else
			{
				String jsScript = !withResult ? "javascript:" + script : "javascript:stAndroidResult=" + script + ";jsResults.returnResult(stAndroidResult)";
				super.loadUrl( jsScript );
			}
		}
		catch ( Throwable p )
		{
			p.printStackTrace();
			NativeOnJSResult( nativePtr, "false" );
		}
	}

	/**
	 * Static callbacks into native code; each takes the pointer so native code can find its own
	 * object.
	 */
	public static native void NativeOnLoadStarting( long nativePtr, String url );

	public static native void NativeOnLoadComplete( long nativePtr, String url );

	public static native void NativeOnJSResult( long nativePtr, String result );

	public static native void NativeOnFocusChanged( long nativePtr, boolean focused );

	// -----------------------------------------------
	// IView implementation
	// -----------------------------------------------

	public static boolean cornerClipSupported = true;

	@Override public long getNativeView()
	{
		return this.nativePtr;
	}

	/**
	 * A non-interactive or hidden view returns false, so the event can reach whatever lies
	 * beneath. If super did not reach onTouchEvent while a scroll is active, UP and MOVE are
	 * replayed into onTouchEvent from a copy taken before dispatch.
	 */
	@Override public boolean dispatchTouchEvent( MotionEvent event )
	{
		if ( this.interactive && this.getVisibility() == VISIBLE )
		{
			MotionEvent e = MotionEvent.obtain( event );
			int action = event.getActionMasked();

			touchHandled = false;
			boolean handled = super.dispatchTouchEvent( event );

			if ( !touchHandled && this.scrolling && this.scrollEnabled )
			{
				if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE )
					handled = this.onTouchEvent( e );
			}

			e.recycle();

			return handled;
		}

		return false;
	}

	/**
	 * Shared by all instances; each draw sets its stroke width and colour before use.
	 */
	public static Paint borderPaint = null;
	public static RectF borderRect = new RectF();

	// Shared buffers for the pointers reported to native code
	public static int[] pointerIds = new int[ 10 ];
	/**
	 * Shared by all instances; onTouchEvent fills them and passes them to native code with
	 * pointerCount.
	 */
	public static float[] pointerXs = new float[ 10 ];
	public static float[] pointerYs = new float[ 10 ];

	@Override
	public void getBounds( RectF outFrame )
	{
		// right and bottom receive the width and height, not edge coordinates.
		outFrame.left = this.left;
		outFrame.top = this.top;
		outFrame.right = this.width;
		outFrame.bottom = this.height;
	}

	@Override
	public void setBounds( float left, float top, float width, float height )
	{
		// Layout work runs only when the size changes. Before Lollipop the view is laid out
		// directly around its centre; otherwise a layout pass is requested. The scroll offset is
		// applied every time, for example left 10.4 and top 20.6 scroll to (10, 21).
		if ( this.width != width || this.height != height )
		{
			this.width = width;
			this.height = height;

			if ( UIView.isPreLollipop )
			{
				final int l = (int) ( this.posX - this.width / 2 );
				final int t = (int) ( this.posY - this.height / 2 );
				final int w = Math.round( this.width );
				final int h = Math.round( this.height );

				this.layout( l, t, l + w, t + h );
			}
			else
			{
				this.setLayoutParams( matchParentParams );
				this.requestLayout();
			}
		}

		this.left = left;
		this.scrollTo( Math.round( left ), Math.round( this.top = top ) );
	}

	@Override
	public void getPosition( PointF outPosition )
	{
		outPosition.x = this.posX;
		outPosition.y = this.posY;
	}

	@Override
	public void setPosition( float x, float y )
	{
		// Same placement rule as setBounds: direct layout around the new centre before Lollipop,
		// otherwise a layout request that applyLayout turns into translation.
		if ( this.posX != x || this.posY != y )
		{
			this.posX = x;
			this.posY = y;

			if ( UIView.isPreLollipop )
			{
				final int l = (int) ( this.posX - this.width / 2 );
				final int t = (int) ( this.posY - this.height / 2 );
				final int w = Math.round( this.width );
				final int h = Math.round( this.height );

				this.layout( l, t, l + w, t + h );
			}
			else
			{
				this.setLayoutParams( matchParentParams );
				this.requestLayout();
			}
		}
	}

	@Override
	public void getPivot( PointF outPivot )
	{
		// Before Lollipop, the pivot is half the size, local to the view; otherwise it is the
		// centre position.
		if ( UIView.isPreLollipop )
		{
			outPivot.x = this.width / 2;
			outPivot.y = this.height / 2;
		}
		else
		{
			outPivot.x = this.posX;
			outPivot.y = this.posY;
		}
	}

	@Override
	public boolean isEnabledRecursive()
	{
		// Requires interactive, visible and, from Lollipop, alpha of at least 0.1, then defers to
		// the parent. A parent that is not an IView makes the result false, so a view with alpha
		// 0.05 or a plain ViewGroup parent counts as disabled.
		if ( this.interactive && this.getVisibility() == VISIBLE && ( UIView.isPreLollipop || this.getAlpha() >= 0.1f ) )
		{
			ViewParent parent = this.getParent();
			if ( parent instanceof IView )
				return ( (IView) parent ).isEnabledRecursive();
		}
		return false;
	}

	@Override
	public void detachNative()
	{
		// Zeroed before removal, so callbacks fired while the view is removed, such as focus loss,
		// skip native code.
		this.nativePtr = 0;
		this.removeFromParent();
	}

	@Override
	public void removeFromParent()
	{
		ViewParent parent = this.getParent();
		// The parent must be a ViewGroup, since the cast is unchecked.
		if ( parent != null )
			( (ViewGroup) parent ).removeView( this );
	}

	@Override
	public void setLayoutParams( ViewGroup.LayoutParams params )
	{
		// The argument is ignored and matchParentParams is always used; the identity check skips
		// re-setting params that are already in place.
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		if ( lp != matchParentParams )
			super.setLayoutParams( matchParentParams );
	}

	@Override
	public void setVisible( boolean visible )
	{
		// INVISIBLE hides the view but keeps its layout slot.
		this.setVisibility( visible ? VISIBLE : INVISIBLE );
	}

	@Override
	public int getBackgroundColor()
	{
		return this.backgroundColor;
	}

	@Override
	public void setBackgroundColor( int color )
	{
		GradientDrawable drawable = (GradientDrawable) this.getBackground();
		// Stores the colour and paints it into the GradientDrawable set in the constructor.
		drawable.setColor( this.backgroundColor = color );
	}

	@Override
	public int getBorderColor()
	{
		return this.borderColor;
	}

	@Override
	public void setBorderColor( int color )
	{
		// Repaints only on a real change, creating the shared stroke paint on first use.
		if ( this.borderColor != color )
		{
			if ( borderPaint == null )
			{
				borderPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
				borderPaint.setStyle( Paint.Style.STROKE );
			}

			this.borderColor = color;
			this.invalidate();
		}
	}

	public void setCornerRadius( float cornerRadius )
	{
		// Ignored once draw has found rounded clipping unsupported; the background drawable is
		// rounded to match the clip.
		if ( cornerClipSupported && this.cornerRadius != cornerRadius )
		{
			this.cornerRadius = cornerRadius;
			((GradientDrawable) this.getBackground()).setCornerRadius( cornerRadius );
		}
	}

	@Override
	@SuppressLint( "NewApi" )
	public void doSync( boolean _interactiveChanged, boolean interactive, boolean _enabledChanged, boolean enabled, boolean _borderChanged,
	                    int borderColor, int borderWidth, boolean _cornerRadiusChanged, float cornerRadius, boolean _backgroundColorChanged, int backgroundColor,
	                    boolean _boundsChanged, float left, float top, float width, float height,
	                    boolean _positionChanged, float x, float y, boolean _rotationChanged, float rotate, boolean _scaleChanged, float scaleX, float scaleY,
	                    boolean _alphaChanged, float alpha, boolean _transformationChanged, boolean interpolation, float sx, float sy, float kx, float ky,
	                    boolean _contentImageChanged, Object contentImage, int[] frameDelays, boolean _tintColorChanged, int tintColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean hasNinePatch, int ninePatchLeft,
	                    int ninePatchTop, int ninePatchRight, int ninePatchBottom, boolean _flagsChanged, int flags, boolean _clipsToBoundsChanged, boolean clipToBounds, boolean _shadowChanged,
	                    float shadowRadius, int shadowColor, boolean _clipChildrenChanged, boolean clipChildren )
	{
		// Applies only the groups whose change flag is set. Border width is stored directly before
		// the colour goes through AnimationSet, so the width is current when the border redraws.
		// Image, tint, padding, nine-patch, flags, shadow, transformation and clipChildren
		// arguments are not used here.
		if ( _interactiveChanged ) this.interactive = interactive;
		if ( _enabledChanged ) this.setEnabled( enabled );
		if ( _clipsToBoundsChanged ) {
			this.clipToBounds = clipToBounds;
			this.invalidate();
		}

		if ( _borderChanged )
		{
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor( this, borderColor );
		}
		if ( _cornerRadiusChanged )
			setCornerRadius( cornerRadius );
		if ( _backgroundColorChanged )
			AnimationSet.setBackgroundColor( this, backgroundColor );
		if ( _boundsChanged )
			AnimationSet.setBounds( this, left, top, width, height );
		if ( _positionChanged )
			AnimationSet.setPosition( this, x, y );
		if ( _rotationChanged )
			AnimationSet.setRotation( this, rotate );
		if ( _scaleChanged )
			AnimationSet.setScale( this, scaleX, scaleY );
		if ( _alphaChanged )
			AnimationSet.setAlpha( this, alpha );

		final Animation animation = this.getAnimation();
		// An animation that has not started yet is started here. One that has started is cleared
		// when isNotAnimating() returns true on it. That cast assumes every animation set on this view is an
		// AnimationSet.
		if ( animation != null )
		{
			if ( !animation.hasStarted() )
			{
				// Usual animation - starting it.
				this.startAnimation( animation );
			}
			else if ( ( (AnimationSet) animation ).isNotAnimating() )
				this.clearAnimation();
		}
	}

	/**
	 * Does nothing: this view syncs no children.
	 */
	@Override
	public void doSyncChildren( IView[] sharedViews )
	{}

}
