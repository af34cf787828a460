/*
 * Immutable record that pairs an index with a short and a long spacecraft name.
 */
package esa.sentinel.ui.models;

public class SpacecraftDefinition {
    public final int index;
    public final String nameShort;
    public final String nameLong;

    public SpacecraftDefinition(int index, String nameShort, String nameLong) {
        this.index = index;
        this.nameShort = nameShort;
        this.nameLong = nameLong;
    }
}
