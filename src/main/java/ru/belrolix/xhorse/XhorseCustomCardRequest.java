/*
 * Builds the request body for a custom key card definition and serializes it to JSON. body checks
 * the input limits (one or two axes, at most 32 cuts and depths in total, paired identity fields,
 * at most four cross points per side). It then fills an insertion-ordered map, so keys appear in
 * the JSON in the order they are put. Cross points for sides A and B are swapped for some key
 * types and padded to fixed-width strings. Per-axis numbers become semicolon-terminated lists. A
 * small recursive encoder handles only the value kinds that body produces.
 */
package ru.belrolix.xhorse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public final class XhorseCustomCardRequest {
  private XhorseCustomCardRequest() {}

  public static final class XY {
    public final int x, y;
    public XY(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  /**
   * Spaces and flats are parallel per cut and must have the same length. The number of depths is
   * independent of them. All three arrays are cloned, so later changes by the caller do not reach
   * the request.
   */
  public static final class Axis {
    public final int[] spaces, flats, depths;
    public Axis(int[] spaces, int[] flats, int[] depths) {
      if (spaces == null || flats == null || depths == null || spaces.length == 0
          || spaces.length != flats.length || depths.length == 0)
        throw new IllegalArgumentException("Incomplete axis data");
      this.spaces = spaces.clone();
      this.flats = flats.clone();
      this.depths = depths.clone();
    }
  }

  /**
   * A mutable holder whose scalar fields are copied into the body as they are. String fields left
   * null are omitted from the body, not sent as null.
   */
  public static final class Input {
    public int terminalType = 2;
    public String customKeyId;
    public String carBrand;
    public String carModel;
    public int startYear;
    public String endYear;
    public int kbSeriesId;
    public int keyType;
    public int alignment;
    public int bladeLength, bladeWidth, bladeThickness;
    public int bladeSlotDepth, bladeSlotWidth;
    public int isReverse;
    public int axisSide, viceNum, viceSide, anchorPoint, cutAngle, spaceType;
    public int createType;
    public String learningData;
    public String relevanceName;
    public int abSpaceUnanimous;
    public String updateTime;
    public String sourceCustomerId;
    public int customDevice;
    public final List<Axis> axes = new ArrayList<>();
    public final List<XY> aHeader = new ArrayList<>();
    public final List<XY> bHeader = new ArrayList<>();
    public final List<XY> aTail = new ArrayList<>();
    public final List<XY> bTail = new ArrayList<>();
  }

  /**
   * The totals are checked across both axes together, like the limit that XhorseCard enforces when
   * it parses a card.
   */
  public static Map<String, Object> body(Input input, String customerId, String loginToken) {
    if (input == null || input.axes.isEmpty() || input.axes.size() > 2)
      throw new IllegalArgumentException("one or two axes required");
    int cuts = 0, depths = 0;
    for (Axis axis : input.axes) {
      cuts += axis.spaces.length;
      depths += axis.depths.length;
    }
    if (cuts > 32 || depths > 32)
      throw new IllegalArgumentException("machine data exceeds 32 cuts/depths");
    // A customer id and a login token must be given together or both left out.
    if ((customerId == null) != (loginToken == null))
      throw new IllegalArgumentException("both identity fields required together");

    // Working copies let keyType 4 add padding points without touching the caller's lists.
    List<XY> ah = copy(input.aHeader), bh = copy(input.bHeader);
    List<XY> at = copy(input.aTail), bt = copy(input.bTail);
    // For keyType 4, if only one side has header points, a single (0,0) point is added to the
    // empty side so both sides are present.
    if (input.keyType == 4) {
      if (ah.isEmpty() && !bh.isEmpty()) ah.add(new XY(0, 0));
      if (bh.isEmpty() && !ah.isEmpty()) bh.add(new XY(0, 0));
    }
    // When swap is true, B-side points are sent in the first position and A-side points in the
    // second. This applies to both the point strings and the counts.
    boolean swap = input.keyType == 1 || (input.keyType == 9 && input.axisSide == 1);

    Map<String, Object> body = new LinkedHashMap<>();
    // For createType 2 the flag follows the vice (1 only for vice 7); otherwise customDevice is sent as is.
    int effectiveCustomDevice = input.createType == 2
        ? (input.viceNum == 7 ? 1 : 0) : input.customDevice;
    body.put("customDevice", effectiveCustomDevice);
    body.put("terminalType", input.terminalType);
    optional(body, "customKeyId", input.customKeyId);
    optional(body, "customerId", customerId);
    optional(body, "loginToken", loginToken);
    optional(body, "carBrand", input.carBrand); optional(body, "carModel", input.carModel);
    body.put("startYear", input.startYear); optional(body, "endYear", input.endYear);
    body.put("kbSeriesId", input.kbSeriesId); body.put("keyType", input.keyType);
    body.put("alignment", input.alignment);
    body.put("bladeLength", input.bladeLength); body.put("bladeWidth", input.bladeWidth);
    body.put("bladeThickness", input.bladeThickness);
    body.put("bladeSlotDepth", input.bladeSlotDepth); body.put("bladeSlotWidth", input.bladeSlotWidth);
    body.put("isReverse", input.isReverse); body.put("axisCount", input.axes.size());
    body.put("viceNum", input.viceNum); body.put("viceSide", input.viceSide);
    body.put("anchorPoint", input.anchorPoint); body.put("cut_angle", input.cutAngle);
    body.put("spaceType", input.spaceType); body.put("createType", input.createType);
    optional(body, "learningData", input.learningData);
    optional(body, "relevanceName", input.relevanceName);
    body.put("abSpaceUnanimous", input.abSpaceUnanimous);
    optional(body, "updateTime", input.updateTime);
    optional(body, "sourceCustomerId", input.sourceCustomerId);
    body.put("headerCrossPoint", points(swap ? bh : ah, swap ? ah : bh));
    body.put("tailCrossPoint", points(swap ? bt : at, swap ? at : bt));
    // The counts are the real point numbers before padding, for example "2;0", even though the
    // point strings always hold four slots per side.
    body.put("headerAvailableCount", count(swap ? bh : ah, swap ? ah : bh));
    body.put("tailAvailableCount", count(swap ? bt : at, swap ? at : bt));
    List<Object> axisData = new ArrayList<>();
    for (Axis axis : input.axes) {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("depth", numbers(axis.depths));
      item.put("flat", numbers(axis.flats));
      item.put("space", numbers(axis.spaces));
      item.put("noOfCut", axis.spaces.length);
      item.put("depthCount", axis.depths.length);
      // The top-level cut angle is repeated inside every axis entry.
      item.put("cut_angle", input.cutAngle);
      axisData.add(item);
    }
    body.put("axisData", axisData);
    return body;
  }

  public static String json(Input input, String customerId, String loginToken) {
    return jsonValue(body(input, customerId, loginToken));
  }

  /**
   * A null value leaves the key out entirely.
   */
  private static void optional(Map<String, Object> target, String key, String value) {
    if (value != null) target.put(key, value);
  }

  /**
   * Rejects more than four points, because points() writes only four slots per side and would drop
   * the rest.
   */
  private static List<XY> copy(List<XY> source) {
    if (source.size() > 4) throw new IllegalArgumentException("at most four cross points per side");
    return new ArrayList<XY>(source);
  }

  private static String count(List<XY> left, List<XY> right) {
    return left.size() + ";" + right.size();
  }

  /**
   * Always writes 8 entries, four per side, with (0,0) in empty slots. For example, left [(3,4)]
   * and right [] give "3,4;0,0;0,0;0,0;0,0;0,0;0,0;0,0;".
   */
  private static String points(List<XY> left, List<XY> right) {
    StringBuilder out = new StringBuilder();
    for (List<XY> side : Arrays.asList(left, right)) for (int i = 0; i < 4; i++) {
      XY point = i < side.size() ? side.get(i) : new XY(0, 0);
      out.append(point.x).append(',').append(point.y).append(';');
    }
    return out.toString();
  }

  /**
   * Every value ends with a semicolon, so {1, 2} becomes "1;2;" and an empty array becomes "".
   */
  private static String numbers(int[] values) {
    StringBuilder out = new StringBuilder();
    for (int value : values) out.append(value).append(';');
    return out.toString();
  }

  /**
   * Handles null, numbers, booleans, strings, maps (with keys taken from toString) and iterables.
   * Any other type, such as a raw array, throws.
   */
  private static String jsonValue(Object value) {
    if (value == null) return "null";
    if (value instanceof Number || value instanceof Boolean) return value.toString();
    if (value instanceof String) {
      StringBuilder out = new StringBuilder("\"");
      for (char c : ((String) value).toCharArray()) {
        switch (c) {
          case '"': out.append("\\\""); break;
          case '\\': out.append("\\\\"); break;
          case '\n': out.append("\\n"); break;
          case '\r': out.append("\\r"); break;
          case '\t': out.append("\\t"); break;
          default:
            if (c < 32) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
      }
      return out.append('"').toString();
    }
    if (value instanceof Map) {
      StringJoiner object = new StringJoiner(",", "{", "}");
      for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet())
        object.add(jsonValue(item.getKey().toString()) + ":" + jsonValue(item.getValue()));
      return object.toString();
    }
    if (value instanceof Iterable) {
      StringJoiner array = new StringJoiner(",", "[", "]");
      for (Object item : (Iterable<?>) value) array.add(jsonValue(item));
      return array.toString();
    }
    throw new IllegalArgumentException("unsupported JSON value");
  }

}
