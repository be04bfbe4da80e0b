/*
 * Where the app stands: foreground, background, or a step pending between them.
 */
package com.apptimize;

enum AppState {
    FOREGROUND,
    PENDING_BACKGROUND,
    BACKGROUND
}
