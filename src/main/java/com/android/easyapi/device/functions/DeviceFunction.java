package com.android.easyapi.device.functions;

/**
 * Marks a device function that {@code OmaTreeEngine.getFunction} builds and caches per engine.
 * Every implementation has a public constructor taking a single Context.
 */
public interface DeviceFunction {
}
