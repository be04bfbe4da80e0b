package com.apptimize;

import java.util.HashSet;

/** The drawable-valued properties whose values ImageCache scans for images (those of ImageModule and AppContextModule). */
class SupportedTypeSet extends HashSet<String> {
    SupportedTypeSet() {
        add("image");
        add("background");
    }
}
