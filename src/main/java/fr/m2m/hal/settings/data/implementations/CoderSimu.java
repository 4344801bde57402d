/*
 * A simulated encoder running at a fixed speed.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;

public class CoderSimu implements ICoderSimu {

    private final double speed;

    public CoderSimu(double speed) {
        this.speed = speed;
    }

    @Override
    public double getSpeed() {
        return speed;
    }
}
