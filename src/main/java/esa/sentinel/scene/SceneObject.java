package esa.sentinel.scene;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public class SceneObject extends ModelInstance {

    public BoundingBox hitBox;

    public SceneObject(Model model, float scale) {
        super(model);
        transform.h(scale, scale, scale);
    }

    /**
     * One multiplier for every side keeps the box centred.
     */
    public void setUniformScale(float scale, float multiplier) {
        updateHitBox(scale, multiplier, multiplier, multiplier, multiplier, multiplier, multiplier);
    }

    /**
     * Each corner is d, e, f times scale, offset by j, i, g times scale and that side's
     * multiplier; the z offset has the opposite sign. Example: d() 2, j() 4, scale 0.5 and x1Mult
     * 0.5 give a first-corner x of 1 - 1 = 0.
     */
    public void updateHitBox(float scale, float x1Mult, float y1Mult, float z2Mult, float x2Mult, float y2Mult, float z1Mult) {
        BoundingBox box = new BoundingBox();
        box.mul(transform);
        c(box);
        hitBox = box;
        hitBox.set(new Vector3(hitBox.d() * scale - hitBox.j() * scale * x1Mult,
                        hitBox.e() * scale - hitBox.i() * scale * y1Mult,
                        hitBox.f() * scale + hitBox.g() * scale * z2Mult),
                new Vector3(hitBox.d() * scale + hitBox.j() * scale * x2Mult,
                        hitBox.e() * scale + hitBox.i() * scale * y2Mult,
                        hitBox.f() * scale - hitBox.g() * scale * z1Mult));
    }
}
