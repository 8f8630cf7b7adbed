// Stands in for Google Mobile Ads' obfuscated rewarded video service (e.c.b.a.j.a.c5). No ads are served here:
// nothing is ever loaded (H0), and every load (J3) ends, on the main thread, with no fill (error 3).
package e.c.b.a.j.a;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzahk;

public class c5 {
	private n5 listener;

	public void R(n5 listener) throws RemoteException {
		this.listener = listener;
	}

	public boolean H0() throws RemoteException {
		return false;
	}

	public void J3(zzahk request) throws RemoteException {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null && listener.b != null)
				listener.b.onRewardedVideoAdFailedToLoad(e.c.b.a.a.c_2.ERROR_CODE_NO_FILL);
		});
	}
}
