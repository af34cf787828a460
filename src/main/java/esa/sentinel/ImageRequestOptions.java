/*
 * Subclass of Glide's RequestOptions whose overrides only narrow return types, so that a chain of
 * option calls stays typed as ImageRequestOptions. Each override delegates to the parent and casts
 * its result, which holds while the parent returns this object or a copy of the same class; lock
 * alone ignores the parent's result and returns this. ImageRequestManager.setRequestOptions turns
 * any other RequestOptions into this type by applying it onto a fresh instance.
 */
package esa.sentinel;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Adds no fields or behavior of its own; all option state lives in RequestOptions.
 */
public final class ImageRequestOptions extends RequestOptions {
    @Override
    public ImageRequestOptions override(int overrideWidth, int overrideHeight) {
        return (ImageRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public ImageRequestOptions priority(Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @Override
    public <T> ImageRequestOptions set(Option<T> option, T value) {
        // The type parameter ties value to the option's type, so a mismatched value fails at
        // compile time.
        return (ImageRequestOptions) super.set(option, value);
    }

    @Override
    public ImageRequestOptions signature(Key signature) {
        return (ImageRequestOptions) super.signature(signature);
    }

    @Override
    public ImageRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public ImageRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public ImageRequestOptions transform(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    @Override
    public ImageRequestOptions apply(BaseRequestOptions<?> other) {
        // ImageRequestManager.setRequestOptions calls this on a new, empty instance to copy the
        // settings of a plain RequestOptions into this type.
        return (ImageRequestOptions) super.apply(other);
    }

    @Override
    public ImageRequestOptions autoClone() {
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    public ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.centerCrop();
    }

    @Override
    public ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    @Override
    public ImageRequestOptions clone() {
        // The cast relies on the parent copying with the same runtime class; a copy of another
        // class would fail here with ClassCastException.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions decode(Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    public ImageRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public ImageRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestOptions lock() {
        // lock is called for its effect on the parent's state; returning this keeps the chain on
        // this same instance.
        super.lock();
        return this;
    }

    @Override
    public ImageRequestOptions optionalCenterCrop() {
        return (ImageRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public ImageRequestOptions optionalCenterInside() {
        return (ImageRequestOptions) super.optionalCenterInside();
    }

    @Override
    public ImageRequestOptions optionalCircleCrop() {
        return (ImageRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public ImageRequestOptions optionalTransform(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.optionalTransform(transformation);
    }

    @Override
    public <T> ImageRequestOptions optionalTransform(Class<T> resourceClass, Transformation<T> transformation) {
        return (ImageRequestOptions) super.optionalTransform(resourceClass, transformation);
    }
}
