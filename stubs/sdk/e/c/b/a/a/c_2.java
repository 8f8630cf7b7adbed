// Stands in for Google Mobile Ads' AdRequest (obfuscated e.c.b.a.a.c) and its Builder (a_2): the request data
// (test device ids).
package e.c.b.a.a;

import e.c.b.a.j.a.e20;

public class c_2 {
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class a_2 {
		public final e20 a = new e20();

		public a_2 a(String testDeviceId) {
			a.d.add(testDeviceId);
			return this;
		}

		public c_2 b() {
			return new c_2(a);
		}
	}

	public final e20 a;

	private c_2(e20 a) {
		this.a = a;
	}
}
