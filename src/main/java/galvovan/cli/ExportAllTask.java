/*
 * Runs a publish export from the command line: checks the options, resolves and opens a local
 * repository, hands the profile and the -P parameters to CustomExportCLI, and writes into the
 * output folder. The repository is opened before the export, and the store's connection is closed
 * afterwards even when the export fails.
 */
package galvovan.cli;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * The command-line export: publishes a local repository with a publish
 * profile into a folder, without a window. It runs when the command line has
 * {@code -export}; {@code -repository} names the repository (a folder, or
 * the name of a repository in the local repository folder),
 * {@code -profile} a profile file or {@code -profileName} a profile of the
 * repository, {@code -output} the target folder, and each
 * {@code -P key=value} a parameter for the publishing.
 */
public class ExportAllTask implements CommandLineTask {

    private static final Logger LOG = Logger.getLogger(ExportAllTask.class.getName());

    @Override
    public void run(CommandLine commandLine) throws Exception {
        // The task is called for every command line, so without -export it does nothing.
        if (!commandLine.hasOption("export")) {
            return;
        }
        String repository = commandLine.getOptionValue("repository");
        String output = commandLine.getOptionValue("output");
        String profile = commandLine.getOptionValue("profile");
        String profileName = commandLine.getOptionValue("profileName");
        // When both -profile and -profileName are given, the profile file is used.
        if (repository == null || output == null || (profile == null && profileName == null)) {
            throw new IllegalArgumentException(
                    "The export needs -repository, -output and -profile or -profileName");
        }

        Map<String, String> parameters = new HashMap<>();
        // Each "-P key=value" becomes one entry; when a key is repeated, the last value wins.
        commandLine.getOptionProperties("P").forEach((k, v) -> parameters.put(k.toString(), v.toString()));

        MTStore store = ExtensionFramework.getStore();
        // Opening happens before the try, so if opening fails, the finally block does not run to
        // close the connection.
        open(findRepository(repository));
        try {
            CustomExportCLI export = new CustomExportCLI(parameters);
            if (profile != null) {
                export.setProfileFile(new File(profile));
            } else {
                export.setProfileName(profileName);
            }
            // mkdirs also creates missing parent folders; an existing folder is used as is, while
            // a path that names a file makes the export fail.
            File target = new File(output).getAbsoluteFile();
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Could not create the output folder " + target);
            }
            LOG.log(Level.INFO, "Exporting {0} to {1}", new Object[] {repository, target});
            export.export(new CustomExportCLI.CliFileUpload(target));
        } finally {
            // This closes whatever connection the store holds at this point, if any, whether the
            // export succeeded or threw.
            MTConnection connection = store.getConnection();
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * The argument is first taken as a folder path; if that is not a folder, it is looked up by
     * name in the local repository folder, e.g. "sales" becomes <local repository path>/sales.
     */
    private static File findRepository(String repository) throws IOException {
        File folder = new File(repository);
        if (!folder.isDirectory()) {
            folder = new File(ApplicationProfileDudemeister.instance().getLocalRepositoryPath(), repository);
        }
        if (!folder.isDirectory()) {
            throw new IOException("No local repository " + repository);
        }
        return folder;
    }

    private static void open(File folder) throws IOException {
        MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
        if (factory == null) {
            throw new IllegalStateException("No connection factory is registered");
        }
        // In a run without a window there may be no shell, so the factory then receives null.
        MTLocalRepositoryConnection connection = factory.connectToLocalRepository(
                Application.getShell().orElse(null), folder);
        if (connection == null) {
            throw new IOException("Not a local repository: " + folder);
        }
        // An older repository is upgraded to the current version before it is opened, and it is
        // opened only if not open already.
        if (!connection.isCurrentVersion()) {
            connection.updateToCurrentVersion();
        }
        if (!connection.isOpen()) {
            connection.open();
        }
    }
}
