package unnamed;

/**
 * Text for a key. The texts stay hidden: every key is handed back as it is.
 */
public final class Strings {
    /** Codes of the languages the settings can choose from. */
    public static final String[] languages = { "en" };

    public static String get(String key) {
        return key;
    }
}
