package se.pelrabex.mt.store;

import java.awt.Color;
import java.util.List;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;

/**
 * What a local repository offers in place of a repository server: it makes
 * the colour schemes and colour transformers the appearance editors work
 * with, and keeps the users of the open repository. A local repository has no
 * publish templates and no server log.
 */
class LocalServer implements MTServer {

    private final StoreImpl store;

    LocalServer(StoreImpl store) {
        this.store = store;
    }

    @Override
    public MTColorScheme createColorScheme() {
        return new ColorSchemeImpl();
    }

    @Override
    public MTColorTransformer createRgbColorTransformer(Color color) {
        return ColorTransformers.rgb(color);
    }

    @Override
    public MTColorTransformer createHsbColorTransformer(float hue, float saturation, float brightness) {
        return ColorTransformers.hsb(hue, saturation, brightness);
    }

    /**
     * @return a new, enabled user of the open repository, stored when saved
     */
    @Override
    public MTUser createUser(String userName) {
        return new UserImpl(connection(), 0, userName, null, null, true, false);
    }

    @Override
    public MTUser findUser(String userName) {
        List<MTUser> users = UserImpl.find(connection(), "WHERE user_name = ?", userName);
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public List<MTUser> findUsers() {
        return UserImpl.find(connection(), "");
    }

    /**
     * @return null: local repositories have no publish templates, so the
     * program's default profiles serve
     */
    @Override
    public MTPublishTemplate getDefaultPublishTemplate(String profileType) {
        return null;
    }

    @Override
    public String getServerLog() {
        return "";
    }

    private LocalRepositoryConnection connection() {
        return (LocalRepositoryConnection) store.getConnection();
    }
}
