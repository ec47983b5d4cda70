/*
 * Answers a model query over one workspace by reading all of its models, or none when a filter can
 * match nothing, and then sorting them by title if sort was called. The filter methods only raise
 * a sticky empty flag, because the one local user maintains every model and reviews or approves
 * none. So the calls can come in any order before execute.
 */
package se.pelrabex.mt.store;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;

/**
 * A query over the models of a workspace of a local repository. The one user
 * of a local repository maintains every model and reviews and approves none.
 */
class ModelQueryImpl implements MTModelQuery {

    private final LocalRepositoryConnection repo;
    private final long workspaceID;
    /**
     * Once set, no later filter call clears it; for example, withApprovers(false, user) sets it,
     * and execute then returns no ids.
     */
    private boolean empty;
    private Comparator<ModelImpl> order;

    ModelQueryImpl(LocalRepositoryConnection repo, long workspaceID) {
        this.repo = repo;
        this.workspaceID = workspaceID;
    }

    @Override
    public MTModelQuery selectAll() {
        return this;
    }

    @Override
    public MTModelQuery withMaintainers(boolean exclude, MTUser user) {
        // Excluding the maintainer excludes every model, while requiring the maintainer keeps them
        // all.
        empty |= exclude;
        return this;
    }

    @Override
    public MTModelQuery withReviewers(boolean exclude, MTUser user) {
        // Requiring the user as a reviewer matches nothing, while excluding the user keeps every
        // model.
        empty |= !exclude;
        return this;
    }

    @Override
    public MTModelQuery withApprovers(boolean exclude, MTUser user) {
        empty |= !exclude;
        return this;
    }

    @Override
    public MTModelQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        Collator collator = Collator.getInstance(locale);
        // Titles are compared in the given language with the locale's collation, and a later sort
        // call replaces this order.
        Comparator<ModelImpl> byTitle = (a, b) -> collator.compare(a.getTitle(language), b.getTitle(language));
        order = ascending ? byTitle : byTitle.reversed();
        return this;
    }

    @Override
    public MTQueryResult execute() {
        List<ModelImpl> models = empty ? Collections.emptyList()
                : ModelImpl.find(repo, "m.workspace_id = ?", workspaceID);
        if (order != null) {
            models.sort(order);
        }
        List<Long> ids = new ArrayList<>();
        // The ids follow the sorted order, so ids and models stay paired index by index.
        models.forEach(model -> ids.add(model.getID()));
        return new QueryResultImpl(ids, models);
    }
}
