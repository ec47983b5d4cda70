package se.pelrabex.mt.attributes;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import galvovan.language.Babel;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Presents values of the text, rich text and number data types: texts as
 * they are, numbers formatted in the locale followed by their unit (the
 * refinement of the attribute type).
 */
class BasicAttributePresenter implements AttributePresenter {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public String getID() {
        return "se.pelrabex.basic.presenter";
    }

    @Override
    public String getName() {
        return langBundle.getString("Attributes.presenterName");
    }

    @Override
    public boolean isSupported(AttributeDataType type) {
        return BasicDataType.isBasic(type);
    }

    @Override
    public Set<WidgetType> getSupportedWidgetTypes() {
        return Collections.unmodifiableSet(EnumSet.of(WidgetType.CELL));
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType,
            String valueHolderUUID) {
        return new PreparedValue(value, refinement, dataType);
    }

    @Override
    public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type) {
        String text = stringPresentation(prepared);
        if (BasicDataType.isRichText(prepared.getDataType())) {
            // a cell has room for one line only
            text = text.trim().replaceAll("\\s*\\R\\s*", " ");
        }
        JLabel label = new JLabel(text);
        label.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        if (BasicDataType.isNumber(prepared.getDataType())) {
            label.setHorizontalAlignment(SwingConstants.TRAILING);
        }
        return label;
    }

    /**
     * @return the text as it is; a number formatted in the locale followed
     * by its unit, or as it is when it is not a number
     */
    @Override
    public String stringPresentation(PreparedAttribute prepared) {
        String value = prepared.getValue() == null ? "" : prepared.getValue();
        if (!BasicDataType.isNumber(prepared.getDataType())) {
            return value;
        }
        BigDecimal number = Numbers.parse(value);
        if (number == null) {
            return value;
        }
        String text = Numbers.format(number, Locale.getDefault(Locale.Category.FORMAT));
        String unit = prepared.getRefinement();
        if (unit != null && !unit.trim().isEmpty()) {
            text += " " + unit.trim();
        }
        return text;
    }

    /**
     * @return for numbers a comparator by value, for texts one by the
     * collator of the locale; empty values and values that are not numbers
     * come first
     */
    @Override
    public Comparator<PreparedAttribute> getComparator(String refinement, MTLanguage language,
            AttributeDataType dataType) {
        Collator collator = Collator.getInstance();
        Comparator<PreparedAttribute> byText = Comparator.comparing(
                p -> p.getValue() == null ? "" : p.getValue(), collator);
        if (!BasicDataType.isNumber(dataType)) {
            return byText;
        }
        Comparator<PreparedAttribute> byNumber = Comparator.comparing(
                p -> Numbers.parse(p.getValue()), Comparator.nullsFirst(Comparator.naturalOrder()));
        return byNumber.thenComparing(byText);
    }
}
