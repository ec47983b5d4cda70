package galvovan;

import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.osgi.framework.ServiceRegistration;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.Unit;

/**
 * The behaviour the configuration of the open repository asks for. The
 * configuration is the XML document the repository was created with (the
 * repository property {@code repositoryConfiguration}); a repository without
 * one behaves as with the standard configuration. Besides its name and
 * identity a configuration may hold:
 * <pre>
 * &lt;repository-profile uuid="..." name="..."&gt;
 *   &lt;setting name="canEditLabelFonts" value="false"/&gt;
 *   &lt;setting name="defaultFont" value="Dialog-PLAIN-12"/&gt;
 *   &lt;paper-layout name="A4" width="794" height="1123" margin="76"/&gt;
 *   &lt;relation from="PROCESS" to="ACTIVITY" type="FLOW"/&gt;
 *   &lt;swimlane type="ROLE"&gt;
 *     &lt;relation to="ACTIVITY" type="PERFORMS"/&gt;
 *   &lt;/swimlane&gt;
 * &lt;/repository-profile&gt;
 * </pre>
 * Settings: canEditLabelFonts and swimlaneSettingsEditable (default true),
 * relationsForced, copyBreakdownAttributes, breakdownSymbols and
 * centerCenterRelations (default false), defaultFont (as for
 * {@link Font#decode(String)}). Paper layouts are given in pixels, relations
 * by type ids. The configuration is read again when another repository is
 * opened.
 */
public class RepositoryConfigurationDudemeister {

    private static final Logger LOG = Logger.getLogger(RepositoryConfigurationDudemeister.class.getName());
    private static final String CONFIGURATION_PROPERTY = "repositoryConfiguration";
    private static final String DEFAULT_FONT = "Dialog-PLAIN-12";

    private static RepositoryConfigurationDudemeister instance;
    private static ServiceRegistration<RepositoryConfiguration> registration;

    private final MTStore store;
    private boolean loaded;
    private MTRepositoryConnection loadedFor;
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, PaperLayout> paperLayouts = new LinkedHashMap<>();
    private final List<String[]> relations = new ArrayList<>();
    private final Map<String, Map<String, String>> swimlanes = new LinkedHashMap<>();

    private RepositoryConfigurationDudemeister(MTStore store) {
        this.store = store;
    }

    /**
     * Starts following the repositories opened in the store, and publishes
     * the {@link RepositoryConfiguration} service.
     */
    public static synchronized void init(MTStore store) {
        RepositoryConfigurationDudemeister created = new RepositoryConfigurationDudemeister(store);
        instance = created;
        if (registration != null) {
            try {
                registration.unregister();
            } catch (IllegalStateException ex) {
                // already gone with the framework it was registered in
            }
            registration = null;
        }
        if (ExtensionFramework.isStarted()) {
            RepositoryConfiguration service = () -> created.getBoolean("centerCenterRelations", false);
            registration = ExtensionFramework.getContext().registerService(RepositoryConfiguration.class, service, null);
        }
    }

    /**
     * @return the configuration of the open repository, or null before
     * {@link #init(MTStore)}
     */
    public static synchronized RepositoryConfigurationDudemeister instance() {
        return instance;
    }

    public boolean canEditLabelFonts() {
        return getBoolean("canEditLabelFonts", true);
    }

    public boolean isSwimlaneSettingsEditable() {
        return getBoolean("swimlaneSettingsEditable", true);
    }

    /**
     * @return whether only the recommended relations may be drawn
     */
    public boolean isRelationsForced() {
        return getBoolean("relationsForced", false);
    }

    /**
     * @return the relation types recommended from the one symbol type to the
     * other, in the order of the configuration; types that no extension
     * defines are left out
     */
    public List<EdgeType> getRecommendedRelationsBetween(String fromSymbolTypeId, String toSymbolTypeId) {
        List<String> ids = new ArrayList<>();
        synchronized (this) {
            refresh();
            for (String[] relation : relations) {
                if (relation[0].equals(fromSymbolTypeId) && relation[1].equals(toSymbolTypeId)) {
                    ids.add(relation[2]);
                }
            }
        }
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, EdgeType> edgeTypes = edgeTypes();
        return ids.stream().filter(edgeTypes::containsKey).map(edgeTypes::get).collect(Collectors.toList());
    }

    /**
     * @return for each swimlane symbol type, the relation type to use to each
     * symbol type placed in the swimlane; a new map on every call
     */
    public Map<SymbolType, Map<SymbolType, EdgeType>> getDefaultSwimlaneSettings() {
        Map<String, Map<String, String>> ids = new LinkedHashMap<>();
        synchronized (this) {
            refresh();
            swimlanes.forEach((swimlane, members) -> ids.put(swimlane, new LinkedHashMap<>(members)));
        }
        Map<SymbolType, Map<SymbolType, EdgeType>> result = new LinkedHashMap<>();
        if (ids.isEmpty()) {
            return result;
        }
        Map<String, EdgeType> edgeTypes = edgeTypes();
        Map<String, SymbolType> symbolTypes = new ExtensionsHelperImpl(ExtensionFramework.getContext())
                .getSymbolTypes().stream()
                .collect(Collectors.toMap(SymbolType::getID, Function.identity(), (a, b) -> a));
        for (Map.Entry<String, Map<String, String>> swimlane : ids.entrySet()) {
            SymbolType swimlaneType = symbolTypes.get(swimlane.getKey());
            if (swimlaneType == null) {
                continue;
            }
            Map<SymbolType, EdgeType> members = new LinkedHashMap<>();
            swimlane.getValue().forEach((member, edge) -> {
                if (symbolTypes.containsKey(member) && edgeTypes.containsKey(edge)) {
                    members.put(symbolTypes.get(member), edgeTypes.get(edge));
                }
            });
            result.put(swimlaneType, members);
        }
        return result;
    }

    /**
     * @return whether models are laid out on paper, i.e. the configuration
     * has paper layouts
     */
    public synchronized boolean isPaperLayout() {
        refresh();
        return !paperLayouts.isEmpty();
    }

    /**
     * @return the paper layouts by name, in the order of the configuration
     */
    public synchronized Map<String, PaperLayout> getPaperLayouts() {
        refresh();
        return Collections.unmodifiableMap(new LinkedHashMap<>(paperLayouts));
    }

    /**
     * @return whether a breakdown model gets the attributes of the symbol
     * broken down
     */
    public boolean isCopyBreakdownAttributes() {
        return getBoolean("copyBreakdownAttributes", false);
    }

    /**
     * @return whether a breakdown model starts with the symbol broken down
     */
    public boolean isBreakdownSymbols() {
        return getBoolean("breakdownSymbols", false);
    }

    /**
     * @return the font of new labels
     */
    public synchronized Font getDefaultFont() {
        refresh();
        return Font.decode(settings.getOrDefault("defaultFont", DEFAULT_FONT));
    }

    private synchronized boolean getBoolean(String name, boolean def) {
        refresh();
        String value = settings.get(name);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    private static Map<String, EdgeType> edgeTypes() {
        return new ExtensionsHelperImpl(ExtensionFramework.getContext()).getEdgeTypes().stream()
                .collect(Collectors.toMap(EdgeType::getID, Function.identity(), (a, b) -> a));
    }

    // reads the configuration when a repository other than the last one is open
    private void refresh() {
        MTRepositoryConnection connection = null;
        try {
            connection = store == null ? null : store.getRepositoryConnection();
        } catch (RuntimeException ex) {
            LOG.log(Level.FINE, "No repository connection", ex);
        }
        if (loaded && connection == loadedFor) {
            return;
        }
        loaded = true;
        loadedFor = connection;
        settings.clear();
        paperLayouts.clear();
        relations.clear();
        swimlanes.clear();
        String xml = connection == null ? null : connection.getStringProperty(CONFIGURATION_PROPERTY);
        if (xml == null || xml.trim().isEmpty()) {
            xml = RepositoryConfigurationFactory.getStandardConfiguration();
        }
        try {
            read(xml);
        } catch (IOException | XMLStreamException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Could not read the repository configuration, using the defaults", ex);
            settings.clear();
            paperLayouts.clear();
            relations.clear();
            swimlanes.clear();
        }
    }

    private void read(String xml) throws IOException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
        try {
            String swimlane = null;
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamReader.END_ELEMENT && "swimlane".equals(reader.getLocalName())) {
                    swimlane = null;
                } else if (event == XMLStreamReader.START_ELEMENT) {
                    switch (reader.getLocalName()) {
                        case "setting":
                            settings.put(required(reader, "name"), required(reader, "value").trim());
                            break;
                        case "paper-layout":
                            paperLayouts.put(required(reader, "name"), new PaperLayout(
                                    pixels(reader, "width"), pixels(reader, "height"), pixels(reader, "margin")));
                            break;
                        case "swimlane":
                            swimlane = required(reader, "type");
                            swimlanes.put(swimlane, new LinkedHashMap<>());
                            break;
                        case "relation":
                            if (swimlane != null) {
                                swimlanes.get(swimlane).put(required(reader, "to"), required(reader, "type"));
                            } else {
                                relations.add(new String[] {required(reader, "from"), required(reader, "to"),
                                    required(reader, "type")});
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    private static String required(XMLStreamReader reader, String attribute) throws IOException {
        String value = reader.getAttributeValue(null, attribute);
        if (value == null) {
            throw new IOException("The element " + reader.getLocalName() + " has no " + attribute);
        }
        return value;
    }

    private static Length pixels(XMLStreamReader reader, String attribute) throws IOException {
        try {
            return new Length(Double.parseDouble(required(reader, attribute)), Unit.PX);
        } catch (NumberFormatException ex) {
            throw new IOException("Not a length: " + reader.getAttributeValue(null, attribute), ex);
        }
    }
}
