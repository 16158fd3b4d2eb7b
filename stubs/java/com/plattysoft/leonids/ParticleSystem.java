/*
 * Stand-in for Leonids (com.plattysoft.leonids.ParticleSystem), written for this project because
 * the library cannot be had here. It draws nothing: oneShot only records that a burst was asked
 * for (oneShotCount, lastEmitterId, lastNumParticles, lastModifiers) so a test can see it.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticleSystem {

    /** How many bursts have been asked for through oneShot. */
    public static volatile int oneShotCount;
    /** The id of the emitter view of the most recent burst (View.NO_ID if it had none). */
    public static volatile int lastEmitterId = View.NO_ID;
    /** The particle count of the most recent burst. */
    public static volatile int lastNumParticles;
    /** The modifiers of the system that made the most recent burst, in the order added. */
    public static volatile List<ParticleModifier> lastModifiers = Collections.emptyList();

    private final List<ParticleModifier> _modifiers = new ArrayList<ParticleModifier>();

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        // nothing is drawn, so neither the activity nor the drawable is kept
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        _modifiers.add(modifier);
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        synchronized (ParticleSystem.class) {
            lastEmitterId = emitter != null ? emitter.getId() : View.NO_ID;
            lastNumParticles = numParticles;
            lastModifiers = Collections.unmodifiableList(new ArrayList<ParticleModifier>(_modifiers));
            oneShotCount++;
        }
    }
}
