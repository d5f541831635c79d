package com.alroro.lib.ad.config;

import java.util.List;

public class PlacementConfig {
    public String name;
    public boolean enabled;
    public int priority;
    public List<PlacementAdIdGroup> placementAdModeList;

    @Override
    public String toString() {
        // With no list, only the name is printed, and a null name prints as "null".
        if (placementAdModeList == null)
            return name;
        return name + " / placementAdModeList " + placementAdModeList.toString();
    }
}
