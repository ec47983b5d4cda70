package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query over the symbols of a workspace. Each call narrows or orders the
 * query and returns it.
 */
public interface MTSymbolQuery extends MTQuery {

    /**
     * @return the query selecting every symbol
     */
    MTSymbolQuery selectAll();

    /**
     * @param symbolIDs the ids of the symbols to select
     * @return the query selecting those symbols
     */
    MTSymbolQuery select(List<Long> symbolIDs);

    /**
     * @param types the symbol types to keep
     * @return the query keeping only symbols of the types
     */
    MTSymbolQuery withTypes(SymbolType... types);

    /**
     * @param pattern the text to match titles against
     * @param language the language of the titles
     * @param exact true to match the whole title, false to match a part of it
     * @param ignoreCase true to ignore case
     * @return the query keeping only matching symbols
     */
    MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean exact, boolean ignoreCase);

    /**
     * @param column what to sort on
     * @param ascending true for ascending order
     * @param language the language of the titles
     * @param locale the locale to compare titles in
     * @return the sorted query
     */
    MTSymbolQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale);

    /**
     * @return the result of the query
     */
    MTQueryResult execute();
}
