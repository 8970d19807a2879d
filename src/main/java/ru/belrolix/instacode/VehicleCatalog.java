/*
 * Holds a flat list of vehicles and drives a four-level cascading choice of brand, model,
 * generation and year. options lists the choices that fit the selection at the earlier levels and
 * puts an id-0 "all" entry first. startingWith narrows such a list to what has been typed, using
 * labels or aliases. series collects the series of every vehicle that matches a full selection. In
 * a Selection, 0 means any, -1 means not specified, and a year below -1 means "up to".
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class VehicleCatalog {
    static class Selection { int brand, model, generation, year; Selection(int brand,int model,int generation,int year){this.brand=brand;this.model=model;this.generation=generation;this.year=year;} }
    static class Vehicle { int brand, model, generation, start, end, series; String brandName, modelName, generationName; }
    static class Option { final int id; final String label; final List<String> aliases; Option(int id, String label){this(id,label,Collections.emptyList());} Option(int id, String label, List<String> aliases){this.id=id;this.label=label;this.aliases=aliases;} @Override public String toString(){return label;} }
    final List<Vehicle> vehicles = new ArrayList<>(); final Map<Integer,List<String>> brandAliases=new HashMap<>(); final Map<String,List<String>> modelAliases=new HashMap<>();
    /**
     * An empty prefix keeps every option, including id 0; otherwise id 0 never matches. Alias
     * matching compares normalized forms and is skipped when the prefix contains '#'.
     */
    static List<Option> startingWith(List<Option> options, CharSequence input) { String prefix = input == null ? "" : input.toString().trim().toLowerCase(Locale.ROOT); List<Option> out = new ArrayList<>(); for (Option o : options) { boolean match = prefix.isEmpty() || o.id != 0 && o.label.toLowerCase(Locale.ROOT).startsWith(prefix); if (!match && o.id != 0 && prefix.indexOf('#') < 0 && !o.aliases.isEmpty()) { String compact = VehicleNameNormalizer.normalize(prefix); if (!compact.isEmpty()) for (String alias : o.aliases) if (VehicleNameNormalizer.normalize(alias).startsWith(compact)) { match = true; break; } } if (match) out.add(o); } return out; }

    /**
     * level sets how many fields are checked: 0 checks only the brand, 3 checks everything. A
     * selection of -1 for model or generation matches vehicles that store 0.
     */
    boolean matches(Vehicle v, Selection s, int level) {
        if (level >= 0 && s.brand != 0 && v.brand != s.brand) return false;
        if (level >= 1 && s.model != 0 && v.model != (s.model == -1 ? 0 : s.model)) return false;
        if (level >= 2 && s.generation != 0 && v.generation != (s.generation == -1 ? 0 : s.generation)) return false;
        if (level >= 3 && s.year != 0) {
            // -1 selects vehicles without years, below -1 selects "up to |year|" entries
            if (s.year == -1) return v.start == 0 && v.end == 0;
            if (s.year < -1) return v.start == 0 && v.end == -s.year;
            // A vehicle built 2005 to 2010 fails for year 2012. With end 0 and start 2005, any
            // year from 2005 on passes. A vehicle with no years fails any positive year.
            if (v.start == 0 && v.end == 0 || v.start > 0 && s.year < v.start || v.end > 0 && s.year > v.end) return false;
        }
        return true;
    }

    List<Option> options(int level, Selection s, int currentYear) {
        Map<Integer,String> found = new HashMap<>();
        for (Vehicle v : vehicles) {
            // Matching at level-1 stops the current level's own choice from narrowing its list; at
            // level 0, -1 checks nothing.
            if (!matches(v, s, level - 1)) continue;
            if (level == 0) found.put(v.brand, v.brandName);
            else if (level == 1) found.put(v.model == 0 ? -1 : v.model, v.model == 0 ? UiTranslations.t("Модель не указана") : v.modelName);
            else if (level == 2) found.put(v.generation == 0 ? -1 : v.generation, v.generation == 0 ? UiTranslations.t("Поколение не указано") : v.generationName);
            else {
                if (v.start == 0 && v.end == 0) found.put(-1, UiTranslations.t("Год не указан"));
                else if (v.start == 0 && v.end > 0) found.put(-v.end, UiTranslations.t("До ") + v.end + UiTranslations.t(" включительно"));
                else {
                    // With start 2018, no end and currentYear 2024, the years 2018 to 2024 are
                    // listed.
                    int start = v.start > 0 ? v.start : v.end, end = v.end > 0 ? v.end : Math.max(currentYear, start);
                    for (int y = start; y <= end; y++) found.put(y, String.valueOf(y));
                }
            }
        }
        List<Option> out = new ArrayList<>();
        for (Map.Entry<Integer,String> e : found.entrySet()) {
            List<String> aliases = new ArrayList<>();
            if (level == 0) aliases.addAll(brandAliases.getOrDefault(e.getKey(), Collections.emptyList()));
            // Model aliases are gathered from every matching vehicle with that model id, so with
            // all brands selected they can come from several brands.
            if (level == 1) for (Vehicle v : vehicles) if (v.model == e.getKey() && matches(v, s, level - 1)) aliases.addAll(modelAliases.getOrDefault(v.brand + ":" + v.model, Collections.emptyList()));
            out.add(new Option(e.getKey(), e.getValue(), aliases));
        }
        // Year options are sorted by id in descending order, putting "up to" entries (negative
        // ids) and -1 after the real years. Other levels sort by label, ignoring case.
        out.sort(level == 3 ? (a,b)->Integer.compare(b.id,a.id) : (a,b)->a.label.compareToIgnoreCase(b.label));
        // level indexes this array, so it must be 0 to 3. The "all" entry is inserted after
        // sorting so that it stays first.
        String all = new String[]{UiTranslations.t("Все марки"), UiTranslations.t("Все модели"), UiTranslations.t("Все поколения"), UiTranslations.t("Все годы")}[level]; out.add(0, new Option(0, all));
        return out;
    }

    Set<Integer> series(Selection s){ Set<Integer>out=new HashSet<>(); for(Vehicle v:vehicles) if(matches(v,s,3)) out.add(v.series); return out; }
}
