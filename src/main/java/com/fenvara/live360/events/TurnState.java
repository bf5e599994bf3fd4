/*
 * Mutable implementation of TurnProvider in which each setter stores its int as given and the
 * matching getter returns it.
 */
package com.fenvara.live360.events;

/**
 * All three fields start at 0 until a setter runs, and no setter checks the range of its value.
 */
public class TurnState implements TurnProvider {
    private int battery;
    private int frequency;
    private int channel;

    @Override
    public int getChannel() {
        return channel;
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setName(String selectedName) {
    }
}
