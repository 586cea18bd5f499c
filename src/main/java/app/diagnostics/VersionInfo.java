package app.diagnostics;

public abstract class VersionInfo {

    /**
     * Returns the version text, or null if the version class is not available.
     */
    public static String describe() {
        // A missing version class surfaces as this error at first use, so it is mapped to null.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
