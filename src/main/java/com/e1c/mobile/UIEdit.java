/*
 * Wraps an editable text field that a native layer drives through a handle. Native code creates
 * the view with create, pushes property batches through doEditSync and doSync, and gets edits,
 * filter decisions, focus changes, key presses and touches back through the Native* methods. A
 * nesting counter attaches and detaches the input filters and text watcher, so text and settings
 * the code applies itself are not echoed back to native code or filtered. Text and geometry
 * updates are coalesced on the main-looper handler, where run applies any pending text and reports
 * caret, selection and scroll metrics to native code. Touch handling chooses between scrolling the
 * text and forwarding the gesture, and pre-Lollipop devices lay the view out directly around a
 * centre point instead of using requestLayout and translation.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.e1c.mobile.anim.AnimationSet;

import app.capture.listeners.FlingTracker;

/**
 * The view is itself the Runnable posted to mainHandler for run, the native InputFilter, and its
 * own editor-action listener.
 */
@SuppressLint("AppCompatCustomView")
public class UIEdit
	extends EditText
	implements IView, InputFilter, Runnable, TextView.OnEditorActionListener
{
	/**
	 * Shared zero-length filter array installed while listeners are detached and while
	 * applyPendingText replaces the content.
	 */
	public static final InputFilter[] emptyFilters = new InputFilter[] { }; 

	/**
	 * Created lazily in create and shared by all instances.
	 */
	public static LayoutInflater inflater;
	/**
	 * Shared stroke paint, created on the first border colour change; draw sets its width and
	 * colour before each use.
	 */
	public static Paint borderPaint;
	public static RectF tmpRect = new RectF();
	/**
	 * Cleared for every instance once clipPath throws in draw; setCornerRadius then does nothing.
	 */
	public static boolean cornerRadiusSupported = true;
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Scratch arrays sized for ten pointers and reused by onTouchEvent to pass pointer ids and
	 * screen positions to native code.
	 */
	public static int [] pointerIds = new int[10];
	public static float [] pointerX = new float[pointerIds.length];
	public static float [] pointerY = new float[pointerIds.length];

	/**
	 * Inflates the view for the native handle and sets it up; the transparent rectangle background
	 * set here is the GradientDrawable that setBackgroundColor and setCornerRadius later cast and
	 * change.
	 */
	@SuppressLint("InflateParams")
	@Keep
	private static IView create(long p_nativeView)
	{
		if (inflater == null)
			inflater = (LayoutInflater)App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UIEdit uiEdit = (UIEdit)inflater.inflate(com.kl1c.mobil.sklad.R.layout.uiedit, null);

		{
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			gradientDrawable.setColor(0);
			uiEdit.setBackgroundDrawable(gradientDrawable);
		}

		{
			// Removes the padding and extra line spacing from the inflated layout, so layout line
			// metrics match the view edges.
			uiEdit.setPadding(0, 0, 0, 0);
			uiEdit.setLineSpacing(0F, 1F);

			Context context = uiEdit.getContext();
			ViewConfiguration configuration = ViewConfiguration.get(context);
			// The slop sets the drag distance in handleScroll, and the Scroller and FlingTracker
			// drive flings from onTouchEvent and computeScroll.
			uiEdit.touchSlop = configuration.getScaledTouchSlop();
			uiEdit.scroller = new Scroller(context);
			uiEdit.flingTracker = new FlingTracker(configuration);

			// The vertical scroll bar starts off; doEditSync turns it on only when both scrollable
			// and singleLine are true.
			uiEdit.setVerticalScrollBarEnabled(false);
			uiEdit.setVerticalFadingEdgeEnabled(false);
			uiEdit.setHorizontalFadingEdgeEnabled(true);
		}
		
		uiEdit.setOnEditorActionListener(uiEdit);
		uiEdit.nativeView = p_nativeView;
		// Raises focusDepth from 0 to 1, which installs the filters and text watcher for the
		// view's lifetime.
		uiEdit.attachInputListeners();
		return uiEdit;
	}

	/**
	 * Native handle; 0 means detached, and focus, key and touch callbacks skip native calls then.
	 */
	public long nativeView;
	/**
	 * Centre of the view in parent coordinates; layouts use posX minus half of boundsWidth as the
	 * left edge.
	 */
	public float posX;
	public float posY;
	/**
	 * Last touch point in screen coordinates minus the status bar height, used to compute move
	 * deltas.
	 */
	public float lastX;
	public float lastY;
	/**
	 * Movement summed until handleScroll decides the gesture is a scroll.
	 */
	public float totalDx;
	public float totalDy;
	/**
	 * boundsX and boundsY are the content scroll offset that setBounds applies; boundsWidth and
	 * boundsHeight are the view size.
	 */
	public float boundsX;
	public float boundsY;
	public float boundsWidth;
	public float boundsHeight;
	public int backgroundColor;
	public float cornerRadius;
	public int borderColor;
	public int borderWidth;

	/**
	 * inputClass 2, 3, 4 and 5 select URL, e-mail, phone and decimal number input, and other
	 * values give plain text. capitalizationMode 1, 2 and 3 select words, sentences and
	 * characters. autoCorrectMode 1 turns suggestions off and 2 turns auto-correct on.
	 */
	public int inputClass = 0;
	public int capitalizationMode = 0;
	/**
	 * When true, doEditSync adds the multi-line input flag, scrolling uses the vertical axis, and
	 * Tab or Enter are not intercepted in onKeyPreIme or onEditorAction.
	 */
	public boolean singleLine;
	public boolean scrollable = true;
	public boolean passwordMode;
	public int autoCorrectMode = 2;
	public boolean noSuggestions;

	/**
	 * Text from setText(String,int,int) waiting for applyPendingText; null means nothing is
	 * pending.
	 */
	public String pendingText;
	public int pendingSelStart;
	public int pendingSelEnd;

	/**
	 * Animation cancelled on detach and set again on the next attach.
	 */
	public Animation savedAnimation;
	public boolean clipEnabled;
	/**
	 * View-level enabled flag that gates dispatchTouchEvent and isEnabledRecursive, separate from
	 * the platform setEnabled state.
	 */
	public boolean enabled;
	public boolean newlinePending;
	/**
	 * Count of attachInputListeners calls not yet matched by detachInputListeners; filters and the
	 * watcher are installed only while it is above zero.
	 */
	public int focusDepth;

	/**
	 * Direction and rect kept by requestFocus while unfocused, and used by the next getFocus.
	 */
	public int pendingFocusDirection = FOCUS_DOWN;
	public Rect pendingRect;

	public FlingTracker flingTracker;
	public Scroller scroller;
	public int touchSlop;
	public int activePointerId = MotionEvent.INVALID_POINTER_ID;
	
	/**
	 * gestureConsumed marks that scrolling has claimed the gesture. dragStarted is a one-shot
	 * signal for onTouchEvent to send native code a cancel. touchActive means native code still
	 * receives this gesture. touchCancelled stops the gesture after the view moved on screen.
	 */
	public boolean gestureConsumed;
	public boolean dragStarted;
	public long downTime;
	public int [] viewLocation = new int[2];
	public boolean touchActive;
	public boolean touchCancelled;

	public static native void NativeOnFocusChanged(long p_nativeView, boolean p_focused);
	/**
	 * Returns true to accept inserted text as is; filter turns false into an empty replacement.
	 */
	public static native boolean NativeOnFilter(long p_nativeView, String p_source, int p_dstStart, int p_dstEnd);
	public static native void NativeOnTextChanged(long p_nativeView, String p_text, int p_start, int p_before);
	public static native boolean NativeOnKeyPressed(long p_nativeView, int p_action, int p_keyCode, int p_metaState);
	/**
	 * Receives scroll offset, ordered selection, layout size, caret-line or selection bounds, and
	 * the heights of the selection's first and last lines.
	 */
	public static native void NativePostChanges(
		long p_nativeView, int p_scrollX, int p_scrollY, int p_selStart, int p_selEnd, int p_layoutWidth, int p_layoutHeight,
		float p_left, float p_top, float p_right, float p_bottom, int p_startLineHeight, int p_endLineHeight);

	public static native boolean NativeCanCopy(long p_nativeView);
	public static native void NativeActionItemClicked(long p_nativeView, int p_itemID);
	public static native String[] NativeGetContextMenuItemsText(long p_nativeView);
	public static native int[] NativeGetContextMenuItemsID(long p_nativeView);

	public UIEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UIEdit(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Sends native code only the inserted substring, its start and the replaced length. For
	 * example, typing "b" after "a" sends "b", 1, 0. afterTextChanged then applies any text queued
	 * from native code.
	 */
	public TextWatcher textWatcher = new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override public void onTextChanged(CharSequence text, int start, int before, int count) { NativeOnTextChanged(nativeView, TextUtils.substring(text, start, start + count), start, before); }
		@Override public void afterTextChanged(Editable editable) { applyPendingText(editable); }
	}; 
	
	/**
	 * The keyboard is hidden on every focus loss, but the cursor visibility and native notice
	 * change only while a native handle exists.
	 */
	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused)
			hideKeyboard();
		if (nativeView != 0) {
			setCursorVisible(focused);
			NativeOnFocusChanged(nativeView, focused);
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Animation animation = savedAnimation;
		if (animation != null)
			setAnimation(animation);
	}

	/**
	 * The animation is cancelled but kept, so onAttachedToWindow can restore it; focus is released
	 * before the superclass detaches.
	 */
	@Override
	public void onDetachedFromWindow()
	{
		savedAnimation = getAnimation();
		if (savedAnimation != null)
			savedAnimation.cancel();
		releaseFocus();
		super.onDetachedFromWindow();
	}

	/**
	 * For Back or Escape, the down event is consumed without side effects, and on the up event
	 * releaseFocus runs through the short-circuit and consumes the key when focus was cleared. For
	 * Tab and Enter, when enabled and singleLine is false, both down and up are posted to native
	 * code and consumed, so the field never inserts them itself.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		boolean result = super.onKeyPreIme(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			result |= event.getAction() == KeyEvent.ACTION_DOWN || releaseFocus();
		} else if (isEnabled() &&
			!singleLine &&
			(keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER))
		{
			mainHandler.post(new KeyPressTask(event.getAction(), keyCode, event.getMetaState()));
			result = true;
		}
		return result;
	}

	/**
	 * The modifier test masks out Ctrl, so Ctrl+C, Ctrl+X and the bare keys are all refused when
	 * native code disallows copying; returning false leaves the shortcut unhandled.
	 */
	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event)
	{
		// копирование и вырезание запрещены, если нативная часть не разрешает копирование
		if (KeyEvent.metaStateHasNoModifiers(event.getMetaState() & ~KeyEvent.META_CTRL_MASK) &&
			(keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_X) &&
			!NativeCanCopy(nativeView))
			return false;
		return super.onKeyShortcut(keyCode, event);
	}

	/**
	 * Native code sees only the inserted substring and the destination range; null keeps the
	 * source unchanged and an empty string drops the insertion.
	 */
	@Override
	public CharSequence filter(CharSequence source, int srcStart, int srcEnd, Spanned dst, int dstStart, int dstEnd)
	{
		return NativeOnFilter(nativeView, TextUtils.substring(source, srcStart, srcEnd), dstStart, dstEnd) ? null : "";
	}

	public MaxLengthFilter maxLengthFilter;

	/**
	 * The length filter comes first, so the native filter gets text already cut to the maximum
	 * length.
	 */
	public InputFilter [] inputFilters = {
		maxLengthFilter = new MaxLengthFilter(0),
		this,
	};

	/**
	 * Only the call that raises the depth from 0 installs anything, so nested attach and detach
	 * pairs inside doEditSync or applyPendingText are harmless.
	 */
	public void attachInputListeners()
	{
		// фильтры и обработчик изменений подключаются только на внешнем уровне вложенности
		if (focusDepth++ == 0) {
			setFilters(inputFilters);
			addTextChangedListener(textWatcher);
		}
	}

	/**
	 * At depth 0 the currently installed filters are saved back into inputFilters before being
	 * replaced, so filters set while attached survive the next attach.
	 */
	public void detachInputListeners()
	{
		if (--focusDepth == 0) {
			inputFilters = getFilters();
			setFilters(emptyFilters);
			removeTextChangedListener(textWatcher);
		}
	}

	/**
	 * Only acts while the input method is serving this view, so hiding from an unfocused field
	 * does not close another view's keyboard.
	 */
	public final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && imm.isActive(this))
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * Callers pass whether focus was obtained, so nothing happens when it was not. The viewClicked
	 * call is looked up by reflection, and any failure is ignored before the keyboard is
	 * requested.
	 */
	public final void showSoftInput(boolean p_forced)
	{
		if (!p_forced)
			return;
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			try {
				InputMethodManager.class.getMethod("viewClicked", View.class).invoke(imm, this);
			} catch (Throwable ignore) {
			}
			imm.showSoftInput(this, 0);
		}
	}

	/**
	 * True only when the enabled flag is set, the view is visible, alpha is at least 0.1 (skipped
	 * before Lollipop) and every IView ancestor is enabled too. A parent that is not an IView
	 * gives false.
	 */
	@Override
	public boolean isEnabledRecursive()
	{
		if (enabled &&
			getVisibility() == View.VISIBLE &&
			(UIView.isPreLollipop || getAlpha() >= 0.1F))
		{
			ViewParent parent = getParent();
			if (parent instanceof IView)
				return ((IView)parent).isEnabledRecursive();
		}
		return false;
	}

	/**
	 * Uses INVISIBLE, which keeps the view's layout space, rather than GONE.
	 */
	@Override
	public void setVisible(boolean p_visible)
	{
		setVisibility(p_visible ? VISIBLE : INVISIBLE);
	}

	@Override
	public long getNativeView()
	{
		return nativeView;
	}

	/**
	 * The handle is cleared before removal, so focus callbacks fired while the view is removed
	 * make no native calls.
	 */
	@Override
	public void detachNative()
	{
		nativeView = 0;
		removeFromParent();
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

	@Override
	public void setBackgroundColor(int color)
	{
		GradientDrawable gradientDrawable = (GradientDrawable)getBackground();
		backgroundColor = color;
		gradientDrawable.setColor(color);
	}

	/**
	 * Invalidates only on a real change. The shared paint is created here, and draw draws the
	 * border only for a non-zero width and non-transparent colour.
	 */
	@Override
	public void setBorderColor(int color)
	{
		if (borderColor != color) {
			if (borderPaint == null) {
				borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setStyle(Paint.Style.STROKE);
			}
			borderColor = color;
			invalidate();
		}
	}

	/**
	 * A size change triggers layout. Before Lollipop the view is placed directly around its
	 * centre: width 100, height 40 at posX 200 and posY 50 gives the rectangle 150, 30, 250, 70. x
	 * and y are always applied as the content scroll offset.
	 */
	@Override
	public void setBounds(float x, float y, float width, float height)
	{
		int left, top;
		if (boundsWidth != width || boundsHeight != height) {
			boundsWidth = width;
			boundsHeight = height;
			if (UIView.isPreLollipop) {
				left = (int)(posX - width / 2F);
				top = (int)(posY - height / 2F);
				layout(left, top, left + Math.round(width), top + Math.round(boundsHeight));
			} else {
				requestLayout();
			}
		}
		boundsX = x;
		left = Math.round(x);
		boundsY = y;
		top = Math.round(y);
		// Calls the superclass directly to bypass this class's scrollTo, so native offsets apply
		// even when framework scrolling is blocked.
		super.scrollTo(left, top);
	}

	/**
	 * Blocks framework scrolling only in the case where singleLine is true and scrollable is
	 * false.
	 */
	@Override
	public void scrollTo(int x, int y)
	{
		if (scrollable || !singleLine)
			super.scrollTo(x, y);
	}

	/**
	 * right and bottom receive width and height, not edge coordinates.
	 */
	@Override
	public void getBounds(RectF rectF)
	{
		rectF.left = boundsX;
		rectF.top = boundsY;
		rectF.right = boundsWidth;
		rectF.bottom = boundsHeight;
	}

	/**
	 * Only changes the background drawable; draw reads cornerRadius for clipping and the border.
	 */
	public void setCornerRadius(float radius)
	{
		if (cornerRadiusSupported && cornerRadius != radius) {
			GradientDrawable gradientDrawable = (GradientDrawable)getBackground();
			cornerRadius = radius;
			gradientDrawable.setCornerRadius(radius);
		}
	}

	@Override
	public void setPosition(float p_x, float p_y)
	{
		if (posX != p_x || posY != p_y) {
			posX = p_x;
			posY = p_y;
			if (UIView.isPreLollipop) {
				int left = (int)(p_x - boundsWidth / 2F);
				int top = (int)(p_y - boundsHeight / 2F);
				layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
			} else {
				requestLayout();
			}
		}
	}

	@Override
	public void getPosition(PointF forPosition)
	{
		forPosition.x = posX;
		forPosition.y = posY;
	}

	/**
	 * Before Lollipop the pivot is the view centre in local coordinates; otherwise it is posX and
	 * posY.
	 */
	@Override
	public void getPivot(PointF forPivot)
	{
		if (UIView.isPreLollipop) {
			forPivot.x = boundsWidth / 2F;
			forPivot.y = boundsHeight / 2F;
		} else {
			forPivot.x = posX;
			forPivot.y = posY;
		}
	}

	@Override
	public void doSyncChildren(IView[] viewsToSync)
	{
	}

	/**
	 * Before Lollipop the view is measured again at its current size and laid out directly,
	 * because gravity changes the text placement inside the fixed bounds.
	 */
	public void setGravityInternal(int p_gravity)
	{
		int left, top;
		if (super.getGravity() != p_gravity) {
			super.setGravity(p_gravity);
			if (UIView.isPreLollipop) {
				left = (int)(posX - boundsWidth / 2F);
				top = (int)(posY - boundsHeight / 2F);
				measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
				layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
			} else {
				requestLayout();
			}
		}
	}

	/**
	 * Zero or negative input is stored as 0, which MaxLengthFilter treats as no limit.
	 */
	public void setMaxLength(int p_maxLength)
	{
		maxLengthFilter.maxLength = p_maxLength <= 0 ? 0 : p_maxLength;
	}

	/**
	 * Applies a batch of editor properties from native code. Int arguments of -1 and null strings
	 * mean "unchanged". Listeners are detached for the whole batch, so text, selection and type
	 * changes made here are neither filtered nor reported back through the watcher.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Keep
	public void doEditSync(
		boolean textColorDirty, int textColor, 
		String text, 
		Typeface typeFace, float textSize, 
		boolean gravityDirty, int gravity,
		boolean selectionDirty, int selStart, int selEnd, 
		boolean maxLenDirty, int maxLen,
		boolean focusDirty, boolean focused, 
		boolean singleLineDirty, boolean singleLine, 
		boolean passwordModeDirty, boolean passwordMode, 
		String hint, 
		boolean scrollableDirty, boolean scrollable,
		boolean suggestionsModeDirty, boolean noSuggestions,
		int capitalization, int autoCorrectMode, int reservedMode,
		int inputClass, int returnKeyAction)
	{
		detachInputListeners();

		if (textColorDirty)
			setTextColor(textColor);

		if (typeFace != null) {
			setTypeface(typeFace);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		if (gravityDirty)
			setGravityInternal(gravity);

		if (returnKeyAction != -1)
			setReturnKeyAction(returnKeyAction);

		// Any change to suggestions, class, capitalization, password mode, auto-correct or
		// singleLine rebuilds the whole input type from the stored fields.
		boolean someInputClassChanged = false;
		if (suggestionsModeDirty) {
			this.noSuggestions = noSuggestions;
			someInputClassChanged = true;
		}
		if (inputClass != -1) {
			this.inputClass = inputClass;
			someInputClassChanged = true;
		}
		if (capitalization != -1) {
			this.capitalizationMode = capitalization;
			someInputClassChanged = true;
		}
		if (passwordModeDirty) {
			this.passwordMode = passwordMode;
			someInputClassChanged = true;
		}
		if (autoCorrectMode != -1) {
			this.autoCorrectMode = autoCorrectMode;
			someInputClassChanged = true;
		}

		if (singleLineDirty) {
			this.singleLine = singleLine;
			setHorizontalFadingEdgeEnabled(!singleLine);
			setSelectAllOnFocus(!singleLine);
			someInputClassChanged = true;
		}
		// Example: inputClass 0, capitalization 2, auto-correct 2, no password and singleLine
		// false give TYPE_CLASS_TEXT with CAP_SENTENCES, AUTO_CORRECT and the LONG_MESSAGE
		// variation. inputClass 5 with password gives TYPE_CLASS_NUMBER with the decimal flag and
		// NUMBER_VARIATION_PASSWORD.
		if (someInputClassChanged) {
			int old_inputType = getInputType();
			boolean new_singleLine = this.singleLine;
			int new_inputClass = this.inputClass;
			int new_capitalizationMode = this.capitalizationMode;
			boolean new_passwordMode = this.passwordMode;
			int new_autoCorrectMode = this.autoCorrectMode;

			int new_inputVariation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
			int new_inputFlags = 0;
			int new_inputClassValue;
			switch (new_inputClass) {
			case 2: // url
				new_inputVariation = InputType.TYPE_TEXT_VARIATION_URI;
				new_inputClassValue = InputType.TYPE_CLASS_TEXT;
				break;

			case 3: // e-mail
				new_inputVariation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				new_inputClassValue = InputType.TYPE_CLASS_TEXT;
				break;

			case 4: // телефон
				new_inputVariation = 0;
				new_inputClassValue = InputType.TYPE_CLASS_PHONE;
				break;

			case 5: // число
				new_inputFlags = InputType.TYPE_NUMBER_FLAG_DECIMAL;
				new_inputClassValue = InputType.TYPE_CLASS_NUMBER;
				break;

			default:
				new_inputClassValue = InputType.TYPE_CLASS_TEXT;
				break;
			}

			// Capitalization flags apply only to the text class; phone and number ignore the mode.
			if (new_inputClassValue == InputType.TYPE_CLASS_TEXT) {
				switch (new_capitalizationMode) {
				case 1:
					new_inputFlags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
					break;

				case 2:
					new_inputFlags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
					break;

				case 3:
					new_inputFlags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
					break;
				}
			}

			if (new_singleLine)
				new_inputFlags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

			int new_variationValue;
			// In password mode the suggestion flags are never added, and the phone class keeps its
			// zero variation.
			if (new_passwordMode) {
				if (new_inputClassValue == InputType.TYPE_CLASS_TEXT)
					new_variationValue = InputType.TYPE_TEXT_VARIATION_PASSWORD;
				else if (new_inputClassValue == InputType.TYPE_CLASS_NUMBER)
					new_variationValue = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
				else
					new_variationValue = new_inputVariation;
			} else {
				if (new_inputClassValue == InputType.TYPE_CLASS_TEXT) {
					if (this.noSuggestions || new_autoCorrectMode == 1)
						new_inputFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					else if (new_autoCorrectMode == 2)
						new_inputFlags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
				}
				new_variationValue = new_inputVariation;
			}

			// формируем окончательный inputType
			int new_inputType = new_inputClassValue | new_inputFlags | new_variationValue;
			// setInputType restarts the input connection, so it is skipped when the computed value
			// equals the current one.
			if (old_inputType != new_inputType)
				setInputType(new_inputType);
		}

		// scrollable is only accepted while singleLine is true; otherwise the earlier value is
		// kept.
		if (scrollableDirty && this.singleLine)
			this.scrollable = scrollable;
		if (singleLineDirty || scrollableDirty) {
			setVerticalScrollBarEnabled(this.scrollable && this.singleLine);
			setVerticalFadingEdgeEnabled(this.scrollable && this.singleLine);
		}
		if (maxLenDirty)
			setMaxLength(maxLen);

		// Set while listeners are detached, so this text skips the max-length and native filters
		// and is not reported back.
		if (text != null)
			setText(text);

		// A null hint leaves the hint alone, and an empty one removes it.
		if (hint != null) {
			if (hint.length() > 0) {
				setHint(hint);
				setHintTextColor(0xFFC8C8C8);
			} else {
				setHint(null);
			}
		}
		// An out-of-range selection throws; the exception is printed so the rest of the batch
		// still runs.
		if (selectionDirty) {
			try {
				setSelection(selStart, selEnd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (focusDirty) {
			if (focused)
				getFocus();
			else
				releaseFocus();
		}

		attachInputListeners();
	}

    /**
     * Applies a batch of view properties, sending animatable ones through AnimationSet.
     * Afterwards, an animation that has not started is started, and one whose AnimationSet reports
     * it is no longer animating is cleared. The cast assumes any animation on this view is an
     * AnimationSet. Padding, nine-patch, shadow, transform, image and flag arguments are not used
     * here.
     */
    @Override
    public void doSync(
    	boolean enabledDirty, boolean enabled,
		boolean enabledStateDirty, boolean enabledState, 
		boolean borderDirty, int borderColor, int borderWidth, 
		boolean cornerRadiusDirty, float cornerRadius,
		boolean backgroundColorDirty, int backgroundColor, 
		boolean boundsDirty, float boundsX, float boundsY, float boundsWidth, float boundsHeight,
		boolean positionDirty, float positionX, float positionY,
		boolean angleDirty, float angleInDegrees, 
		boolean scaleDirty, float scaleX, float scaleY,
		boolean opacityDirty, float opacity,
		boolean transformationDirty, boolean interpolation, 
		float sx, float sy, float kx, float ky, 
		boolean contentImageDirty, Object contentImage, int [] frameDelays, 
		boolean tintColorDirty, int tintColor, int paddingLeft, 
		int paddingTop,
		int paddingRight, 
		int paddingBottom, 
		boolean hasNinePatch, int ninePatchLeft, 
		int ninePatchTop, 
		int ninePatchRight, 
		int ninePatchBottom,
		boolean flagsDirty, int flags, 
		boolean clipDirty, boolean clip, 
		boolean shadowDirty, float shadowRadius,
		int shadowColor, 
		boolean clipChildrenDirty,
		boolean clipChildren)
    {
    	// enabled gates touch dispatch; enabledState is the platform state used by key and
    	// editor-action handling.
    	if (enabledDirty)
    		this.enabled = enabled;
    	if (enabledStateDirty)
    		setEnabled(enabledState);
        if (clipDirty) {
        	this.clipEnabled = clip;
    		invalidate();
        }
    	if (borderDirty) {
    		this.borderWidth = borderWidth;
    		AnimationSet.setBorderColor(this, borderColor);
    	}
    	if (cornerRadiusDirty)
    		setCornerRadius(cornerRadius);
    	if (backgroundColorDirty)
    		AnimationSet.setBackgroundColor(this, backgroundColor);
    	if (boundsDirty)
    		AnimationSet.setBounds(this, boundsX, boundsY, boundsWidth, boundsHeight);
		if (positionDirty)
	    	AnimationSet.setPosition(this, positionX, positionY);
    	if (angleDirty)
    		AnimationSet.setRotation(this, angleInDegrees);
		if (scaleDirty)
	    	AnimationSet.setScale(this, scaleX, scaleY);
    	if (opacityDirty)
    		AnimationSet.setAlpha(this, opacity);
    	Animation animation = getAnimation();
    	if (animation != null) {
    		if (!animation.hasStarted()) {
    			startAnimation(animation);
    		} else {
    			if (((AnimationSet)animation).isNotAnimating())
    				clearAnimation();
    		}
    	}
    }

	/**
	 * Lollipop-and-later path: measured exactly at the bounds, laid out at the origin, and moved
	 * by translation so the centre lands on posX and posY. Width 100 at posX 200 gives
	 * translationX 150. Geometry is then reported, since scheduleUpdate waits for layout on these
	 * versions.
	 */
	@Override
	public void applyLayout()
	{
		int width = Math.round(boundsWidth);
		int height = Math.round(boundsHeight);
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		layout(0, 0, width, height);
		setTranslationX(posX - boundsWidth / 2F);
		setTranslationY(posY - boundsHeight / 2F);
		scheduleUpdate();
	}

	/**
	 * Cancels any queued run first, so no NativePostChanges call follows removal.
	 */
	@Override
	public void removeFromParent()
	{
		mainHandler.removeCallbacks(this);
		releaseFocus();
		ViewParent parent = getParent();
		if (parent != null)
			((ViewGroup)parent).removeView(this);
	}

	/**
	 * Queues text for run and coalesces posts: the earlier callback is removed, so only the latest
	 * text and selection are applied.
	 */
	@Keep
	public void setText(String text, int startPos, int endPos)
	{
		pendingText = text;
		pendingSelStart = startPos;
		pendingSelEnd = endPos;
		mainHandler.removeCallbacks(this);
		mainHandler.post(this);
	}

	/**
	 * Applies pending text, then reports geometry to native code. Nothing is reported before the
	 * view has a Layout.
	 */
	@Override
	public void run()
	{
		applyPendingText(getEditableText());

		int scrollX = getScrollX();
		int scrollY = getScrollY();
		int selStart = getSelectionStart(), selEnd = getSelectionEnd();
		// The selection start can lie after its end when text was selected backwards; the pair is
		// ordered before line lookup.
		if (selStart > selEnd) {
			int tmp = selStart;
			selStart = selEnd;
			selEnd = tmp;
		}

		Layout layout = getLayout();
		if (layout != null) {
			int startLine = layout.getLineForOffset(selStart);
			// A line's height is the distance between its top and the next line's top; tops 0 and
			// 20 give 20.
			int startLineHeight = layout.getLineTop(startLine + 1) - layout.getLineTop(startLine);
			
			int endLine = layout.getLineForOffset(selEnd);
			int endLineHeight = layout.getLineTop(endLine + 1) - layout.getLineTop(endLine);

			int width = layout.getWidth();
			int height = layout.getHeight();

			float left, top, right, bottom;
			// A collapsed caret reports the full-width bounds of its line; a range reports the
			// bounding box of the selection highlight path.
			if (selStart == selEnd) {
				layout.getLineBounds(startLine, lineBounds);
				left = lineBounds.left;
				top = lineBounds.top;
				right = lineBounds.right;
				bottom = lineBounds.bottom;
			} else {
				selectionPath.reset();
				layout.getSelectionPath(selStart, selEnd, selectionPath);
				selectionPath.computeBounds(selectionBounds, true);
				left = selectionBounds.left;
				top = selectionBounds.top;
				right = selectionBounds.right;
				bottom = selectionBounds.bottom;
			}
			NativePostChanges(nativeView, scrollX, scrollY, selStart, selEnd, width, height, 
				left, top, right, bottom, 
				startLineHeight, endLineHeight);
		}
	}

	/**
	 * Scratch objects shared by all instances and used only inside run, which runs on the main
	 * looper.
	 */
	public static Path selectionPath = new Path();
	public static Rect lineBounds = new Rect();
	public static RectF selectionBounds = new RectF();
	
	/**
	 * Replaces the whole content with the queued text. Listeners and filters are turned off so the
	 * change is neither filtered nor echoed; without this, append would fire afterTextChanged and
	 * reenter here while pendingText is still set. pendingText is cleared before the selection is
	 * set, so a failing selection is not retried. Listeners are attached again even on failure.
	 */
	public void applyPendingText(Editable editable)
	{
		if (pendingText == null)
			return;
		detachInputListeners();
		try {
			InputFilter [] inputFilters = editable.getFilters();
			editable.setFilters(emptyFilters);
			editable.clear();
			editable.append(pendingText);
			editable.setFilters(inputFilters);
			pendingText = null;
			Selection.setSelection(editable, pendingSelStart, pendingSelEnd);

			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// Clears IME completions and tells the IME about the new selection, since the
				// replacement bypassed normal typing.
				imm.displayCompletions(this, null);
				imm.updateSelection(this, pendingSelStart, pendingSelEnd, -1, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		attachInputListeners();
	}

	/**
	 * Converts touches to screen coordinates, lets the text scroll or fling when it can, and
	 * forwards the gesture to native code unless scrolling has claimed it. A gesture is abandoned
	 * when the view moves on screen while touched.
	 */
	@Override
	@SuppressLint({"ClickableViewAccessibility", "Recycle"})
	public boolean onTouchEvent(MotionEvent event)
	{
		int pointerCount = event.getPointerCount()
		  , action = event.getActionMasked()
		  , actionIndex = event.getActionIndex();
		long time = event.getEventTime();
		// Adding xOffset to a local x gives screen x; y also has the status bar height subtracted.
		float xOffset = event.getRawX() - event.getX();
		float yOffset = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX() + xOffset;
			lastY = event.getY() + yOffset;
			activePointerId = event.getPointerId(0);
			downTime = time;
			totalDx = totalDy = 0F;
			flingTracker.start(time);
			// A new touch stops any running fling.
			if (!scroller.isFinished())
				scroller.abortAnimation();
			touchCancelled = false;
			{
				dragStarted = false;
				gestureConsumed = false;
				touchActive = true;
				getLocationOnScreen(viewLocation);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
				int pointerIndex = event.findPointerIndex(activePointerId);
				float x = event.getX(pointerIndex) + xOffset
				    , y = event.getY(pointerIndex) + yOffset
				    , dx = x - lastX
					, dy = y - lastY;

				Layout layout = getLayout();
				if (layout != null) {
					// Extent is content size minus inner size: the layout width when singleLine is
					// true, else the first line's width. Layout height 300 in a 100-pixel view
					// without padding gives a vertical extent of 200.
					handleScroll(dx, dy, 
						(singleLine ? layout.getWidth() : (int)layout.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft()),
						layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()),
						time);
				}

				flingTracker.addMovement(time, x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}			
			break;
		case MotionEvent.ACTION_POINTER_UP:
			{
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				if (event.getPointerId(pointerIndex) == activePointerId) {
					// When the tracked pointer lifts, tracking moves to pointer 0, or to pointer 1
					// if pointer 0 lifted, and the fling measurement restarts.
					int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					lastX = event.getX(newPointerIndex) + xOffset;
					lastY = event.getY(newPointerIndex) + yOffset;
					activePointerId = event.getPointerId(newPointerIndex);
					flingTracker.start(event.getEventTime());
				}
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			flingTracker.active = false;
			gestureConsumed = false;
			break;
			
		case MotionEvent.ACTION_UP:
			if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
				int pointerIndex = event.findPointerIndex(activePointerId);
				float x = event.getX(pointerIndex) + xOffset
				    , y = event.getY(pointerIndex) + yOffset;
				flingTracker.addMovement(time, x - lastX, y - lastY);

				FlingTracker tracker = flingTracker;
				long durationX = tracker.lastTime - tracker.startTimeX;
				// Velocity is distance times 2000 over duration: 30 pixels over 60 gives 1000. It
				// is clamped to maxVelocity, treated as 0 at or below minVelocity, and negated
				// because content moves against the finger. A zero duration takes maxVelocity.
				float velocityX = durationX > 0L ? tracker.distanceX * 2000F / durationX : tracker.maxVelocity;
				if (Math.abs(velocityX) > tracker.maxVelocity)
					velocityX = velocityX > 0F ? tracker.maxVelocity : -tracker.maxVelocity;
				int flingX = -(int)(Math.abs(velocityX) <= tracker.minVelocity ? 0F : velocityX);

				long durationY = tracker.lastTime - tracker.startTimeY;
				float velocityY = durationY > 0L ? tracker.distanceY * 2000F / durationY : tracker.maxVelocity;
				if (Math.abs(velocityY) > tracker.maxVelocity)
					velocityY = velocityY > 0F ? tracker.maxVelocity : -tracker.maxVelocity;
				int flingY = -(int)(Math.abs(velocityY) <= tracker.minVelocity ? 0F : velocityY);

				if (flingX != 0 || flingY != 0) {
					Layout layout = getLayout();
					if (layout != null) {
						int extentX = (singleLine ? layout.getWidth() : (int)layout.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft())
						  , extentY = layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop());
						// handleScroll is reused with the fling velocities as deltas to check that
						// the content can move that way; the fling is bounded to 0 through each
						// extent.
						if (handleScroll(flingX, flingY, extentX, extentY, time))
						{
							scroller.fling(getScrollX(), getScrollY(), flingX, flingY, 0, Math.max(0, extentX), 0, Math.max(0, extentY));
							invalidate();
						}
					}
				}

				lastX = x;
				lastY = y;
			}
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			flingTracker.active = false;
			gestureConsumed = false;
			break;
		}

		long id = nativeView;
		if (id != 0 && touchActive) {
			// Native code gets the event unless scrolling has claimed the gesture. On the event
			// where a drag starts, it gets ACTION_CANCEL instead and touchActive is cleared, so it
			// hears nothing more until the next down.
			if (!gestureConsumed || !scrollable || dragStarted) {
				for (int i = 0; i < pointerCount; ++i) {
					pointerIds[i] = event.getPointerId(i);
					pointerX[i] = event.getX(i) + xOffset;
					pointerY[i] = event.getY(i) + yOffset;
				}

				// если начинаем скролить
				if (dragStarted) {
					dragStarted = false;
					touchActive = false;
					action = MotionEvent.ACTION_CANCEL;
				}
				// pointerIds[actionIndex] is the id of the pointer that changed in this event.
				UIView.NativeOnTouchEvent(id, action, event.getEventTime(), pointerIds[actionIndex], pointerCount, pointerIds, pointerX, pointerY, false);
			}
		}

		// After a cancel caused by movement, later events are unconsumed until ACTION_DOWN resets
		// the flag.
		if (touchCancelled)
			return false;

		int location[] = new int[2];
		getLocationOnScreen(location);
		try {
			// If the view moved on screen since the down event, such as a scrolling parent, the
			// gesture is reset and the superclass gets a synthetic cancel to end its own selection
			// handling.
			if (touchActive && (viewLocation[0] != location[0] || viewLocation[1] != location[1])) {
				// вид сместился на экране: сбрасываем состояние жеста
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				flingTracker.active = false;
				gestureConsumed = false;
				touchCancelled = true;
				MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				super.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
				return false;
			}
			return super.onTouchEvent(event);
		} catch (Throwable ignore) {
			return false;
		}
	}

	/**
	 * Uses the vertical axis when singleLine is true, else the horizontal one. A positive delta
	 * needs offset above 0 and a negative delta needs room left: extent 200 at offset 200 with
	 * delta -5 cannot scroll. When scrolling is possible and allowed, parents stop intercepting,
	 * and the gesture is claimed after slop or tap timeout. The method returns true even before
	 * the gesture is claimed.
	 */
	public boolean handleScroll(float xDelta, float yDelta, int extentX, int extentY, long p_time)
	{
		boolean canScroll;
		if (singleLine && extentY > 0 && yDelta != 0F) {
			int offset = getScrollY();
			if (yDelta > 0F)
				canScroll = offset > 0;
			else
				canScroll = extentY - offset > 0;
		} else if (!singleLine && extentX > 0 && xDelta != 0F) {
			int offset = getScrollX();
			if (xDelta > 0F)
				canScroll = offset > 0;
			else
				canScroll = extentX - offset > 0;
		} else {
			canScroll = false;
		}

		if (canScroll && scrollable) {
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);

			if (!gestureConsumed) {
				totalDx += xDelta;
				totalDy += yDelta;
				gestureConsumed = Math.abs(totalDx) > touchSlop || Math.abs(totalDy) > touchSlop || p_time - downTime > ViewConfiguration.getTapTimeout();
				if (gestureConsumed) {
					dragStarted = true;
				}
			}
			return true;
		}
		// Any delta that cannot scroll releases the claim, so the gesture goes back to native
		// code.
		gestureConsumed = false;
		return false;
	}
	
	/**
	 * Advances a running fling with the unguarded scrollTo; flings are disabled when singleLine is
	 * true and scrollable is false.
	 */
	@Override
	public void computeScroll()
	{
		if (scrollable || !singleLine) {
			super.computeScroll();
			if (scroller.computeScrollOffset()) {
				super.scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postInvalidate();
			}
		}
	}

	/**
	 * Wraps the callback so the selection menu shows native items and its anchor rectangle is
	 * computed here.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		return super.startActionMode(new ActionModeCallbackWrapper(callback));
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type)
	{
		return super.startActionMode(new ActionModeCallbackWrapper(callback), type);
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd)
	{
		super.onSelectionChanged(selStart, selEnd);
		scheduleUpdate();
	}

	/**
	 * Overrides TextView's text hook only to schedule a geometry report after any content change,
	 * including programmatic ones.
	 */
	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		scheduleUpdate();
	}

	/**
	 * Coalesces reports into one queued run. On Lollipop and later it waits while layout is
	 * pending, since applyLayout schedules the report afterwards.
	 */
	public final void scheduleUpdate()
	{
		if (UIView.isPreLollipop || !isLayoutRequested()) {
			mainHandler.removeCallbacks(this);
			mainHandler.post(this);
		}
	}

	/**
	 * Before Lollipop, a pending layout is done here directly around the centre point before
	 * drawing.
	 */
	@Override
	public boolean onPreDraw()
	{
		if (UIView.isPreLollipop && isLayoutRequested()) {
			int left = (int)(posX - boundsWidth / 2F)
			  , top = (int)(posY - boundsHeight / 2F);
			layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));
		}
		return super.onPreDraw();
	}

	/**
	 * Takes focus with the direction and rect recorded by requestFocus, then resets them to the
	 * defaults and shows the keyboard only if focus was obtained.
	 */
	public boolean getFocus()
	{
		boolean focused = super.requestFocus(pendingFocusDirection, pendingRect);
		pendingFocusDirection = FOCUS_DOWN;
		pendingRect = null;
		showSoftInput(focused);
		return focused;
	}

	/**
	 * Only an already focused view handles the request now. Otherwise the arguments are stored and
	 * false is returned; focus arrives when doEditSync calls getFocus.
	 */
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect)
	{
		if (isFocused()) {
			boolean focused = super.requestFocus(direction, previouslyFocusedRect);
			showSoftInput(focused);
			return focused;
		}
		pendingFocusDirection = direction;
		pendingRect = previouslyFocusedRect;
		return false;
	}

	/**
	 * Always hides the keyboard; clearing goes through App and happens only when this view holds
	 * focus.
	 */
	public boolean releaseFocus()
	{
		hideKeyboard();
		return hasFocus() && App.clearViewFocus(this);
	}

	@Override
	public void traceViews(int p_tab)
	{
		String s = "";
		for (int i = 0; i < p_tab; ++i)
			s = s + "|";
		String line = s + p_tab + ": " + this + ", NView=0x" + Long.toHexString(nativeView) + " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom();
		boolean traceEnabled = Utils.isAllwinner;
	}

	/**
	 * Touches reach the view only while the enabled flag is set and it is visible.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return enabled && getVisibility() == VISIBLE && super.dispatchTouchEvent(ev);
	}

	/**
	 * With clipping on, drawing is clipped to the view inset by half the border width and shifted
	 * by the scroll offset, so it follows the visible area. Width 100 and border 2 at scroll 0
	 * clip from 1 to 99. The canvas is saved only when a border follows, so the border can be
	 * drawn unclipped.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		int canvasState = 0;
		if (clipEnabled) {
			int offsetX = getScrollX();
			int offsetY = getScrollY();
			if (borderWidth > 0 && Color.alpha(borderColor) != 0)
				canvasState = canvas.save();
			if (cornerRadius > 0F) {
				float inset = borderWidth / 2F;
				float left = inset + offsetX, top = inset + offsetY, right = getWidth() - inset + offsetX, bottom = getHeight() - inset + offsetY;
				try {
					// When rounded clipping throws, corner radius is turned off for every instance
					// and a rectangle clip is used.
					canvas.clipPath(Utils.createRoundRectPath(
						left, top, right, bottom, 
						cornerRadius));
				} catch (UnsupportedOperationException e) {
					setCornerRadius(0F);
					cornerRadiusSupported = false;
					canvas.clipRect(left, top, right, bottom);
				}
			} else {
				float inset = borderWidth / 2F;
				float left = inset + offsetX, top = inset + offsetY, right = getWidth() - inset + offsetX, bottom = getHeight() - inset + offsetY;
				canvas.clipRect(left, top, right, bottom);
			}
		}
		super.draw(canvas);
		// The stroke is centred half its width inside the edge, so a 2-pixel border covers pixels
		// 0 to 2 and stays inside the view.
		if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
			if (clipEnabled)
				// рамку рисуем без отсечения
				canvas.restoreToCount(canvasState);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			int offsetX = getScrollX();
			int offsetY = getScrollY();
			float inset = borderWidth / 2F;
			float left = offsetX + inset, top = offsetY + inset, right = getWidth() + offsetX - inset, bottom = getHeight() + offsetY - inset;
			tmpRect.set(left, top, right, bottom);
			if (cornerRadius > 0F)
				canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, borderPaint);
			else
				canvas.drawRect(tmpRect, borderPaint);
		}
	}

    /**
     * Action-mode callback that fills the selection menu from native code and places the floating
     * toolbar over the caret or selection.
     */
    public class ActionModeCallbackWrapper
    	implements App.ContentRectCallback, ActionMode.Callback
    {
		public final Path contentPath = new Path();
		public final RectF contentRect = new RectF();
		public final ActionMode.Callback wrappedCallback;
		public final int extraHeight;

		public ActionModeCallbackWrapper(ActionMode.Callback p_callback)
		{
			wrappedCallback = p_callback;
			// Space of 22 dp added below the content rectangle.
			extraHeight = Utils.dpToPx(UIEdit.this.getContext(), 22);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			if (wrappedCallback != null)
				wrappedCallback.onCreateActionMode(mode, menu);
			// The wrapped callback still runs, but its menu items are cleared so only native items
			// remain. The text and id arrays are read by the same index, and ampersands are
			// stripped from the labels.
			menu.clear();
			String[] contextMenuItemsText = NativeGetContextMenuItemsText(nativeView);
			if (contextMenuItemsText != null) {
				int[] contextMenuItemsID = NativeGetContextMenuItemsID(nativeView);
				for (int i = 0; i < contextMenuItemsText.length; ++i) {
					MenuItem menuItem = menu.add(0, contextMenuItemsID[i], 0, contextMenuItemsText[i].replaceAll("&", ""));
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}

		/**
		 * Every click goes to native code by item id and closes the action mode.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
		{
			NativeActionItemClicked(nativeView, menuItem.getItemId());
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			if (wrappedCallback != null)
				wrappedCallback.onDestroyActionMode(mode);
		}

	    /**
	     * For this view, the wrapped callback's onGetContentRect is tried by reflection first, and
	     * any failure falls back to local computation. A range uses the selection path bounds; a
	     * caret uses a zero-width column over its line. The result is shifted by compound padding
	     * minus scroll.
	     */
	    @Override
	    public void getContentRect(ActionMode mode, View child, Rect outRect)
	    {
	    	if (UIEdit.this.equals(child)) {
	    		if (wrappedCallback != null) {
	    			try {
			    		wrappedCallback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class)
			    			.invoke(wrappedCallback, mode, child, outRect);
		    			return;
	    			} catch (Throwable e) {
	    			}
	    		}

    			Layout layout = getLayout();
    			if (layout != null) {
    				if (getSelectionStart() != getSelectionEnd()) {
						contentPath.reset();
						layout.getSelectionPath(getSelectionStart(), getSelectionEnd(), contentPath);
						contentPath.computeBounds(contentRect, true);
						contentRect.bottom += extraHeight;
    				} else {
    					int line = layout.getLineForOffset(getSelectionStart());
						// горизонтальная позиция курсора с учётом прокрутки
						float x = Math.max(0.5F, layout.getPrimaryHorizontal(getSelectionStart()) - 0.5F);
						int scrollX = getScrollX();
						float offset = x - scrollX;
						int viewWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
						// cursorX starts as the current scroll. It becomes the visible right edge
						// when the caret is at or past it, or the caret x when the caret sits more
						// than a pixel from the scroll position and the further test passes.
						// Example: x 150.5, scroll 0, width 100 gives 100.
						if (offset >= viewWidth - 1F) {
							scrollX = viewWidth + scrollX;
						} else if (!(Math.abs(offset) <= 1F) && (!TextUtils.isEmpty(getText())
								|| !(1048576 - scrollX <= viewWidth + 1F) || !(x <= 1F))) {
							scrollX = (int)x;
						}
						float cursorX = scrollX;
						contentRect.set(cursorX, layout.getLineTop(line), cursorX, layout.getLineTop(line + 1) + extraHeight);
    				}
					float left = UIEdit.this.getCompoundPaddingLeft() - UIEdit.this.getScrollX();
					float top = UIEdit.this.getExtendedPaddingTop() - UIEdit.this.getScrollY();
				    outRect.set((int)Math.floor(contentRect.left + left), (int)Math.floor(contentRect.top + top), (int)Math.ceil(contentRect.right + left), (int)Math.ceil(contentRect.bottom + top));
				    return;
    			}
    		}
    		// For other children, the whole child is used, and for null an empty rectangle.
    		if (child != null) {
    			outRect.set(0, 0, child.getWidth(), child.getHeight());
    		} else {
    			outRect.set(0, 0, 0, 0);
    		}
	    }
    }
	
	/**
	 * Length limit; maxLength 0 disables it. Room is the limit minus the text that survives the
	 * replacement: limit 10, length 8, replacing 2 leaves 4, so inserting "abcdef" keeps "abcd". A
	 * cut that would split a surrogate pair moves back one character.
	 */
	public class MaxLengthFilter
		implements InputFilter
	{
		public int maxLength;

		public MaxLengthFilter(int p_max)
		{
			maxLength = p_max;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dst, int dstStart, int dstEnd)
		{
			if (maxLength == 0)
				return null;

			int keep = maxLength - (dst.length() - (dstEnd - dstStart));
			// When singleLine is false and a fitting insertion of more than two characters ends in
			// a newline, that newline is dropped.
			newlinePending = !singleLine && end - start > 2 && source.charAt(end - 1) == '\n';

			if (keep <= 0) {
				return "";
			} else if (keep >= end - start) {
				return newlinePending ? source.subSequence(start, end - 1) : null;	// keep original
			} else {
				keep += start;
				if (Character.isHighSurrogate(source.charAt(keep - 1))) {
					--keep;
					if (keep == start)
						return "";
				}
				return source.subSequence(start, keep);
			}
		}
    }

	/**
	 * Key event kept for posting, so native code handles it after the current input callback. It
	 * is skipped if the view was detached in the meantime.
	 */
	public class KeyPressTask
		implements Runnable
	{
		public int action;
		public int keyCode;
		public int metaState;

		public KeyPressTask(int p_action, int p_keyCode, int p_metaState)
		{
			action = p_action;
			keyCode = p_keyCode;
			metaState = p_metaState;
		}

		@Override
		public void run() {
			long id = nativeView;
			if (id != 0)
				NativeOnKeyPressed(id, action, keyCode, metaState);
		}
	}

	/**
	 * Go, Next, Done, Search, Send and unspecified actions become an Enter key for native code
	 * when enabled and singleLine is false. They are consumed so the default action does not run;
	 * a null event is sent as ACTION_UP.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_NEXT ||
			actionId == EditorInfo.IME_ACTION_DONE ||
			actionId == EditorInfo.IME_ACTION_GO ||
			actionId == EditorInfo.IME_ACTION_SEARCH ||
			actionId == EditorInfo.IME_ACTION_SEND ||
			actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
		{
			if (isEnabled() && !singleLine) {
				mainHandler.post(new KeyPressTask(event != null ? event.getAction() : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the action bits of the IME options are replaced, and other flags are kept. Codes 3 and
	 * 7 both map to Next, and unlisted codes, including 0 and 2, map to unspecified.
	 */
	@SuppressWarnings("deprecation")
	public void setReturnKeyAction(int returnKeyAction)
	{
		int returnKeyType = getImeOptions();
		int imeOption;
		switch (returnKeyAction) {
		case 1:
			imeOption = EditorInfo.IME_ACTION_GO;
			break;
		case 3:
		case 7:
			imeOption = EditorInfo.IME_ACTION_NEXT;
			break;
		case 4:
			imeOption = EditorInfo.IME_ACTION_SEARCH;
			break;
		case 5:
			imeOption = EditorInfo.IME_ACTION_SEND;
			break;
		case 6:
			imeOption = EditorInfo.IME_ACTION_DONE;
			break;
		default:
			imeOption = EditorInfo.IME_ACTION_UNSPECIFIED;
			break;
		}
		returnKeyType &= ~EditorInfo.IME_MASK_ACTION;
		returnKeyType |= imeOption;
		setImeOptions(returnKeyType);
	}
}
