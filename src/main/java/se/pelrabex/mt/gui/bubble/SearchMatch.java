/*
 * Builds a display snapshot of one symbol for a search result row: its id, an optional prefix, a
 * title for each of the store's current languages, an icon, and text for two attribute types
 * picked by fixed UUIDs. Attribute text comes from attributeToString. It finds the registered data
 * type whose id matches the attribute type's data type, then a presenter that supports it, and
 * asks that presenter for one string per current language. The getters resolve the store's current
 * language when they are called, so a language switch selects a different precomputed entry
 * without rebuilding the object.
 */
package se.pelrabex.mt.gui.bubble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;

/**
 * Everything is read from the symbol once, in the constructor. A changed symbol therefore needs a
 * new instance to show its new values.
 */
public class SearchMatch {
    private final MTStore store;
    private final Optional<String> prefix;
    /**
     * Holds only the languages that were current at construction. A language added later has no
     * entry here.
     */
    private final Map<MTLanguage, String> title = new HashMap<>();
    private final long id;
    private final Icon icon;
    /**
     * Stays empty when the attribute is absent or blank, or when no matching data type or
     * presenter is found.
     */
    private Map<MTLanguage, String> status = new HashMap<>();
    private Map<MTLanguage, String> categories = new HashMap<>();

    public SearchMatch(MTSymbol symbol, Icon icon) {
        store = ExtensionFramework.getStore();
        id = symbol.getID();
        // Maps an empty prefix to null so the Optional is empty. For example, "" gives
        // Optional.empty() and "A" gives Optional.of("A").
        prefix = Optional.ofNullable(symbol.getPrefix()).map(p -> p.isEmpty() ? null : p);
        store.getCurrentLanguages().forEach(lang       -> title.put(lang, symbol.getTitle(lang)));
        this.icon = icon;

        // Both service lists are fetched once and reused for the status and categories lookups.
        List<AttributePresenter> presenters = ExtensionFramework.getServices(AttributePresenter.class);
        List<AttributeDataType> dataTypes = ExtensionFramework.getServices(AttributeDataType.class);

        // status attribute type
        symbol.getAttributes(
                attr -> attr.getType().getUUID().equals("24f0233a-a965-4fb9-8966-e2606eedb181"))
                .stream()
                .filter(attr->(attr.getData()!= null && !attr.getData().trim().isEmpty()))
                .findAny()
                .ifPresent(attr -> attributeToString(attr,presenters,dataTypes,
                        (lang, text) -> status.put(lang, text)));
        // categories attribute type
        symbol.getAttributes(
                attr -> attr.getType().getUUID().equals("bd896b28-e40f-48bb-af24-5228c9fc6a1c"))
                .stream()
                .filter(attr->(attr.getData()!= null && !attr.getData().trim().isEmpty()))
                .findAny()
                .ifPresent(attr -> attributeToString(attr,presenters,dataTypes,
                        (lang, text) -> categories.put(lang, text)));
    }

    /**
     * Does nothing if no data type id equals the attribute type's data type, or if no presenter
     * supports that data type. Otherwise it hands the consumer one string per current language.
     */
    private void attributeToString(
            MTAttribute attr,
            List<AttributePresenter> presenters,
            List<AttributeDataType> dataTypes,
            BiConsumer<MTLanguage, String> consumer) {
        dataTypes.stream()
                .filter(dt -> dt.getID().equals(attr.getType().getDataType()))
                .findAny()
                .ifPresent(dataType -> presenters.stream()
                        .filter(pres -> pres.isSupported(dataType))
                        .findAny()
                        .ifPresent(pres -> {
                            store.getCurrentLanguages()
                                    .forEach(lang -> {
                                        // Per-language data and refinement are passed, so each
                                        // language gets its own formatted text.
                                        PreparedAttribute pa = pres.prepare(attr.getData(lang),
                                                attr.getType().getRefinement(lang),
                                                dataType,
                                                null);
                                        consumer.accept(lang, pres.stringPresentation(pa));
                                    });
                        }));
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        // Returns null if the current language was not among the languages captured at
        // construction.
        return title.get(store.getCurrentLanguage());
    }

    public Icon getIcon() {
        return icon;
    }

    public Optional<String> getPrefix() {
        return prefix;
    }

    public String getStatus() {
        // Falls back to "" instead of null, so the renderers can test isEmpty() directly.
        return status.containsKey(store.getCurrentLanguage()) ? status.get(store.getCurrentLanguage()) : "";
    }

    public String getCategories() {
        return categories.containsKey(store.getCurrentLanguage()) ? categories.get(store.getCurrentLanguage()) : "";
    }
}
