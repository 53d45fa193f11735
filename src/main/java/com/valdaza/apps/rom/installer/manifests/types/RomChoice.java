package com.valdaza.apps.rom.installer.manifests.types;

import java.util.List;

/**
 * A RomChoice object used by {@link RomInfo} objects. These can be
 * installed as an option when you initiate "Install ROM".
 */
public class RomChoice {
    public String name;
    public List<RomAddon> choices;

    /**
     * A named group of RomAddon entries; the list is kept as given.
     */
    public RomChoice(String name, List<RomAddon> choices) {
        this.name = name;
        this.choices = choices;
    }
}
