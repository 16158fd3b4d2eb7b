/*
 * Stand-in for Leonids (com.plattysoft.leonids.modifiers.AlphaModifier), written for this project
 * because the library cannot be had here. It keeps its arguments but fades nothing, since the
 * stand-in ParticleSystem draws nothing.
 */
package com.plattysoft.leonids.modifiers;

public class AlphaModifier implements ParticleModifier {

    public final int initialValue;
    public final int finalValue;
    public final long startMillis;
    public final long endMillis;

    public AlphaModifier(int initialValue, int finalValue, long startMillis, long endMillis) {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
