package com.koushikdutta.rommanager.api;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the API of ROM Manager, an outside app (not part of the app): the script builder its
 * service hands out, with the calls the ROM installer makes.
 */
public interface IClockworkRecoveryScriptBuilder extends IInterface {

	void backupWithPath(String path) throws RemoteException;

	void backup() throws RemoteException;

	void restore(String path, boolean boot, boolean system, boolean data, boolean cache, boolean sdext) throws RemoteException;

	void installZip(String path) throws RemoteException;

	void runProgram(String program, List<String> args) throws RemoteException;

	void format(String partition) throws RemoteException;

	void runScript() throws RemoteException;

}
