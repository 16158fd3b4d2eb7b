/*
 * Stand-in for Leonids (com.plattysoft.leonids.modifiers.ScaleModifier), written for this project
 * because the library cannot be had here. It keeps its arguments but scales nothing, since the
 * stand-in ParticleSystem draws nothing.
 */
package com.plattysoft.leonids.modifiers;

public class ScaleModifier implements ParticleModifier {

    public final float initialValue;
    public final float finalValue;
    public final long startMillis;
    public final long endMillis;

    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
