/*
 * A named group holding a list of ad-id lists; while that list is null, toString shows only the
 * name.
 */
package com.alroro.lib.ad.config;

import java.util.List;

public class PlacementAdIdGroup {
    public String name;
    public List<List<String>> placementAdIdList;

    @Override
    public String toString() {
        if (placementAdIdList != null)
            return name + "/ placementAdIdList " + placementAdIdList.toString();
        return name;
    }
}
