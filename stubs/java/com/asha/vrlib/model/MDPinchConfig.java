// Stand-in for the VR renderer library's pinch (zoom) limits.
package com.asha.vrlib.model;

/** Zoom for the pinch gesture: the starting value and the minimum. Nothing is drawn to zoom. */
public class MDPinchConfig {
    public MDPinchConfig setDefaultValue(float value) { return this; }
    public MDPinchConfig setMin(float min) { return this; }
}
