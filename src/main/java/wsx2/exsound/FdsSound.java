/*
 * Subclass of ExSound that overrides nothing, keeping every no-op default.
 */
package wsx2.exsound;

public class FdsSound extends ExSound {
        }
