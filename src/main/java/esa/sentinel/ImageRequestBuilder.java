package esa.sentinel;

import b.b.a.k;
import b.b.a.l;
import b.b.a.p.o.h;

/**
 * Builder whose option setters always leave f_3 holding an ImageRequestOptions, wrapping other
 * options types first.
 */
public class ImageRequestBuilder<TranscodeType> extends k<TranscodeType> {
    /**
     * Package-private. Instances come from ImageRequestManager.l.
     */
    ImageRequestBuilder(b.b.a.e glide, l requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> b(b.b.a.t.d_2 other) {
        super.b(other);
        return this;
    }

    public ImageRequestBuilder<TranscodeType> centerCrop() {
        // If the options are already the narrowed type, apply the change directly. Otherwise copy
        // them into a new ImageRequestOptions first, so earlier settings are kept.
        if (f() instanceof ImageRequestOptions) {
            f_3 = ((ImageRequestOptions) f()).centerCrop();
        } else {
            f_3 = new ImageRequestOptions().b(f_3).centerCrop();
        }
        return this;
    }

    public ImageRequestBuilder<TranscodeType> fitCenter() {
        if (f() instanceof ImageRequestOptions) {
            f_3 = ((ImageRequestOptions) f()).fitCenter();
        } else {
            f_3 = new ImageRequestOptions().b(f_3).fitCenter();
        }
        return this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // The cast needs the parent clone to keep the runtime class.
        return (ImageRequestBuilder<TranscodeType>)super.clone();
    }

    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(h strategy) {
        if (f() instanceof ImageRequestOptions) {
            f_3 = ((ImageRequestOptions) f()).l(strategy);
        } else {
            f_3 = new ImageRequestOptions().b(f_3).l(strategy);
        }
        return this;
    }

    public ImageRequestBuilder<TranscodeType> listener(b.b.a.t.c_2<TranscodeType> requestListener) {
        // Delegates to o and returns this so chaining keeps the narrowed type.
        super.o(requestListener);
        return this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> p(Object model) {
        super.p(model);
        return this;
    }

    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        if (f() instanceof ImageRequestOptions) {
            f_3 = ((ImageRequestOptions) f()).j0(skip);
        } else {
            f_3 = new ImageRequestOptions().b(f_3).j0(skip);
        }
        return this;
    }

}
