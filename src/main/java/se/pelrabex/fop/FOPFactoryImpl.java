package se.pelrabex.fop;

import se.pelrabex.extensions.fop.FOPFactory;

/**
 * The {@link FOPFactory} service offered to extensions.
 */
public class FOPFactoryImpl implements FOPFactory {
}
