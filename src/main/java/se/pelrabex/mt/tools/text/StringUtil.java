package se.pelrabex.mt.tools.text;

/**
 * String helpers.
 */
public final class StringUtil {

    /** Characters that are reserved in file names on Windows, macOS or Linux. */
    private static final String INVALID_FILE_NAME_CHARACTERS = "\\/:*?\"<>|";

    private StringUtil() {
    }

    /**
     * Removes the characters that may not appear in a file name on any of the
     * supported platforms (path separators, {@code : * ? " < > |} and control
     * characters), and surrounding whitespace.
     *
     * @param s a title or other text to use as a file name
     * @return the text without those characters
     */
    public static String stripFileNameOfInvalidCharacters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        s.codePoints()
                .filter(c -> !Character.isISOControl(c)
                        && INVALID_FILE_NAME_CHARACTERS.indexOf(c) < 0)
                .forEach(sb::appendCodePoint);
        return sb.toString().trim();
    }

    /**
     * Removes the characters that XML 1.0 does not allow in a document:
     * control characters other than tab, line feed and carriage return,
     * unpaired surrogates, and U+FFFE/U+FFFF.
     *
     * @param s any text
     * @return the text with only characters that can be written to XML
     */
    public static String stripInvalidXMLCharacters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        s.codePoints().filter(StringUtil::isValidXMLCharacter)
                .forEach(sb::appendCodePoint);
        return sb.toString();
    }

    private static boolean isValidXMLCharacter(int c) {
        return c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
    }
}
