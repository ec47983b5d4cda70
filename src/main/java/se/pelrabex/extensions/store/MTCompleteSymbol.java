package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol with everything that belongs to it: attributes, documents,
 * breakdowns and access rights.
 */
public interface MTCompleteSymbol extends MTSymbol {

    /**
     * @return the UUID of the symbol this one refers to; the own UUID when it
     * refers to no other symbol
     */
    String getReferenceID();

    /**
     * @return the id of the symbol type
     */
    String getTypeID();

    void setType(SymbolType type);

    void setVariant(SymbolVariant variant);

    /**
     * @param language the language to write
     * @param title the new title in that language
     */
    void setTitle(MTLanguage language, String title);

    /**
     * @return the title as typed in the current language, without a prefix
     */
    String getRawTitle();

    /**
     * @param language the language to read
     * @return the title as typed in the given language, without a prefix
     */
    String getRawTitle(MTLanguage language);

    /**
     * @param language the language to test
     * @return true if the symbol has a title of its own in the language
     */
    boolean isTranslated(MTLanguage language);

    boolean isRevisionLocked();

    boolean canUserRead(MTUser user);

    boolean canUserWrite(MTUser user);

    MTAttribute getAttribute(MTAttributeType type);

    /**
     * @return the documents attached to the symbol
     */
    Collection<MTDocumentHeader> getDocuments();

    /**
     * @return the ids of the providers that have extension documents on the
     * symbol
     */
    List<String> getExtensionDocumentProviders();

    /**
     * @param provider the provider id
     * @return the extension documents of the provider on the symbol
     */
    Collection<MTExtensionDocument> getExtensionDocuments(String provider);

    /**
     * @return the UUIDs of the models the symbol is broken down into
     */
    Collection<String> getBreakdownUUIDs();

    /**
     * @return the models the symbol is broken down into
     */
    Collection<MTModel> findBreakdowns();

    /**
     * @return the models the symbol is placed in, each mapped to whether the
     * current user may read it
     */
    Map<MTModelHeader, Boolean> findParticipatesInModels();

    /**
     * @return the ids of the edges connected to the symbol in any model
     */
    List<Long> findEdgeIDs();

    /**
     * @return a new, unsaved symbol with the same content
     */
    MTCompleteSymbol copy();

    /**
     * @return an operation creating a new revision of the symbol and the
     * models it is placed in
     */
    MTRevisionOperation createRevision();

    /**
     * Stores the symbol.
     *
     * @throws MTRemoteChangeException if the symbol is locked by another user
     * or has been changed since it was read
     */
    void save() throws MTRemoteChangeException;

    /**
     * Stores the symbol in the background.
     *
     * @param handler receives the exception if the save fails
     */
    void queueSave(MTRemoteChangeHandler handler);
}
