/*
 * Builds an XML error report from user-entered details, an optional activation record, the JVM
 * system properties, installed plugin jars and an optional throwable. toXML assembles a DOM
 * document whose root "error" holds report, activation and properties elements, plus a serialized
 * exception element when one was given; toString turns that document into text. Small create
 * overloads add one named child element per value, leaving the element empty for a null string or
 * date. Plugin details come from listing the jars in an "ext" folder under a directory named by a
 * system property and reading each jar's manifest.
 */
package se.pelrabex.mt.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.tools.xml.ExceptionXMLSerializer;

public class ErrorReportDetails {

    /**
     * Report dates are written to minute precision, as year-month-day hours:minutes.
     */
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final Activation activation;
    private final Throwable exception;
    private final String usersDescription;
    private final String occurance;
    private final String severity;
    private final boolean contactUser;
    private final String usersDetailsName;
    private final String usersDetailsPhone;
    private final String usersDetailsEmail;
    
    public ErrorReportDetails(Activation activation, 
            Throwable exception, String usersDescription, String occurance, 
            String severity, boolean contactUser, String usersDetailsName, 
            String usersDetailsPhone, String usersDetailsEmail) {
        this.activation = activation;
        this.exception = exception;
        this.usersDescription = usersDescription;
        this.occurance = occurance;
        this.severity = severity;
        this.contactUser = contactUser;
        this.usersDetailsName = usersDetailsName;
        this.usersDetailsPhone = usersDetailsPhone;
        this.usersDetailsEmail = usersDetailsEmail;
    }

    @Override
    public String toString() {
        try {
            Document doc = toXML();
            StringWriter result = new StringWriter();
            // A transformer built without a stylesheet copies the DOM unchanged into the writer.
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.transform(new DOMSource(doc), new StreamResult(result));
            return result.toString();
        } catch ( Throwable th ) {
            //
            // Try to return as much information as we can
            //
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            // Any failure, including one while building the DOM, still yields an error element,
            // with the failure's stack trace in a CDATA section so its text is not read as markup.
            return "<error><![CDATA[" + sw.toString() + "]]></error>";
        }
    }

    public Document toXML() throws ParserConfigurationException {

        Document doc = DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .newDocument();

        Element root = doc.createElement("error");
        doc.appendChild(root);

        Properties svnProp = new Properties();
        // A missing resource gives a null stream and an empty Properties, so the svn fields below
        // fall back to "n/a"; a read error is logged and the report goes on.
        try (InputStream svnStream = getClass().getResourceAsStream("/svn.properties")) {
            if ( svnStream != null ) {
                svnProp.load(svnStream);
            }
        } catch ( IOException ex ) {
            Logger.getLogger(ErrorReportDetails.class.getName()).log(Level.SEVERE, 
                    "Failed to load svn.properties", ex);
        }

        Element reportElem = doc.createElement("report");
        // The report date is the moment toXML runs, not when the error happened.
        create(reportElem, "report-date", new Date());
        create(reportElem, "description", usersDescription);
        create(reportElem, "occurance", occurance);
        create(reportElem, "severity", severity);
        create(reportElem, "contact-user", contactUser);
        create(reportElem, "name", usersDetailsName);
        create(reportElem, "phone", usersDetailsPhone);
        create(reportElem, "email", usersDetailsEmail);
        create(reportElem, "svn-rev", svnProp.getProperty("svn.rev", "n/a"));
        create(reportElem, "svn-path", svnProp.getProperty("svn.path", "n/a"));
        root.appendChild(reportElem);

        Element actElem = doc.createElement("activation");
        // The activation element is always appended, but stays empty when no activation was given.
        if ( activation != null ) {
            create(actElem, "company", activation.getCompany());
            create(actElem, "country", activation.getCountry());
            create(actElem, "department", activation.getDepartment());
            create(actElem, "email", activation.getEmail());
            create(actElem, "first-name", activation.getFirstName());
            create(actElem, "last-name", activation.getLastName());
            create(actElem, "license-key", activation.getLicenseKey());
            create(actElem, "phone", activation.getPhone());
            create(actElem, "reference", activation.getReference());
            create(actElem, "unique-computer-identifier", activation.getUniqueComputerIdentifier());
            create(actElem, "username", activation.getUsername());
            create(actElem, "version", activation.getVersion());
            create(actElem, "activated", activation.getActivated());
            create(actElem, "expires", activation.getExpires());
            create(actElem, "activation-track-id", activation.getId());
            create(actElem, "is-demo", activation.isDemoLicense());
        }
        root.appendChild(actElem);

        Element propertiesElem = doc.createElement("properties");
        Properties prop = System.getProperties();
        // Every system property becomes one property entry, in the unordered sequence of the key
        // set.
        for ( Object key : prop.keySet() ) {
            Object value = prop.get(key);
            Element entryElem = doc.createElement("property");
            create(entryElem, "key", key.toString());
            // Only values are stripped of characters not allowed in XML; keys are written as they
            // are.
            String propertyValue = StringUtil.stripInvalidXMLCharacters(value.toString());
            create(entryElem, "value", propertyValue);
            propertiesElem.appendChild(entryElem);
        }
        // Plugin details are added as one extra property entry whose value is the semicolon-joined
        // list from getInstalledPlugins.
        Element entryElem = doc.createElement("property");
        create(entryElem, "key", "2c8.plugins");
        create(entryElem, "value", getInstalledPlugins());
        propertiesElem.appendChild(entryElem);
        root.appendChild(propertiesElem);

        if ( exception != null ) {
            // The document is passed in so the serialized exception element belongs to it and can
            // be appended.
            root.appendChild(ExceptionXMLSerializer.toXML(exception, doc));
        }

        return doc;
    }

    /**
     * A null value leaves an empty element, so every field name still appears in the report.
     */
    private static void create(Element parent, String name, String value) {
        Element element = parent.getOwnerDocument().createElement(name);
        if ( value != null ) {
            element.setTextContent(value);
        }
        parent.appendChild(element);
    }

    private static void create(Element parent, String name, Date value) {
        Element element = parent.getOwnerDocument().createElement(name);
        if ( value != null ) {
            element.setTextContent(df.format(value));
        }
        parent.appendChild(element);
    }

    /**
     * Primitive values always produce text, unlike the string and date overloads.
     */
    private static void create(Element parent, String name, long value) {
        Element element = parent.getOwnerDocument().createElement(name);
        element.setTextContent(Long.toString(value));

        parent.appendChild(element);
    }

    private static void create(Element parent, String name, boolean value) {
        Element element = parent.getOwnerDocument().createElement(name);
        element.setTextContent(Boolean.toString(value));
        parent.appendChild(element);
    }

    private static String getInstalledPlugins() {
        try {
            // If the system property is unset, Paths.get receives null and throws, which the catch
            // below turns into "[failed to read]".
            Path path = Paths.get(System.getProperty("2c8.appdata.local"), "ext");
            // No ext directory is reported as an empty plugin list rather than a failure.
            if ( !Files.isDirectory(path) ) {
                return "";
            }
            // Keeps names ending in ".jar" (case-sensitive), turns each into "name version" and
            // joins them, giving for example "A 1.0;B 2.1".
            return Files
                    .list(path)
                    .filter((p) -> p.getFileName().toString().endsWith(".jar"))
                    .map(ErrorReportDetails::getPluginVersion)
                    .collect(Collectors.joining(";"));
        } catch ( Exception  ex ) {
            Logger.getLogger(ErrorReportDetails.class.getName()).log(Level.WARNING, null, ex);
            return "[failed to read]";
        }
    }
    
    private static String getPluginVersion(Path jarFile) {
        try {
            try (ZipFile zipFile = new ZipFile(jarFile.toFile());
                 InputStream is = zipFile.getInputStream(new ZipEntry("META-INF/MANIFEST.MF"))) {
                Manifest mf = new Manifest(is);
                Attributes attr = mf.getMainAttributes();
                // A missing attribute is concatenated as the text "null", so a manifest without
                // bundle headers yields "null null".
                return attr.getValue("Bundle-Name") + " " + 
                        attr.getValue("Bundle-Version");
            }
        } catch ( Exception ex ) {
            Logger.getLogger(ErrorReportDetails.class.getName()).log(Level.WARNING, null, ex);
            // Any failure to open the jar or read its manifest falls back to the bare file name,
            // so one bad jar does not stop the listing.
            return jarFile.getFileName().toString();
        }
    }
}
