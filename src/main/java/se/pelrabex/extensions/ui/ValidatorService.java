package se.pelrabex.extensions.ui;

/**
 * Service that checks the models of the repository and shows the result.
 */
public interface ValidatorService {

    /**
     * Shows the validator.
     */
    void showValidator();
}
