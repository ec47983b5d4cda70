/*
 * Runs a publish from the command line. A profile is chosen either by importing a profile file or
 * by matching a title among the located profiles. The first of three component-named publish
 * services that accepts the profile is kept with it. export then hands that profile, the caller's
 * parameters and a console progress reporter to the chosen service, which writes to an upload
 * target such as the nested directory-based one. setProfileFile or setProfileName must succeed
 * first, because export checks that both the profile and service fields are set.
 */
package galvovan.cli;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * A class to perform an export using a PublishService from the command line.
 */
public class CustomExportCLI {
    private MTStore store = ExtensionFramework.getStore();
    /**
     * Set together by setProfileFile or setProfileName; export refuses to run while either this or
     * profile is null.
     */
    private PublishService service;
    private PublishProfile profile;
    /**
     * Kept by reference and copied into the publish properties on each export, so changes the
     * caller makes to the map before exporting are seen.
     */
    private final Map<String, String> parameters;

    /**
     * Creates a new CustomExportCLI
     */
    public CustomExportCLI(Map<String, String> parameters) {
        this.parameters = parameters;
       // Opens an OSGi service tracker for publish services as soon as the instance is built.
       ServiceTracker st = ExtensionFramework.createServiceTracker(PublishService.class.getName());
        st.open();
    }

    /**
     * Loads and imports a profile (extracts from zip) and sets the service that
     * can publish it.
     * 
     * @param profileFile The profile file (zip) to import and set up the service
     *        with.
     * @throws Exception if something goes wrong during loading of the profile.
     */
    public void setProfileFile(File profileFile) throws Exception {
        // Fails fast on a missing file before any of the service lookups below, each of which can
        // wait for its timeout.
        if (!profileFile.exists()) {
            throw new IllegalArgumentException("file does not exist: " + profileFile);
        }
        // Each lookup yields null when its component does not appear in time, so a missing service
        // is simply skipped by the null checks below.
        PublishService html = (PublishService) waitForService(PublishService.class.getName(),
                "se.pelrabex.mt.publish.html.publish-service");
        PublishService html2 = (PublishService) waitForService(PublishService.class.getName(),
                "se.pelrabex.mt.publish.html.publish-html-v2");
        PublishService report = (PublishService) waitForService(PublishService.class.getName(),
                "se.pelrabex.mt.publish.html.report-publish-service");
        try {
            // Services are tried in a fixed order, and the first whose import check accepts the
            // file both imports the profile and becomes the publisher. A file that two services
            // accept therefore always goes to the earlier one.
            if (html != null && html.isImportCompatible(profileFile)) {
                service = html;
                profile = html.importProfile(profileFile);
                return;
            }
            if (html2 != null && html2.isImportCompatible(profileFile)) {
                service = html2;
                profile = html2.importProfile(profileFile);
                return;
            }
            if (report != null && report.isImportCompatible(profileFile)) {
                service = report;
                profile = report.importProfile(profileFile);
                return;
            }
        } catch (PublishProfileException ex) {
            throw new RuntimeException(ex);
        }
        throw new RuntimeException("Could not find a PublishService for the profile '" +
                    profileFile + "'");
    }

    /**
     * Returns the service registered under the given class and component name, or null when the
     * framework's wait, given a timeout of 60 * 1000, ends without one.
     */
    private Object waitForService(String className, String componentName) {
        return ExtensionFramework.waitForServices(className, componentName, null, 60 * 1000).orElse(null);
    }
    
    /**
     * Collects the services of the given type that are tracked after waiting up to 60 seconds for
     * one to appear; the tracker is closed in every case by the finally block.
     */
    private <T> List<T> waitForServices(Class<T> cls) {
        List<T> result = new ArrayList<>();
        ServiceTracker st = ExtensionFramework.createServiceTracker(cls.getName());
        st.open();
        try {
            st.waitForService(60000);
            for (Object s : st.getServices()) {
                result.add((T) s);
            }
        } catch (InterruptedException e) {
            return result;
        } finally {
            st.close();
        }
        return result;
    }

    /**
     * Sets the profile name, instead of loading it from a file.
     */
    public void setProfileName(String name) throws Exception {
        // Scans every profile of every locator, matching titles without regard to case, e.g.
        // "report" matches a profile titled "Report".
        for (PublishProfileLocatorService locator : waitForServices(PublishProfileLocatorService.class)) {
            for (PublishProfile prof : locator.findProfiles()) {
                if (prof.getTitle().compareToIgnoreCase(name) == 0) {
                    this.profile = prof;
                    // The three services are looked up afresh for each matching profile and
                    // checked in the same order as for imported files.
                    PublishService html = (PublishService) waitForService(PublishService.class.getName(),
                            "se.pelrabex.mt.publish.html.publish-service");
                    PublishService html2 = (PublishService) waitForService(PublishService.class.getName(),
                            "se.pelrabex.mt.publish.html.publish-html-v2");
                    PublishService report = (PublishService) waitForService(PublishService.class.getName(),
                            "se.pelrabex.mt.publish.html.report-publish-service");
                    try {
                        if (html != null && html.isCompatible(profile)) {
                            service = html;
                            return;
                        }
                        if (html2 != null && html2.isCompatible(profile)) {
                            service = html2;
                            return;
                        }
                        if (report != null && report.isCompatible(profile)) {
                            service = report;
                            return;
                        }
                    } catch (PublishProfileException ex) {
                        throw new RuntimeException(ex);
                    }
                    // When no service accepts the match, the profile is cleared and the scan goes
                    // on, so a later profile with the same title can still succeed. If none does,
                    // the loops end and the not-found error below is thrown.
                    Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, "Found a profile, but no service is compatible with it!");
                    profile = null;
                }
            }
        }
        throw new RuntimeException("Could not find profile with name: " + name);
    }

    /**
     * Perform the export.
     * 
     * @param outputDir the directory to receive the export, might not be empty
     * @throws MTAccessException when MT:s data can't be accessed.
     * @throws CustomPublishException
     * @throws IOException
     */
    public void export(UploadProfile outputDir) throws MTAccessException,
            CustomPublishException, IOException {
        // Both fields are set only by a successful setProfileFile or setProfileName.
        if (profile == null) throw new IllegalStateException("No profile selected, setProfile...() must be called first");
        if (service == null) throw new IllegalStateException("No service, setProfile...() must be called first");
        // The parameters are copied into a new Object-valued map, the type the publish call takes,
        // so the service gets a separate map rather than the caller's.
        Map<String, Object> props = new HashMap<>();
        props.putAll(parameters);
        // The anonymous callback prints progress to standard output and never asks the publish to
        // abort.
        service.publish(profile, outputDir, new ProgressCallback() {
            // Total step count, printed as the denominator of each step header.
            private int steps;
            // Next percentage threshold to print within the current step.
            private int nextPercent;

            public void startProgress(int steps) {
                this.steps = steps;
            }

            public void startStep(int step, String description, boolean indeterminate) {
                // Each step restarts the threshold at 10 and prints a 1-based number, e.g. step 0
                // of 3 prints "(1/3)".
                nextPercent = 10;
                System.out.format("%n%s (%d/%d) %s %n", description, step+1, steps, new Date().toString());
            }

            public void stepProgress(int percent) {
                // Prints at most one tick per call. A jump from 5 to 35 prints only "10% " and
                // moves the threshold to 20, so later calls at 35 print 20 and then 30.
                if (percent >= nextPercent) {
                    System.out.print(nextPercent + "% ");
                    nextPercent += 10;
                }
            }

            public void stepDescription(String description) {}

            public void finished() {}

            public boolean isUserAborting() {
                return false;
            }

            public void aborted() {
                System.out.println("User aborted");
            }

            public void exception(Exception ex) {
                System.out.println("Exception occurred: " + ex.getMessage());
            }

            public void log(String msg) {
                System.out.println("Log: " + msg);
            }

            public boolean isGUI() {
                return false;
            }

            public void logWarning(String msg) {
                System.out.println("WARNING: " + msg);
            }
            
        }, props);
    }
    
    /**
     * A upload profile that writes the output into a file for use from the CLI.
     * The profile is always writeable; previous publications matched by the
     * filter are removed before the files are copied over.
     */    
    public static class CliFileUpload implements UploadProfile {
        /**
         * Directory the publication is copied into and the location that getURL reports.
         */
        private File output;

        /**
         * Creates a new CliFileUpload
         * @param output the file to write the output to.
         */
        public CliFileUpload(File output) {
            this.output = output;
        }

        public long getID() {
            return 0;
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle() {
            return "CLI File Upload";
        }

        @Override
        public String getDescription() {
            return "CLI File Upload";
        }

        @Override
        public URL getURL() {
            // Turns the output path into a file URL; if that fails, the error is logged and null
            // is returned.
            try {
                return output.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        /**
         * Clears earlier matching output first and then copies the new tree over. Any failure
         * while clearing is only logged at INFO level, so the copy still runs.
         */
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) 
                throws UploadException, IOException {
            try {
                Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO, "Removing previous publications");
                removePreviousPublished(removeExistingFilter);
            } catch (Exception ex) {
                Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO, "Failed to remove previous publications", ex);
            }
            FileUtil.copyOverwriteDirectory(source, output);
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            return null;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        @Override
        public boolean isBrowsable() {
            return false;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            throw new UnsupportedOperationException("Not supported.");
        }
        
        /**
         * removes files using the removeExistingFilter function for matching.
         */
        private void removePreviousPublished(BiFunction<Path, String, Boolean> removeExistingFilter) throws IOException {
            // Lists only the direct entries of the output directory and gives the filter both the
            // full path and the bare file name. All matches are collected into a list before
            // anything is deleted.
            List<Path> removeFiles =
                    Files.list(output.toPath()).
                    filter(path -> removeExistingFilter.apply(path, path.getFileName().toString())).
                    collect(Collectors.toList());
            for (Path p : removeFiles) {
                // Matching regular files are deleted directly and matching directories are removed
                // recursively; entries of any other kind are left in place.
                if (Files.isRegularFile(p)) Files.delete(p);
                if (Files.isDirectory(p)) FileUtil.deltree(p.toFile());
            }
        }
    }

}
