// Stand-in for appcompat's android.support.v7.app.AppCompatDelegate (support library, not served by Maven
// Central): setCompatVectorFromResourcesEnabled only keeps the flag that lets vector drawables load from
// resources; the framework loads vectors itself on API 21+.
package android.support.v7.app;

public abstract class AppCompatDelegate {

	private static boolean compatVectorFromResourcesEnabled;

	public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
		compatVectorFromResourcesEnabled = enabled;
	}

	public static boolean isCompatVectorFromResourcesEnabled() {
		return compatVectorFromResourcesEnabled;
	}
}
