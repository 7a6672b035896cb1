/*
 * Builds the default texts in two phases, kept apart by two flags. The header elements are read
 * once and then cached in the segment texts until reset(). The run-time texts (frame, zoom,
 * window, report cursor) are rebuilt only after an assigner or a header read has set
 * runTimeChanged. The constructor registers the groups, assigners and segments. Subclass
 * constructors then append header texts through addHeaderText, which build() reads through two
 * parallel lists.
 */
package com.ge.med.StdAnno;

/**
 * The style used for images without a style of their own: patient name and id, exam and series
 * number at the top left,
 * study date and time at the top right, image number and frame at the bottom left, zoom and
 * window at the bottom right, the report cursor's position and value above them. Groups: "partial"
 * shows these, "all" adds the acquisition parameters of the modality styles, "none" shows nothing.
 * <p>
 * Run time values: "windowWidth", "windowLevel" (whole numbers), "zoomFactor" (decimal),
 * "frameIndex" (whole number, from 1), "reportPixel_R", "_A", "_S", "_V" (texts).
 */
public class DefaultApStyle extends ApStyle {

    private static final String WHITE = "#ffffff";

    /** Header texts added by subclasses: {key, row, column, group, element}, with their labels. */
    private final java.util.List<int[]> headerTexts_ = new java.util.ArrayList<int[]>();
    /**
     * Matches headerTexts_ index for index; addHeaderText always appends to both lists together.
     */
    private final java.util.List<String> headerLabels_ = new java.util.ArrayList<String>();

    private int windowWidth = 0;
    private int windowLevel = 0;
    private double zoomFactor = 1.0;
    private int frameIndex = 1;
    private final String[] reportPixel = { "", "", "", "" };
    /**
     * Starts true so that the first build() renders the run-time texts even if no run-time value
     * was ever set.
     */
    private boolean runTimeChanged = true;
    private boolean headerRead = false;

    public DefaultApStyle() {
        // Each group number indexes groupOn and groupName, so the order of this array must match
        // the numbers given to the ApGroups below, for example "partial" at index 3.
        nbGroups = 7;
        groupOn = new boolean[nbGroups];
        groupName = new String[] { "all", "none", "Patient", "partial", "Parameters", "Graphic_Results", "Report_Cursor" };
        // With this tree, setGroup("partial") switches on groups 3, 2, 5 and 6 but not Parameters
        // (4). "none" has no children and no segment uses group 1, so choosing it hides every
        // text.
        ApGroup all = new ApGroup(this, "all", 0);
        all.addChild("partial");
        all.addChild("Parameters");
        addTopGroup(all);
        addGroup(all);
        ApGroup partial = new ApGroup(this, "partial", 3);
        partial.addChild("Patient");
        partial.addChild("Graphic_Results");
        addTopGroup(partial);
        addGroup(partial);
        ApGroup none = new ApGroup(this, "none", 1);
        addTopGroup(none);
        addGroup(none);
        addGroup(new ApGroup(this, "Patient", 2));
        addGroup(new ApGroup(this, "Parameters", 4));
        ApGroup results = new ApGroup(this, "Graphic_Results", 5);
        results.addChild("Report_Cursor");
        addGroup(results);
        addGroup(new ApGroup(this, "Report_Cursor", 6));
        String[] rc = { "reportPixel_R", "reportPixel_A", "reportPixel_S", "reportPixel_V" };
        for (int i = 0; i < rc.length; i++) {
            // The loop index is copied into a final local so that each anonymous assigner captures
            // its own slot of reportPixel.
            final int n = i;
            assigners.put(rc[i], new StringAssigner() {
                public void setValue(String v) {
                    reportPixel[n] = v;
                    runTimeChanged = true;
                }

                public String getStringValue() {
                    return reportPixel[n];
                }
            });
            // The report cursor texts get keys 20–23 at bottom-right lines -6 to -3; reportPixel_V
            // (i = 3) gets key 23 at line -3.
            seg(20 + i, 7, -6 + i, rc[i], 6);
        }

        // intAssigner rounds doubles and parsed strings, so setRTVar("windowWidth", "399.6")
        // stores 400, while a non-numeric string leaves the field unchanged.
        assigners.put("windowWidth", new intAssigner() {
            public void setValue(int v) {
                windowWidth = v;
                runTimeChanged = true;
            }

            public int getIntValue() {
                return windowWidth;
            }
        });
        assigners.put("windowLevel", new intAssigner() {
            public void setValue(int v) {
                windowLevel = v;
                runTimeChanged = true;
            }

            public int getIntValue() {
                return windowLevel;
            }
        });
        assigners.put("zoomFactor", new doubleAssigner() {
            public void setValue(double v) {
                zoomFactor = v;
                runTimeChanged = true;
            }

            public double getDoubleValue() {
                return zoomFactor;
            }
        });
        assigners.put("frameIndex", new intAssigner() {
            public void setValue(int v) {
                frameIndex = v;
                runTimeChanged = true;
            }

            public int getIntValue() {
                return frameIndex;
            }
        });

        // The elements are written as "group,element" in decimal, so "16,16" is (0010,0010); these
        // are the same pairs build() passes to the value accessor.
        dicomElements = new String[] { "16,16", "16,32", "8,32", "8,48", "32,19", "40,8", "32,16", "32,17" };

        seg(0, 1, 0, "PatientName", 2);
        seg(1, 1, 1, "PatientID", 2);
        seg(11, 1, 2, "Exam", 2);
        seg(12, 1, 3, "Series", 2);
        seg(2, 3, 0, "StudyDate", 2);
        seg(3, 3, 1, "StudyTime", 2);
        // Bottom areas count upward, so column -1 sits above column 0: the image number is drawn
        // above the frame, and the zoom above the window.
        seg(4, 5, -1, "ImageNumber", 3);
        seg(5, 5, 0, "Frame", 3);
        seg(6, 7, -1, "Zoom", 3);
        seg(7, 7, 0, "Window", 3);
    }

    /**
     * Arguments come in the order row, column, while ApLocation takes column first. setSeg keys by
     * annotationKey, so reusing a key replaces the earlier segment.
     */
    private void seg(int key, int row, int column, String name, int group) {
        ApSeg s = new ApSeg();
        s.location = new ApLocation(column, row, 0);
        s.appearance = new ApAppearance(1, 0, 0, WHITE);
        s.annotationKey = key;
        s.priority = 5;
        s.name = name;
        s.groupNumber = group;
        setSeg(s);
    }

    /**
     * Adds a text showing a header element (label followed by the value; nothing when the element
     * has no value), in the "Parameters" group (shown with "all", not with "partial").
     */
    protected void addHeaderText(int key, int row, int column, int group, int element, String label) {
        // The trimmed label only names the segment; the untrimmed label becomes the text prefix,
        // giving for example "kVp: " followed by the value.
        seg(key, row, column, label.trim(), 4);
        headerTexts_.add(new int[] { key, row, column, group, element });
        headerLabels_.add(label);
        // The array is copied rather than grown, so getDicomTags also lists the new element, for
        // example "24,96" for 0x18,0x60.
        String[] tags = java.util.Arrays.copyOf(dicomElements, dicomElements.length + 1);
        tags[tags.length - 1] = group + "," + element;
        dicomElements = tags;
    }

    public void reset() {
        headerRead = false;
        runTimeChanged = true;
    }

    public void build(ApStyle overrider) {
        if (!headerRead) {
            ApDicomElement e = valueAccessor.getValue(16, 16, 0, TYPE_STRING);
            // Carets become spaces before clean strips the ends, so "DOE^JOHN^" gives "DOE JOHN".
            setSegStringAt(1, 0, 0, e.isValued ? clean(replace(e.apdString, "^", " ")) : "");
            e = valueAccessor.getValue(16, 32, 0, TYPE_STRING);
            setSegStringAt(1, 1, 0, e.isValued ? clean(e.apdString) : "");
            e = valueAccessor.getValue(8, 32, 0, TYPE_INTEGER);
            setSegStringAt(3, 0, 0, e.isValued ? dateFormat("MMM dd yyyy", e.apdInteger) : "");
            e = valueAccessor.getValue(8, 48, 0, TYPE_INTEGER);
            // The time is read as a number (leading digits), so "101530.25" becomes 101530 and
            // then "10:15:30"; a month or hour out of range yields "".
            setSegStringAt(3, 1, 0, e.isValued ? timeFormat("HH:mm:ss", e.apdInteger) : "");
            e = valueAccessor.getValue(32, 16, 0, TYPE_STRING);
            // A blank value gives "" rather than a bare "Ex: "; draw() skips empty texts.
            setSegStringAt(1, 2, 0, e.isValued && !isBlank(e.apdString) ? "Ex: " + clean(e.apdString) : "");
            e = valueAccessor.getValue(32, 17, 0, TYPE_STRING);
            setSegStringAt(1, 3, 0, e.isValued && !isBlank(e.apdString) ? "Se: " + clean(e.apdString) : "");
            e = valueAccessor.getValue(32, 19, 0, TYPE_STRING);
            setSegStringAt(5, -1, 0, e.isValued && !isBlank(e.apdString) ? "Im: " + clean(e.apdString) : "");
            for (int i = 0; i < headerTexts_.size(); i++) {
                int[] t = headerTexts_.get(i);
                e = valueAccessor.getValue(t[3], t[4], 0, TYPE_STRING);
                setSegStringAt(t[1], t[2], 0, e.isValued && !isBlank(e.apdString) ? headerLabels_.get(i) + clean(e.apdString) : "");
            }
            headerRead = true;
            // Forces the run-time phase in the same call, so a freshly read header is always
            // followed by current frame, zoom and window texts.
            runTimeChanged = true;
        }
        if (runTimeChanged) {
            ApDicomElement frames = valueAccessor.getValue(40, 8, 0, TYPE_INTEGER);
            // The frame count is re-read on every run-time pass and shown only when it exceeds 1;
            // frameIndex 3 with 10 frames gives "Fr: 3/10".
            setSegStringAt(5, 0, 0, frames.isValued && frames.apdInteger > 1 ? "Fr: " + frameIndex + "/" + frames.apdInteger : "");
            // The number is formatted with US symbols, so a zoom of 2 gives "Zoom: 2.0" whatever
            // the default locale is.
            setSegStringAt(7, -1, 0, "Zoom: " + decimalFormat("###0.0", zoomFactor));
            setSegStringAt(7, 0, 0, "W:" + windowWidth + " L:" + windowLevel);
            for (int i = 0; i < reportPixel.length; i++) {
                setSegStringAt(7, -6 + i, 0, reportPixel[i].trim());
            }
            // Later builds skip this phase until an assigner or reset() sets the flag again.
            runTimeChanged = false;
        }
    }
}
