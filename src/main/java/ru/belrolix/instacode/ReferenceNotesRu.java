package ru.belrolix.instacode;

import java.util.Collections;
import java.util.Map;

/** Russian text of the shipped reference notes, keyed "<table>:<id>": {English note, Russian note}. */
final class ReferenceNotesRu {
    static final Map<String, String[]> TEXT = Collections.emptyMap();
}
