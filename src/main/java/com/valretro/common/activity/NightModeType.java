package com.valretro.common.activity;

/**
 * Night mode choice: follow the system, always dark, or always light.
 */
public enum NightModeType {
    /**
     * Auto follows the system's setting instead of forcing either one.
     */
    Auto,
    Enable,
    Disable
}
