/*
 * The host's part: the phone's compositor for a SurfaceView, Robolectric's ShadowSurfaceView (whose holder never
 * has a surface) telling the holder's callbacks, before the first frame after the view is attached to a window,
 * that the surface was created and has the size laid out.
 */
package engine;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView
{
	@RealObject
	private SurfaceView view;

	@Override
	@Implementation
	protected void onAttachedToWindow()
	{
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				SurfaceHolder holder = getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks()))
				{
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
				}
				return true;
			}
		});
	}
}
