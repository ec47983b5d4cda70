package se.pelrabex.mt.attributes;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads and writes the values of the number data type: decimal numbers
 * stored as text with '.' as the decimal point, e.g. "12.5".
 */
final class Numbers {

    private static final Pattern STORED = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    private static final Pattern SPACES = Pattern.compile("[\\s\\u00A0\\u2007\\u202F]+");

    private Numbers() {
    }

    /**
     * @param value a stored value, may be null
     * @return the number, or null when the value is empty or not a number
     */
    static BigDecimal parse(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (!STORED.matcher(trimmed).matches()) {
            return null;
        }
        return new BigDecimal(trimmed);
    }

    /**
     * Reads a number the user typed. Besides the stored form it accepts the
     * decimal separator of the locale, spaces between the digits and the
     * unit after the number.
     *
     * @param text the typed text
     * @param unit the unit of the attribute type, may be null
     * @param locale the locale the user types in
     * @return the number, or null when the text is not a number
     */
    static BigDecimal parseInput(String text, String unit, Locale locale) {
        String s = text.trim();
        if (unit != null && !unit.trim().isEmpty() && s.endsWith(unit.trim())) {
            s = s.substring(0, s.length() - unit.trim().length());
        }
        s = SPACES.matcher(s).replaceAll("");
        BigDecimal result = parse(s);
        char separator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        if (result == null && separator != '.' && s.indexOf('.') < 0) {
            result = parse(s.replace(separator, '.'));
        }
        return result;
    }

    /**
     * @param number a number
     * @return the number in the stored form
     */
    static String toStored(BigDecimal number) {
        return number.toPlainString();
    }

    /**
     * @param number a number
     * @param locale the locale to format in
     * @return the number formatted in the locale, with the decimals it has
     */
    static String format(BigDecimal number, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        int decimals = Math.max(0, number.scale());
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(number);
    }
}
