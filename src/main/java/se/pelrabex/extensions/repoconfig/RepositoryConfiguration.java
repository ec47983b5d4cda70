package se.pelrabex.extensions.repoconfig;

/**
 * Service describing the configuration of the current repository.
 */
public interface RepositoryConfiguration {

    /**
     * @return true if relations may be drawn between the centres of their
     * symbols
     */
    boolean isCenterCenterRelationsEnabled();
}
