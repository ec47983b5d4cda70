/*
 * Creates the symbol and model queries for one workspace of a local repository connection. Each
 * call builds a new query from the same connection and workspace id, and nothing is cached between
 * calls.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQueryFactory;
import se.pelrabex.extensions.store.query.MTSymbolQuery;

/**
 * Creates the queries over a workspace of a local repository.
 */
class QueryFactoryImpl implements MTQueryFactory {

    private final LocalRepositoryConnection repo;
    private final long workspaceID;

    /**
     * Neither argument is checked here. Both are stored as given and passed unchanged to every
     * query this factory makes.
     */
    QueryFactoryImpl(LocalRepositoryConnection repo, long workspaceID) {
        this.repo = repo;
        this.workspaceID = workspaceID;
    }

    @Override
    public MTSymbolQuery symbols() {
        return new SymbolQueryImpl(repo, workspaceID);
    }

    @Override
    public MTModelQuery models() {
        return new ModelQueryImpl(repo, workspaceID);
    }
}
