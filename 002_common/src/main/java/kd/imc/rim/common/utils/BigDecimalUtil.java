package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Null-safe BigDecimal conversion and number formatting.
 */
public class BigDecimalUtil {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private static final String DEFAULT_PATTERN = "###,##0.00";

    private BigDecimalUtil() {
    }

    /** null, blank or unparsable values give 0; "1,234.50" is read as 1234.50. */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            // A BigDecimal is returned as the same object.
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the decimal text, so the double 0.1 gives 0.1 and not
            // its binary expansion.
            return new BigDecimal(value.toString());
        }
        // Thousand separators are removed, so "1,234.50" becomes 1234.50.
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Two decimal places, half up. */
    public static BigDecimal format(BigDecimal value) {
        // Null gives 0.00.
        return transDecimal(value).setScale(2, RoundingMode.HALF_UP);
    }

    public static String format(BigDecimal value, String pattern) {
        DecimalFormat df = new DecimalFormat(StringUtils.isEmpty(pattern) ? DEFAULT_PATTERN : pattern);
        // DecimalFormat rounds HALF_EVEN by default. HALF_UP makes 2.345 give "2.35".
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(transDecimal(value));
    }

    /** "###,##0.00", e.g. 1234.5 gives "1,234.50". */
    public static String decimalFormat(BigDecimal value) {
        return format(value, DEFAULT_PATTERN);
    }

    /** The number text with the given decimal places (half up); text that is not a number is returned unchanged. */
    public static String transToPoint(String value, int scale) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            // toPlainString avoids exponent notation: "1E+3" with scale 2 gives "1000.00".
            return new BigDecimal(value.trim().replace(",", "")).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
