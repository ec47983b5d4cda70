package se.pelrabex.config.repository;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads and provides repository configurations. A repository configuration
 * (an .mtc file) is an XML document whose root element is
 * {@code repository-profile}, carrying the identity of the configuration in
 * the attribute {@code uuid} and its display name in the attribute
 * {@code name}. Two configurations are built in: the standard and the
 * extended configuration, which brings attribute types and a second
 * language, Swedish.
 */
public class RepositoryConfigurationFactory {

    /** Identity of the built-in standard configuration. */
    private static final String STANDARD_UUID = "f486baf0-c231-11de-8a39-0800200c9a66";
    /** Identity of the built-in extended configuration. */
    private static final String EXTENDED_UUID = "f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d";
    private static final String ROOT = "repository-profile";
    /** The attribute types and languages of the extended configuration. */
    private static final String EXTENDED_ATTRIBUTE_TYPES =
            "  <attribute-type uuid=\"3b0c1b8e-5d0e-4d5c-9a55-1f2e8c4a7b01\" name=\"Description\""
            + " data-type=\"se.pelrabex.rich.text\" models=\"true\" symbol-types=\"ACTIVITY EVENT DECISION ROLE\"/>\n"
            + "  <attribute-type uuid=\"3b0c1b8e-5d0e-4d5c-9a55-1f2e8c4a7b02\" name=\"Responsible\""
            + " data-type=\"se.pelrabex.text\" models=\"true\" symbol-types=\"ACTIVITY DECISION\"/>\n"
            + "  <attribute-type uuid=\"3b0c1b8e-5d0e-4d5c-9a55-1f2e8c4a7b03\" name=\"Cost\""
            + " data-type=\"se.pelrabex.number\" refinement=\"h\" symbol-types=\"ACTIVITY\"/>\n"
            + "  <language name=\"English\" locale=\"en\" default=\"true\"/>\n"
            + "  <language name=\"Swedish\" locale=\"sv\"/>\n";

    private RepositoryConfigurationFactory() {
    }

    /**
     * Reads the display name of a repository configuration.
     *
     * @param mtcXml the configuration document; it is read but not closed
     * @return the name of the configuration
     * @throws XMLStreamException if the document is not well-formed XML
     * @throws IOException if the document is not a repository configuration
     */
    public static String readConfigurationName(InputStream mtcXml) throws XMLStreamException, IOException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader reader = factory.createXMLStreamReader(mtcXml);
        try {
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamReader.START_ELEMENT) {
                    QName root = reader.getName();
                    if (!ROOT.equals(root.getLocalPart())) {
                        throw new IOException("Not a repository configuration, root element is " + root);
                    }
                    String name = reader.getAttributeValue(null, "name");
                    if (name == null) {
                        throw new IOException("The repository configuration has no name");
                    }
                    return name;
                }
            }
            throw new IOException("The repository configuration is empty");
        } finally {
            reader.close();
        }
    }

    /**
     * @return the XML of the built-in standard repository configuration
     */
    public static String getStandardConfiguration() {
        return createConfiguration(STANDARD_UUID, "Standard", "");
    }

    /**
     * @return the XML of the built-in extended repository configuration
     */
    public static String getExtendedConfiguration() {
        return createConfiguration(EXTENDED_UUID, "Extended", EXTENDED_ATTRIBUTE_TYPES);
    }

    private static String createConfiguration(String uuid, String name, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<" + ROOT + " uuid=\"" + uuid + "\" name=\"" + name + "\">\n" + content + "</" + ROOT + ">\n";
    }
}
