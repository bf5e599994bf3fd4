package com.fenvara.live360.events;

public class TurnState implements TurnProvider {
    private int primaryTurn;
    private int secondaryTurn;
    private int currentTurn;

    @Override
    public int getCurrentTurn() {
        return currentTurn;
    }

    @Override
    public int getSecondaryTurn() {
        return secondaryTurn;
    }

    @Override
    public int getPrimaryTurn() {
        return primaryTurn;
    }

    public void setPrimaryTurn(int primaryTurn) {
        this.primaryTurn = primaryTurn;
    }

    public void setSecondaryTurn(int secondaryTurn) {
        this.secondaryTurn = secondaryTurn;
    }

    public void setCurrentTurn(int currentTurn) {
        this.currentTurn = currentTurn;
    }

    public void setName(String selectedName) {
    }
}
