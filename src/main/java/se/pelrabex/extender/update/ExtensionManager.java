/*
 * Keeps a cached list of the extensions offered by a remote or local update location, fetched as
 * XML and parsed into Extension objects. Installed OSGi bundles are matched against that list to
 * find newer or framework-compatible versions. License rules are checked through the Activation
 * and AuthorizedPlugins services, and package and version rules through PackageAdmin. Extension
 * jars and their extra resource files are downloaded into the directory named by the system
 * property 2c8.ext, alongside a per-extension dependencies log. Backup, restore and uninstall work
 * on those files, and each step is reported to an InstallCallback.
 */
package se.pelrabex.extender.update;

import galvovan.language.Babel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.InstallCallback;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.activation.AuthorizedPlugins;

public class ExtensionManager
{
    /**
     * Resolved once when the class loads; keys looked up in it give the localized texts of the
     * displayable exceptions.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private String updateLocation;

    /**
     * Cached result of the last successful fetch; null until getExt first succeeds. findPos
     * returns indexes into this list, so callers read it with extensions.get(pos) right after
     * findPos.
     */
    private List<Extension> extensions;

    /**
     * Built by getUpdateInfo to pair the extension the caller asked about with the newer version
     * known to the update location.
     */
    public static class UpdateInfo
    {
        private final Extension extension;

        private final Extension.Version version;

        private final Optional<String> releaseNotesUrl;

        /**
         * Passing null makes releaseNotesUrl an empty Optional rather than a null reference.
         */
        UpdateInfo(Extension extension, Extension.Version version)
        {
            this(extension, version, null);
        }

        UpdateInfo(Extension extension, Extension.Version version, String
            releaseNotesUrl)
        {
            this.extension = extension;
            this.version = version;
            this.releaseNotesUrl = Optional.ofNullable(releaseNotesUrl);
        }

        public Extension getExtension()
        {
            return extension;
        }

        public Extension.Version getVersion()
        {
            return version;
        }

        public Optional<String> getReleaseNotesUrl()
        {
            return releaseNotesUrl;
        }
    }

    /**
     * While true, isCacheValid reports false, so getExt refetches even when a list is cached; only
     * recache sets it.
     */
    private boolean recache = false;

    // the pattern for the version range, groups consists of:
    // 1: the start bracket
    // 2: start version
    // 4: optional end version
    // 5: the end bracket
    private static final Pattern regexp =
        Pattern.compile("([\\[|\\(]{0,1})([\\d\\.]+)(,{0,1}" +
            "\\s{0,1}([\\d\\.]+)){0,1}([\\]|\\)]{0,1})");

    /**
     * Creates a new ExtensionManager.
     * @param updateLocation the URL of the update-location. Must have either
     * file:// or http:// as prefix.
     */
    public ExtensionManager(String updateLocation)
    {
        // Nothing is fetched here; the first call that needs the extension list downloads it
        // through getExt.
        this.updateLocation = updateLocation;
    }


    /**
     * Gets a representation of the extensions that is available in the external
     * update location.
     * @return a representation of all the known extensions
     */
    public List<Extension> getKnownExtensions() throws ExtensionManagerException
    {
        // Returns the cached list object itself, so a change made by the caller also changes what
        // findPos and the other lookups see.
        return getExt();
    }

    /**
     * Gets a representation of all the known compatible extensions available
     * externally.
     * There will only be ONE version/extension so check the version with caution.
     * @return a list containing all the compatible extensions
     * @throws ExtensionManagerException
     */
    public List<Extension> getKnownCompatible() throws ExtensionManagerException
    {
        List<Extension> all = getExt();
        List<Extension> compatible = new LinkedList<>();
        for (Extension e : all)
        {
            // makeCompatible is applied to every entry and the result replaces it; the original
            // cached entry is not added.
            Extension comp = e.makeCompatible();
            // An entry is kept only if it still has at least one version, and then only if it may
            // be shown without a license or the license check passes.
            if (comp.getVersions().size()>0 && (comp.isShowWithoutLicense() || canInstall(comp)))
                compatible.add(comp);
        }
        return compatible;
    }

    /**
     * Order is backup, uninstall, install; the backup lets the old jar be put back if the new one
     * cannot be fetched or placed.
     */
    public void updateExtension(Bundle b, final Extension ext,
        InstallCallback callback) throws ExtensionManagerException
    {
        File bundleFile = getBundleFile(b);
        File backup;
        try
        {
            // The temp file takes the bundle's file name as its prefix and the default temp
            // suffix, in the platform temp directory.
            backup = File.createTempFile(bundleFile.getName(), null);
            copy(bundleFile, backup);
            // Marked for deletion only when the JVM exits, so it stays available to restore below
            // during this run.
            backup.deleteOnExit();
        } catch (IOException ex)
        {
            // The false flag marks this message as not meant for the end user.
            throw new ExtensionManagerException(
                "Could not back up the extension before updating.", ex, false);
        }
        fireExtensionBackuped(ext, getBundleFile(b),
            callback);
// The old bundle is restored from the backup if the download or copy of
// the new version fails.
        uninstall(b, callback);
        try
        {
            // Only an ExtensionManagerException triggers the restore; a restore failure surfaces
            // as a RuntimeException and replaces this exception.
            installExtension(ext, callback);
        } catch (ExtensionManagerException ex)
        {
            restore(backup, bundleFile.getParentFile(), bundleFile.getName());
            throw ex;
        }

        // installExtension has already reported installation with the extension directory; these
        // two events report the old bundle's file path, taken again from the unchanged bundle
        // location.
        fireExtensionDownloaded(ext, getBundleFile(b), callback);
        fireExtensionInstalled(ext, getBundleFile(b), callback);
    }

    /**
     * Checks if this extension can be installed on this register. If there is a
     * license requirement it is checked againt the AuthorizedPlugins service.
     * @param ext the extension to check.
     * @return if the extension can be installed.
     */
    public boolean canInstall(Extension ext)
    {
        // Extensions without a license requirement are always installable.
        if (ext.isLicenseRequired())
        {
            Activation activation = ExtensionFramework.getService(
                Activation.class);
            AuthorizedPlugins auth = ExtensionFramework.getService(
                AuthorizedPlugins.class);

            // A missing service counts as not licensed rather than as an error.
            if (auth == null || activation == null)
                return false;

            // Both conditions must hold: the authorized key must equal this installation's
            // activation key, and the extension id must be in the authorized list.
            return auth.getLicenseKey().equals(activation.getLicenseKey()) &&
                auth.getAuthorizedPlugins().contains(ext.getId());
        }

        return true;
    }

    /**
     * Checks if the file is a valid installable extension. This is checked
     * against the package admin service.
     * @param file the file to check
     * @return if the file can be installed
     */
    private boolean validate(File file) throws ExtensionManagerException
    {
        try
        {
            // Reads the Import-Package header of the jar's main manifest attributes; each imported
            // package must be exported by the framework in a version inside the requested range.
            JarFile jar = new JarFile(file);
            Manifest manifest = jar.getManifest();
            Attributes attr = manifest.getMainAttributes();
            String importString = attr.getValue("Import-Package");

            // The tracker is closed on each return path that follows; if no PackageAdmin is
            // registered the jar is accepted without any import checks.
            ServiceTracker st = ExtensionFramework.createServiceTracker(
                PackageAdmin.class.getName());
            st.open();

            if (st.getServiceReference() != null)
            {
                PackageAdmin padmin = (PackageAdmin) st.getService();

                // the pattern basically finds that two versions segments can
                // exist [ ]  ( ) between ","
                Pattern p = Pattern.compile(
                "([a-zA-Z0-9.]*);(\\w|=|\\s)*\"\\s{0,1}[\\[\\(]([0-9.,\\s])*[\\)\\]]"+
                "\\s{0,1}\"|([a-zA-Z0-9.\\s]*);(\\w|=|\\s)*(\"([0-9].)*)|[^,]+");
                // The alternatives keep a quoted range with its inner comma in one entry. Example:
                // a.b;version="[1.0,2.0)",c.d gives the entries a.b;version="[1.0,2.0)" and c.d,
                // because the plain [^,]+ alternative only takes over when no quoted version
                // follows.
                Matcher m = p.matcher(importString);

                List<String> imports = new ArrayList<String>();
                while (m.find())
                    imports.add(m.group());

                for (String s : imports)
                {
                    // Example: a.b;version="[1.0,2.0)" splits into a.b and version="[1.0,2.0)"; a
                    // bare c.d gives one part and skips the version check.
                    String[] versionSplit = s.split(";");
                    ExportedPackage exportPackage = padmin.getExportedPackage(
                        versionSplit[0]);
                    // The exported package is not there and we don't want to
                    // install something not compatible.
                    if (exportPackage == null)
                    {
                        st.close();
                        return false;
                    }

                    // just supposing that the manifest is right and it includes
                    // one pair of [ or ( and ] or ). The version part of the
                    // manifest can have for example these two forms:
                    // 4.3,5.5
                    // 1.5
                    if (versionSplit.length == 2)
                    {
                        Version exportedVersion = exportPackage.getVersion();
                        if (!isSupportedVersion(versionSplit[1], exportedVersion))
                        {
                            st.close();
                            return false;
                        }
                    }
                }
            }
            st.close();
        } catch (MalformedURLException ex)
        {
            throw new ExtensionManagerException(langBundle.getString("[Could_not_find_the_requested_update." +
                "Update_server_responded_with_bad_URL.]"), null, true);
        } catch (IOException ex)
        {
            throw new ExtensionManagerException(langBundle.getString("The_update_server_provided_a_malformed_extension."),
                null, true);
        }
        return true;
    }

    /**
     * Downloads the extension to the system. If the the download folder
     * is not world writable this method will throw
     * an ExtensionManagerException.
     * If the download is a success, the installed file can be found in the
     * directory as set with the  system property 2c8.ext.
     * @param ext the extension to download
     */
    public void installExtension(Extension ext, InstallCallback callback) throws
        ExtensionManagerException
    {
        try
        {
            // The download URL comes from the extension's selected version, so that version
            // decides which jar is installed.
            URL url = new URL(ext.getVersion().getDownloadUrl());
            // Slashes would create subdirectories, so they are replaced; a name tools/report is
            // installed as tools-report.jar.
            String name = ext.getName().replace("/", "-");

            File install = new File(System.getProperty("2c8.ext") +
                "/" + name + ".jar");
            // Creates the extension directory and any missing parents before anything is written
            // into it.
            install.getParentFile().mkdirs();

            // Maps each temporary resource download to its final place in the extension directory;
            // moving is deferred until the main jar has downloaded successfully.
            Map<File, File> move = new HashMap<File, File>();

            if (ext.hasResources())
            {
                StringBuilder resourceContents = new StringBuilder();

                for (String resource : ext.getResources())
                {
                    URL resourceURL = new URL(resource);
                    String resourceFileName = pathFileName(resourceURL.getPath());
                    // The log lists file names only, each followed by a semicolon, e.g.
                    // a.dll;b.txt; which readResourceFile later resolves against the extension
                    // directory.
                    resourceContents.append(resourceFileName).append(";");

                    File tmpResourceFile = File.createTempFile(resourceFileName, null);
                    move.put(tmpResourceFile,
                        new File(System.getProperty("2c8.ext") + "/" + resourceFileName));
                    // A null extension suppresses progress and downloaded events, so the callback
                    // only hears about the main jar.
                    download(null, tmpResourceFile, resourceURL, callback);
                }

                // The log is written before the jar is fetched, so it exists even when the jar
                // download fails afterwards.
                createResourceLog(ext, resourceContents.toString());
            }

            // The suffix has no dot, so the temp name ends in jar directly after the generated
            // part.
            File tmp = File.createTempFile(name, "jar");

            download(ext, tmp, url, callback);

            for (Map.Entry<File, File> entry : move.entrySet())
            {
                move(entry.getKey(), entry.getValue());
            }

            // The jar is moved last, after all resources are in place.
            move(tmp, install);

            fireExtensionInstalled(ext, install.getParentFile(),
                callback);
        } catch (MalformedURLException ex)
        {
            throw new ExtensionManagerException(langBundle.getString("[The_extension_could_not_be_downloaded_" +
                "since_its_location_cannot_be_determined.]"), ex, true);
        } catch (IOException ex)
        {
            throw new ExtensionManagerException(langBundle.getString("[Could_not_copy_the_downloaded_extension_" +
                "to_the_extension_directory.]"), ex, true);
        }
    }

    /**
     * Only files are removed; the Bundle object is read for its location, version and headers but
     * is not stopped or uninstalled here.
     */
    public void uninstall(Bundle b, InstallCallback callback)
    {
        File bundleFile = getBundleFile(b);
        // The boolean result of delete is ignored, so a file that cannot be removed does not stop
        // the rest of the cleanup.
        bundleFile.delete();

        File resourceLog = getResourceLog(b);
        // Without a dependencies log matching the bundle's name and version there are no resource
        // files to remove.
        if (resourceLog != null)
        {
            List<File> resourceFiles = readResourceFile(resourceLog);
            for (File rem : resourceFiles)
                rem.delete();
            try {
                // Files.delete throws on failure, unlike File.delete; here the failure is only
                // logged as a warning.
                Files.delete(resourceLog.toPath());
            } catch (IOException ex) {
                Logger.getLogger(ExtensionManager.class.getName()).log(Level.
                    WARNING, null, ex);
            }
        }

        // The event carries an Extension rebuilt from the bundle headers, which are still readable
        // after the file is deleted.
        fireExtensionUninstalled(createExtensionFromBundle(b), callback);
    }

    public boolean needsUpdate(Bundle b)
    {
        ServiceTracker st = ExtensionFramework.createServiceTracker(
            PackageAdmin.class.getName());
        st.open();

        if (st.getServiceReference() != null)
        {
            PackageAdmin padmin = (PackageAdmin) st.getService();

            // resolveBundles returns true when all given bundles resolve, so an update is needed
            // exactly when this bundle cannot be resolved; without PackageAdmin the answer is
            // false.
            return !padmin.resolveBundles(new Bundle[] {b});
        }

        return false;
    }
    /**
     * Keeps only the newer versions whose declared framework range contains the version at which
     * the framework exports se.pelrabex.extensions.
     */
    public List<Extension.Version> getUpdatable(Extension ext) throws ExtensionManagerException
    {
        List<Extension.Version> list = getAllUpdates(ext);
        List<Extension.Version> updatable = new LinkedList<Extension.Version>();
        
        for (Extension.Version version :list)
        {
            String compatibleWith = version.getCompatibleFrameworkVersion();
            
            ServiceTracker st = ExtensionFramework.createServiceTracker(
                PackageAdmin.class.getName());
            // A tracker is created and opened for every candidate version; if no PackageAdmin is
            // registered, nothing is added and the list stays empty.
            st.open();

            if (st.getServiceReference() != null)
            {
                PackageAdmin padmin = (PackageAdmin) st.getService();
                ExportedPackage exportPackage = padmin.getExportedPackage(
                    "se.pelrabex.extensions");
                // isSupportedVersion reads the text between double quotes, so the range is wrapped
                // like a manifest attribute; [2.0,3.0) becomes version="[2.0,3.0)".
                String manifestVersion = "version=\"" + compatibleWith + "\"";
                if (isSupportedVersion(manifestVersion, exportPackage.getVersion()))
                    updatable.add(version);
            }
        }
        
        return updatable;
    }
    
    public Extension findCompatible(Bundle b) throws ExtensionManagerException
    {
        Extension ext =createExtensionFromBundle(b); 
        // Lookup matches by equality or by name, so a bundle whose Bundle-Name equals a known
        // entry's name is found even with another id.
        int pos = findPos(ext);

        if (pos == -1)
            return null;

        Extension e = extensions.get(pos);
        Extension.Version knownVersion = e.getVersion();
        Extension.Version askedVersion = ext.getVersion();
        
        int comp = askedVersion.compareTo(knownVersion);
        // Only an installed version strictly lower than the known one yields a result; equal or
        // newer installs return null, as does a compatible form without versions.
        if( comp<0 ) {
            Extension possibleResult = e.makeCompatible();
            if(possibleResult.getVersions().isEmpty() )
                return null;
            return possibleResult;
        }
        return null;
    }

    public List<Extension.Version> getAllUpdates(Extension ext) throws ExtensionManagerException
    {
        Optional<UpdateInfo> updateInfo = getUpdateInfo(ext);
        // Returns nothing when the known version is not newer than the installed one, even if
        // other known versions would be.
        if (!updateInfo.isPresent())
        {
            return Collections.emptyList();
        }

        int pos = findPos(ext);

        if (pos == -1)
            return Collections.emptyList();

        Extension e = extensions.get(pos);
        Extension.Version lookingForHigher = ext.getVersion();

        List<Extension.Version> higherVersions = new LinkedList<>();
        for (Extension.Version v : e.getVersions())
        {
            // Strictly higher only; a version equal to the installed one is excluded. The list
            // keeps the order of e.getVersions().
            if (lookingForHigher.compareTo(v)<0)
                higherVersions.add(v);
        }

        return higherVersions;
    }

    public Extension.Version getLatestUpdate(Extension ext) throws
        ExtensionManagerException
    {
        int pos = findPos(ext);
        if (pos == -1)
            return null;

        List<Extension.Version> possible = getAllUpdates(ext);
        if (possible.isEmpty())
            return null;
        // getAllUpdates returns a fresh list here, so sorting it in place changes no cached data;
        // after the ascending sort the last element is the highest version.
        Collections.sort(possible);

        return possible.get(possible.size()-1);
    }

    public Optional<UpdateInfo> getUpdateInfo(Extension ext) throws
        ExtensionManagerException
    {
        int pos = findPos(ext);
        if (pos == -1)
        {
            return Optional.empty();
        }

        Extension e = extensions.get(pos);
        Extension.Version knownVersion = e.getVersion();
        Extension.Version askedVersion = ext.getVersion();

        // A negative result means the installed version is older than the one the update location
        // reports, which is the only case that yields an UpdateInfo.
        int comp = askedVersion.compareTo(knownVersion);
        if (comp < 0)
        {
            return Optional.of(new UpdateInfo(ext, knownVersion,
                e.getReleaseNotesURL()));
        }

        return Optional.empty();
    }

    public Extension createExtensionFromBundle(Bundle b)
    {

        // Header values are cast to String; a missing header gives null for that field.
        Dictionary d = b.getHeaders();
        String id = (String) d.get("Bundle-SymbolicName");
        String name = (String) d.get("Bundle-Name");
        String version = (String) d.get("Bundle-Version");

        String invisibleStr = (String) d.get("Invisible");
        boolean visible = true;
        // Only a value equal to true, ignoring case, hides the extension; a missing or other value
        // keeps it visible.
        if (invisibleStr != null)
        {
            if (invisibleStr.equalsIgnoreCase("true"))
                visible = false;
        }

        // Bundle headers carry no license data, so an extension built here is never marked as
        // needing a license.
        boolean licenseRequired = false;
        boolean showWithoutLicense = true;

        return new Extension(id, name, licenseRequired, showWithoutLicense,
            version, visible);
    }

    public Extension createExtensionFromService(ServiceReference sr)
    {
        return createExtensionFromBundle(sr.getBundle());
    }

    public boolean isCacheValid()
    {
        // The cache is missing before the first successful fetch and is treated as stale while a
        // recache is in progress.
        if (extensions == null || recache)
            return false;
        return true;
    }

    public void recache() throws ExtensionManagerException
    {
        // If getExt throws, the flag stays set, so each later lookup refetches until a recache
        // call completes.
        recache = true;
        getExt();
        recache = false;
    }

    /**
     * Tries to find the position of the extension in the cached list of
     * all known extensions, matching either the extension itself or its name.
     * @param ext the extension to look for
     * @return the position in the list, or -1 if it is not known
     */
    private int findPos(Extension ext) throws ExtensionManagerException
    {
        List<Extension> tmp = getExt();

        for (int i = 0; i < tmp.size(); i++)
        {
            Extension e = tmp.get(i);
            // The first entry that is equal or has the same name wins, so with duplicate names the
            // earlier entry is returned.
            if (e.equals(ext))
                return i;

            if (e.getName().equals(ext.getName()))
                return i;
        }

        return -1;
    }

    /**
     * Checks if the exportedPackage being imported has the correct format.
     * i.e. [1.0 5.0] ..
     * @param manifestVersion the string representing the version range requested
     *  by external module.
     * @param importedVersion this is what the jar actually has
     * @return if it is the correct version
     */
    private boolean isSupportedVersion(String manifestVersion, Version importedVersion)
        throws ExtensionManagerException
    {
        // Only the text between the first and last double quote is used; with no quote indexOf
        // gives -1, begin becomes 0, and the check below throws.
        int begin = manifestVersion.indexOf("\"") + 1;
        int end = manifestVersion.lastIndexOf("\"");

        if (begin == 0 || end < begin)
            throw new ExtensionManagerException("[[Malformed manifest." +
                " Could not find pair of \". " + manifestVersion, null,
                false);

        String tryMatch = manifestVersion.substring(begin, end);
        // Example: [1.0,2.0) gives group 1 as [, group 2 as 1.0, group 4 as 2.0 and group 5 as ).
        // A single 1.5 leaves groups 1 and 5 empty and group 4 null.
        Matcher m = regexp.matcher(tryMatch);

        if (!m.matches())
            throw new ExtensionManagerException("Malformed manifest." +
                " Could not find any version information. " +
                manifestVersion, null, false);

        // An absent bracket is an empty group, not null, so it counts as closed.
        boolean openStart = m.group(1).equals("(");
        String first = m.group(2);
        String second = m.group(4);
        boolean openEnd = m.group(5).equals(")");

        try
        {
            Version from = Version.parseVersion(first);
            Version to = second == null ? null : Version.parseVersion(second);

            // Example: range [1.0,2.0) with version 1.5: openStart is false and openEnd true, 1.5
            // is not below 1.0 and is below 2.0, so it is supported.
            if (second != null)
            {
                // both ends open or only start.
                if (openStart && openEnd)
                    return importedVersion.compareTo(from) <= 0 ?
                        false : importedVersion.compareTo(to) < 0;
                else if (openStart)
                    return importedVersion.compareTo(from) <= 0 ?
                        false : importedVersion.compareTo(to) <= 0;
                else if (openEnd)
                    return importedVersion.compareTo(from) < 0 ?
                        false : importedVersion.compareTo(to) < 0;
                else
                    return importedVersion.compareTo(from) < 0 ?
                        false : importedVersion.compareTo(to) <= 0;
            }
            else
            {
                // A single version is a lower bound only; any equal or higher version passes and
                // the brackets are not consulted.
                return importedVersion.compareTo(from) >= 0;
            }

        } catch (NumberFormatException ex)
        {
            throw new ExtensionManagerException(String.format("Malformed manifest." +
                " Tried to parse: %s, %s. " + manifestVersion, first, second), ex,
                false);
        }
    }

    /**
     * Parses the extensions xml downloaded from the update location.
     * @param xml the xml known extensions
     * @return the parsed extensions
     */
    private List<Extension> parse(Document xml) throws
        ExtensionManagerException
    {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        try
        {
            // Every extension element anywhere in the document becomes one Extension, in document
            // order.
            XPathExpression expr = xpath.compile("//extension");
            Object result = expr.evaluate(xml, XPathConstants.NODESET);
            NodeList extensionNodes = (NodeList) result;

            List<Extension> ret = new LinkedList<Extension>();

            for (int i = 0; i < extensionNodes.getLength(); i++)
            {
                ret.add(new Extension(extensionNodes.item(i)));
            }
            return ret;
        } catch (XPathExpressionException ex)
        {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    private List<Extension> getExt() throws ExtensionManagerException
    {
        if (!isCacheValid())
        {
            try
            {
                // updateLocation must be a URL that URLConnection can open, such as a file or http
                // URL.
                URL xmlUrl = new URL(updateLocation);

                URLConnection conn = xmlUrl.openConnection();
                InputStream is = conn.getInputStream();
                DocumentBuilderFactory builderFactory =
                    DocumentBuilderFactory.newInstance();
                // no external entities from the downloaded update information
                builderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document xml = builder.parse(is);
                // Assigning here replaces the cache only after a full successful parse; on any
                // exception the previous list stays.
                return extensions = parse(xml);

            } catch (MalformedURLException ex)
            {
                throw new ExtensionManagerException(langBundle.getString(
                    "[Could_not_connect_to_the_update_server_" +
                    "because_the_update_URL_is_malformed.]"), ex, true);
            } catch (IOException ex)
            {
                throw new ExtensionManagerException(langBundle.getString(
                    "[Could_not_connect_to_the_update_server._The_reason_is_unknown.]"),
                    ex, true);
            } catch (SAXException ex)
            {
                throw new ExtensionManagerException(langBundle.getString(
                    "[The_update_information_is_corrupt._Please_try_again_later.]"),
                    ex, true);
            } catch (ParserConfigurationException ex)
            {
                throw new ExtensionManagerException(
                    "Could not find a suitable parser.", ex, false);
            }
        }
        else
        {
            return extensions;
        }
    }

    private void download(Extension e, File downloadTo, URL downloadFrom,
        InstallCallback callback) throws ExtensionManagerException
    {
        try
        {
            URLConnection conn;
            InputStream is;
            try
            {
                // Failures while connecting are reported with their own message and, not being
                // IOExceptions, bypass the catch below that deletes the target file.
                conn = downloadFrom.openConnection();
                is = conn.getInputStream();
            } catch (IOException ex)
            {
                throw new ExtensionManagerException(
                    langBundle.getString("[Could_not_find_requested_extension." +
                    "Bad_respons_from_update_server.]"), ex, true);
            }

            FileOutputStream fos = new FileOutputStream(downloadTo);
            byte[] buf = new byte[1024];
            int len;
            int counter = 0;
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on to the callback unchanged.
            long totBytes = conn.getContentLength();
            long readBytes = 0;
            // A read of -1 marks the end of the stream; a read of 0 would also end the loop.
            while ((len = is.read(buf)) > 0)
            {
                readBytes += len;
                // We don't want to update more than 10% of the time, it
                // makes the GUI way slower, since it has to redraw the stuff
                if (counter % 10 == 0 && e != null )
                    fireExtensionDownloading(e, readBytes, totBytes,
                        callback);
                fos.write(buf, 0, len);
                ++counter;
            }
            fos.close();

            if (e != null)
                fireExtensionDownloaded(e, downloadTo, callback);
        } catch (IOException ex)
        {
            // A failed or partial download removes the target file so no truncated jar is left
            // behind.
            if (downloadTo != null)
                downloadTo.delete();

            throw new ExtensionManagerException(langBundle.getString(
                "[Download_aborted._Please_check_connection_settings_" +
                "and_try_again.]"), ex, true);
        }

    }

    /**
     * Moves a file. If renaming fails it waits a while and tries again. If it
     * still fails, the file is copied instead and the source is deleted on exit.
     * @param src source file
     * @param dst destination file
     * @throws IOException
     */
    private void move(File src, File dst) throws IOException
    {
        // The first rename failure triggers one retry after a one second pause before falling back
        // to copying.
        if (!src.renameTo(dst))
        {
            try
            {
                Thread.sleep(1000);
            } catch (Exception e) {}

            if (!src.renameTo(dst))
            {
                copy(src, dst);
                // After copying, the source is only removed when the JVM exits.
                src.deleteOnExit();
            }
        }
    }

    private void copy(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Copies in 50 KB chunks and overwrites an existing destination.
        byte[] buf = new byte[50*1024];
        int len;
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Copies the backup into the given directory under its original name.
     */
    private void restore(File backup, File backupDir, String originalName)
    {
        // mkdir creates only the last directory level; its result is not checked.
        backupDir.mkdir();
        File restored = new File(backupDir, originalName);

        try
        {
            copy(backup, restored);
        } catch (IOException ex)
        {
            // Thrown unchecked, so it bypasses the ExtensionManagerException handling of the
            // caller.
            throw new RuntimeException(langBundle.getString(
            "[Not_able_to_restore_backup._Please_send_a_report_so_we_can_help_you_" +
            "as_soon_as_possible.]"), ex);
        }
    }

    // Convenience methods since there might be several callbacks and this way
    // they don't have to be treated as special cases.
    protected void fireExtensionUpdated(Extension ex, File pathToBundle,
        InstallCallback callback )
    {
        // Each fire method only forwards to the given callback; a null callback fails with a
        // NullPointerException.
        callback.extensionUpdated(ex, pathToBundle);
    }

    protected void fireExtensionDownloading(Extension ex, long bytesRead,
        long totalBytes, InstallCallback callback)
    {
        callback.extensionDownloading(ex, bytesRead, totalBytes);
    }

    protected void fireExtensionDownloaded(Extension ex, File pathToBundle,
        InstallCallback callback)
    {
        callback.extensionDownloaded(ex, pathToBundle);
    }

    protected void fireExtensionInstalled(Extension ex, File pathToBundle,
        InstallCallback callback)
    {
        callback.extensionInstalled(ex, pathToBundle);
    }

    protected void fireExtensionBackuped(Extension ex, File pathToBundle,
        InstallCallback callback )
    {
        callback.extensionBackuped(ex, pathToBundle);
    }

    protected void fireExtensionUninstalled(Extension ex, InstallCallback callback)
    {
        callback.extensionUninstalled(ex);
    }

    private void createResourceLog(Extension ext, String contents) throws IOException
    {
        // Version parts are padded so the name matches getResourceLog, which uses the OSGi Version
        // form major.minor.micro.
        List<String> versionParts = new ArrayList<>(
            Arrays.asList(ext.getVersion().getVersionNumber().split("\\.")));
        
        // Example: id com.x with version 1.2 becomes 1.2.0, giving the log name
        // com.x-1.2.0.dependencies. Versions already having three or more parts are kept as they
        // are.
        while (versionParts.size() < 3) {
            versionParts.add("0");
        }

        StringBuilder sb = new StringBuilder(ext.getId()).append("-");
        
        for (String versionPart : versionParts) {
            sb.append(versionPart).append(".");
        }
        
        sb.append("dependencies");
        
        FileWriter fw = new FileWriter(System.getProperty("2c8.ext") + "/" + sb.toString());
        fw.write(contents);
        fw.close();
    }

    private String pathFileName(String path)
    {
        // Without a slash lastIndexOf returns -1 and the whole path is returned; /files/lib/a.dll
        // gives a.dll.
        int start = path.lastIndexOf("/");

        return path.substring(start + 1);
    }
    
    private File getBundleFile(Bundle b)
    {
        File bundleFile;
        
        try
        {
            // The bundle location must be an absolute hierarchical file URI; File(URI) throws
            // IllegalArgumentException for other forms.
            bundleFile = new File(new URI(b.getLocation()));
        } catch (URISyntaxException ex)
        {
            throw new RuntimeException("Error in bundle's #getLocation");
        }
        
        return bundleFile;
    }

    private File getResourceLog(Bundle b)
    {
        File dir = new File(System.getProperty("2c8.ext"));
        Version version = b.getVersion();
        String name = b.getSymbolicName();

        // Version.toString gives major.minor.micro plus a qualifier when present, e.g.
        // com.x-1.2.0.dependencies.
        String resourceLogPath = name + "-" + version.toString() + ".dependencies";

        File resourceLog = new File(dir, resourceLogPath);

        // Returns null rather than a File for an extension that was installed without resources.
        if (resourceLog.exists())
            return resourceLog;

        return null;
    }

    private List<File> readResourceFile(File resourceLog)
    {
        try {
            List<File> resourceFiles = new ArrayList<File>();
            File dir = resourceLog.getParentFile();

            Scanner scanner = new Scanner(resourceLog);

            // The \A delimiter makes next return the whole file at once.
            String resources = scanner.useDelimiter("\\A").next();
            for (String s : resources.split(";"))
            {
                // Empty pieces between consecutive semicolons are skipped; each name is resolved
                // against the log's own directory.
                if (!s.isEmpty())
                {
                    File file = new File(dir, s);
                    resourceFiles.add(file);
                }
            }

            scanner.close();

            return resourceFiles;
        } catch (FileNotFoundException ex) {
            // A log that disappeared after the existence check yields no files, so uninstall just
            // skips resource deletion.
            return new ArrayList<File>();
        }
    }
}
