// Stand-in for the VR renderer library's quaternion.
package com.asha.vrlib.model;

/**
 * A rotation as a unit quaternion (x, y, z, w). fromMatrix reads a 4x4 rotation matrix in the
 * row-major layout SensorManager.getRotationMatrix(FromVector) fills: m[row * 4 + col], mapping
 * device axes to world axes. getRoll is the rotation about the X axis (the device's short edge)
 * in the Z-Y-X (yaw, pitch, roll) convention, in degrees: 0 lying flat, 90 held upright.
 */
public class MDQuaternion {
    private float x;
    private float y;
    private float z;
    private float w = 1f;

    public void fromMatrix(float[] m) {
        float m00 = m[0], m01 = m[1], m02 = m[2];
        float m10 = m[4], m11 = m[5], m12 = m[6];
        float m20 = m[8], m21 = m[9], m22 = m[10];
        float trace = m00 + m11 + m22;
        float s;
        if (trace > 0) {
            s = (float) Math.sqrt(trace + 1f) * 2f;
            w = 0.25f * s;
            x = (m21 - m12) / s;
            y = (m02 - m20) / s;
            z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            w = (m21 - m12) / s;
            x = 0.25f * s;
            y = (m01 + m10) / s;
            z = (m02 + m20) / s;
        } else if (m11 > m22) {
            s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            w = (m02 - m20) / s;
            x = (m01 + m10) / s;
            y = 0.25f * s;
            z = (m12 + m21) / s;
        } else {
            s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            w = (m10 - m01) / s;
            x = (m02 + m20) / s;
            y = (m12 + m21) / s;
            z = 0.25f * s;
        }
    }

    /** Rotation about the X axis in degrees (-180..180). */
    public float getRoll() {
        return (float) Math.toDegrees(Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)));
    }
}
