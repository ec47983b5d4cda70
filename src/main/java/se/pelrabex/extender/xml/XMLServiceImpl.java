/*
 * Serves XSLT transformers and XPath evaluators through the JAXP default factory lookup. A new
 * factory and a new object are created on every call, so no state is shared between callers.
 */
package se.pelrabex.extender.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import se.pelrabex.extensions.xml.XMLService;

public class XMLServiceImpl implements XMLService {
	private ClassLoader cl = this.getClass().getClassLoader();
	
	@Override
	public Transformer newTransformer(Source source) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			return factory.newTransformer(source);
		} catch (TransformerConfigurationException ex) {
			// An invalid stylesheet makes this return null instead of throwing, so callers must
			// check for null.
			return null;
		}
	}

	@Override
	public XPath newXPath() {
		XPathFactory factory = XPathFactory.newInstance();
		return factory.newXPath();

	}
}
