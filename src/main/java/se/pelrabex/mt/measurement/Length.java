package se.pelrabex.mt.measurement;

import java.math.BigDecimal;

/**
 * A length: a value in a unit.
 */
public class Length {

    private final double value;
    private final Unit unit;

    /**
     * @param value the value
     * @param unit the unit of the value
     */
    public Length(double value, Unit unit) {
        if (unit == null) {
            throw new IllegalArgumentException("No unit given");
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Not a finite length: " + value);
        }
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * @return the length as the value without trailing zeros directly
     *         followed by the unit symbol, e.g. "812px" or "812.5px"
     */
    public String toCanonicalString() {
        BigDecimal plain = BigDecimal.valueOf(value).stripTrailingZeros();
        if (plain.signum() == 0) {
            plain = BigDecimal.ZERO;
        }
        return plain.toPlainString() + unit.getSymbol();
    }

    @Override
    public String toString() {
        return toCanonicalString();
    }
}
