/*
 * Presents a directory tree on local disk as a source of repositories and folders, and applies
 * create, move, rename and delete actions directly to that tree. The constructor registers a
 * profile listener, fills the version label table and then calls reload. reload finds the source
 * directory once, migrating an old location if needed, and records the chosen path in a repPath
 * file in the settings directory. loadContent walks the tree recursively, telling repository
 * folders and grouping folders apart by marker files, and swaps in the new root on the Swing event
 * thread. Opening a repository and unpacking the demo both run in SwingWorkers, and their
 * callbacks run in done() on the event thread.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileSystemView;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UIOptionPane;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.profiles.DefaultProfiles;

public class LocalRepositorySourceModel extends RepositorySourceModel {
	/**
	 * Settings directory taken from a system property; the config directory below it holds
	 * configuration files named "<uuid>.mtc".
	 */
	private final File SETTINGS_DIR = new File(System.getProperty("2c8.appdata.settings")); 
	private final File LOCAL_CONFIGURATIONS_DIR = new File(SETTINGS_DIR, "config");

	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * Placeholder root until loadContent replaces it with a root built on the source directory.
	 */
	private FolderImpl rootFolder = new FolderImpl(new File("Repositories"), true);
	/**
	 * Its getVersion() is the highest databaseVersion that loadContent will list.
	 */
	private DataSourceFactory dataSourceFactory = ExtensionFramework.getService(DataSourceFactory.class);
	/**
	 * Stays null until reload resolves it; later changes arrive through the profile listener via
	 * setSourceDirectory.
	 */
	private File sourceDirectory;
	/**
	 * Kept in a field so dispose can unregister the same listener instance.
	 */
	private final PropertyChangeListener sourceDirectoryListener;
	/**
	 * Maps the databaseVersion property to a display label; getVersion consults it only for
	 * connections that are not current.
	 */
	private final Map<Integer, String> versions = new HashMap<Integer, String>();

	public LocalRepositorySourceModel(MTStore repositoryStore, UIProgressBar progressBar, Shell shell) {
		super(repositoryStore, progressBar, shell);
		// Reacts only to LocalRepositoryPath events, and casts the new value to a String path.
		ApplicationProfileDudemeister.instance().addPropertyChangeListener(
				sourceDirectoryListener = new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals(ApplicationPreference.LocalRepositoryPath.toString())) {
							File newDir = new File((String) evt.getNewValue());
							setSourceDirectory(newDir);
						}
					}
				});

		versions.put(25, "2.2");
		versions.put(26, "2.3");
		versions.put(27, "2.4");
		versions.put(28, "2.9");
		versions.put(29, "2.7");
		versions.put(40, "3.0");
		versions.put(41, "3.1");
		versions.put(42, "3.2-3.3");
		versions.put(43, "3.4");
		versions.put(44, "3.5");
		versions.put(45, "4.0");
		versions.put(70, "4.1");
		versions.put(71, "4.2");
		versions.put(72, "4.3");
		versions.put(73, "4.4");
		versions.put(74, "4.5");
		versions.put(75, "5.0");

		// Runs last so the listener and the version table are ready before the first scan.
		reload();
	}

	@Override
	void dispose() {
		// Pairs with the registration in the constructor; without it the profile singleton keeps a
		// reference to this model.
		ApplicationProfileDudemeister.instance().removePropertyChangeListener(sourceDirectoryListener);
	}

	@Override
	boolean isFoldersEnabled() {
		return ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled();
	}

	@Override
	boolean isRepositoryTemplatesEnabled() {
		// Local sources never offer templates, so the matching setter ignores its argument.
		return false;
	}

	@Override
	void setRepositoryTemplatesEnabled(boolean enabled) {
		// nothing to do here
	}

	@Override
	void reload() {
		// findSourceDirectory, which may move an old repository folder, runs only while the field
		// is null; later path changes set the field before calling reload.
		if (sourceDirectory == null) {
			sourceDirectory = findSourceDirectory();
		}
		super.reload();
	}

	@Override
	RepositoryFolder getRootFolder() {
		return rootFolder;
	}

	File getSourceDirectory() {
		return sourceDirectory;
	}

	@Override
	public List<MTLocalRepositoryConnection> getAllRepositories() {
		// Unchecked cast; it relies on the list holding only local connections, which is all that
		// loadContent adds.
		return (List<MTLocalRepositoryConnection>) super.getAllRepositories();
	}

	@Override
	public List<MTLocalRepositoryConnection> getRootRepositories() {
		return (List<MTLocalRepositoryConnection>) super.getRootRepositories();
	}

	@Override
	Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() throws IOException {
		final Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result;
		final FolderImpl newRoot;
		result = new HashMap<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>>();
		// The new root is built on the calling thread and published only once the scan has
		// finished.
		newRoot = new FolderImpl(sourceDirectory, true);
		if (sourceDirectory != null) {
			loadContent(newRoot, result);
		}
		try {
			// invokeAndWait performs the swap on the event thread and blocks the caller until it
			// is done, so EDT readers of getRootFolder see the new root before the result is used.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					rootFolder = newRoot;
				}
			});
		} catch (Exception ex) {
			// A failed or interrupted swap is only logged; the scanned map is still returned and
			// the old root stays in place.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
		}
		return result;
	}

	@Override
	Map<String, String> loadConfigurations() {
		// Result maps each configuration uuid to the name read from its file.
		Map<String, String> configs = new HashMap<String, String>();
			
		if (LOCAL_CONFIGURATIONS_DIR.exists()) {
			for (File file : LOCAL_CONFIGURATIONS_DIR.listFiles()) {
				if (file.isFile() && file.getName().endsWith(".mtc")) {
					// For example "x.mtc" yields "x", which UUID.fromString rejects; that file is
					// logged and skipped while the others still load.
					String uuid = file.getName().replace(".mtc", "");
					try {
						UUID.fromString(uuid); // if bad file name then exception will be thrown here
						InputStream stream = new BufferedInputStream(new FileInputStream(file));
						String name = RepositoryConfigurationFactory.readConfigurationName(stream);
						stream.close();
						configs.put(uuid, name);
					} catch (Exception ex) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
					}
				}
			}
		}
		return configs;
	}

	@Override
	String loadConfigurationContent(String uuid) {
		// A null uuid yields null, and two fixed uuids select the built-in configurations instead
		// of files.
		if (uuid == null) {
			return null;
		} else if ("f486baf0-c231-11de-8a39-0800200c9a66".equals(uuid)) {
			return RepositoryConfigurationFactory.getStandardConfiguration();
		} else if ("f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d".equals(uuid)) {
			return RepositoryConfigurationFactory.getExtendedConfiguration();
		} else {
			try {
				// Any other uuid is read from "<uuid>.mtc" in the config directory. A missing file
				// gives null, and read errors are rethrown unchecked.
				File fileOnDisk = new File(LOCAL_CONFIGURATIONS_DIR, String.format("%s.mtc", uuid));
				if (!fileOnDisk.exists()) {
					return null;
				}
				return readToString(new BufferedReader(new FileReader(fileOnDisk)));
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	@Override
	void openRepositoryConnection(final MTRepositoryConnection repository, final Runnable onOk, final Runnable onOkEDT) {
		final MTLocalRepositoryConnection localRepo = (MTLocalRepositoryConnection) repository;
		// Worker result: true means opened, false means locked by another process, and null means
		// the version could not be brought up to current.
		SwingWorker worker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				try {
					if (!localRepo.isCurrentVersion()) {
						localRepo.updateToCurrentVersion();
					}
					// Checked again after the update; if it is still not current, null makes
					// done() skip every callback.
					if (!localRepo.isCurrentVersion()) {
						return null;
					}
					if (!repository.isOpen()) {
						// The finally block resets the busy state even when open throws.
						getShell().setBusy(true);
						try {
							repository.open();
						} finally {
							getShell().setBusy(false);
						}
					} else {
						// An already open repository only has its workspace refreshed.
						repository.updateWorkspace();
					}

					ApplicationProperties.setProperty("defaultRepository", repository.getName());
					if (onOk != null) {
						// onOk runs on the worker thread, while onOkEDT runs later from done() on
						// the event thread.
						onOk.run();
					}

				} catch (Exception ex) {
					// A lock message turns into false, which makes done() show RemoveLockDialog;
					// other exceptions reach done() as an ExecutionException.
					if (ex.getMessage() != null && ex.getMessage().contains("Locked by another process")) {
						return false;
					}
					throw ex;
				}
				return true;
			}

			@Override
			protected void done() {
				Boolean ok = null;
				try {
					ok = get();
				} catch (InterruptedException ex) {
					ExceptionHandler.show(ex);
				} catch (ExecutionException ex) {
					// Cause chain: worker exception, then a RuntimeException, then a class whose
					// name contains DatabaseLockedException, which shows the locked message. In
					// every error path ok stays null, so no callback runs.
					if (ex.getCause() instanceof RuntimeException && ex.getCause().getCause() != null
							&& ex.getCause().getCause().getClass().getName().contains("DatabaseLockedException")) {
						JOptionPane.showMessageDialog(null,
								langBundle.getString("This_repository_has_been_locked_by_another_process_on_the_system"),
								langBundle.getString("Repository_Locked_Title"),
								JOptionPane.ERROR_MESSAGE);
					} else {
						ExceptionHandler.show(ex);
					}
				}
				if (ok != null) {
					if (ok) {
						if (onOkEDT != null) {
							onOkEDT.run();
						}
					} else {
						RemoveLockDialog.show(null);
					}
				}
			}
		};
		worker.execute();
	}

	@Override
	CreateRepositoryResult createRepositoryImpl(FolderNode parentNode, String name, boolean createFromTemplate, String config) {
		MTLocalRepositoryConnection repository = null;
		CreateRepositoryResult.Message message = CreateRepositoryResult.Message.OK;

		File parentFolder = ((FolderImpl) parentNode.getFolder()).getFile();
		File repositoryFolder = new File(parentFolder, name);
		// Checked in order: a repository of that name under the node, then an existing folder on
		// disk, then mkdirs failing, which is reported as ILLEGAL_CHARACTERS.
		if (parentNode.hasRepository(name)) {
			message = CreateRepositoryResult.Message.DUPLICATE;
		} else if (repositoryFolder.exists()) { 
			message = CreateRepositoryResult.Message.FOLDER_EXISTS;
		} else if (!repositoryFolder.mkdirs()) {
			message = CreateRepositoryResult.Message.ILLEGAL_CHARACTERS;
		} else {
			try {
				DataSourceFactory factory = ExtensionFramework.getService(DataSourceFactory.class);
				// The data source is created in the new folder with the name, the configuration,
				// the default color profile, the username from "localDefaultUsername" (default
				// "user") and the activation's first and last name.
				LocalDataSource dataSource = factory.createLocalDataSource(repositoryFolder);

				File colorProfile = (new DefaultProfiles()).getDefaultProfile(DefaultProfiles.ProfileType.COLOR_PROFILE);
				String user = ApplicationProperties.getProperty("localDefaultUsername", //$NON-NLS-1$
					"user");
				Activation activation = ExtensionFramework.getService(Activation.class);
				dataSource.create(name, config, colorProfile, user, activation.getFirstName(), activation.getLastName());

				MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
				repository = connectionFactory.connectToLocalRepository(getShell(), repositoryFolder);
			} catch (Exception ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
				// Any failure while creating or connecting yields UNKNOWN_ERROR with a null
				// repository.
				message = CreateRepositoryResult.Message.UNKNOWN_ERROR;
			}
		}

		return new CreateRepositoryResult(repository, message);
	}

	@Override
	CreateFolderResult createFolderImpl(FolderNode parentNode, String name) {
		RepositoryFolder folder = null;
		CreateFolderResult.Message message = CreateFolderResult.Message.OK;

		File parentFolder = ((FolderImpl) parentNode.getFolder()).getFile();
		File folderFile = new File(parentFolder, name);
		// An existing entry is reported as a repository or a folder depending on what the parent
		// node knows under that name.
		if (folderFile.exists()) {
			if (parentNode.hasRepository(name)) {
				message = CreateFolderResult.Message.EXISTING_REPOSITORY;
			} else {
				message = CreateFolderResult.Message.EXISTING_FOLDER;
			}
		} else {
			try {
				System.gc();
				folderFile.mkdir();
				File userDirFile = new File(folderFile, "userdir");
				// The empty "userdir" file is the marker loadContent uses to recognise a grouping
				// folder; without it the folder would be ignored on the next scan.
				userDirFile.createNewFile();
				folder = new FolderImpl(folderFile, false);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
				// An IOException while creating the marker is reported as ILLEGAL_CHARACTERS with
				// a null folder.
				message = CreateFolderResult.Message.ILLEGAL_CHARACTERS;
			}
		}

		return new CreateFolderResult(folder, message);
	}

	@Override
	void removeFolderImpl(FolderNode node) throws Exception {
		// Deletion happens only when the node holds no repositories, and a node that has some
		// returns without error. A failed recursive delete throws.
		if (!node.hasRepositories() 
			&& !deleteFile(((FolderImpl) node.getFolder()).getFile())) {
			throw new IOException("Could not delete folder: " + ((FolderImpl) node.getFolder()).getFile().getAbsolutePath());
		}
	}

	@Override
	void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode newParent) throws Exception {
		File parentFolder = ((FolderImpl) newParent.getFolder()).getFile();

		for (RepositoryNode repoNode : repositories) {
			File currentFolder = ((MTLocalRepositoryConnection) repoNode.getRepository()).getDataSource().getDirectory();
			File newFolder = new File(parentFolder, currentFolder.getName());
			// A repository whose folder name already exists in the target is left where it is
			// without any error; the connection performs the move itself.
			if (!newFolder.exists()) {
				((MTLocalRepositoryConnection) repoNode.getRepository()).move(parentFolder);
			}
		}
	}

	@Override
	void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent) throws Exception {
		File parentFolder = ((FolderImpl) newParent.getFolder()).getFile();

		for (FolderNode folderNode : folders) {
			FolderImpl folder = (FolderImpl) folderNode.getFolder();
			File currentFolder = folder.getFile();
			File newFolder = new File(parentFolder, currentFolder.getName());
			// Same skip rule as for repositories; after the move the FolderImpl is pointed at the
			// new path so later actions use it.
			if (!newFolder.exists()) {
				FileUtil.moveFolder(currentFolder, newFolder);
				folder.setFile(newFolder);
			}
		}
	}

	@Override
	void renameRepositoryImpl(RepositoryNode repositoryNode, String newName) throws Exception {
		if (!((MTLocalRepositoryConnection) repositoryNode.getRepository()).renameTo(newName)) {
			// A false result from renameTo becomes an IOException naming the repository's settings
			// directory.
			throw new IOException("Could not rename repository folder: " + ((MTLocalRepositoryConnection) repositoryNode.getRepository()).getSettingsDirectory().getAbsolutePath());
		}
	}

	@Override
	void renameFolderImpl(FolderNode folderNode, String newName) throws Exception {
		FolderImpl folder = (FolderImpl) folderNode.getFolder();
		File newFolder = new File(folder.getFile().getParentFile(), newName);
		// The target is a sibling path; if it already exists nothing happens. The FolderImpl is
		// updated only after a successful rename.
		if (!newFolder.exists()) {
			if (!folder.getFile().renameTo(newFolder)) {
				throw new IOException("Could not rename folder: " + ((FolderImpl) folderNode.getFolder()).getFile().getAbsolutePath());
			}
			folder.setFile(newFolder);
		}
	}

	@Override
	boolean setShowFolders(boolean showFolders) {
		boolean oldValue = super.setShowFolders(showFolders);
		// "repAdvancedView" is written only when the value actually changes; the previous value is
		// returned either way.
		if (oldValue != showFolders) {
			ApplicationProperties.setBoolean("repAdvancedView", showFolders);
		}
		return oldValue;
	}

	void restoreDemoRepository() {
		String name = langBundle.getString("galvovan.repository.viewer.LocalRepositoryModel.demoCompany");
		final URL url = getClass().getResource("/demo/demo.zip");
		final File directory = new File(((FolderImpl) getRootFolder()).getFile(), name);
		// Unpacks the bundled demo only when the resource exists, no folder of that name exists
		// yet and mkdirs succeeds, so an existing demo folder is never overwritten.
		if (url != null && !directory.exists() && directory.mkdirs()) {
			new SwingWorker<MTLocalRepositoryConnection, Void>() {
				@Override
				protected MTLocalRepositoryConnection doInBackground() throws Exception {
					ZipInputStream zis = new ZipInputStream(url.openStream());
					FileUtil.unpack(zis, directory);
					MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
					return factory.connectToLocalRepository(getShell(), directory);
				}
				@Override
				protected void done() {
					try {
						MTLocalRepositoryConnection repository = get();
						// Runs on the event thread and adds the connected demo under the root
						// node; failures are only logged.
						getRootNode().addRepository(new RepositoryNode(getRootNode(), repository));
					} catch (Exception ex) {
						Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					}
				}
			}.execute();
		}
	}

	@Override
	protected String getVersion(MTRepositoryConnection conn) {
		if (conn.isCurrentVersion()) {
			return super.getVersion(conn);
		} else {
			String versionString = "< 3.5";
			// A missing property gives -1; for example 44 gives "3.5", while -1 or an unmapped
			// value such as 30 gives "< 3.5".
			Integer version = conn.getIntegerProperty("databaseVersion", -1);
			if (version >= 0) {
				if (versions.containsKey(version)) {
					versionString = versions.get(version);
				}
			}
			return versionString;
		}
	}

	private void setSourceDirectory(File sourceDirectory) {
		try {
			// The field is set before the path is recorded, so if getCanonicalPath throws the
			// field is already changed but reload is skipped.
			this.sourceDirectory = sourceDirectory;
			setRepPath(sourceDirectory.getCanonicalPath());
			reload();
		} catch (IOException ex) {
			Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	List<MTRepositoryHeader> loadTemplates() {
		// Raw, immutable empty list.
		return Collections.EMPTY_LIST;
	}

	@Override
	CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, long templateId, Collection<Long> enabledLanguages, long defaultLanguage) {
		throw new UnsupportedOperationException("Not supported.");
	}

	private void setRepPath(String path) {
		try {
			// Holds a single path; FileWriter truncates the file, so only the latest path remains,
			// and getOldPath reads back its first line.
			File rep = new File(System.getProperty("2c8.appdata.settings") + "/repPath");
			if (!rep.exists()) {
				rep.getParentFile().mkdirs();
				rep.createNewFile();
			}
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(rep))) {
				buf.append(path);
			}
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
		}
	}

	private void loadContent(FolderImpl parent, Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) throws IOException {
		List<RepositoryFolder> folders = new ArrayList<RepositoryFolder>();
		List<MTRepositoryConnection> repositories = new ArrayList<MTRepositoryConnection>();

		// The parent's entry is added before listing, so every visited folder appears in the map
		// even if it is empty.
		result.put(parent, new AbstractMap.SimpleEntry<List<RepositoryFolder>, List<MTRepositoryConnection>>(folders, repositories));

		// A null listing (not a directory, or an I/O error) skips the scan and ends in the
		// localized IOException; a successful scan returns early.
		File[] fileArray = parent.getFile().listFiles();
		List<File> files = new ArrayList<File>();
		if (fileArray != null) {
			files = Arrays.asList(fileArray);

			MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
			for (File file : files) {
				if (file.isDirectory()) {
					// A folder is a repository if it holds derby.log or exactly one file ending in
					// "h2.db"; for example, two such files make it not a repository.
					final File foo = new File(file.getAbsolutePath() + "/derby.log");
					boolean isRepository = foo.exists();
					if (!isRepository) {
						File[] f = file.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								if (name.endsWith("h2.db")) {
									return true;
								} else {
									return false;
								}
							}
						});
						isRepository = (f != null && f.length == 1);
					}
					boolean isUserDir = false;
					try {
						// Only non-repository folders are checked for a "userdir" entry. Folders
						// with neither marker are ignored along with their whole subtree.
						if (!isRepository) {
							File[] subFiles = file.listFiles();
							if (subFiles != null) {
								for (File subFile : subFiles) {
									String name = subFile.getName();

									if (name.equals("userdir")) {
										isUserDir = true;
										break;
									}
								}
							}
						}
					} catch (Throwable ex) {
						// Any error while listing is only logged, and the folder is then treated
						// as unmarked.
						Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					}

					if (isRepository) {
						// repositories newer than the data source can handle are skipped
						MTLocalRepositoryConnection lrc = factory.connectToLocalRepository(getShell(), file);
						int version;
						try {
							version = lrc.getIntegerProperty("databaseVersion", 0);
						} catch (IllegalStateException ex) {
							if (ex.getMessage() == null || !ex.getMessage().contains("Locked by another process")) {
								// Any IllegalStateException other than the lock message aborts the
								// whole scan.
								throw ex;
							}
							// locked by another program: listed, and opening it offers to remove the lock
							version = 0;
						}
						// For example, if the factory reports 75, a repository at 76 is left out,
						// while locked ones read as 0 and are always kept.
						if (version <= dataSourceFactory.getVersion()) {
							repositories.add(lrc);
						}

					} else if (isUserDir) {
						FolderImpl subFolder = new FolderImpl(file, false);
						folders.add(subFolder);
						// Recursion goes as deep as the nested folders marked with "userdir".
						loadContent(subFolder, result);
					}
				}
			}
			return;
		}
		throw new IOException(String.format(langBundle.getString("disk.error.list-files.message"), 
			parent.getFile().toString(), getClass().getName() + "2"));
	}

	private File findSourceDirectory() {
		ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();

		String path = profile.getLocalRepositoryPath();
		boolean editable = profile.getEditability(ApplicationPreference.LocalRepositoryPath);

		// move the repository IF old place is available and the new is different
		File oldDir = new File(getOldPath());
		File newDir = new File(path);

		try {
			if (oldDir.exists() // if the old folder do exist
				&& !newDir.getCanonicalPath().equals(oldDir.getCanonicalPath()) // NEW and OLD differ
				&& !editable) {	// user cannot edit path, hence just move it 						
				// Migration happens only when the old folder exists, the canonical paths differ
				// and the profile does not let the user edit the path.
				FileUtil.moveFolder(oldDir, newDir);
			}
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
		}


		if (!newDir.exists()) {
			newDir.mkdirs();
		}

		// If the path is editable and the new folder is not writable, the old folder is returned
		// without being recorded; if it is not editable, a warning is shown and the new folder is
		// still used.
		if (!newDir.canWrite()) {
			if (editable) {
				return oldDir;
			} else {
				UIOptionPane.showMessageDialog(null,
					langBundle.getString("Could_not_create_repository_path._The_application_profile_does_not_allow_you_to_change_the_default_path."),
					langBundle.getString("Exiting_application"),
					JOptionPane.WARNING_MESSAGE);
			}
		}
		try {
			// Records the chosen folder so the next getOldPath call sees it.
			setRepPath(newDir.getCanonicalPath());
		} catch (IOException ex) {
			Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
		}
		return newDir;
	}

	private String getOldPath() {
		File repPath = new File(System.getProperty("2c8.appdata.settings") + "/repPath");
		// Order of preference: the first line of repPath if it names an existing directory, then
		// the LocalRepositoryPath property if it is non-empty, then "My Repositories" under the
		// platform's default directory.
		if (repPath.isFile()) {
			try {
				BufferedReader buf = new BufferedReader(new FileReader(repPath));
				String line = buf.readLine();
				if (line == null) {
					buf.close();
				} else {
					File rep = new File(line);
					buf.close();
					if (rep.isDirectory()) {
						return rep.getCanonicalPath();
					}
				}
			} catch (FileNotFoundException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			}
		}
		String p = ApplicationProperties.getProperty(ApplicationPreference.LocalRepositoryPath.toString());
		if (p != null && !p.isEmpty()) {
			return p;
		}
		return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath() + "/My Repositories";
	}

	private String readToString(BufferedReader reader) throws IOException {
		try {
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				// Every line, the last one included, is followed by the platform line separator,
				// so the original line endings are normalised; the reader is closed in finally.
				builder.append(System.getProperty("line.separator"));
			}
			return builder.toString();
		} finally {
			reader.close();
		}
	}

	private boolean deleteFile(File file) throws IOException {
		// Deletes depth first. A directory that cannot be listed returns false, while a child that
		// cannot be deleted throws an IOException naming that child.
		if (file.isDirectory()) {
			File[] fileArray = file.listFiles();
			if (fileArray == null) {
				return false;

			}
			for (File subFile : fileArray) {
				if (!deleteFile(subFile)) {
					throw new IOException("Could not delete file: " + subFile.getAbsolutePath());
				}
			}
		}
		System.gc();
		// The result reflects only the deletion of this file or emptied directory.
		return file.delete();
	}

	private class FolderImpl implements RepositoryFolder {
		/**
		 * Mutable, so moves and renames update the folder in place, and getName always reflects
		 * the current path.
		 */
		private File file;
		private boolean root;

		public FolderImpl(File file, boolean root) {
			this.file = file;
			// Only the folders built on the source directory and the placeholder root are marked
			// as roots.
			this.root = root;
		}

		@Override
		public boolean isRoot() {
			return root;
		}

		@Override
		public String getName() {
			return file.getName();
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}
	}
}
