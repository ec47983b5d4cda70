package se.pelrabex.mt.settings;

import galvovan.language.Babel;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * A practical abstraction of a form for viewing application settings within a 
 * preferences design. Suitable for tabs in the ApplicationSettingsDialog. 
 */
public abstract class SettingsPanel extends JPanel {
    
    /**
     * Looked up once when the class initializes, and shared by all panels.
     */
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private ApplicationSettingsDialog mDialog;
    
    public SettingsPanel(ApplicationSettingsDialog aDialog) {
        mDialog = aDialog;
    }
    
    /** 
     * Receives the default button action for this panel. 
     */
    public abstract void initButtonAction(Action aDefault);
    
    /**
     * A method that should return true if the dialog should not provide a 
     * left border for this panel. 
     */
    public abstract boolean hasOwnLeftBorder();
    
    /** 
     * Overriding this method and returning true would disable save for this panel
     */
    protected boolean vetoSave() {
        return false;
    }
    
    /**
     * By default a panel counts as loaded. Panels that load later should override this.
     */
    public boolean isLoaded() {
        return true;
    }
    
    public void load() {
    }
    
    public void save() {
    }
    
    public boolean isRestartRequired() {
        return false;
    }
    
    /**
     * By default the dialog is told at once that loading is done. Panels that load later should
     * override this and call loadCompleted when ready.
     */
    public void activate() {
        loadCompleted();
    }
    
    public void deactivate() {
        
    }
    
    /** 
     * Call this method when loading has been made and you are ready to present
     * a user interface. 
     */
    protected void loadCompleted() {
        mDialog.loadCompleted();
    }
    
    /**
     * Asks the owning dialog to switch to this panel.
     */
    protected final void requestActivation() {
        mDialog.requestActivation(this);
    }
    
}
