// Stand-in for the VR renderer library's multi-lens fish-eye projection.
package com.asha.vrlib.strategy.projection;

import com.asha.vrlib.common.MDDirection;

/** Fish-eye lenses of the given radius laid along a direction; nothing is drawn with them. */
public class MultiFishEyeProjection extends AbsProjectionStrategy {
    public MultiFishEyeProjection(float radius, MDDirection direction) {
    }
}
