/*
 * A named placement setting with a serial-pull flag, a timeout and ad-id groups; toString prints
 * just the name while the group list is null.
 */
package com.alroro.lib.ad.config;

import java.util.List;

public class PlacementConfig {
    public String name;
    public boolean serialContinuePull;
    public int serialTimeout;
    public List<PlacementAdIdGroup> placementAdIdGroups;

    @Override
    public String toString() {
        if (placementAdIdGroups == null)
            return name;
        return name + " / placementAdModeList " + placementAdIdGroups.toString();
    }
}
