/*
 * Downloads the default profiles of four kinds into a per-user settings directory, lets files
 * shipped in the installation directory overwrite them, and later picks one file per kind from
 * that directory. `loadDefaultProfiles` fills the directory from URLs held in application
 * properties, then copies each installation-directory file over it. `getDefaultProfile` tries
 * three lookups in turn: a name match with the installation directory, then the name derived from
 * the property URL, then any file with the kind's suffix. Repository configurations are also
 * copied into a config directory, named by a uuid read from their XML.
 */
package se.pelrabex.profiles;

import galvovan.Application;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Class to handle default profiles (or profile properties).
 */
public class DefaultProfiles {

	/**
	 * The directory is resolved once, when the class loads; with a base URL uuid such as "abc" it
	 * becomes default-profiles/abc under the settings directory, otherwise plain default-profiles.
	 */
	private static final File profilesDir = new File(System.getProperty("2c8.appdata.settings"),
			"default-profiles" + Application.getBaseUrlUuid().map(baseUrlUuid -> String.format("/%s", baseUrlUuid)).orElse(""));
	/*
	 * Location for packaging default profiles within the application installation.
	 */
	private static final File installDir = new File(System.getProperty("user.dir"), "default-profiles");
	private static final boolean onlyInstalldirProfiles = System.getProperty("only-installdir-profiles", "false").equals("true");
	
	/**
	 * Each constant pairs the application property key that holds the profile's URL with the
	 * suffix used to name and find the file in profilesDir.
	 */
	public enum ProfileType {
		APPLICATION_PROFILE("applicationProfile", ".mtp"), COLOR_PROFILE("defaultColorProfile", ".clr"),
		WEB_PROFILE("defaultWebProfile", ".publishx"), REPOSITORY_CONFIGURATION("defaultRepositoryConfiguration", ".mtc");

		private String property;
		private String suffix;

		ProfileType(String property, String suffix) {
			this.property = property;
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}

		public String getProperty() {
			return property;
		}
	}

	public DefaultProfiles() {
		// Created up front because findMatchingProfileInInstallDir lists profilesDir without first
		// checking that it exists.
		profilesDir.mkdirs();
	}

	public void loadDefaultProfiles() {
		for (ProfileType type : ProfileType.values()) {
			try {
				// Only a malformed property URL reaches this catch, so one bad type is logged and
				// the remaining types still load.
				loadFromProperties(type);
			} catch (MalformedURLException ex) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
			}
		}
		// Prioritize default profile files in the (user's independent) installation
		// directory over default properties.
		if (installDir.exists()) {
			for (File f : installDir.listFiles()) {
				try {
					// Each file keeps its own name, so a shipped file replaces a downloaded one of
					// the same name.
					File profile = new File(profilesDir, f.getName());
					FileUtil.copy(f, profile);
					// Same follow-up step that copyProfile applies to REPOSITORY_CONFIGURATION,
					// keyed here on the file name alone.
					if (profile.getName().endsWith(".mtc"))
						copyRepositoryConfiguration(profile);
				} catch (IOException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	private URL getURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public File getDefaultProfile(ProfileType type) {
		/*
		 * First check if we have a default profile file in the (user's independent)
		 * installation directory. If so, return the file with the same name in the
		 * runtime profiles dir, if there is one.
		 */
		try {
			// A failure here, such as a missing profilesDir, is logged and the lookup moves on to
			// the property step.
			File found = findMatchingProfileInInstallDir(type);
			if (found != null)
				return found;
		} catch (Exception ex) {
			Logger.getLogger(DefaultProfiles.class.getName()).log(Level.SEVERE, "Failed to find default profile", ex);
		}

		/*
		 * If no profile exists in the installation directory, check if the default
		 * profile is available using the property. If so, look for the corresponding
		 * file name in the runtime profiles dir, as prepared by loadDefaultProfiles().
		 */
		try {
			String profile = ApplicationProperties.getProperty(type.getProperty(), null);
			if (profile != null) {
				String fileName = nameFromURL(new URL(profile)) + type.getSuffix();
				if (profilesDir.exists())
					try (Stream<Path> stream = Files.list(profilesDir.toPath())) {
						Path found = stream.filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
								.findFirst().orElse(null);
						if (found != null)
							return found.toFile();
					}
			}
		} catch (Exception ex) {
			Logger.getLogger(DefaultProfiles.class.getName()).log(Level.SEVERE, "Failed to find default profile", ex);
		}

		/*
		 * As last resort, use any file in the runtime profiles dir with the type's suffix.
		 */
		if (profilesDir.exists())
			for (File f : profilesDir.listFiles()) {
				// Backup names such as Standard.mtp.bak and temporary names ending in ~ do not end
				// with the suffix, so they are never returned here.
				if (f.isFile() && f.getName().endsWith(type.getSuffix()))
					return f;
			}
		// Reached when no step finds a file, including when profilesDir does not exist.
		return null;
	}

	private File findMatchingProfileInInstallDir(ProfileType type) throws IOException {
		Path profileInInstallDir = findProfileFileInDir(installDir.toPath(), type);
		if (profileInInstallDir == null)
			return null;
		try (Stream<Path> stream = Files.list(profilesDir.toPath())) {
			// Matches the exact file name, unlike the case-insensitive comparison in the property
			// step.
			return stream.filter(path -> path.getFileName().equals(profileInInstallDir.getFileName())).findFirst()
					.map(Path::toFile).orElse(null);
		}
	}

	private Path findProfileFileInDir(Path dir, ProfileType type) throws IOException {
		if (!Files.exists(dir))
			return null;
		try (Stream<Path> stream = Files.list(dir)) {
			// When several files match, the one returned depends on the directory listing order,
			// which is not specified.
			return stream.filter(path -> path.getFileName().toString().endsWith(type.getSuffix())).findFirst()
					.orElse(null);
		}
	}

	private void loadFromProperties(ProfileType type) throws MalformedURLException {
		String urlStr = ApplicationProperties.getProperty(type.getProperty());
		// A null value means the property is not set, and that type is skipped without any
		// download.
		if (urlStr != null) {
			Logger.getLogger(getClass().getName())
				.log(Level.INFO, String.format("Attempting to use '%s' as %s", urlStr, type.name()));
			URL url = new URL(urlStr);
			copyProfile(url, type, nameFromURL(url));
		}
	}

	private void loadFromProperties(ProfileType type, URL codeBase) throws MalformedURLException {
		String urlStr = type.getProperty() + type.getSuffix();
		if (urlStr != null) {
			try {
				URL url = codeBase.toURI().resolve(codeBase.getPath() + "default-profiles/" + urlStr).toURL();
				Logger.getLogger(getClass().getName())
					.log(Level.INFO, String.format("Attempting to use '%s' as %s", url.toString(), type.name()));
				copyProfile(url, type, nameFromURL(url));
			} catch (URISyntaxException ex) {
				Logger.getLogger(DefaultProfiles.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	private void copyProfile(URL source, ProfileType type, String name) {
		File profile = new File(profilesDir, name + type.getSuffix());
		File profileBak = new File(profilesDir, name + type.getSuffix() + ".bak");
		try {
			if (type == ProfileType.APPLICATION_PROFILE) {
				// Quickfix to handle file based repPath...
				File repPathFile = new File(System.getProperty("user.home"), "/.2conciliate/repPath");
				// When no repPath file exists but an earlier application profile does, the local
				// repository path is read from that profile before it is overwritten.
				if (!repPathFile.exists() && profile.exists()) {
					// `initProfile` is called before `instance()` is read.
					ApplicationProfileDudemeister.initProfile();

					ApplicationProfileDudemeister applicationProfile = ApplicationProfileDudemeister.instance();
					// The repPath file is written only when LocalRepositoryPath is marked as not
					// editable.
					if (!applicationProfile.getEditability(ApplicationPreference.LocalRepositoryPath)) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format(
								"No repPath file found ('%s'). Will try to create one from last application profile.",
								repPathFile.getCanonicalPath()));
						String path = applicationProfile.getLocalRepositoryPath();
						try {
							repPathFile.getParentFile().mkdirs();
							repPathFile.createNewFile();
							try (BufferedWriter buf = new BufferedWriter(new FileWriter(repPathFile))) {
								buf.append(path);
							}
						} catch (IOException ex) {
							Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
						}
						
					}
				}
			}
			// The source is opened before any backup is made, so an unreachable URL leaves the
			// existing profile untouched.
			InputStream sourceStream = source.openStream();

			// If the profile already exists, back it up and write to a temporary file
			// that is renamed to the profile afterwards
			File tempProfile = null;
			// A new profile is written in place; an existing one is moved to .bak and the content
			// goes to a name ending in ~, so that the catch below can restore the backup.
			if (!profile.exists()) {
				profile.createNewFile();
				tempProfile = profile;
			} else {
				if (profileBak.exists())
					profileBak.delete();
				profile.renameTo(profileBak);
				tempProfile = new File(profilesDir, name + type.getSuffix() + "~");
				if (tempProfile.exists())
					tempProfile.delete();
				tempProfile.createNewFile();
			}

			FileUtil.copy(sourceStream, tempProfile);

			// By this point the profile's name is free, because the old file was renamed to .bak.
			if (tempProfile != profile)
				tempProfile.renameTo(profile);
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Something went wrong, trying to use backup if it exists.",
					ex);
			if (profileBak.exists())
				profileBak.renameTo(profile);
		}
		// Runs even after a failed copy, so it acts on whatever profile file is present, including
		// a restored backup.
		if (type == ProfileType.REPOSITORY_CONFIGURATION)
			copyRepositoryConfiguration(profile);
	}

	private static String nameFromURL(URL url) {
		String s = url.toString();
		s = s.substring(s.lastIndexOf("/") + 1);
		int dot = s.lastIndexOf(".");
		if (dot >= 0)
			s = s.substring(0, dot);
		return s;
	}

	private void copyRepositoryConfiguration(File profile) {
		File localDir = new File(System.getProperty("2c8.appdata.settings") + "/config");
		if (!localDir.exists())
			localDir.mkdirs();
		try {
			FileReader fr = new FileReader(profile);
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Stops the parser from resolving external entities declared in the profile.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLEventReader reader = factory.createXMLEventReader(fr);
			XMLEvent evt = null;
			while (reader.hasNext()) {
				evt = reader.nextEvent();
				// Only the first repository-profile element is used; a uuid of 42 produces
				// config/42.mtc. If the attribute is missing, getAttributeByName returns null, and
				// the exception that follows is logged by the catch below.
				if (evt.isStartElement() && "repository-profile".equals(evt.asStartElement().getName().getLocalPart())) {
					String uuid = evt.asStartElement().getAttributeByName(QName.valueOf("uuid")).getValue();
					FileUtil.copy(profile, new File(localDir, uuid + ".mtc"));
					break;
				}
			}
			fr.close();
		} catch (Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
		}
	}
}
