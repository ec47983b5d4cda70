package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.shell.DefaultRemoteChangeHandler;
import se.pelrabex.mt.shell.DefaultShellActions.ActionID;
import se.pelrabex.mt.shell.DefaultShellActions.SwingActionWrapper;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;

/**
 * The tabbed pages of the main window.
 * <p>
 * Attached pages (the workspace start page) keep the front tabs, in the order
 * of the index they were opened with. The other pages follow, ordered by the
 * position they were opened at, so that pages loaded in the background end up
 * in the order they were asked for. Each page gets the current language of
 * the store, and on a server repository a handler for changes made by other
 * users. Listeners hear of pages opened, selected and closed; a page that is
 * closed is disposed. All methods are meant to be called on the event
 * dispatch thread.
 */
public class BinderImpl extends JPanel implements Binder {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(BinderImpl.class.getName());

    private static final int ICON_SIZE = 16;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final transient MTStore store;
    private final transient ShellActions shellActions;
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    /** The open pages in tab order. */
    private final List<Entry> entries = new ArrayList<>();
    private final List<BinderListener> listeners = new CopyOnWriteArrayList<>();

    /** The page last reported as selected. */
    private transient Page selected;
    /** Set while tabs are added or removed, when the tabbed pane's own selection events are ignored. */
    private boolean adjusting;

    /**
     * @param store the store whose current language the pages are shown in
     * @param shellActions the actions offered in the context menu of a tab
     */
    public BinderImpl(MTStore store, ShellActions shellActions) {
        super(new BorderLayout());
        this.store = store;
        this.shellActions = shellActions;

        tabs.setBorder(BorderFactory.createEmptyBorder());
        tabs.addChangeListener(e -> {
            if (!adjusting) {
                reportSelection();
            }
        });
        tabs.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showTabMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showTabMenu(e);
            }
        });
        add(tabs, BorderLayout.CENTER);

        if (store != null) {
            store.addLanguageListener(new MTLanguageListener() {
                @Override
                public void languageAdded(MTLanguage language) {
                }

                @Override
                public void languageEdited(MTLanguage language) {
                }

                @Override
                public void languageRemoved(MTLanguage language) {
                }

                @Override
                public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                    onEDT(() -> {
                        for (Entry entry : entries) {
                            entry.page.setLanguage(newLanguage);
                            updateTab(entry);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void addBinderListener(BinderListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    @Override
    public void removeBinderListener(BinderListener l) {
        listeners.remove(l);
    }

    @Override
    public Collection<Page> findAllPages() {
        List<Page> pages = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            pages.add(entry.page);
        }
        return pages;
    }

    /**
     * A page shows a content if its content equals it; a model header and a
     * complete model match when they name the same model.
     */
    @Override
    public Page findPageByContent(Object content) {
        if (content == null) {
            return null;
        }
        for (Entry entry : entries) {
            Object shown = entry.page.getContent();
            if (content.equals(shown) || Objects.equals(shown, content) || isSameModel(content, shown)) {
                return entry.page;
            }
        }
        return null;
    }

    /**
     * @param page a page, open or not
     * @return the open page that equals the given page, or null if there is
     * none
     */
    public Page findPage(Page page) {
        Entry entry = findEntry(page);
        return entry == null ? null : entry.page;
    }

    @Override
    public void openPage(Page page) {
        openPageAt(page, Integer.MAX_VALUE);
    }

    /**
     * Shows and selects a page. A page that is open already is only selected.
     *
     * @param page the page to show
     * @param pos the wanted position among the pages that are not attached;
     * {@link Integer#MAX_VALUE} puts the page last
     */
    public void openPageAt(Page page, int pos) {
        open(page, false, pos);
    }

    @Override
    public void openAttachedPage(Page page, int index) {
        open(page, true, index);
    }

    @Override
    public void closePage(Page page, boolean askToSave, Runnable onClosed) {
        Entry entry = findEntry(page);
        if (entry != null) {
            List<Page> toClose = new ArrayList<>();
            toClose.add(entry.page);
            closeInTurn(toClose.iterator(), askToSave, askToSave, onClosed);
        }
    }

    /**
     * Closes the open pages one after the other. Closing stops, and
     * {@code afterClose} is not run, when a page refuses to close, when the
     * user cancels, or when saving a page fails.
     *
     * @param saveChanges whether unsaved changes are saved; if false the
     * pages are closed without saving and without asking
     * @param afterClose run on the event dispatch thread when all pages are
     * closed, may be null
     * @param askToSave whether the user is asked, for each page with unsaved
     * changes, to save, discard or cancel; if false the changes are saved
     * without asking (when {@code saveChanges} is set)
     * @param includeAttached whether the attached pages (the start page) are
     * closed as well
     */
    public void closeAllPages(boolean saveChanges, Runnable afterClose, boolean askToSave, boolean includeAttached) {
        onEDT(() -> {
            List<Page> toClose = new ArrayList<>();
            for (Entry entry : entries) {
                if (includeAttached || !entry.attached) {
                    toClose.add(entry.page);
                }
            }
            closeInTurn(toClose.iterator(), saveChanges, askToSave, afterClose);
        });
    }

    private void open(Page page, boolean attached, int pos) {
        if (page == null) {
            throw new NullPointerException("page");
        }
        Entry existing = findEntry(page);
        if (existing != null) {
            select(existing);
            return;
        }

        Entry entry = new Entry(page, attached, pos);
        int index = 0;
        for (Entry e : entries) {
            if (e.attached == attached ? e.pos <= pos : e.attached) {
                index++;
            }
        }
        entries.add(index, entry);
        adjusting = true;
        try {
            tabs.insertTab(null, null, page.getComponent(), null, index);
            updateTab(entry);
        } finally {
            adjusting = false;
        }

        page.addChangeListener(entry.changeListener);
        if (store != null) {
            page.setLanguage(store.getCurrentLanguage());
            if (store.isRemote()) {
                page.setRemoteChangeHandler(new DefaultRemoteChangeHandler(this));
            }
        }

        fire(1, page);
        select(entry);
    }

    private void select(Entry entry) {
        int index = entries.indexOf(entry);
        if (index >= 0) {
            adjusting = true;
            try {
                tabs.setSelectedIndex(index);
            } finally {
                adjusting = false;
            }
            reportSelection();
        }
    }

    /**
     * Tells the listeners about the selected page if it has changed since it
     * was last reported.
     */
    private void reportSelection() {
        int index = tabs.getSelectedIndex();
        Page now = index >= 0 && index < entries.size() ? entries.get(index).page : null;
        if (now != selected) {
            selected = now;
            if (now != null) {
                fire(2, now);
            }
        }
    }

    /**
     * Closes the pages one at a time: asks about unsaved changes, saves in
     * the background if wanted, then removes and disposes the page.
     */
    @SuppressWarnings("unchecked")
    private void closeInTurn(Iterator<Page> pages, boolean save, boolean ask, Runnable onClosed) {
        while (pages.hasNext()) {
            Page page = pages.next();
            Entry entry = findEntry(page);
            if (entry == null || entry.page != page) {
                continue; // closed meanwhile
            }
            if (!page.canClose()) {
                return;
            }

            Callable saver = save && !page.isSaved() ? page.getSaveCallable() : null;
            if (saver != null && ask) {
                select(entry);
                int answer = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                        String.format(langBundle.getString("BinderImpl.saveChanges.message"), titleOf(page)),
                        langBundle.getString("BinderImpl.saveChanges.title"),
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if (answer == JOptionPane.NO_OPTION) {
                    saver = null;
                } else if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            if (saver != null) {
                Callable<Object> work = saver;
                WorkChain.start().make(work).send((result, err) -> {
                    if (err.isPresent() || Boolean.FALSE.equals(result)) {
                        LOG.log(Level.WARNING, "Could not save " + titleOf(page), err.orElse(null));
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                                String.format(langBundle.getString("BinderImpl.saveFailed"), titleOf(page)),
                                langBundle.getString("BinderImpl.saveChanges.title"),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    Entry saved = findEntry(page);
                    if (saved != null) {
                        remove(saved);
                    }
                    closeInTurn(pages, save, ask, onClosed);
                }).done();
                return;
            }

            remove(entry);
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    private void remove(Entry entry) {
        int index = entries.indexOf(entry);
        entries.remove(index);
        adjusting = true;
        try {
            tabs.removeTabAt(index);
        } finally {
            adjusting = false;
        }

        Page page = entry.page;
        page.removeChangeListener(entry.changeListener);
        if (store != null && store.isRemote()) {
            page.setRemoteChangeHandler(null);
        }
        if (selected == page) {
            selected = null;
        }
        fire(3, page);
        try {
            page.dispose();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Disposing the page " + titleOf(page) + " failed", ex);
        }
        reportSelection();
    }

    /**
     * Shows the title, icon and saved state of a page in its tab header; the
     * header's close button closes the page, asking about unsaved changes.
     */
    private void updateTab(Entry entry) {
        int index = entries.indexOf(entry);
        if (index < 0) {
            return;
        }
        Page page = entry.page;
        String title = (page.isSaved() ? "" : "*") + titleOf(page);

        DefaultTabComponent header = new DefaultTabComponent(title, page.getIcon(ICON_SIZE), null, false, false);
        JButton close = new JButton("\u00d7");
        close.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.setPreferredSize(new Dimension(close.getPreferredSize().width, header.getPreferredSize().height));
        close.addActionListener(e -> closePage(page, true, null));
        header.add(close);

        tabs.setTitleAt(index, title);
        tabs.setToolTipTextAt(index, titleOf(page));
        tabs.setTabComponentAt(index, header);
    }

    /**
     * Selects the tab under the mouse and shows the close actions of the
     * shell for it.
     */
    private void showTabMenu(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int index = tabs.indexAtLocation(e.getX(), e.getY());
        if (index < 0) {
            return;
        }
        select(entries.get(index));

        JPopupMenu menu = new JPopupMenu();
        for (ActionID id : new ActionID[]{ActionID.CLOSE, ActionID.CLOSE_OTHERS, ActionID.CLOSE_ALL}) {
            ShellAction action = shellActions.getAction(id);
            if (action instanceof SwingActionWrapper) {
                menu.add(((SwingActionWrapper) action).getAction());
            }
        }
        if (menu.getComponentCount() > 0) {
            menu.show(tabs, e.getX(), e.getY());
        }
    }

    private void fire(int id, Page page) {
        BinderEvent evt = new BinderEvent(this, id, page);
        for (BinderListener l : listeners) {
            switch (id) {
                case 1:
                    l.pageOpened(evt);
                    break;
                case 2:
                    l.pageSelected(evt);
                    break;
                default:
                    l.pageClosed(evt);
                    break;
            }
        }
    }

    private Entry findEntry(Page page) {
        if (page == null) {
            return null;
        }
        for (Entry entry : entries) {
            if (entry.page == page) {
                return entry;
            }
        }
        for (Entry entry : entries) {
            if (page.equals(entry.page)) {
                return entry;
            }
        }
        return null;
    }

    private String titleOf(Page page) {
        String title = page.getTitle();
        return title == null || title.isEmpty() ? langBundle.getString("Untitled") : title;
    }

    private static boolean isSameModel(Object a, Object b) {
        if (a instanceof MTModelHeader && b instanceof MTModelHeader) {
            String uuid = ((MTModelHeader) a).getUUID();
            return uuid != null && uuid.equals(((MTModelHeader) b).getUUID());
        }
        return false;
    }

    private static void onEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** An open page and where it belongs among the tabs. */
    private final class Entry {

        private final Page page;
        private final boolean attached;
        private final int pos;
        private final ChangeListener changeListener;

        Entry(Page page, boolean attached, int pos) {
            this.page = page;
            this.attached = attached;
            this.pos = pos;
            this.changeListener = e -> onEDT(() -> updateTab(this));
        }
    }
}
