package com.hs.frmwk;

/**
 * Base of the framework's Avalon components. Each subclass declares the lifecycle interfaces it
 * takes part in.
 */
public abstract class AbstractAvalonComponent {
}
