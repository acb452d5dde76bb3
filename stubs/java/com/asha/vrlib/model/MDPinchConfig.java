// Stand-in for the VR renderer library's pinch (zoom) limits.
package com.asha.vrlib.model;

/** Zoom for the pinch gesture: the starting value and the minimum. */
public class MDPinchConfig {
    private float mDefaultValue = 1f;
    private float mMin = 1f;

    public MDPinchConfig setDefaultValue(float value) { mDefaultValue = value; return this; }
    public MDPinchConfig setMin(float min) { mMin = min; return this; }
    public float getDefaultValue() { return mDefaultValue; }
    public float getMin() { return mMin; }
}
