package com.koushikdutta.rommanager.api;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the API of ROM Manager, an outside app (not part of the app): the calls the ROM
 * installer makes on the bound service. Nothing on this phone serves its bind, so asInterface only
 * hands back a binder that is already this interface.
 */
public interface IROMManagerAPIService extends IInterface {

	boolean isPremium() throws RemoteException;

	IClockworkRecoveryScriptBuilder createClockworkRecoveryScriptBuilder() throws RemoteException;

	void installZip(String path) throws RemoteException;

	abstract class Stub {

		public static IROMManagerAPIService asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface("com.koushikdutta.rommanager.api.IROMManagerAPIService");
			return local instanceof IROMManagerAPIService ? (IROMManagerAPIService) local : null;
		}

	}

}
