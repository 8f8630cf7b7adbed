// Stands in for Google Mobile Ads' AdListener (obfuscated e.c.b.a.a.a): a() closed, b(int) failed to load with
// an error code (3: no fill), f() loaded, g() opened; c() and e() are events the app does not use.
package e.c.b.a.a;

public class a_2 {
	public void a() {
	}

	public void b(int errorCode) {
	}

	public void c() {
	}

	public void e() {
	}

	public void f() {
	}

	public void g() {
	}
}
