/*
 * Each configuring call stores its choice in a field and returns the same query, so calls chain.
 * execute then reads the symbols, drops those the combined filter rejects, sorts them when an
 * order was set, and returns their ids in that final order together with the symbols.
 */
package se.pelrabex.mt.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query over the symbols of a workspace of a local repository. The
 * symbols are read, then narrowed and ordered as the query says.
 */
class SymbolQueryImpl implements MTSymbolQuery {

    private final LocalRepositoryConnection repo;
    private final long workspaceID;
    /**
     * Each withTypes or withPattern call adds its test to this one with a logical AND, so the
     * tests accumulate; none can be taken back.
     */
    private Predicate<SymbolImpl> filter = symbol -> true;
    /**
     * Null means every symbol of the workspace. Otherwise the symbols with these ids are loaded by
     * id in the list's order, and ids of no symbol are left out.
     */
    private List<Long> selected;
    private Comparator<SymbolImpl> order;

    SymbolQueryImpl(LocalRepositoryConnection repo, long workspaceID) {
        this.repo = repo;
        this.workspaceID = workspaceID;
    }

    @Override
    public MTSymbolQuery selectAll() {
        selected = null;
        return this;
    }

    @Override
    public MTSymbolQuery select(List<Long> symbolIDs) {
        // The ids are copied, so later changes to the caller's list don't change the query.
        selected = new ArrayList<>(symbolIDs);
        return this;
    }

    @Override
    public MTSymbolQuery withTypes(SymbolType... types) {
        List<SymbolType> kept = Arrays.asList(types);
        // A symbol is kept when its type equals one of the given types. With no types given, every
        // symbol is rejected.
        filter = filter.and(symbol -> kept.contains(symbol.getType()));
        return this;
    }

    @Override
    public MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean exact, boolean ignoreCase) {
        // The pattern is lowered once here, and each raw title is lowered in the test. For
        // example, the pattern "Pump" with ignoreCase and not exact keeps the raw title "Main
        // pump". Raw titles have no fallback language, so an untranslated symbol only passes an
        // empty pattern.
        String wanted = ignoreCase ? pattern.toLowerCase(Locale.ROOT) : pattern;
        filter = filter.and(symbol -> {
            String title = ignoreCase ? symbol.getRawTitle(language).toLowerCase(Locale.ROOT)
                    : symbol.getRawTitle(language);
            return exact ? title.equals(wanted) : title.contains(wanted);
        });
        return this;
    }

    @Override
    public MTSymbolQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        Collator collator = Collator.getInstance(locale);
        // Unlike the pattern test, ordering uses titles that fall back to another language,
        // compared with the locale's collator.
        Comparator<SymbolImpl> byTitle = (a, b) -> collator.compare(a.getTitle(language), b.getTitle(language));
        order = ascending ? byTitle : byTitle.reversed();
        return this;
    }

    @Override
    public MTQueryResult execute() {
        List<SymbolImpl> symbols = selected != null ? SymbolImpl.load(repo, selected) : repo.withConnection(c -> {
            List<SymbolImpl> all = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT " + SymbolImpl.COLUMNS + " FROM symbol s WHERE s.workspace_id = ? ORDER BY s.id")) {
                statement.setLong(1, workspaceID);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        all.add(new SymbolImpl(repo, c, result));
                    }
                }
            }
            return all;
        });
        // Both lists here are modifiable ArrayLists, so removeIf can change them in place.
        symbols.removeIf(filter.negate());
        if (order != null) {
            symbols.sort(order);
        }
        // The ids are collected after sorting, so the ids and the symbols share the same order.
        List<Long> ids = new ArrayList<>();
        symbols.forEach(symbol -> ids.add(symbol.getID()));
        return new QueryResultImpl(ids, symbols);
    }
}
