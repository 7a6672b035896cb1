package com.ge.med.cse.cvf.j3d;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.StdAnno.DefaultApStyle;

/**
 * Annotation style of the 3D ports: the default texts of the volume's header, window and zoom,
 * with the view type and the slab thickness (run time values "viewType" and "thickness") in the
 * place of the image and frame numbers, in the "partial" group.
 */
public class J3DApStyle extends DefaultApStyle {

    /**
     * Current run time texts: index 0 is "viewType", index 1 is "thickness". The assigners write
     * them here and build reads them.
     */
    private final String[] values = { "", "" };

    public J3DApStyle() {
        String[] names = { "viewType", "thickness" };
        for (int i = 0; i < names.length; i++) {
            // A final copy of the loop index, so each assigner keeps its own slot.
            final int n = i;
            assigners.put(names[i], new StringAssigner() {
                public void setValue(String v) {
                    values[n] = v;
                }

                public String getStringValue() {
                    return values[n];
                }
            });
            ApSeg s = new ApSeg();
            // i = 0 gives location (-1, 5, 0) and i = 1 gives (0, 5, 0).
            s.location = new ApLocation(i - 1, 5, 0);
            s.appearance = new ApAppearance(1, 0, 0, "#ffffff");
            // Annotation keys 4 and 5.
            s.annotationKey = 4 + i;
            s.priority = 5;
            s.name = (i == 0) ? "ViewType" : "Thickness";
            s.groupNumber = 3;
            setSeg(s);
        }
    }

    public void build(ApStyle overrider) {
        super.build(overrider);
        // Run after super.build so the current texts replace what the base style built at these
        // places.
        setSegStringAt(5, -1, 0, values[0]);
        setSegStringAt(5, 0, 0, values[1]);
    }
}
