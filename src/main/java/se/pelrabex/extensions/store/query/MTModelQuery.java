package se.pelrabex.extensions.store.query;

import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUser;

/**
 * A query over the models of a workspace. Each call narrows or orders the
 * query and returns it.
 */
public interface MTModelQuery extends MTQuery {

    /**
     * @return the query selecting every model
     */
    MTModelQuery selectAll();

    /**
     * @param exclude true to keep the models the user does not maintain,
     * false to keep the ones the user maintains
     * @param user the user
     * @return the narrowed query
     */
    MTModelQuery withMaintainers(boolean exclude, MTUser user);

    /**
     * @param exclude true to keep the models the user does not review, false
     * to keep the ones the user reviews
     * @param user the user
     * @return the narrowed query
     */
    MTModelQuery withReviewers(boolean exclude, MTUser user);

    /**
     * @param exclude true to keep the models the user does not approve, false
     * to keep the ones the user approves
     * @param user the user
     * @return the narrowed query
     */
    MTModelQuery withApprovers(boolean exclude, MTUser user);

    /**
     * @param column what to sort on
     * @param ascending true for ascending order
     * @param language the language of the titles
     * @param locale the locale to compare titles in
     * @return the sorted query
     */
    MTModelQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale);

    /**
     * @return the result of the query
     */
    MTQueryResult execute();
}
