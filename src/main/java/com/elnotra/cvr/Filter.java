package com.elnotra.cvr;

/**
 * One filter of the motion events: the label shown and the value sent to JS. The value is also
 * the filter's name and id, one of "all", "people", "pets" and "vehicles".
 */
public class Filter {
    private String label;
    private String value;

    public Filter(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /** The text shown for the filter. */
    public String getLabel() {
        return label;
    }

    /** The value sent to JS. */
    public String getValue() {
        return value;
    }

    /** The motion type name, as MotionEventItem.typeFromName reads it. */
    public String getName() {
        return value;
    }

    /** The id compared with "all" and used in the icon names. */
    public String getId() {
        return value;
    }
}
