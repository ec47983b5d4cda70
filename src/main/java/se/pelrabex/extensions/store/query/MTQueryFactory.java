package se.pelrabex.extensions.store.query;

/**
 * Creates queries over a workspace.
 */
public interface MTQueryFactory {

    MTSymbolQuery symbols();

    MTModelQuery models();
}
