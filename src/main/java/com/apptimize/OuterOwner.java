package com.apptimize;

interface OuterOwner {
    /** id of the thread that owns the set */
    long getId();
}
