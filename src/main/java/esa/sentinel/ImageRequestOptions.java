package esa.sentinel;

import android.graphics.Bitmap;

import b.b.a.i;
import b.b.a.p.h;
import b.b.a.p.m;
import b.b.a.p.q.c.k;

/**
 * Each override only narrows the return type, so chained calls keep this type. The casts assume
 * the parent returns this object or an instance of this class.
 */
public final class ImageRequestOptions extends b.b.a.t.d_2 {
    @Override
    public ImageRequestOptions a0(int overrideWidth, int overrideHeight) {
        return (ImageRequestOptions) super.a0(overrideWidth, overrideHeight);
    }

    @Override
    public ImageRequestOptions b0(i priority) {
        return (ImageRequestOptions) super.b0(priority);
    }

    @Override
    public <T> ImageRequestOptions f0(b.b.a.p.i<T> option, T value) {
        return (ImageRequestOptions) super.f0(option, value);
    }

    @Override
    public ImageRequestOptions g0(h signature) {
        return (ImageRequestOptions) super.g0(signature);
    }

    @Override
    public ImageRequestOptions i0(float sizeMultiplier) {
        return (ImageRequestOptions) super.i0(sizeMultiplier);
    }

    @Override
    public ImageRequestOptions j0(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.j0(skipMemoryCache);
    }

    @Override
    public ImageRequestOptions k0(m<Bitmap> transformation) {
        return (ImageRequestOptions) super.k0(transformation);
    }

    @Override
    public ImageRequestOptions b(b.b.a.t.d_2 other) {
        return (ImageRequestOptions) super.b(other);
    }

    @Override
    public ImageRequestOptions c() {
        return (ImageRequestOptions) super.c();
    }

    /**
     * Named alias for d(). It returns the options with that setting applied.
     */
    public ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.d();
    }

    /**
     * Named alias for e(). It returns the options with that setting applied.
     */
    public ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.e();
    }

    @Override
    public ImageRequestOptions clone() {
        // The copy must keep this class, or the cast fails.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions g(Class<?> resourceClass) {
        return (ImageRequestOptions) super.g(resourceClass);
    }

    @Override
    public ImageRequestOptions l(b.b.a.p.o.h diskCacheStrategy) {
        return (ImageRequestOptions) super.l(diskCacheStrategy);
    }

    @Override
    public ImageRequestOptions p(k downsampleStrategy) {
        return (ImageRequestOptions) super.p(downsampleStrategy);
    }

    @Override
    public ImageRequestOptions S() {
        // Changes this object in place and returns this, not a copy.
        super.S();
        return this;
    }

    @Override
    public ImageRequestOptions T() {
        return (ImageRequestOptions) super.T();
    }

    @Override
    public ImageRequestOptions U() {
        return (ImageRequestOptions) super.U();
    }

    @Override
    public ImageRequestOptions V() {
        return (ImageRequestOptions) super.V();
    }

    @Override
    public ImageRequestOptions X(m<Bitmap> transformation) {
        return (ImageRequestOptions) super.X(transformation);
    }

    @Override
    public <T> ImageRequestOptions Z(Class<T> resourceClass, m<T> transformation) {
        return (ImageRequestOptions) super.Z(resourceClass, transformation);
    }
}
