package com.alroro.lib.store;

/**
 * An OpenVPN transport plugin, loaded by reflection as
 * com.alroro.plugin.&lt;name&gt;.OpenVpnPluginImpl with a Context constructor, which implements
 * these names: getString gives the OpenVPN config rewritten for a plugin URL, remove runs the
 * plugin with that URL, getCount gives the local port it listens on and clear stops it.
 */
public interface Prefs {
    String getString(String config, String pluginUrl);

    void remove(String pluginUrl);

    int getCount();

    void clear();
}
