// Stands in for Google Mobile Ads' obfuscated interstitial controller (e.c.b.a.j.a.j20): its remote ad manager,
// unbound.
package e.c.b.a.j.a;

public class j20 {
	public d10 e_3;
}
