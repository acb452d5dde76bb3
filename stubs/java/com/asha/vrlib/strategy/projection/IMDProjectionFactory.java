// Stand-in for the VR renderer library's custom projection factory.
package com.asha.vrlib.strategy.projection;

/** Builds the strategy for a custom projection mode, or returns null for built-in modes. */
public interface IMDProjectionFactory {
    AbsProjectionStrategy createStrategy(int mode);
}
