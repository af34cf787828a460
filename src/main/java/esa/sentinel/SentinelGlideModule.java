package esa.sentinel;

/**
 * Adds nothing, so it inherits all behavior of AppGlideModule unchanged.
 */
public class SentinelGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
