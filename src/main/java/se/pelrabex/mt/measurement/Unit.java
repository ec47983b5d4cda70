package se.pelrabex.mt.measurement;

/**
 * A unit of length.
 */
public enum Unit {

    /** Screen pixels, as used on the modeling canvas. */
    PX("px");

    private final String symbol;

    Unit(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @return the symbol written after a value, e.g. "px"
     */
    String getSymbol() {
        return symbol;
    }
}
