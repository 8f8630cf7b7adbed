// Stands in for Google Mobile Ads' obfuscated remote ad manager (e.c.b.a.j.a.d10): M3() is loaded, O() is
// loading, o() resume, x() pause. No remote manager is ever bound here (the fields holding one stay null).
package e.c.b.a.j.a;

import android.os.RemoteException;

public interface d10 {
	boolean M3() throws RemoteException;

	boolean O() throws RemoteException;

	void o() throws RemoteException;

	void x() throws RemoteException;
}
