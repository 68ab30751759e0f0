package com.zenreren.facedetection;

public final class R {
    private R() {
        /* Hide constructor */
    }
}
