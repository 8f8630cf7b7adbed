// Stands in for Google Mobile Ads' AdSize (obfuscated e.c.b.a.a.d): j is the smart banner size.
package e.c.b.a.a;

public class d_2 {
	public static final d_2 j = new d_2();
}
