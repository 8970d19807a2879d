/*
 * Turns flat key-blank rows from the reference database into groups of variants, then derives
 * lists for display. collect makes two passes over the rows. The first gathers, per catalog group,
 * its profile IDs, one metadata row per profile and its sorted non-OEM Silca articles. The second
 * builds Groups keyed by profile, by catalog group or as a single shared OEM bucket, adding one
 * deduplicated Variant per article. flatList, preferredList and manufacturers take collect's
 * result and order makers by one shared rank: Silca, JMA, Errebi, Keyline, Ilco, Fuki, then the
 * rest.
 */
package ru.belrolix.instacode;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

final class BlankCatalog {
    static final class Variant {
        int group, source;
        String profile, sourceSilca;
        boolean oem;
        String manufacturer, category = "Unknown", article,
                transponder, head, execution, features;
        String evidence, title, url, locator;

        /**
         * OEM variants show "OEM" in place of the maker. Execution goes on the first line, while
         * head, transponder and features each go on a new line. The four fields must be non-null,
         * and collect sets all of them.
         */
        String label() {
            String text = (oem ? "OEM" : manufacturer) + ": " + article;
            if (!execution.isEmpty())
                text += UiTranslations.t(" - исполнение ") + execution;
            if (!head.isEmpty())
                text += UiTranslations.t("\nГоловка: ") + head;
            if (!transponder.isEmpty())
                text += UiTranslations.t("\nТранспондер: ") + transponder;
            if (!features.isEmpty())
                text += "\n" + features;
            return text;
        }
    }

    static final class Group {
        String id, key, label, manufacturer, type;
        String evidence, title, url, locator;
        final List<Variant> variants = new ArrayList<>();

        /**
         * A group is confirmed when it was keyed by a profile ID, including one borrowed from its
         * catalog group.
         */
        boolean confirmed() {
            return !id.isEmpty();
        }

        boolean designated() {
            return !label.isEmpty();
        }

        String heading() {
            if (confirmed())
                return label + UiTranslations.t(" - профиль лезвия");
            return designated()
                    ? manufacturer + ": " + label
                    : UiTranslations.t("Профиль не установлен");
        }
    }

    /**
     * The comparison ignores case. "Ilco" and any name starting with "ilco " share rank 4, so
     * "Ilco EZ Line" sorts with Ilco. Every unlisted maker gets 6.
     */
    static int manufacturerRank(String name) {
        name = name.toLowerCase(Locale.ROOT);
        if (name.equals("silca"))
            return 0;
        if (name.equals("jma"))
            return 1;
        if (name.equals("errebi"))
            return 2;
        if (name.equals("keyline"))
            return 3;
        if (name.equals("ilco") || name.startsWith("ilco "))
            return 4;
        if (name.equals("fuki"))
            return 5;
        return 6;
    }

    /**
     * Within one rank, names compare case-insensitively and then exactly, so "JMA" and "Jma" stay
     * distinct keys in the TreeMap built by manufacturers.
     */
    static final Comparator<String> MANUFACTURERS =
            Comparator.comparingInt(BlankCatalog::manufacturerRank)
                    .thenComparing(String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Comparator.naturalOrder());
    /**
     * Non-OEM variants come first, because false sorts before true. Ties are broken by maker rank,
     * then article ignoring case, then source key ID.
     */
    static final Comparator<Variant> ORDER = Comparator.comparing(
            (Variant v) -> v.oem).thenComparing(
            v -> v.manufacturer, MANUFACTURERS)
            .thenComparing(v -> v.article, String.CASE_INSENSITIVE_ORDER)
            .thenComparingInt(v -> v.source);

    /**
     * A plastic flag of "1" or "0" picks the base category, and a positive transponder type ID
     * adds "Transponder". For example, ("1", 5) gives "Transponder, Plastic", and any other flag
     * gives "Unknown".
     */
    static String sourceCategory(String plastic, int transponder) {
        if (plastic.equals("1"))
            return transponder > 0 ? "Transponder, Plastic" : "Plastic";
        if (plastic.equals("0"))
            return transponder > 0 ? "Transponder" : "Plain";
        return "Unknown";
    }

    // Lower values are preferred; Integer.MAX_VALUE marks a variant that is not a candidate.
    static int preference(Variant value) {
        int manufacturer = manufacturerRank(value.manufacturer);
        int category;
        if (value.category.equals("Plastic"))
            category = 0;
        else if (value.category.equals("Transponder, Plastic"))
            category = 1;
        else if (value.category.equals("Plain"))
            category = 2;
        else category = -1;
        if (value.oem || value.article.trim().isEmpty())
            return Integer.MAX_VALUE;
        // A Silca "Transponder" variant has category -1, so it is scored here, before the category
        // check below would exclude it.
        if (manufacturer == 0 && value.category.equals("Transponder"))
            return 3;
        if (manufacturer > 2 || category < 0)
            return Integer.MAX_VALUE;
        // Scores: Silca Plastic 0, Silca Transponder+Plastic 1, Silca Plain 2, Silca Transponder
        // 3, JMA 4 to 6, Errebi 7 to 9. For example, JMA Plain is 4 + 2 = 6.
        return (manufacturer == 0 ? 0 : manufacturer == 1 ? 4 : 7) + category;
    }

    static List<Group> collect(List<Map<String, String>> rows) {
        // groupProfiles holds the distinct profile IDs per group. profiles keeps the last row seen
        // for each profile ID as its metadata. groupSilca holds each group's non-OEM Silca
        // articles in sorted order.
        Map<Integer, Set<String>> groupProfiles = new HashMap<>();
        Map<Integer, SortedSet<String>> groupSilca = new HashMap<>();
        Map<String, Map<String, String>> profiles = new HashMap<>();
        for (Map<String, String> row : rows) {
            int groupID = ReferenceDb.num(row, "GroupID");
            String profileID = ReferenceDb.str(row, "ProfileID");
            if (!profileID.isEmpty()) {
                groupProfiles.computeIfAbsent(groupID, k -> new HashSet<>()).add(profileID);
                profiles.put(profileID, row);
            }
            if (ReferenceDb.num(row, "Original") == 0 && "Silca".equalsIgnoreCase(
                    ReferenceDb.str(row, "Manufacturer")))
                groupSilca.computeIfAbsent(groupID, k -> new TreeSet<>())
                        .add(ReferenceDb.str(row, "Article"));
        }
        Map<String, Group> byKey = new LinkedHashMap<>();
        // Deduplicates across all rows on key, maker, article and OEM flag. The NUL separators
        // keep adjacent fields from running together.
        Set<String> seen = new HashSet<>();
        for (Map<String, String> row : rows) {
            String profileID = ReferenceDb.str(row, "ProfileID");
            boolean oem = ReferenceDb.num(row, "Original") != 0;
            int groupID = ReferenceDb.num(row, "GroupID");
            Set<String> profileIDs = groupProfiles.getOrDefault(
                    groupID, Collections.emptySet());
            // A non-OEM row without a profile borrows the only profile known for its catalog group.
            String displayProfile = profileID;
            if (displayProfile.isEmpty() && !oem && profileIDs.size() == 1)
                displayProfile = profileIDs.iterator().next();
            // For example, profile "P1" gives "profile:P1". Every unprofiled OEM row lands in the
            // single "oem" group, and an unprofiled non-OEM row from group 12 gives "catalog:12".
            String groupKey = !displayProfile.isEmpty() ? "profile:" + displayProfile
                    : oem ? "oem" : "catalog:" + groupID;
            // A profiled row takes its group metadata from the profile's stored row; an unprofiled
            // row uses itself.
            Map<String, String> meta = displayProfile.isEmpty() ? row : profiles.get(displayProfile);
            String silca = TextUtils.join(", ", groupSilca.getOrDefault(groupID, new TreeSet<>()));
            // An OEM row without an OEMNumber splits Article on commas, so "A1, B2" yields "A1"
            // and "B2" after trimming. A non-OEM article is kept untrimmed.
            String[] articles = oem && ReferenceDb.str(row, "OEMNumber").isEmpty()
                    ? ReferenceDb.str(row, "Article").split(",")
                    : new String[]{oem ? ReferenceDb.str(row, "OEMNumber") : ReferenceDb.str(row, "Article")};
            for (String rawArticle : articles) {
                String article = oem ? rawArticle.trim() : rawArticle;
                // Empty articles and repeats are skipped before any group is created, so a group
                // never ends up without variants.
                if (article.isEmpty() || !seen.add(groupKey + "\0"
                        + ReferenceDb.str(row, "Manufacturer") + "\0"
                        + article + "\0" + oem))
                    continue;
                Group group = byKey.get(groupKey);
                // Group metadata comes from the first row that reaches this key; later rows only
                // add variants.
                if (group == null) {
                    group = new Group();
                    group.id = displayProfile;
                    group.key = groupKey;
                    group.label = ReferenceDb.str(meta, "ProfileLabel");
                    group.manufacturer = ReferenceDb.str(meta, "ProfileManufacturer");
                    group.type = ReferenceDb.str(meta, "MechanicalType");
                    group.evidence = ReferenceDb.str(meta, "ProfileEvidence");
                    group.title = ReferenceDb.str(meta, "EvidenceTitle");
                    group.url = ReferenceDb.str(meta, "EvidenceURL");
                    group.locator = ReferenceDb.str(meta, "EvidenceLocator");
                    // An unprofiled non-OEM group is labelled with its group's Silca articles. If
                    // the group has none, it uses this row's article and maker instead.
                    if (displayProfile.isEmpty() && !oem) {
                        group.label = silca.isEmpty()
                                ? ReferenceDb.str(row, "Article") : silca;
                        group.manufacturer =
                                silca.isEmpty() ? ReferenceDb.str(row, "Manufacturer") : "Silca";
                    }
                    byKey.put(groupKey, group);
                }
                Variant value = new Variant();
                value.group = groupID;
                value.source = ReferenceDb.num(row, "SourceKeyID");
                value.profile = profileID;
                value.sourceSilca = silca;
                value.oem = oem;
                value.manufacturer = ReferenceDb.str(row, "Manufacturer");
                value.article = article;
                value.execution = ReferenceDb.str(row, "Execution");
                value.head = ReferenceDb.str(row, "HeadType");
                value.features = ReferenceDb.str(row, "Features");
                // A dimension conflict appends a translated note to features, and the conflict
                // kind picks which message is used.
                if (!ReferenceDb.str(row, "ConflictDetail").isEmpty())
                    value.features += (value.features.isEmpty() ? "" : "\n")
                            + UiTranslations.t(ReferenceDb.str(row, "ConflictKind").equals(
                            "profile_evidence_conflict")
                            ? "Сечения в каталоге различаются. Связь с базовым профилем не подтверждена."
                            : "В исходной базе есть конфликт размеров. Сверьте размеры с каталогом производителя.");
                value.evidence = ReferenceDb.str(row, "BlankEvidence");
                value.title = ReferenceDb.str(row, "BlankEvidenceTitle");
                value.url = ReferenceDb.str(row, "BlankEvidenceURL");
                value.locator = ReferenceDb.str(row, "BlankEvidenceLocator");
                value.category = sourceCategory(ReferenceDb.str(row, "SourcePlasticHead"),
                        ReferenceDb.num(row, "SourceTransponderTypeID"));
                String present = ReferenceDb.str(row, "TransponderPresent");
                String type = ReferenceDb.str(row, "TransponderType");
                // "0" means absent. "1" gives the type, or a "present, type unconfirmed" note when
                // the type is empty. Any other value leaves an empty string, which label omits.
                value.transponder = present.equals("0") ? UiTranslations.t("отсутствует")
                        : present.equals("1") ? !type.isEmpty() ? type
                        : UiTranslations.t("есть; тип не подтверждён") : "";
                group.variants.add(value);
            }
        }
        List<Group> result = new ArrayList<>(byKey.values());
        // Confirmed groups come first, then designated ones. Ties are ordered by label and then by
        // key.
        result.sort(Comparator.<Group, Boolean>comparing(g -> !g.confirmed())
                .thenComparing(g -> !g.designated())
                .thenComparing(g -> g.label)
                .thenComparing(g -> g.key));
        for (Group group : result)
            group.variants.sort(ORDER);
        return result;
    }

    /**
     * Keeps the first variant per maker, article and OEM flag in group order, so one article
     * shared by two groups appears once. The result is then sorted by ORDER.
     */
    static List<Variant> flatList(List<Group> groups) {
        List<Variant> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Group group : groups)
            for (Variant value : group.variants)
                if (seen.add(value.manufacturer + "\0" + value.article + "\0" + value.oem))
                    result.add(value);
        result.sort(ORDER);
        return result;
    }

    /**
     * Keeps every variant sharing the lowest preference score. For example, Silca Plain (2) and
     * JMA Plastic (4) leave only Silca Plain.
     */
    static List<Variant> preferredList(List<Group> groups) {
        List<Variant> values = flatList(groups);
        List<Variant> result = new ArrayList<>();
        values.removeIf(value -> value.article.trim().isEmpty());
        int best = Integer.MAX_VALUE;
        for (Variant value : values)
            best = Math.min(best, preference(value));
        // When nothing scores, the fallbacks are tried in turn: OEM or "Original" variants, then a
        // lone remaining variant, then non-OEM Ilco and afterwards Ilco EZ Line. The result can
        // still be empty.
        if (best == Integer.MAX_VALUE) {
            for (Variant value : values)
                if (value.oem || "Original".equalsIgnoreCase(value.manufacturer))
                    result.add(value);
            if (result.isEmpty() && values.size() == 1)
                result.add(values.get(0));
            if (result.isEmpty())
                for (String manufacturer : new String[]{"Ilco", "Ilco EZ Line"}) {
                    for (Variant value : values)
                        if (!value.oem && manufacturer.equalsIgnoreCase(value.manufacturer))
                            result.add(value);
                    if (!result.isEmpty())
                        break;
                }
            return result;
        }
        for (Variant value : values)
            if (preference(value) == best)
                result.add(value);
        return result;
    }

    /**
     * Maps each non-OEM maker to its articles in sorted order, with makers ordered by
     * MANUFACTURERS.
     */
    static Map<String, SortedSet<String>> manufacturers(List<Variant> variants) {
        Map<String, SortedSet<String>> result = new TreeMap<>(MANUFACTURERS);
        for (Variant value : variants)
            if (!value.oem)
                result.computeIfAbsent(value.manufacturer, key -> new TreeSet<>())
                        .add(value.article);
        return result;
    }
}
