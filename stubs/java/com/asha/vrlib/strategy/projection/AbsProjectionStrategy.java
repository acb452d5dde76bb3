// Stand-in for the VR renderer library's projection strategy base class.
package com.asha.vrlib.strategy.projection;

/** How the video texture is mapped onto the view; custom strategies extend this. */
public abstract class AbsProjectionStrategy {
}
