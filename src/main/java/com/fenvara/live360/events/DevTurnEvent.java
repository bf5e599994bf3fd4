/*
 * Immutable event that carries one int turn value, fixed in the constructor and returned unchanged
 * by getDevTurn.
 */
package com.fenvara.live360.events;

public class DevTurnEvent {
    private final int devTurn;

    public DevTurnEvent(int devTurn) {
        this.devTurn = devTurn;
    }

    public int getDevTurn() {
        return devTurn;
    }

    @Override
    public String toString() {
        return "DevTurnEvent{" +
                "mDevTurn=" + devTurn +
                '}';
    }
}
