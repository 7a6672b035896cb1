package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on DICOM values, written as conditions joined by AND and OR, e.g.
 * <code>(0x0020,0x000E) = 1.2.3 AND (0x0008,0x0060) = CT</code>. A condition is a tag, an
 * operator (=, !=, &lt;, &lt;=, &gt;, &gt;=) and a value; NOT and parentheses group conditions, AND
 * binds tighter than OR. "=" follows DICOM matching: "*" and "?" are wildcards, "\" separates
 * alternatives, dates and times may be "low-high" ranges, and an empty value matches anything.
 * A value runs to the next " AND "/" OR " or may be quoted. A query is a tree: a condition has no
 * lhs/rhs, a join has both.
 */
public class DMQuery {
  /** The left and right operands of an AND/OR; both null for a condition. */
  public DMQuery lhs;
  public DMQuery rhs;
  /** The tag and value of a condition. */
  public int group;
  public int element;
  public String sval;
  /** "AND" or "OR" for a join, else the condition's operator. */
  public String op;
  private boolean not;
  private String text;

  /**
   * Two-character operators come first, so "<=" is not read as "<" followed by a value "=...".
   */
  private static final String[] OPS = {"!=", "<=", ">=", "=", "<", ">"};

  public DMQuery(String query) {
    if (query == null) {
      throw new DMException("Null query");
    }
    text = query.trim();
    Parser p = new Parser(text);
    // The parsed root's fields are copied into this object, so this instance becomes the root of
    // the tree.
    DMQuery q = p.parseOr();
    p.skipSpaces();
    // Leftover text, such as an unmatched ")", is rejected rather than ignored.
    if (!p.atEnd()) {
      throw new DMException("Unexpected text at " + p.pos + " in query: " + query);
    }
    copyFrom(q);
    // Set again because copyFrom overwrote text with the parsed node's null.
    text = query.trim();
  }

  /** A query matching every non-empty text value of the data set (as a C-FIND identifier does). */
  public DMQuery(DicomData data) {
    // Non-string values (numbers, sequences) are skipped. Conditions are joined left to right,
    // e.g. three keys give ((A AND B) AND C).
    DMQuery q = null;
    for (int[] t : data.getTagList()) {
      Object v = data.getValue(t[0], t[1]);
      if (!(v instanceof String) || ((String) v).trim().length() == 0) {
        continue;
      }
      DMQuery c = new DMQuery(t[0], t[1], "=", ((String) v).trim());
      q = q == null ? c : join("AND", q, c);
    }
    if (q == null) {
      // no keys: matches everything
      q = new DMQuery(0x0008, 0x0018, "=", "*");
    }
    copyFrom(q);
    // text is null after copyFrom, so toString builds the text from the tree, e.g.
    // "(0x0008,0x0018) = *".
    text = toString();
  }

  private DMQuery(int group, int element, String op, String value) {
    this.group = group;
    this.element = element;
    this.op = op;
    this.sval = value;
  }

  private DMQuery() {
  }

  private static DMQuery join(String op, DMQuery l, DMQuery r) {
    DMQuery q = new DMQuery();
    q.op = op;
    q.lhs = l;
    q.rhs = r;
    return q;
  }

  private void copyFrom(DMQuery q) {
    lhs = q.lhs;
    rhs = q.rhs;
    group = q.group;
    element = q.element;
    sval = q.sval;
    op = q.op;
    not = q.not;
    text = q.text;
  }

  /** True when the object's values satisfy the query. */
  public boolean valid(DMTagValueInterface o) {
    boolean r;
    // A node is a join only when both operands are set. NOT is applied after evaluation, to joins
    // as well as conditions.
    if (lhs != null && rhs != null) {
      if ("OR".equals(op)) {
        r = lhs.valid(o) || rhs.valid(o);
      } else {
        r = lhs.valid(o) && rhs.valid(o);
      }
    } else {
      r = matches(o.getValue(new DMTag(group, element)));
    }
    return not ? !r : r;
  }

  /** The tags of all conditions as {group, element} pairs, in order of appearance. */
  public int[][] getTags() {
    List<int[]> l = new ArrayList<int[]>();
    collect(l);
    return l.toArray(new int[l.size()][]);
  }

  /**
   * Depth first, left before right, so the order follows the query text.
   */
  private void collect(List<int[]> l) {
    if (lhs != null && rhs != null) {
      lhs.collect(l);
      rhs.collect(l);
    } else {
      l.add(new int[] {group, element});
    }
  }

  /** Writes the value of each condition into the data set (e.g. to build a C-FIND identifier). */
  public void writeDicom(DicomData data) {
    // Only the values are written. Operators and NOT are lost, so "!=" or "<" conditions are
    // written as plain values.
    if (lhs != null && rhs != null) {
      lhs.writeDicom(data);
      rhs.writeDicom(data);
    } else {
      data.setValue(group, element, sval);
    }
  }

  private boolean matches(Object value) {
    // An empty value or "*" makes "=" match anything, even an absent value, and "!=" match
    // nothing. Otherwise an absent value fails "=" and passes "!=".
    String q = sval == null ? "" : sval.trim();
    boolean eq;
    if ("=".equals(op) || "!=".equals(op)) {
      if (q.length() == 0 || "*".equals(q)) {
        eq = true;
      } else if (value == null) {
        eq = false;
      } else {
        eq = matchEqual(toText(value).trim(), q);
      }
      return "=".equals(op) ? eq : !eq;
    }
    // Ordering operators never match an absent value.
    if (value == null) {
      return false;
    }
    // Numeric when both sides parse as numbers, so "10" > "9". Otherwise String.compareTo is used,
    // so "10a" < "9".
    int c = compare(toText(value).trim(), q);
    if ("<".equals(op)) {
      return c < 0;
    } else if ("<=".equals(op)) {
      return c <= 0;
    } else if (">".equals(op)) {
      return c > 0;
    } else {
      return c >= 0;
    }
  }

  private boolean matchEqual(String v, String q) {
    // The dictionary VR of the condition's tag chooses the matcher.
    String vr = tagValue.vrToString(dicomParser.dict.getVR(group, element));
    if ("DA".equals(vr)) {
      return DMQueryUtil.matchDA(v, q);
    } else if ("TM".equals(vr)) {
      return DMQueryUtil.matchTM(v, q);
    } else if ("DT".equals(vr)) {
      return DMQueryUtil.matchDT(v, q);
    }
    // Numeric VRs compare by value, so "1.50" equals "1.5". If either side is not a number, string
    // matching is used.
    if (vr != null && vr.matches("DS|IS|FL|FD|SL|SS|UL|US") && isNumber(v) && isNumber(q)) {
      return Double.parseDouble(v) == Double.parseDouble(q);
    }
    return DMQueryUtil.matchString(v, q, !"PN".equals(vr));
  }

  private static int compare(String v, String q) {
    if (isNumber(v) && isNumber(q)) {
      return Double.compare(Double.parseDouble(v), Double.parseDouble(q));
    }
    return v.compareTo(q);
  }

  /**
   * Anything Double.parseDouble accepts counts as a number, including "1e3", "NaN" and "Infinity".
   */
  private static boolean isNumber(String s) {
    if (s.length() == 0) {
      return false;
    }
    try {
      Double.parseDouble(s);
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  /** The value as text, several values (an object, float or double array) joined by backslashes. */
  public static String toText(Object v) {
    // Only Object, float and double arrays are joined. Other arrays go through String.valueOf. For
    // example, {1.0, 2.5} gives "1.0\2.5".
    if (v instanceof Object[] || v instanceof float[] || v instanceof double[]) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
        if (b.length() > 0) {
          b.append('\\');
        }
        b.append(java.lang.reflect.Array.get(v, i));
      }
      return b.toString();
    }
    return String.valueOf(v);
  }

  public String toString() {
    // A parsed query prints exactly as written, not in normalized form.
    if (text != null) {
      return text;
    }
    String s;
    if (lhs != null && rhs != null) {
      s = "(" + lhs + " " + op + " " + rhs + ")";
    } else {
      s = String.format("(0x%04X,0x%04X) %s %s", group, element, op, sval);
    }
    return not ? "NOT " + s : s;
  }

  /** Recursive descent parser of the query text. */
  private static final class Parser {
    private final String s;
    private int pos;

    Parser(String s) {
      this.s = s;
    }

    boolean atEnd() {
      return pos >= s.length();
    }

    void skipSpaces() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
    }

    /**
     * Matched ignoring case. The keyword must be followed by whitespace, "(" or the end, so
     * "ORDER" or "NOTE" are not taken as keywords.
     */
    private boolean keyword(String k) {
      skipSpaces();
      int e = pos + k.length();
      if (e <= s.length() && s.regionMatches(true, pos, k, 0, k.length())
          && (e == s.length() || Character.isWhitespace(s.charAt(e)) || s.charAt(e) == '(')) {
        pos = e;
        return true;
      }
      return false;
    }

    DMQuery parseOr() {
      DMQuery q = parseAnd();
      while (keyword("OR")) {
        q = join("OR", q, parseAnd());
      }
      return q;
    }

    DMQuery parseAnd() {
      DMQuery q = parseFactor();
      while (keyword("AND")) {
        q = join("AND", q, parseFactor());
      }
      return q;
    }

    DMQuery parseFactor() {
      if (keyword("NOT")) {
        DMQuery q = parseFactor();
        // Toggled rather than set, so NOT NOT x equals x.
        q.not = !q.not;
        return q;
      }
      skipSpaces();
      // "(" opens a group unless it starts a tag: "(0008,0060) = CT" is a condition, "((0008,0060)
      // = CT)" a group.
      if (pos < s.length() && s.charAt(pos) == '(' && !isTagAhead()) {
        pos++;
        DMQuery q = parseOr();
        skipSpaces();
        expect(')');
        return q;
      }
      return parseCondition();
    }

    /** Whether "(" starts a tag "(gggg,eeee)". */
    private boolean isTagAhead() {
      // Uses the first "," and ")" after pos. Both parts must be 1 to 4 hex digits, with an
      // optional 0x.
      int close = s.indexOf(')', pos);
      int comma = s.indexOf(',', pos);
      if (close < 0 || comma < 0 || comma > close) {
        return false;
      }
      return isHex(s.substring(pos + 1, comma)) && isHex(s.substring(comma + 1, close));
    }

    private boolean isHex(String t) {
      t = t.trim();
      if (t.startsWith("0x") || t.startsWith("0X")) {
        t = t.substring(2);
      }
      return t.length() > 0 && t.length() <= 4 && t.matches("[0-9a-fA-F]+");
    }

    private void expect(char c) {
      if (pos >= s.length() || s.charAt(pos) != c) {
        throw new DMException("Expected '" + c + "' at " + pos + " in query: " + s);
      }
      pos++;
    }

    DMQuery parseCondition() {
      skipSpaces();
      expect('(');
      int comma = s.indexOf(',', pos);
      int close = s.indexOf(')', pos);
      if (comma < 0 || close < 0 || comma > close) {
        throw new DMException("Bad tag at " + pos + " in query: " + s);
      }
      int g = parseHex(s.substring(pos, comma));
      int e = parseHex(s.substring(comma + 1, close));
      pos = close + 1;
      skipSpaces();
      String op = null;
      for (String o : OPS) {
        if (s.startsWith(o, pos)) {
          op = o;
          break;
        }
      }
      if (op == null) {
        throw new DMException("Expected an operator at " + pos + " in query: " + s);
      }
      pos += op.length();
      skipSpaces();
      String value;
      // A quoted value is kept verbatim, spaces included. The quote character cannot appear inside
      // it. Unquoted values are trimmed.
      if (pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'')) {
        char quote = s.charAt(pos);
        int end = s.indexOf(quote, pos + 1);
        if (end < 0) {
          throw new DMException("Unclosed quote in query: " + s);
        }
        value = s.substring(pos + 1, end);
        pos = end + 1;
      } else {
        int end = valueEnd();
        value = s.substring(pos, end).trim();
        pos = end;
      }
      return new DMQuery(g, e, op, value);
    }

    /** The value ends at " AND ", " OR ", an unbalanced ")" or the end. */
    private int valueEnd() {
      // Parentheses nested inside the value are balanced first, so only an unmatched ")" ends the
      // value and closes the enclosing group.
      int depth = 0;
      for (int i = pos; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '(') {
          depth++;
        } else if (c == ')') {
          if (depth == 0) {
            return i;
          }
          depth--;
        } else if (Character.isWhitespace(c) && depth == 0) {
          int j = i;
          while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
            j++;
          }
          for (String k : new String[] {"AND", "OR"}) {
            int e = j + k.length();
            // A keyword needs a character after it. "AND" or "OR" at the very end of the text
            // therefore stays part of the value.
            if (e < s.length() && s.regionMatches(true, j, k, 0, k.length())
                && (Character.isWhitespace(s.charAt(e)) || s.charAt(e) == '(')) {
              return i;
            }
          }
        }
      }
      return s.length();
    }

    /**
     * For example, "0x0020" and "20" both give 32.
     */
    private int parseHex(String t) {
      t = t.trim();
      if (t.startsWith("0x") || t.startsWith("0X")) {
        t = t.substring(2);
      }
      try {
        return Integer.parseInt(t, 16);
      } catch (NumberFormatException ex) {
        throw new DMException("Bad tag number \"" + t + "\" in query: " + s);
      }
    }
  }
}
