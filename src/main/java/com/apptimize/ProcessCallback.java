package com.apptimize;

/** What a process transition hands its observers for the other process. */
interface ProcessCallback {
}
