/*
 * Plugs SentinelGlideModule into Glide. One module instance, made in the constructor, receives
 * every options, registration and manifest-parsing call unchanged. No module classes are excluded.
 * The request manager factory replaces Glide's default, so each manager Glide builds for a
 * lifecycle is an ImageRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import esa.sentinel.ImageRequestManager;
import esa.sentinel.SentinelGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by name to find the app's module. Glide's annotation processor writes
 * it in other apps; here it is written by hand. Its factory makes Glide.with hand out
 * ImageRequestManagers, which ImageRequests casts to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final SentinelGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        // The context argument is not used; the module is built without it.
        appGlideModule = new SentinelGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Nothing is excluded, so every module Glide discovers elsewhere is still applied
        // alongside this one.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                // Called once per lifecycle that Glide tracks; the four arguments go straight
                // through, and the result takes the place of a plain RequestManager.
                return new ImageRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
