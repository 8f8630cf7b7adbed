/*
 * The host's part: the phone's compositor for a TextureView (Robolectric draws none). Before the first frame
 * after the view is attached to a window, the view gets its surface texture and its listener hears that it is
 * available at the size laid out, as a hardware-drawn window does; later size changes are told to the listener.
 */
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView
{
	@RealObject
	private TextureView view;

	@Implementation
	protected void onAttachedToWindow()
	{
		reflector(TextureViewReflector.class, view).onAttachedToWindow();
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				if (view.getSurfaceTexture() == null)
				{
					SurfaceTexture surface = new SurfaceTexture(false);
					ReflectionHelpers.setField(view, "mSurface", surface);
					if (view.getSurfaceTextureListener() != null)
						view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
				}
				return true;
			}
		});
	}

	@Implementation
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Only the listener hears of the new size here; Android's TextureView also resets the
		// texture's default buffer size first.
		if (view.getSurfaceTexture() != null && view.getSurfaceTextureListener() != null)
			view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(view.getSurfaceTexture(), w, h);
	}

	@ForType(TextureView.class)
	interface TextureViewReflector
	{
		@Direct
		void onAttachedToWindow();
	}
}
