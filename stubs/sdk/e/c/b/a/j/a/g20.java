// Stands in for Google Mobile Ads' obfuscated banner controller (e.c.b.a.j.a.g20): its remote ad manager, unbound.
package e.c.b.a.j.a;

public class g20 {
	public d10 h;
}
