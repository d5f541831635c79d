package com.alroro.lib.ad.config;

import java.util.List;

public class AdDisplayConfig {
    public String name;
    public String id;
    public int loadOrder;
    public int weight;
    public List<String> beforeShowAdIds;
    public List<String> afterShowAdIds;

    @Override
    public String toString() {
        // The output looks like "name / id beforeShow [a, b] afterShow [c]". Null lists are left
        // out, while empty lists print as "[]".
        String result = name + " / " + id;
        if (beforeShowAdIds != null) {
            result += " beforeShow " + beforeShowAdIds.toString();
        }
        if (afterShowAdIds != null) {
            result += " afterShow " + afterShowAdIds.toString();
        }
        return result;
    }
}
