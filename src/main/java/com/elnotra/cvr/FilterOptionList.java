/*
 * Holds filter options in insertion order, and the menu builds one row per entry. findOption
 * returns the first option whose name equals the given one, or null.
 */
package com.elnotra.cvr;

import java.util.ArrayList;

public class FilterOptionList {
    private ArrayList<Filter> options = new ArrayList<>();

    public void addOption(Filter option) {
        options.add(option);
    }

    public ArrayList<Filter> getOptions() {
        return options;
    }

    public int size() {
        return options.size();
    }

    public void clear() {
        options.clear();
    }

    public Filter findOption(String name) {
        for (Filter f : options) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }
}
