// Stands in for Firebase's obfuscated stored token entry (e.c.c.g.z): the token string.
package e.c.c.g;

public class z {
	public final String a;

	public z(String token) {
		a = token;
	}
}
