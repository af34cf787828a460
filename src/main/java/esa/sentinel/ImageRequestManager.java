package esa.sentinel;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import b.b.a.l;
import b.b.a.q.h;
import b.b.a.q.m;

/**
 * Request manager that hands out {@link ImageRequestBuilder} instances and
 * wraps applied options in {@link ImageRequestOptions}.
 */
public class ImageRequestManager extends l {

    /**
     * Manager that hands out ImageRequestBuilder instances.
     */
    public ImageRequestManager(b.b.a.e glide, h lifecycle, m treeNode) {
        super(glide, lifecycle, treeNode);
    }

    @Override
    public ImageRequestBuilder<Drawable> n(){
        // The cast holds only while the inherited method builds its builder through l below.
        return (ImageRequestBuilder<Drawable>) super.n();
    }

    public ImageRequestBuilder<Drawable> load(Object resourceId){
        return (ImageRequestBuilder<Drawable>) super.r(resourceId);
    }

    @Override
    protected void u(b.b.a.t.d_2 toSet) {
        // Options are stored only as ImageRequestOptions. Any other type is copied into a new one,
        // so builder casts on them hold.
        super.u(toSet instanceof ImageRequestOptions
                ? (ImageRequestOptions)toSet : new ImageRequestOptions().b(toSet));
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> l(Class<ResourceType> resourceType) {
        // Every builder made here is an ImageRequestBuilder, which the casts in n, m and load rely
        // on.
        return new ImageRequestBuilder<ResourceType>(a, this, resourceType);
    }

    @Override
    public ImageRequestBuilder<Bitmap> m() {
        return (ImageRequestBuilder<Bitmap>) super.m();
    }
}
