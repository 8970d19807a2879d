/*
 * Holds fixed SQL fragments that limit catalog queries to a set of series picked by series type,
 * manufacturer, model and series note. ASSOCIATION_SQL filters one ICSmf row (alias x) against its
 * series row (alias s). SERIES_SQL wraps that filter in an EXISTS subquery for a query whose
 * series table is aliased s.
 */
package ru.belrolix.instacode;

final class VehicleScope {
    static final int VERSION = 2;

    /**
     * This comma-separated ID list is spliced straight into an IN clause, so it must stay valid
     * SQL: digits and commas only, with no trailing comma.
     */
    private static final String LAND_MAKERS = "1,2,4,6,7,9,10,11,12,16,17,18,19,20,21,22,23," +
            "24,25,28,29,30,31,39,40,43,44,45,46,49,51,52,53,54,55,57,59,60,61,62,64,65,66,70," +
            "72,73,74,75,79,80,81,82,83,84,85,86,87,88,89,90,91,92,93,94,95,96,97,98,100,101," +
            "103,105,107,108,109,112,113,114,115,118,119,123,124,125,128,130,145,169,175,176," +
            "179,182,185,186,188,189,190,191,193,195,199,200,203,210,214,215,216,217,221,232," +
            "238,239,258,259,273,274,276,284,313,322,323,324,325,335,337,350,353,354,361,362," +
            "363,365,366,367,368,369,370,371,372,373,374,375,377,378,379,380,383,384,385,386," +
            "387,400,401,402,403,404,405,406,411,415,416,441,457,471,474,487,489,490,499,500," +
            "501,514,517,518,524,525,539,548,559,561,573,578,582,615,638,640,641,642,647,648," +
            "649,690,692,694,695,696,697,698,699,700,726,727,728,729,733,734,742,748,753,759," +
            "760,761,764,779,794,797,812,814,815,817,822,823,824,825,826,827,828,832,842,847," +
            "907,911,917,918,957,967,970,971,972,977,981,984,986,988,992,993,994,996,1001,1002," +
            "1005,1007,1016,1017,1018,1026,1029,1030,1031,1032,1033,1034,1035,1049,1050,1061," +
            "1071,1074,1078,1079,1080,1085,1086,1087,1103,1104,1105,1106,1155,1162,1166,1167," +
            "1179,1188,1189,1194,1196,1206,1207,1208,1209,1215,1226,1236,1239,1240,1248,1249," +
            "1250,1256,1267,1268,1269,1276,1283,1287,1295,1296,1297,1298,1299,1300,1301,1334";
    private static final String NON_LAND_MODELS = "3926,4845";
    private static final String NON_LAND_NOTES = "200,307,849";

    /**
     * The coalesce(...,0) calls turn a NULL ModelID or SeriesNoteID into 0, so NOT IN keeps rows
     * that have no model or note. A bare NULL NOT IN (...) evaluates to unknown and would drop
     * those rows.
     */
    static final String ASSOCIATION_SQL =
            "s.SeriesType IN (1,4,9) AND " +
            "x.ManufacturerID IN (" + LAND_MAKERS + ") AND " +
            "coalesce(x.ModelID,0) NOT IN (" + NON_LAND_MODELS + ") AND " +
            "coalesce(s.SeriesNoteID,0) NOT IN (" + NON_LAND_NOTES + ")";
    /**
     * Keeps a series only if NotReleased is 0 or NULL and at least one ICSmf row passes
     * ASSOCIATION_SQL. The subquery declares its own alias x, which hides any outer x inside it.
     */
    static final String SERIES_SQL = "coalesce(s.NotReleased,0)=0 AND EXISTS " +
            "(SELECT 1 FROM ICSmf x WHERE x.SeriesID=s.SeriesID AND " + ASSOCIATION_SQL + ")";
}
