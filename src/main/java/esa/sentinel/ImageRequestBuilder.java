/*
 * Narrows Glide's RequestBuilder so that each overridden setter returns ImageRequestBuilder and
 * chained calls keep this type. ImageRequestManager.as creates the instances, through the
 * package-private constructor. Most overrides cast the parent's result, so they hold only while
 * the parent returns an instance of this class. apply, listener and load return this object
 * whatever the parent returned.
 */
package esa.sentinel;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Builder whose option setters change its own options in place and return this type, so chained
 * calls keep it.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private. Instances come from ImageRequestManager.as.
     */
    ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        // The parent keeps glide, the request manager and the context; transcodeClass fixes the
        // type of resource this builder produces.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> other) {
        super.apply(other);
        return this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> centerCrop() {
        return (ImageRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> fitCenter() {
        return (ImageRequestBuilder<TranscodeType>) super.fitCenter();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // The cast holds only if the parent's copy keeps the runtime class ImageRequestBuilder;
        // otherwise ClassCastException is thrown here.
        return (ImageRequestBuilder<TranscodeType>)super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // Delegates to the parent and returns this so chaining keeps the narrowed type.
        super.listener(requestListener);
        return this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }

}
