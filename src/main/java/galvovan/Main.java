/*
 * Parses the command line with Commons CLI, checks that options which go together are present, and
 * then either prints the usage, runs the command-line tasks without a window, or starts JavaFX and
 * the graphical application. In both of the last two paths AppData is created first, so the data
 * folders and the log file exist before Application starts. A parse or check error prints the
 * message and the usage and exits with 2; the export path exits with 0 or 1.
 */
package galvovan;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.CommandLineTask;

/**
 * Starts the application. Without arguments it opens the repository manager;
 * {@code -remote -host <host> -port <port>} adds a repository server to it.
 * With {@code -export} it runs the command-line tasks instead (the
 * command-line export) without a window and exits with 0 if they succeeded.
 */
public class Main {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    public static void main(String[] args) {
        Options options = createOptions();
        CommandLine cmd;
        try {
            // check runs inside the same try, so its ParseExceptions get the same message, usage
            // and exit status 2 as syntax errors.
            cmd = new DefaultParser().parse(options, args);
            check(cmd);
        } catch (ParseException ex) {
            System.err.println(ex.getMessage());
            printUsage(options);
            System.exit(2);
            // The return is needed because the compiler doesn't know System.exit never returns,
            // and cmd must be definitely assigned below.
            return;
        }
        // -help wins over -export and starts nothing.
        if (cmd.hasOption("help")) {
            printUsage(options);
        } else if (cmd.hasOption("export")) {
            System.exit(runCommandLineTasks(cmd, new AppData()));
        } else {
            AppData appData = new AppData();
            startJavaFX();
            Application.runGUI(cmd, appData);
        }
    }

    private static Options createOptions() {
        Options options = new Options();
        options.addOption(Option.builder("help").desc("print this help").build());

        options.addOption(Option.builder("remote").desc("connect to a repository server").build());
        options.addOption(Option.builder("host").hasArg().argName("host").desc("the host of the server").build());
        options.addOption(Option.builder("port").hasArg().argName("port").desc("the HTTP port of the server").build());
        options.addOption(Option.builder("ssl").hasArg().argName("true|false")
                .desc("whether the server is reached over HTTPS").build());
        options.addOption(Option.builder("username").hasArg().argName("name").desc("the user on the server").build());
        options.addOption(Option.builder("password").hasArg().argName("password")
                .desc("the password of the user").build());

        options.addOption(Option.builder("export").desc("publish a repository without a window, then exit").build());
        options.addOption(Option.builder("repository").hasArg().argName("folder|name")
                .desc("the local repository to publish: its folder, or its name in the repository folder").build());
        options.addOption(Option.builder("profile").hasArg().argName("file")
                .desc("the publish profile file to publish with").build());
        options.addOption(Option.builder("profileName").hasArg().argName("name")
                .desc("the publish profile of the repository to publish with").build());
        options.addOption(Option.builder("output").hasArg().argName("folder")
                .desc("the folder to publish into").build());
        // Each -P takes two values split at '=', e.g. -Pdepth=3 gives the values depth and 3.
        options.addOption(Option.builder("P").numberOfArgs(2).valueSeparator('=').argName("key=value")
                .desc("a parameter of the publishing").build());
        return options;
    }

    private static void check(CommandLine cmd) throws ParseException {
        if (cmd.hasOption("remote")) {
            // Only -remote makes -host and -port required; the port only has to parse as an int.
            if (!cmd.hasOption("host") || !cmd.hasOption("port")) {
                throw new ParseException("-remote needs -host and -port");
            }
            try {
                Integer.parseInt(cmd.getOptionValue("port"));
            } catch (NumberFormatException ex) {
                throw new ParseException("Not a port: " + cmd.getOptionValue("port"));
            }
        }
        // Export needs a repository, an output folder and at least one of -profile or
        // -profileName; giving both is accepted.
        if (cmd.hasOption("export") && (!cmd.hasOption("repository") || !cmd.hasOption("output")
                || !(cmd.hasOption("profile") || cmd.hasOption("profileName")))) {
            throw new ParseException("-export needs -repository, -output and -profile or -profileName");
        }
    }

    private static void printUsage(Options options) {
        new HelpFormatter().printHelp("modeling-tool", options);
    }

    /*
     * The repository manager and the main window show web pages, so the
     * JavaFX toolkit must run before them, and keep running while no page is
     * shown.
     */
    private static void startJavaFX() {
        Platform.setImplicitExit(false);
        try {
            // startup throws IllegalStateException if the toolkit was started already, which is
            // logged at FINE and ignored; any other failure is logged and the application is
            // started anyway.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException ex) {
            LOG.log(Level.FINE, "The JavaFX toolkit is already running");
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, "Could not start the JavaFX toolkit", ex);
        }
    }

    /*
     * Starts the application without a window and runs every registered
     * command-line task.
     */
    private static int runCommandLineTasks(CommandLine cmd, AppData appData) {
        // A one-element array so the lambda can set the status; it starts at 0 and becomes 1 if
        // the start or any task fails.
        int[] status = {0};
        try {
            Application.run(false, appData, cmd, () -> {
                // Every task runs even when one before it failed, each with the same parsed
                // command line; with no registered tasks the status stays 0.
                for (CommandLineTask task : ExtensionFramework.getServices(CommandLineTask.class)) {
                    try {
                        task.run(cmd);
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "The command-line task " + task.getClass().getName() + " failed", ex);
                        status[0] = 1;
                    }
                }
            });
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, "The application could not be started", ex);
            status[0] = 1;
        } finally {
            // Closed in the finally so the extension framework shuts down whether the run
            // succeeded or threw, before main calls System.exit.
            ExtensionFramework.close();
        }
        return status[0];
    }
}
