// Stand-in for appcompat's VectorEnabledTintResources under its shrunk name c.b.f.g.k0: b is the flag
// that lets vector drawables load from resources (AppCompatDelegate.setCompatVectorFromResourcesEnabled).
// The framework loads vectors itself on API 21+, so the flag is only kept.
package c.b.f.g;

public final class k0 {

	public static boolean b;
}
