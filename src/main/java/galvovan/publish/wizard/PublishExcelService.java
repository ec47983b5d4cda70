/*
 * Reports the identity, icon and capability flags of an Excel publish service, and accepts only
 * the nested ExcelProfile, whose type string equals the profile type reported here. The service
 * declares itself neither creatable nor editable and gives no settings editor, and its profile
 * carries no stored data.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * <p>
 * Class representing the Excel PublishService.
 * </p>
 *
 */
public class PublishExcelService implements PublishService {
    
    @Override
    public MutablePublishProfile createProfile(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }    

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable editCallBack) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Equal to the string returned by ExcelProfile.getType, which ties the profile to this service
     * by type.
     */
    @Override public String getProfileType() { return "2conciliate_excel"; }
    public String getDescription() { return ""; }
    @Override public String getName() { return "Excel Publish"; }

    @Override
    public Icon getSmallIcon() {
        // A new icon is built on each call from a URL in the icon: scheme that URLS resolves.
        return new HiDpiIcon(URLS.createURL("icon:t24/tables.png"));
    }

    /**
     * The selected state reuses the same icon as the normal state.
     */
    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }

    @Override public PublishProfile importProfile(File zipFile) { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        // Compatibility is decided by class alone, not by the type string, so a profile of another
        // class reporting the same type is rejected.
        return profile instanceof ExcelProfile;
    }

    @Override public boolean isCreatable() { return false; }
    @Override public boolean isEditable() { return false; }

    @Override public boolean validateBeforePublish(PublishProfile mtProfile, InvalidMessage msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile target, Map<String, Object> properties) {
        // A null editor means this service offers no publish settings to edit.
        return null;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> props) throws PublishException, IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isImportCompatible(File zipFile) throws PublishProfileException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void exportProfile(PublishProfile profile, File toFile) throws IOException, PublishProfileException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return false;
    }

    /**
     * The profile object to create from the wizard, mostly empty as it contains
     * no data (fields in the wizard).
     */
    public static class ExcelProfile implements PublishProfile {
        /**
         * The profile has no stored data, so null is returned.
         */
        @Override public byte[] getProfileData() { return null; }
        /**
         * Title and description are looked up in the language bundle on every call rather than
         * stored in the profile.
         */
        @Override public String getDescription() { return Babel.getInstance().getLanguageBundle().getString("ExcelService.description"); }
        @Override public String getTitle() { return Babel.getInstance().getLanguageBundle().getString("ExcelService.title"); }
        @Override public String getType() { return "2conciliate_excel"; }
    }
}
