// Stands in for Google Mobile Ads' obfuscated rewarded video callback type (e.c.b.a.j.a.l5).
package e.c.b.a.j.a;

public interface l5 {
}
