package se.pelrabex.mt.store;

import java.awt.Color;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;

/**
 * What a local repository offers in place of a repository server: it makes
 * the colour schemes and colour transformers the appearance editors work
 * with. A local repository has one user, no publish templates and no server
 * log.
 */
class LocalServer implements MTServer {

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

    @Override
    public MTUser createUser(String userName) {
        throw new UnsupportedOperationException("Local repositories have one user");
    }

    @Override
    public MTUser findUser(String userName) {
        throw new UnsupportedOperationException("Local repositories have one user");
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
}
