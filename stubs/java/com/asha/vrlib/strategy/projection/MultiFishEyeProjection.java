// Stand-in for the VR renderer library's multi-lens fish-eye projection.
package com.asha.vrlib.strategy.projection;

import com.asha.vrlib.common.MDDirection;

/** Fish-eye lenses of the given radius (fraction of a lens' half size) laid along a direction. */
public class MultiFishEyeProjection extends AbsProjectionStrategy {
    private final float mRadius;
    private final MDDirection mDirection;

    public MultiFishEyeProjection(float radius, MDDirection direction) {
        mRadius = radius;
        mDirection = direction;
    }

    public float getRadius() { return mRadius; }
    public MDDirection getDirection() { return mDirection; }
}
