package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Narrows a card's ICCax rows to the axes one series uses. */
final class SeriesAxes {
    private SeriesAxes() {}

    /**
     * AxisCuts is split on ';' the way BittingEngine.lookup splits it, and group i takes the card's
     * i-th axis in AxisNo order with NoOfCuts set to that group. Example: axes with 10 and 10 cuts
     * and AxisCuts "8;1" give copies with 8 and 1. Groups past the card's last axis have no axis
     * row and are left out. Empty AxisCuts returns the card's axes unchanged. The card's maps are
     * copied, never modified.
     */
    static List<Map<String, String>> forSeries(List<Map<String, String>> cardAxes, String axisCuts) {
        if (cardAxes == null) cardAxes = new ArrayList<>();
        if (axisCuts == null || axisCuts.trim().isEmpty()) return cardAxes;
        List<Map<String, String>> result = new ArrayList<>();
        String[] groups = axisCuts.split(";");
        for (int i = 0; i < groups.length && i < cardAxes.size(); i++) {
            Map<String, String> axis = new LinkedHashMap<>(cardAxes.get(i));
            axis.put("NoOfCuts", groups[i].trim());
            result.add(axis);
        }
        return result;
    }
}
