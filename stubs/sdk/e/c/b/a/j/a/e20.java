// Stands in for Google Mobile Ads' obfuscated ad request data (e.c.b.a.j.a.e20): the test device ids.
package e.c.b.a.j.a;

import java.util.HashSet;
import java.util.Set;

public class e20 {
	public final Set<String> d = new HashSet<String>();
}
