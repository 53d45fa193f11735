package com.jrummyapps.android.shell.superuser.apps;

import com.valdaza.apps.root.Root;

/**
 * Apps that manage su, by package. The embedded ones live in the Settings app and are told apart by
 * the su version. Parcels store the ordinal, so keep the order.
 */
public enum SuperuserApp {

    SUPERSU(Root.SUPERSU_PNAME),
    SUPERUSER(Root.SUPERUSER_PNAME),
    KOUSHIKDUTTA_SUPERUSER(Root.SUPERDOUCHE_PNAME),
    EMBEDED_SUPERUSER("com.android.settings"),
    PRIVACY_GUARD("com.android.settings");

    public final String free;

    SuperuserApp(String free) {
        this.free = free;
    }
}
