/*
 * Read-only contract that exposes channel, frequency and battery as plain ints, implemented by
 * TurnState.
 */
package com.fenvara.live360.events;

public interface TurnProvider {
    int getChannel();

    int getFrequency();

    int getBattery();
}
