/*
 * A plain data holder for one ad display setting, with public mutable fields and no validation.
 * Its toString prints name and id, then appends each timing list only when that list is non-null.
 */
package com.alroro.lib.ad.config;

import java.util.List;

public class AdDisplayConfig {
    public String name;
    public String id;
    public int homeDelayShow;
    public int showTimeout;
    public List<String> beforeShowTimings;
    public List<String> afterShowTimings;

    @Override
    public String toString() {
        String result = name + " / " + id;
        if (beforeShowTimings != null) {
            result += " beforeShow " + beforeShowTimings.toString();
        }
        if (afterShowTimings != null) {
            result += " afterShow " + afterShowTimings.toString();
        }
        return result;
    }
}
