// Stand-in for appcompat's android.support.v7.widget.AppCompatImageView (support library, not served by
// Maven Central): a plain ImageView; tinting is not needed on API 21+.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

	/**
	 * Only this constructor exists here; appcompat also has (Context) and (Context, AttributeSet,
	 * int).
	 */
	public AppCompatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
