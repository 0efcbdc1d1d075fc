package com.elnotra.cvr;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class FilterOptionListTest {

    @Test
    public void findsFiltersByNameNotLabel() {
        FilterOptionList list = new FilterOptionList();
        Filter pets = new Filter("Haustiere", "pets");
        list.addOption(new Filter("Personen", "people"));
        list.addOption(pets);
        assertSame(pets, list.findOption("pets"));
        assertNull(list.findOption("Haustiere"));
        // "all" is in no list, so an "all" state leaves the filter as it is.
        assertNull(list.findOption("all"));
        list.clear();
        assertNull(list.findOption("pets"));
    }
}
