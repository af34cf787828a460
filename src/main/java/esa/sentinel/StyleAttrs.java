/*
 * Groups integer id arrays by layout kind: three for grids, one for lists.
 */
package esa.sentinel;

// Attribute resource ids
public final class StyleAttrs {
    public static final int[] gridAttrs = {
        2130903355,
        2130903356,
        2130903357
    };

    public static final int[] listAttrs = {
        2130903289
    };
}
