package esa.sentinel;

/**
 * Adds nothing, so it inherits all behavior of a_2 unchanged.
 */
public class SentinelGlideModule extends b.b.a.r.a_2 {
}
