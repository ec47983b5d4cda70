package se.pelrabex.mt.attributes;

import java.math.BigDecimal;
import java.util.List;
import java.util.ResourceBundle;

import galvovan.language.Babel;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * Sums the values of a number column. Empty values and values that are not
 * numbers count as nothing. The sum is given in the stored form of the
 * number type, e.g. "3.5".
 */
class SumAggregator implements AttributeAggregator {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public String getID() {
        return "se.pelrabex.sum.aggregator";
    }

    @Override
    public String getName() {
        return langBundle.getString("Attributes.sum");
    }

    @Override
    public boolean isSupported(AttributeDataType type) {
        return BasicDataType.isNumber(type);
    }

    /**
     * @return the number in the stored form, or an empty value when the value
     * is empty or not a number
     */
    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType) {
        BigDecimal number = Numbers.parse(value);
        return new PreparedValue(number == null ? "" : Numbers.toStored(number), refinement, dataType);
    }

    /**
     * @return the sum in the stored form, "0" when there is nothing to sum;
     * refinement and data type are those of the first value
     */
    @Override
    public PreparedAttribute aggregate(List<PreparedAttribute> scalars) {
        BigDecimal sum = BigDecimal.ZERO;
        for (PreparedAttribute scalar : scalars) {
            BigDecimal number = Numbers.parse(scalar.getValue());
            if (number != null) {
                sum = sum.add(number);
            }
        }
        PreparedAttribute first = scalars.isEmpty() ? null : scalars.get(0);
        return new PreparedValue(Numbers.toStored(sum),
                first == null ? null : first.getRefinement(),
                first == null ? null : first.getDataType());
    }
}
