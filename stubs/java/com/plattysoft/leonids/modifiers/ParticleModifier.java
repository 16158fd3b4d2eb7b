/*
 * Stand-in for Leonids (com.plattysoft.leonids.modifiers.ParticleModifier), written for this
 * project because the library cannot be had here. It is only the common type that
 * ParticleSystem.addModifier accepts; the stand-in applies no modifier.
 */
package com.plattysoft.leonids.modifiers;

public interface ParticleModifier {
}
