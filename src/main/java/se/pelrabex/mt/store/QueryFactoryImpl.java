package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQueryFactory;
import se.pelrabex.extensions.store.query.MTSymbolQuery;

/**
 * Creates the queries over a workspace of a local repository.
 */
class QueryFactoryImpl implements MTQueryFactory {

    @Override
    public MTSymbolQuery symbols() {
        throw new UnsupportedOperationException("Symbols are not stored in local repositories yet");
    }

    @Override
    public MTModelQuery models() {
        return new ModelQueryImpl();
    }
}
