package com.fenvara.live360.events;

public interface TurnProvider {
    int getCurrentTurn();

    int getSecondaryTurn();

    int getPrimaryTurn();
}
