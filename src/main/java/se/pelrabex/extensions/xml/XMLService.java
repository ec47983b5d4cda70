package se.pelrabex.extensions.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.xpath.XPath;

/**
 * Service creating XML processors with the application's XML implementation.
 */
public interface XMLService {

    /**
     * @param xslt the style sheet
     * @return a transformer for the style sheet, or null if it can't be
     * compiled
     */
    Transformer newTransformer(Source xslt);

    XPath newXPath();
}
