/*
 * Models one extension and its available versions, built either from an XML element describing the
 * extension or directly from an id, name and single version string. The XML constructor fills the
 * metadata through one XPath helper per field, collects every versions/version child as a Version,
 * sorts them ascending and selects the highest as the current one. makeCompatible returns a
 * separate copy whose version list keeps only the versions whose framework range accepts the
 * version of the exported se.pelrabex.extensions package, found through the OSGi PackageAdmin
 * service. The nested Version orders dotted version numbers field by field and carries the
 * download URL, update text, framework range and resource list.
 */
package se.pelrabex.extender.update;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extender.ExtensionFramework;

/**
 * Represents a plug-in and all it's available versions
 */
public class Extension {
    /**
     * Shared localized bundle, read by Version.getDownloadUrl for its error message.
     */
    private static final ResourceBundle langBundle =
            Babel.getInstance().getLanguageBundle();
    private String name;
    /**
     * Extension ID. This ID is common for all version of the same Extension
     */
    private String id;
    private boolean licenseRequired;
    /**
     * Defaults to true when the XML lacks a showWithoutLicense element, whereas licenseRequired
     * defaults to false.
     */
    private boolean showWithoutLicense;
    private String url;
    private String infoURL;
    private String releaseNotesURL;
    private String description;
    private String vendor;
    /**
     * Kept ascending by Version.compareTo after XML parsing and in makeCompatible's copy; the
     * explicit constructor holds exactly one entry.
     */
    private List<Version> versions;
    /**
     * The selected version: the highest after XML parsing, and null after makeCompatible when no
     * version is compatible; hasResources and getResources read it.
     */
    private Version thisVersion;
    /**
     * Only the explicit constructor sets this; the XML and copying paths leave it true.
     */
    private boolean visible = true;

    /**
     * Used only by makeCompatible, which fills in every field except visible afterwards.
     */
    private Extension() {
        versions = new LinkedList<Version>();
    }

    /**
     * Builds an extension with one version made from a plain version string; that Version is not
     * downloadable, so its getDownloadUrl throws. Info and release-notes URLs stay null while the
     * other strings start empty.
     */
    Extension(String id, String name,
              boolean licenseRequired, boolean showWithoutLicense,
              String version, boolean visible) {
        this.id = id;
        this.name = name;
        this.licenseRequired = licenseRequired;
        this.showWithoutLicense = showWithoutLicense;
        versions = new LinkedList<Version>();
        versions.add(new Version(version));
        thisVersion = versions.get(0);
        description = "";
        vendor = "";
        url = "";
        infoURL = null;
        releaseNotesURL = null;
        this.visible = visible;
    }

    /**
     * The node must hold at least one versions/version element: after sorting, the last entry
     * becomes the current version, and with none get(-1) throws IndexOutOfBoundsException. For
     * versions 1.2, 1.10 and 1.9 the sort gives 1.2, 1.9, 1.10, so 1.10 is chosen because fields
     * compare numerically.
     */
    Extension(Node node) throws ExtensionManagerException {
        versions = new LinkedList<Version>();
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();

        id(xpath, node);
        name(xpath, node);
        licenseRequired(xpath, node);
        showWithoutLicense(xpath, node);
        url(xpath, node);
        infoUrl(xpath, node);
        releaseNotesUrl(xpath, node);
        desc(xpath, node);
        vendor(xpath, node);
        version(xpath, node);
        Collections.sort(versions);
        thisVersion = versions.get(versions.size() - 1);
    }

    public String getId() {
        return id;
    }

    public boolean isLicenseRequired() {
        return licenseRequired;
    }

    public boolean isShowWithoutLicense() {
        return showWithoutLicense;
    }

    public Version getVersion() {
        return thisVersion;
    }

    /**
     * Makes one of the versions the one that is installed.
     * @param version one of {@link #getVersions()}
     */
    public void setVersion(Version version) {
        // The argument is stored as given, without checking that it belongs to getVersions().
        thisVersion = version;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getDescription() {
        // Each whitespace run is collapsed to one space and leading and trailing whitespace is
        // dropped on every read; the stored text keeps its original layout.
        return removeWhitespaces(description);
    }

    public String getUrl() {
        return url;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public String getReleaseNotesURL() {
        return releaseNotesURL;
    }

    public String getVendor() {
        return vendor;
    }

    public List<Version> getVersions() {
        // Read-only view over the live list, so later changes to this extension show through it.
        return Collections.unmodifiableList(versions);
    }

    @Override
    public boolean equals(Object o) {
        // Two extensions are equal when their names match and their current versions compare
        // equal, so 1.0 and 1.0.0 of the same name are equal; id and the other metadata are
        // ignored.
        if (o instanceof Extension) {
            Extension other = (Extension) o;
            if (other.name.equals(name) &&
                other.getVersion().equals(getVersion())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the name hash with the current version's hash, the same two parts that equals
        // compares.
        int hash = 7;
        hash = 89 * hash + (name != null ? name.hashCode() : 0);
        hash = hash + getVersion().hashCode();
        return hash;
    }

    /**
     * Returns a new extension and leaves this one unchanged. Versions are rebuilt field by field,
     * so removing incompatible ones from the copy does not touch this extension's list, and each
     * resource list is copied into a new ArrayList.
     */
    public Extension makeCompatible() {
        Extension copy = new Extension();
        copy.description = description;
        copy.id = id;
        copy.licenseRequired = licenseRequired;
        copy.showWithoutLicense = showWithoutLicense;
        copy.name = name;
        copy.url = url;
        copy.infoURL = infoURL;
        copy.releaseNotesURL = releaseNotesURL;
        copy.vendor = vendor;

        for (Version v : versions) {
            Version copyVersion = new Version();
            copyVersion.downloadUrl = v.downloadUrl;
            copyVersion.downloadable = v.downloadable;
            copyVersion.extFromVersion = v.extFromVersion;
            copyVersion.extToVersion = v.extToVersion;
            copyVersion.openFrom = v.openFrom;
            copyVersion.openTo = v.openTo;
            copyVersion.updateInfo = v.updateInfo;
            copyVersion.versionNumber = v.versionNumber;
            copyVersion.resources = v.resources == null ? null : new ArrayList<String>(v.resources);
            copy.versions.add(copyVersion);
        }

        // Incompatible versions are gathered first and removed after the loop, because removing
        // from copy.versions while iterating it would throw ConcurrentModificationException.
        List<Version> toRemove = new LinkedList<Version>();
        ServiceTracker st =
                ExtensionFramework.createServiceTracker(PackageAdmin.class.getName());
        st.open();
        // When no PackageAdmin service is registered, nothing is removed and every version is
        // kept.
        if (st.getServiceReference() != null) {
            PackageAdmin padmin = (PackageAdmin) st.getService();
            ExportedPackage exportPackage =
                    padmin.getExportedPackage("se.pelrabex.extensions");
            // Example: a version with range [1.0,2.0) is dropped when the exported package is at
            // 2.0 and kept when it is at 1.5.
            for (Version version : copy.versions) {
                if (!version.isCompatibleWith(exportPackage.getVersion())) {
                    toRemove.add(version);
                }
            }
        }
        // The tracker is closed on both branches once the check is done.
        st.close();

        for (Version version : toRemove) {
            copy.versions.remove(version);
        }
        Collections.sort(copy.versions);
        // The highest remaining version becomes current, or null when every version was removed.
        copy.thisVersion = copy.versions.isEmpty() ? null : copy.versions.get(copy.versions.size() - 1);
        return copy;
    }

    /**
     * Any failure, including a missing id element whose null result makes getTextContent fail,
     * gives the placeholder n/a instead of an exception.
     */
    private void id(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./id");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            id = ((Node) result).getTextContent();
        } catch (Exception ex) {
            id = "n/a";
        }
    }

    private void licenseRequired(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./licenseRequired");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // Boolean.valueOf gives true only for the text true in any letter case; any other text
            // gives false, and so does a missing element through the catch.
            licenseRequired = Boolean.valueOf(((Node) result).getTextContent()).booleanValue();
        } catch (Exception ex) {
            licenseRequired = false;
        }
    }

    private void showWithoutLicense(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./showWithoutLicense");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            showWithoutLicense = Boolean.valueOf(((Node) result).getTextContent()).booleanValue();
        } catch (Exception ex) {
            // A missing or unreadable element leaves the extension shown without a license.
            showWithoutLicense = true;
        }
    }

    /**
     * Unlike id, no fallback is applied here; only XPath compilation or evaluation errors are
     * turned into ExtensionManagerException.
     */
    private void name(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./name");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            name = ((Node) result).getTextContent();
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    private void url(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./url");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // A missing url element gives an empty string.
            if (result != null) {
                url = ((Node) result).getTextContent();
            } else {
                url = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    private void infoUrl(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./infoUrl");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // Unlike url, a missing infoUrl stays null, and getInfoURL returns that null.
            if (result != null) {
                infoURL = ((Node) result).getTextContent();
            } else {
                infoURL = null;
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    private void releaseNotesUrl(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./releaseNotesUrl");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // As with infoUrl, a missing element leaves null for getReleaseNotesURL.
            if (result != null) {
                releaseNotesURL = ((Node) result).getTextContent();
            } else {
                releaseNotesURL = null;
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    private void desc(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./description");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // The raw text, line breaks included, is stored; getDescription collapses whitespace
            // when it is read.
            if (result != null) {
                description = ((Node) result).getTextContent();
            } else {
                description = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    private void vendor(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./vendor");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            if (result != null) {
                vendor = ((Node) result).getTextContent();
            } else {
                vendor = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * Each versions/version child becomes a Version in document order, and the constructor sorts
     * them afterwards; an empty node set adds nothing.
     */
    private void version(XPath xpath, Node node)
            throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./versions/version");
            Object result = expr.evaluate(node, XPathConstants.NODESET);
            NodeList versionNodes = (NodeList) result;
            for (int vi = 0; vi < versionNodes.getLength(); vi++) {
                Version v = new Version(versionNodes.item(vi));
                versions.add(v);
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * Example: " a \n b " splits on single whitespace characters into "", "a", "", "b"; the empty
     * pieces are skipped, giving "a b " and then "a b" once the trailing space is cut. Text made
     * only of whitespace yields no pieces, so the empty string is returned.
     */
    private String removeWhitespaces(String string) {
        if (string.length() == 0) {
            return string;
        }
        String[] fixingWhiteSpace = string.split("\\s");
        string = "";
        for (String s : fixingWhiteSpace) {
            if (s.length() == 0) {
                continue;
            }
            string += s + " ";
        }
        return string.isEmpty() ? string : string.substring(0, string.length() - 1);
    }

    /**
     * Each call copies the current version's resource list through resources().
     */
    boolean hasResources() {
        return thisVersion != null && !thisVersion.resources().isEmpty();
    }

    /**
     * Returns an empty list when no version is current, so callers can iterate without a null
     * check.
     */
    Iterable<String> getResources() {
        return thisVersion == null ? new ArrayList<String>() : thisVersion.resources();
    }

    /**
     * Extension version. It has version number
     * and all information related to specific version.
     */
    public class Version implements Comparable<Version> {

        private String downloadUrl;
        private String versionNumber;
        private String updateInfo;
        /**
         * False only for versions built from a plain version string; it gates getDownloadUrl.
         */
        private boolean downloadable;
        /**
         * Bounds of the framework version range, read from fromVersion and toVersion; openFrom and
         * openTo make the matching bound exclusive.
         */
        private String extFromVersion;
        private String extToVersion;
        private boolean openFrom;
        private boolean openTo;
        /**
         * Null for versions built from a plain string; otherwise the list read from XML, which may
         * be empty.
         */
        private List<String> resources;

        /**
         * Used by the explicit extension constructor; such a version has no download URL, range or
         * resources.
         */
        Version(String versionNumber) {
            downloadable = false;
            this.versionNumber = versionNumber;
        }

        /**
         * Starts empty and downloadable; makeCompatible fills in each field afterwards.
         */
        Version() {
            downloadable = true;
        }

        /**
         * Reads the download URL, the version attribute, the update text, both range bounds and
         * the trimmed text of each resources/download element. resources is always set here, and
         * is empty when there are no download elements.
         */
        Version(Node node) throws ExtensionManagerException {
            downloadable = true;
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            download(xpath, node);
            version(xpath, node);
            updateDesc(xpath, node);
            extFromVersion(xpath, node);
            extToVersion(xpath, node);
            try {
                XPathExpression resourcesXpath = xpath.compile("./resources/download");
                NodeList downloadNodes = (NodeList) resourcesXpath.evaluate(node, XPathConstants.NODESET);
                resources = new ArrayList<>();
                for (int i = 0; i < downloadNodes.getLength(); i++) {
                    resources.add(downloadNodes.item(i).getTextContent().trim());
                }
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        /**
         * Retrieve the download URL of this extension
         * version
         * @return The download URL
         * @throws ExtensionManagerException - if this version is not downloadable
         */
        public String getDownloadUrl() throws ExtensionManagerException {
            // Only versions built from a plain version string reach the exception branch.
            if (downloadable) {
                return downloadUrl;
            } else {
                throw new ExtensionManagerException(langBundle.getString("[Could_not_find_anywhere_to_download_extension/update_from]"),
                        null, true);
            }
        }

        /**
         * Retrieve a descriptive text about this version.
         * @return A descriptive text.
         */
        public String getUpdateInfo() {
            return updateInfo;
        }

        /**
         * The version number, as a string
         * @return The version number.
         */
        public String getVersionNumber() {
            return versionNumber;
        }

        /**
         * Example: from 1.0 closed and to 2.0 open gives "[1.0,2.0)", interval notation matching
         * the checks in isCompatibleWith.
         */
        String getCompatibleFrameworkVersion() {
            StringBuilder version = new StringBuilder();
            version.append(openFrom ? "(" : "[");
            version.append(extFromVersion);

            version.append(",");

            version.append(extToVersion);
            version.append(openTo ? ")" : "]");

            return version.toString();
        }

        @Override
        public boolean equals(Object obj) {
            // Equality follows compareTo, so 1.0 and 1.0.0 are equal.
            if (obj instanceof Version) {
                Version other = (Version) obj;
                return this.compareTo(other) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {

            // Sums the first character of each field times its index, so the first field never
            // counts: 1.2.3 gives 3*2 + 2*1 + 1*0 = 8, and 1.10 gives 1*1 = 1. Trailing zero
            // fields add nothing, so 1.2 and 1.2.0 both hash to 2.
            int hashCode = 0;
            String[] versionFields = versionNumber.split("\\.");
            for (int i = versionFields.length - 1; i >= 0; i--) {
                // 48 == '0' in ASCII
                hashCode += (versionFields[i].charAt(0) - 48) * i;
            }
            return hashCode;
        }

        @Override
        public int compareTo(Version v) {
            String[] versionFields = versionNumber.split("\\.");
            String[] otherVersionFields = v.versionNumber.split("\\.");
            if (versionFields.length < otherVersionFields.length) {
                String[] tmp = new String[otherVersionFields.length];
                int i;
                for (i = 0; i < versionFields.length; i++) {
                    tmp[i] = versionFields[i];
                }
                for (; i < tmp.length; i++) {
                    tmp[i] = "0";
                }
                versionFields = tmp;
            } else if (otherVersionFields.length < versionFields.length) {
                String[] tmp = new String[versionFields.length];
                int i;
                for (i = 0; i < otherVersionFields.length; i++) {
                    tmp[i] = otherVersionFields[i];
                }
                for (; i < tmp.length; i++) {
                    tmp[i] = "0";
                }
                otherVersionFields = tmp;
            }
            // Fields that are equal as text are skipped; the first differing pair compares as
            // integers when both parse, so 10 is above 9, and otherwise as strings, so beta is
            // above alpha.
            for (int i = 0; i < versionFields.length; i++) {
                if (!versionFields[i].equals(otherVersionFields[i])) {
                    try {
                        int ver = Integer.parseInt(versionFields[i]);
                        int otherVer = Integer.parseInt(otherVersionFields[i]);
                        return ver > otherVer ? 1 : -1;
                    } catch (NumberFormatException ex) {
                        return versionFields[i].compareTo(otherVersionFields[i]) > 0 ? 1 : -1;
                    }
                }
            }
            return 0;
        }

        private void download(XPath xpath, Node node)
                throws ExtensionManagerException {
            try {
                // The version element is expected to have a download child; unlike updateinfo, no
                // default is applied.
                XPathExpression expr = xpath.compile("./download");
                Object result = expr.evaluate(node, XPathConstants.NODE);
                downloadUrl = ((Node) result).getTextContent();
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        private void extFromVersion(XPath xpath, Node node)
                throws ExtensionManagerException {
            try {
                XPathExpression expr = xpath.compile("./fromVersion");
                XPathExpression attr = xpath.compile("./fromVersion/@open");
                Object result = expr.evaluate(node, XPathConstants.NODE);
                node.getAttributes().getNamedItem("version").getTextContent();
                extFromVersion = ((Node) result).getTextContent();
                // A missing open attribute evaluates to the empty string, which parses as false
                // and keeps the lower bound inclusive.
                result = attr.evaluate(node, XPathConstants.STRING);
                try {
                    openFrom = Boolean.parseBoolean((String) result);
                } catch (Exception ex) {
                    openFrom = false;
                }

            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        private void extToVersion(XPath xpath, Node node)
                throws ExtensionManagerException {
            try {
                XPathExpression expr = xpath.compile("./toVersion");
                XPathExpression attr = xpath.compile("./toVersion/@open");
                Object result = expr.evaluate(node, XPathConstants.NODE);
                extToVersion = ((Node) result).getTextContent();
                // As with fromVersion, a missing open attribute keeps the upper bound inclusive.
                result = attr.evaluate(node, XPathConstants.STRING);
                try {
                    openTo = Boolean.parseBoolean((String) result);
                } catch (Exception ex) {
                    openTo = false;
                }
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        /**
         * Both bounds are parsed with OSGi Version syntax and the framework version is checked
         * against each end. Example: the range (1.0,2.0] rejects exactly 1.0 and accepts 2.0,
         * while without open attributes both ends are inclusive.
         */
        private boolean isCompatibleWith(org.osgi.framework.Version version) {
            boolean aboveFromVersion,
                    belowToVersion;

            try {
                org.osgi.framework.Version from = org.osgi.framework.Version.parseVersion(extFromVersion);
                org.osgi.framework.Version to = org.osgi.framework.Version.parseVersion(extToVersion);
                if (openFrom) {
                    aboveFromVersion = version.compareTo(from) > 0;
                } else {
                    aboveFromVersion = version.compareTo(from) >= 0;
                }

                if (openTo) {
                    belowToVersion = version.compareTo(to) < 0;
                } else {
                    belowToVersion = version.compareTo(to) <= 0;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
            return aboveFromVersion && belowToVersion;
        }

        private void version(XPath xpath, Node node)
                throws ExtensionManagerException {
            // The version number comes from the version attribute of the element itself, not from
            // a child element.
            versionNumber = node.getAttributes().getNamedItem("version").getTextContent();
        }

        private void updateDesc(XPath xpath, Node node)
                throws ExtensionManagerException {
            try {
                // A missing updateinfo element leaves null for getUpdateInfo.
                XPathExpression expr = xpath.compile("./updateinfo");
                Object result = expr.evaluate(node, XPathConstants.NODE);
                if (result != null) {
                    updateInfo = ((Node) result).getTextContent();
                } else {
                    updateInfo = null;
                }
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        public List<String> resources() {
            // Returns a fresh copy on each call so callers cannot change the stored list.
            return new ArrayList<>(resources);
        }
    }
}
