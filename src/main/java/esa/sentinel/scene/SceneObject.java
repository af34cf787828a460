package esa.sentinel.scene;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public class SceneObject extends ModelInstance {

    public BoundingBox hitBox;

    public SceneObject(Model model, float scale) {
        super(model);
        transform.scale(scale, scale, scale);
    }

    /**
     * One multiplier for every side keeps the box centred.
     */
    public void setUniformScale(float scale, float multiplier) {
        updateHitBox(scale, multiplier, multiplier, multiplier, multiplier, multiplier, multiplier);
    }

    /**
     * Each corner is the centre times scale, offset by width, height, depth times scale and that
     * side's multiplier; the z offset has the opposite sign. Example: centre x 2, width 4, scale 0.5
     * and x1Mult 0.5 give a first-corner x of 1 - 1 = 0.
     */
    public void updateHitBox(float scale, float x1Mult, float y1Mult, float z2Mult, float x2Mult, float y2Mult, float z1Mult) {
        BoundingBox box = new BoundingBox();
        box.mul(transform);
        calculateBoundingBox(box);
        hitBox = box;
        hitBox.set(new Vector3(hitBox.getCenterX() * scale - hitBox.getWidth() * scale * x1Mult,
                        hitBox.getCenterY() * scale - hitBox.getHeight() * scale * y1Mult,
                        hitBox.getCenterZ() * scale + hitBox.getDepth() * scale * z2Mult),
                new Vector3(hitBox.getCenterX() * scale + hitBox.getWidth() * scale * x2Mult,
                        hitBox.getCenterY() * scale + hitBox.getHeight() * scale * y2Mult,
                        hitBox.getCenterZ() * scale - hitBox.getDepth() * scale * z1Mult));
    }
}
