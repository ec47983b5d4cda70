package se.pelrabex.mt.store;

import java.util.Collections;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;

/**
 * A query over the models of a workspace of a local repository. Local
 * repositories do not store models yet, so a query selects none of them,
 * however it is narrowed.
 */
class ModelQueryImpl implements MTModelQuery {

    @Override
    public MTModelQuery selectAll() {
        return this;
    }

    @Override
    public MTModelQuery withMaintainers(boolean exclude, MTUser user) {
        return this;
    }

    @Override
    public MTModelQuery withReviewers(boolean exclude, MTUser user) {
        return this;
    }

    @Override
    public MTModelQuery withApprovers(boolean exclude, MTUser user) {
        return this;
    }

    @Override
    public MTModelQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        return this;
    }

    @Override
    public MTQueryResult execute() {
        return new QueryResultImpl(Collections.emptyList(), Collections.emptyList());
    }
}
