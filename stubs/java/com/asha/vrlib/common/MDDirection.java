// Stand-in for the VR renderer library's direction enum.
package com.asha.vrlib.common;

/** The axis a multi-lens projection lays its lenses along. */
public enum MDDirection {
    VERTICAL, HORIZONTAL
}
