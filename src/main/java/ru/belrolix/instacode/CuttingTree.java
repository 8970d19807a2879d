/*
 * Turns reverse-search hits into cutting plans. Hits are grouped by bitting, each bitting becomes
 * a vector of per-position depth values taken from the axis card's symbol and depth tables, and
 * equal vectors are merged into one node. A maximum bipartite matching over canDeepen links then
 * splits the nodes into the fewest chains, each a sequence of keys cut one after another from one
 * blank. Input that cannot be mapped unambiguously leaves the plan empty, with a translated reason
 * in unavailable.
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CuttingTree {
    /**
     * One distinct cut profile: heights holds one value per position across all axes, and codes
     * collects every code that produced it; code() relies on build always adding at least one.
     */
    static class Node {
        final String bitting;
        final List<String> codes = new ArrayList<>();
        double[] heights;
        Node(String bitting) { this.bitting = bitting; }
        String code() { return codes.get(0); }
        double material() { double s=0; for (double h:heights) s+=h; return s; }
    }
    static class Plan {
        int variants;
        final List<List<Node>> blanks = new ArrayList<>();
        String unavailable = "";
        boolean supported() { return unavailable.isEmpty(); }
    }

    /**
     * True when to can be cut from from: no position of to is higher and at least one is lower,
     * within a 1e-5 tolerance. For example [3,2] to [3,1] is true, [3,1] to [2,2] is false because
     * 2 exceeds 1, and a node to itself is false.
     */
    static boolean canDeepen(Node from, Node to) {
        if (from.heights.length != to.heights.length) return false;
        boolean deeper = false;
        for (int i = 0; i < from.heights.length; i++) {
            if (to.heights[i] > from.heights[i] + 1e-5) return false;
            if (to.heights[i] < from.heights[i] - 1e-5) deeper = true;
        }
        return deeper;
    }

    static Plan build(List<ReverseSearch.Hit> hits,
                               List<Map<String, String>> axes,
                               int geometry,
                               boolean separatorAllowed) {
        Plan plan = new Plan();
        if (!separatorAllowed || (geometry != 1 && geometry != 2)) {
            plan.unavailable = UiTranslations.t("Дерево для этой геометрии пока не поддерживается. Найденные коды доступны в списке.");
            return plan;
        }
        // LinkedHashMap keeps bittings in first-seen order, and repeated hits for one bitting add
        // their codes to the same node.
        Map<String, Node> byBitting = new LinkedHashMap<>();
        for (ReverseSearch.Hit hit : hits) {
            Node node = byBitting.get(hit.bitting);
            if (node == null) {
                node = new Node(hit.bitting);
                byBitting.put(hit.bitting, node);
            }
            node.codes.add(hit.code);
        }
        List<Node> nodes = new ArrayList<>(byBitting.values());
        plan.variants = nodes.size();
        for (Node node : nodes) {
            // The limit -1 keeps trailing empty parts, so "12;" yields two parts and is checked
            // against two axes.
            String[] parts = node.bitting.split(";", -1);
            if (parts.length != axes.size()) {
                plan.unavailable = UiTranslations.t("Число осей нарезки не совпало с карточкой. Дерево не построено.");
                return plan;
            }
            List<Double> heights = new ArrayList<>();
            for (int axis = 0; axis < parts.length; axis++) {
                Map<String, String> data = axes.get(axis);
                String[] symbols = DiagramLabels.values(DiagramLabels.str(data, "Symbols"));
                String[] depths = DiagramLabels.values(DiagramLabels.str(data, "Depths"));
                String[] rotations = DiagramLabels.values(DiagramLabels.str(data, "Rotations"));
                // Each axis string needs exactly one character per cut position.
                if (parts[axis].length() != DiagramLabels.number(DiagramLabels.str(data, "NoOfCuts"), 0)) {
                    plan.unavailable = UiTranslations.t("Формат позиций не подходит для расчёта дерева.");
                    return plan;
                }
                Map<Character, Double> depthBySymbol = new HashMap<>();
                // A symbol is rejected when it is longer than one character, has no depth, has a
                // nonzero rotation, has a negative or non-finite depth, or repeats with another
                // depth; parse errors land in the same catch.
                try {
                    for (int item = 0; item < symbols.length; item++) {
                        if (symbols[item].isEmpty()) continue;
                        boolean oneSymbol = symbols[item].length() == 1;
                        // an empty rotation counts as no rotation
                        boolean mechanicallyCut = item < rotations.length && !rotations[item].isEmpty()
                                && Double.parseDouble(rotations[item]) != 0.0;
                        if (!oneSymbol || item >= depths.length || mechanicallyCut)
                            throw new IllegalArgumentException();
                        double depth = Double.parseDouble(depths[item]);
                        if (!Double.isFinite(depth) || depth < 0)
                            throw new IllegalArgumentException();
                        Double previous = depthBySymbol.put(symbols[item].charAt(0), depth);
                        if (previous != null && Double.compare(previous, depth) != 0)
                            throw new IllegalArgumentException();
                    }
                } catch (RuntimeException e) {
                    plan.unavailable = UiTranslations.t("Для дерева не удалось однозначно сопоставить символы и глубины.");
                    return plan;
                }
                for (int pos = 0; pos < parts[axis].length(); pos++) {
                    Double d = depthBySymbol.get(parts[axis].charAt(pos));
                    if (d == null) {
                        plan.unavailable = UiTranslations.t("Для одного из символов нет проверенной глубины; дерево не построено.");
                        return plan;
                    }
                    heights.add(d);
                }
            }
            node.heights = new double[heights.size()];
            for (int i = 0; i < heights.size(); i++) node.heights[i] = heights.get(i);
            Collections.sort(node.codes);
        }
        // Merging uses exact equality of the printed arrays, not the tolerance of canDeepen; the
        // first node keeps its own first code and appends the others'.
        Map<String, Node> byHeight = new LinkedHashMap<>();
        for (Node node : nodes) {
            String key = Arrays.toString(node.heights);
            Node existing = byHeight.get(key);
            if (existing == null) byHeight.put(key, node);
            else existing.codes.addAll(node.codes);
        }
        nodes = new ArrayList<>(byHeight.values());
        plan.variants = nodes.size();
        // Most material first, then by first code, which fixes the order augment visits nodes and
        // so which matching is found.
        nodes.sort(Comparator.comparingDouble(Node::material).reversed()
                .thenComparing(Node::code));
        int n = nodes.size();
        boolean[][] edge = new boolean[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) edge[i][j] = canDeepen(nodes.get(i), nodes.get(j));
        // match[b] holds the node cut just before b, or -1; each augment call searches with a
        // fresh seen array.
        int[] match = new int[n];
        Arrays.fill(match, -1);
        for (int i = 0; i < n; i++) augment(i, edge, match, new boolean[n]);
        int[] next = new int[n];
        boolean[] hasPrevious = new boolean[n];
        Arrays.fill(next, -1);
        // Inverting match gives next[a] = b; a node without a predecessor starts a chain, and
        // following next until -1 collects it in cutting order.
        for (int b = 0; b < n; b++) if (match[b] >= 0) { next[match[b]] = b; hasPrevious[b] = true; }
        for (int a = 0; a < n; a++) {
            if (hasPrevious[a]) continue;
            List<Node> blank = new ArrayList<>();
            for (int p = a; p >= 0; p = next[p]) blank.add(nodes.get(p));
            plan.blanks.add(blank);
        }
        // Longer chains first; equal lengths go by the first node's code in descending order.
        plan.blanks.sort((left, right) -> left.size() != right.size()
                ? Integer.compare(right.size(), left.size())
                : right.get(0).code().compareTo(left.get(0).code()));
        return plan;
    }

    /**
     * Kuhn's augmenting-path step: a free successor b is taken directly, otherwise b's current
     * predecessor is asked to move elsewhere; seen stops the recursion from retrying a successor.
     */
    private static boolean augment(int a, boolean[][] edge, int[] match, boolean[] seen) {
        for (int b = 0; b < match.length; b++) {
            if (!edge[a][b] || seen[b]) continue;
            seen[b] = true;
            if (match[b] < 0 || augment(match[b], edge, match, seen)) {
                match[b] = a;
                return true;
            }
        }
        return false;
    }

}
