/*
 * Immutable pair of a legend colour string and its label, set once in the constructor and read
 * back through the two getters.
 */
package esa.sentinel.ui.models;

/**
 * One legend row: a colour ("#RRGGBB") and the value shown beside it.
 */
public class StatisticsLegendModel {

    private String color;
    private String value;

    public StatisticsLegendModel(String color, String value) {
        this.color = color;
        this.value = value;
    }

    public String getColor() {
        return color;
    }

    public String getValue() {
        return value;
    }
}
