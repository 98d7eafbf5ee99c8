/*
 * Lists six crop presets, visible only inside this library package.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor.library;

enum CropDemoPreset {
    RECT,
    CIRCULAR,
    CUSTOMIZED_OVERLAY,
    MIN_MAX_OVERRIDE,
    SCALE_CENTER_INSIDE,
    CUSTOM,
}
