package com.ge.med.cse.cvf.annotation;

import com.ge.med.StdAnno.ApStyle;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Annotation Generator creating XpCVAnnotation models
 *
 */
public class XpCVAnnotationGenerator extends XpApdAnnotationGenerator {

    protected int[] annotKeys = null;
    /**
     * Static and overwritten by getLanguage, so every instance shares the last resolved locale
     * string.
     */
    protected static String language = System.getProperty("user.language", "en");
    private static String timedateFormatEnvValue = System.getenv("CTIDATETIMEFORMAT");
    private static String timedateFormatSysProp = System.getProperty("CTIDATETIMEFORMAT");

    /**
     * Resolves the JVM language once, which also rewrites the static language field to a locale
     * string such as en_US.
     */
    public XpCVAnnotationGenerator() {
        super();
        setLanguage(getLanguage(language));
    }

    @Override
    public void setProperties(Properties p) {
	super.setProperties(p);
        // Large-font keys are re-parsed each time properties change. A token that is not an
        // integer throws NumberFormatException; surrounding spaces are trimmed.
        resetLargeFontAnnotKeys();
    }

    /**
     * Reset the annotation keys that need to be rendered in large font
     * if there are larger keys defined in the config file
     */
    private void resetLargeFontAnnotKeys() {
        String largefontkeys = getProperty("LargeFontKeys");
	if (largefontkeys != null) {
            StringTokenizer st = new StringTokenizer(largefontkeys, ",");
	    if (st.countTokens() > 0) {
		annotKeys = new int[st.countTokens()];
		for(int i = 0; i < annotKeys.length; i++) {
		    annotKeys[i] = Integer.parseInt(st.nextToken().trim());
		}
	    } else {
                annotKeys = null;
            }
        } else {
           annotKeys = null;
        }
    }

    /**
     * Initialize CV specific properties of XpCVAnnotation:
     * time/date format, language and large font annotation keys
     *
     * @param am XpCVAnnotation
     */
    protected void initAnnotModelSettings(XpCVAnnotation am) {
	String timedateFormat = getTimeDateFormat();

	if (timedateFormat != null) {
            am.setProperty("timedateFormat", timedateFormat);
	}

        am.setProperty("lang", language);

	am.setLargeFontRendering(annotKeys);
    }

    /**
     * The environment variable takes precedence over the system property; both are read once at
     * class load.
     */
    protected String getTimeDateFormat() {
	String timdateFormat = null;

	if (timedateFormatEnvValue != null) {
            timdateFormat = timedateFormatEnvValue;
        } else if (timedateFormatSysProp != null) {
            timdateFormat = timedateFormatSysProp;
        }
        return timdateFormat;
    }

    /**
     * overwrite createApdAnnotation to return XpCVAnnotation
     *
     * @param dobj XpDicomObject
     * @param aps ApStyle
     * @return XpCVAnnotation
     */
    @Override
    protected XpApdAnnotation createApdAnnotation(XpDicomObject dobj, ApStyle aps) {
        XpCVAnnotation apdAnnot = new XpCVAnnotation(dobj, aps);
	// Runs before the model is handed to the cache, so the lang property set here is replaced by
	// the base class's lang value right after creation.
	initAnnotModelSettings(apdAnnot);
        return apdAnnot;
    }

    /**
     * Converts the language string to the appropriate value
     *
     * @param lang String
     * @return int
     */
    public int getLanguage(String lang) {
        // Sets the static language string as a side effect. da, fi, sv and nl get their own locale
        // strings but numeric code 0, so language-code updates treat them as English.
        if (lang.startsWith("en")) {
            language = "en_US";
            return 0;
        } else if (lang.startsWith("es")) {
            language = "es_MX";
            return 1;
        } else if (lang.startsWith("fr")) {
            language = "fr_FR";
            return 2;
        } else if (lang.startsWith("de")) {
            language = "de_DE";
            return 4;
        } else if (lang.startsWith("it")) {
            language = "it_IT";
            return 3;
        } else if (lang.startsWith("pt")) {
            // Maps to pt_PT here, while the base class uses pt_BR for the same code 5.
            language = "pt_PT";
            return 5;
	} else if (lang.startsWith("ko") || lang.startsWith("kr")) {
	    language = "kr";
	    return 8;
        } else if (lang.startsWith("no") || lang.startsWith("nb") || lang.startsWith("nn")) {
	    language = "nb_NO";
            return 6;
	} else if(lang.startsWith("da")) {
	    language = "da_DK";
	} else if(lang.startsWith("fi")) {
	    language = "fi_FI";
	} else if(lang.startsWith("sv")) {
	    language = "sv_SE";
	} else if(lang.startsWith("nl")) {
	    language = "nl_NL";
	} else {
	    language = "en_US";
	}
        return 0;
    }
}
