package com.jrummyapps.android.shell.superuser.apps;

/**
 * Apps that install busybox, by free and paid package.
 */
public enum BusyBoxInstaller {

    VALDAZA_APPS("com.valdaza.busybox.installer", "com.valdaza.busybox.installer.pro");

    public final String free;
    public final String paid;

    BusyBoxInstaller(String free, String paid) {
        this.free = free;
        this.paid = paid;
    }
}
