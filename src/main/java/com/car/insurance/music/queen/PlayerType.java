package com.car.insurance.music.queen;

/** How the screens play web tracks. */
public enum PlayerType {
    /** straight from the web, while they download */
    STREAM
}
