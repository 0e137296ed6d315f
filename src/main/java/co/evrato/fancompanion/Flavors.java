/*
 * Answers which show the app runs as by comparing one system property against fixed names.
 */
package co.evrato.fancompanion;

/**
 * The app's flavor, one per show: the system property "fancompanion.flavor" (XF_DR, GP_MGP_DR,
 * XF_UK, DOI, GT_DK, SOTF or ITV_RACING), XF_DR by default.
 */
public class Flavors {

    private static final String FLAVOR_PROPERTY = "fancompanion.flavor";
    private static final String DEFAULT_FLAVOR = "XF_DR";

    private static boolean is(String flavor) {
        // Reads the property on every call and compares case-sensitively. With no property set,
        // isXF_DR is true and every other check is false. An unknown value makes every check
        // false.
        return flavor.equals(System.getProperty(FLAVOR_PROPERTY, DEFAULT_FLAVOR));
    }

    public static boolean isXF_DR() {
        return is("XF_DR");
    }

    public static boolean isGP_MGP_DR() {
        return is("GP_MGP_DR");
    }

    public static boolean isXF_UK() {
        return is("XF_UK");
    }

    public static boolean isDOI() {
        return is("DOI");
    }

    public static boolean isGT_DK() {
        return is("GT_DK");
    }

    public static boolean isSOTF() {
        return is("SOTF");
    }

    public static boolean isITV_RACING() {
        return is("ITV_RACING");
    }
}
