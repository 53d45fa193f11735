/*
 * Stand-in for ROM Manager's API (an outside app, not served here): the script builder its
 * service hands out, with the calls the ROM installer makes.
 */
package com.koushikdutta.rommanager.api;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IClockworkRecoveryScriptBuilder extends IInterface {

	void backupWithPath(String path) throws RemoteException;

	void backup() throws RemoteException;

	void restore(String path, boolean boot, boolean system, boolean data, boolean cache, boolean sdext) throws RemoteException;

	void installZip(String path) throws RemoteException;

	void runProgram(String program, List<String> args) throws RemoteException;

	void format(String partition) throws RemoteException;

	void runScript() throws RemoteException;

}
