package esa.sentinel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out {@link ImageRequestBuilder} instances and
 * wraps applied options in {@link ImageRequestOptions}.
 */
public class ImageRequestManager extends RequestManager {

    /**
     * Manager that hands out ImageRequestBuilder instances.
     */
    public ImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable(){
        // The cast holds only while the inherited method builds its builder through as below.
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public ImageRequestBuilder<Drawable> load(Object resourceId){
        return (ImageRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public ImageRequestBuilder<Drawable> load(Integer resourceId){
        return (ImageRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public ImageRequestBuilder<Drawable> load(Uri uri){
        return (ImageRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options are stored only as ImageRequestOptions. Any other type is copied into a new one,
        // so builder casts on them hold.
        super.setRequestOptions(toSet instanceof ImageRequestOptions
                ? (ImageRequestOptions)toSet : new ImageRequestOptions().apply(toSet));
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceType) {
        // Every builder made here is an ImageRequestBuilder, which the casts in asDrawable,
        // asBitmap and load rely on.
        return new ImageRequestBuilder<ResourceType>(glide, this, resourceType, context);
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }
}
