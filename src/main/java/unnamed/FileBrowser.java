/*
 * Runs a file browser screen that lists device storage as rows of an HtmlWriter page and lets the
 * user browse folders, pick a folder, or pick a file for an upload form, depending on the mode
 * given at construction. The label field holds the current directory and is shared by navigation,
 * path building and commitDirectory. onShow and navigateTo both go through showDirectory, which
 * hands the page and path to a Worker; loadDirectory fills rows whose Object[] entries {name,
 * name-or-path, attr bytes} are later read back by the selection helpers and drawn by paintItem.
 * File operations take two steps: an action stores pending state (copy source, rename data) and
 * starts a Worker, and paste or applyRename later consume that state and reload the directory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Entry paths are built by appending a name to label, so a non-root label is expected to end with
 * '/'; the value "/" alone means the storage roots are being shown.
 */
public final class FileBrowser extends Node {
    /**
     * Both commands are created only in mode 0; in modes 1 and 2 they stay null.
     */
    private Command renameCommand = null;
    private Command backCommand = null;

    /** Pending rename as {newName, path}. */
    private Object pendingRename = null;

    /** Source path of the file marked for copying. */
    private String pendingSourcePath = null;

    /** Name of the file marked for copying. */
    private String pendingName = null;

    /** Last visited directory; updated on commit. */
    public static String lastDirectory = "/";

    /** Mode: 0=browse, 1=select directory, 2=select upload file. */
    private byte mode = 0;

    /** Storage type: selects which saved directory is used (0 or 1). */
    private byte storageType = 0;

    /**
     * Built once per instance; each element is a ready row Object[] {display name, path, {1, 1}}
     * that loadDirectory adds at the root.
     */
    private Vector roots;

    /**
     * A mode outside 0 to 2 leaves label at "/" with no commands or menu, and in modes 0 and 1 a
     * storage value other than 0 or 1 also keeps "/".
     */
    public FileBrowser(AppConfig app, ListRenderer renderer, int mode, int storage) {
        super(app, renderer);
        this.mode = (byte) mode;
        storageType = (byte) storage;
        label = "/";
        if (mode == 0) {
            if (storageType == 0) {
                label = lastDirectory;
            } else if (storageType == 1) {
                label = Settings.sdDirectory;
            }
            // Every command is given id -1, so onCommand tells them apart by object identity only.
            firstCommand = new Command(Strings.get(3), (short) -1);
            secondCommand = new Command(Strings.get(8), (short) -1);
            renameCommand = new Command(Strings.get(29), (short) -1);
            backCommand = new Command(Strings.get(116), (short) -1);
            optionsMenu = new Menu(10, -121, app);
            // The action 104 item is offered under the same condition handleSelect checks before
            // opening a file in mode 0.
            if (DeviceCaps.canOpenFiles() || storageType == 1) optionsMenu.addItem(Strings.get(4), (byte) 104, null);
            // Each item's byte is the action code onAction receives: 21 delete, 23 mark for copy,
            // 24 rename form, 25 attributes page, 3 paste, 101 close.
            optionsMenu.addItem(Strings.get(497), (byte) 21, null);
            optionsMenu.addItem(Strings.get(498), (byte) 23, null);
            optionsMenu.addItem(Strings.get(500), (byte) 24, null);
            optionsMenu.addItem(Strings.get(502), (byte) 25, null);
            optionsMenu.addItem(Strings.get(499), (byte) 3, null);
            optionsMenu.addItem(Strings.get(512), (byte) 101, null);
            setCommands(firstCommand, secondCommand);
        } else if (mode == 1) {
            if (storageType == 0) {
                label = Settings.defaultDirectory;
            } else if (storageType == 1) {
                label = Settings.sdDirectory;
            }
            firstCommand = new Command(Strings.get(3), (short) -1);
            secondCommand = new Command(Strings.get(8), (short) -1);
            buildMenu(1);
            setCommands(firstCommand, secondCommand);
        } else if (mode == 2) {
            label = Settings.defaultDirectory;
            firstCommand = new Command(Strings.get(3), (short) -1);
            secondCommand = new Command(Strings.get(8), (short) -1);
            buildMenu(2);
            setCommands(firstCommand, secondCommand);
        }
        // Root rows are built last; they do not depend on the mode or starting label.
        roots = buildRoots();
    }

    /** Shows the soft-key commands; the left one is hidden at the root. */
    public final void setCommands(Command left, Command right) {
        // At the root the left soft key, which opens the options menu, is hidden and only the
        // right one stays.
        if (isRoot()) {
            renderer.setCommands(null, right);
            return;
        }
        renderer.setCommands(left, right);
    }

    public final void onShow(HtmlWriter page) {
        showDirectory(page, label);
    }

    /**
     * A plain string comparison, so only exactly "/" counts as the root.
     */
    private final boolean isRoot() {
        return "/".equals(label);
    }

    /** Loads a directory in the background and shows the page. */
    private void showDirectory(HtmlWriter page, String path) {
        // The page is passed to showPage right after the worker starts, without waiting for it to
        // finish.
        if (page == null) page = HtmlWriter.create();
        Object[] params = { this, page, path };
        Worker t = new Worker(20, params);
        t.start();
        renderer.showPage(page);
    }

    /** Lists a directory (or the roots at "/") into the page. */
    public final void loadDirectory(HtmlWriter page, String path) {
        String[] entries = null;
        FileConn fc = null;
        try {
            // If the directory can't be opened or listed (null connection, exception or null
            // list), realPath falls back to "/" and the roots are shown instead.
            String realPath = path;
            if (!"/".equals(realPath)) {
                fc = FileConn.open(realPath, 3);
                try {
                    if (fc != null) entries = fc.list();
                } catch (Exception ex) {
                    realPath = "/";
                }
                if (entries == null) realPath = "/";
            }
            boolean inRoot = "/".equals(realPath);
            if (inRoot) {
                // At the root the entries come from listRoots on a connection opened with a null
                // path.
                FileConn root = FileConn.open(null, -1);
                entries = (root != null) ? root.listRoots() : null;
            }
            // Reached only when both the directory and the root listing failed; the message
            // differs by whether the device has file access at all.
            if (entries == null) {
                if (!DeviceCaps.hasFileAccess()) {
                    app.showMessage(new StringBuffer().append(Strings.get(88)).append(Strings.get(523)).toString());
                } else {
                    app.showFailure();
                }
                // The page is closed while label still holds the previous directory, since label
                // is only reassigned below after a successful listing.
                commitDirectory();
                return;
            }
            // A failed navigation that fell back to the roots list sets label to "/", not to the
            // requested path.
            this.label = realPath;

            if (page == null) page = HtmlWriter.create();
            page.setType(1);
            page.setName("ext:fls");
            page.setFlag(10);
            page.setFlag(9);
            page.setFlag(15);
            page.flags |= 8;
            page.setColumns(2);
            page.beginBody();
            page.beginContent();
            // Rows span the screen minus the page margin on both sides, e.g. screen 240 and margin
            // 5 give width 230; each row is one font line plus 4 px.
            int width = AppConfig.screenWidth - (page.margin << 1);
            int rowHeight = StringUtil.lineHeight(AppConfig.defaultFont);
            rowHeight += 4;
            page.scrollY = 0;
            // Outside the root the first row is the "..." link; its second attribute byte is 3
            // where ordinary folders and roots carry 1, and handleSelect and paintItem test that
            // byte with hasFlag(..., 2) to treat the row as the way up.
            if (!isRoot()) {
                ListRenderer.addRow(page, 57, width, rowHeight,
                        new Object[] { "...", "...", new byte[] { (byte) 1, (byte) 3 } });
            } else {
                // At the root the prebuilt storage rows come before the names returned by
                // listRoots.
                for (int k = 0; k < roots.size(); k++) {
                    ListRenderer.addRow(page, 57, width, rowHeight,
                            (Object[]) roots.elementAt(k));
                }
            }

            {
                // Storage 1: directories and .uhtml files in listed order
                if (storageType == 1) {
                    // Only folders (names ending in '/') and names ending in ".uhtml" are kept
                    // here, in the order the listing returns them.
                    for (int i = 0; entries != null && i < entries.length; i++) {
                        String currentName = entries[i];
                        int isPlainFile = (currentName.endsWith("/") ? 0 : 1);
                        boolean valid = (isPlainFile == 0) || currentName.endsWith(".uhtml");
                        if (!valid) continue;
                        int slash = currentName.indexOf('/', 0);
                        // Names with a '/' before their last character are skipped, e.g. "a/b" or
                        // "a/b/", while "a/" is kept as the folder "a".
                        if (slash >= 0 && slash < (currentName.length() - 1)) continue;
                        // The local label shadows the field; the trailing '/' is cut, e.g.
                        // "Music/" becomes "Music", and navigateTo adds it back when the row is
                        // opened.
                        String label = isPlainFile == 0 ? currentName.substring(0, currentName.length() - 1) : currentName;
                        // Attribute bytes are {1, 1} for folders and {0, 0} for files; the name
                        // goes into both of the first two slots.
                        ListRenderer.addRow(page, 57, width, rowHeight,
                                new Object[] { label, label, new byte[] {
                                    isPlainFile != 0 ? (byte) 0 : (byte) 1,
                                    isPlainFile != 0 ? (byte) 0 : (byte) 1 } });
                    }
                } else {
                    // Two-pass: folders first, then files
                    for (int pass = 0; pass < 2; pass++) {
                        for (int i = 0; entries != null && i < entries.length; i++) {
                            String currentName = entries[i];
                            int isPlainFile = (currentName.endsWith("/") ? 0 : 1);
                            if ((isPlainFile == 0 && pass == 0) || (isPlainFile != 0 && pass == 1)) {
                                int slash = currentName.indexOf('/', 0);
                                if (slash >= 0 && slash < (currentName.length() - 1)) continue;
                                String label = isPlainFile == 0 ? currentName.substring(0, currentName.length() - 1) : currentName;
                                ListRenderer.addRow(page, 57, width, rowHeight,
                                        new Object[] { label, label, new byte[] {
                                            isPlainFile != 0 ? (byte) 0 : (byte) 1,
                                            isPlainFile != 0 ? (byte) 0 : (byte) 1 } });
                            }
                        }
                    }
                }
            }

            page.endList();
            page.finish();
            page.layout(true, -1);
            // Called again because the directory may have changed between root and non-root, which
            // decides whether the left soft key shows.
            setCommands(firstCommand, secondCommand);

        } catch (Exception ex) {
            // The page is closed before the message is shown; a security failure is recognised
            // only by its class name appearing in the exception text.
            commitDirectory();
            if (ex.toString().toLowerCase().indexOf("securityexception") != -1) {
                app.showMessage(new StringBuffer().append(Strings.get(88)).append(Strings.get(523)).toString());
            } else {
                app.showFailure();
            }
        } finally {
            // Runs on every path, including the early return above, so the renderer always
            // repaints and the connection is closed.
            page.revision++;
            renderer.refresh();
            try {
                if (fc != null && !fc.isClosed()) fc.close();
            } catch (Exception ignore3) {}
        }
    }

    /** Handles soft-key commands; other commands go to the renderer. */
    public final void onCommand(Command command) {
        if (command == null) return;
        // The left command only opens the options menu.
        if (command == firstCommand) {
            renderer.optionsMenu.show(renderer);
            renderer.refresh();
            return;
        }
        if (command == secondCommand) {
            // The right command first closes an open options menu; otherwise it goes up one level,
            // or at the root stores the directory and leaves the browser.
            if (renderer.optionsMenu != null && renderer.optionsMenu.state == 1) {
                renderer.optionsMenu.hide();
                renderer.refresh();
                return;
            }
            if (!isRoot()) {
                navigateTo(null);
            } else {
                commitDirectory();
                app.returnToPrevious();
            }
            return;
        }
        // Used on the rename and attribute pages: restores the browser's soft keys, then returns
        // to the list page.
        if (command == backCommand) {
            setCommands(firstCommand, secondCommand);
            renderer.goBack((byte) -1);
            return;
        }
        if (command == renameCommand) {
            HtmlWriter page = renderer.currentPage();
            String[][] values = page.form.getValues();
            // getValues puts field names in values[0] and their values in values[1]; the page must
            // be the rename form with the input "n" first and the hidden field "h" second, else
            // nothing happens.
            if (!page.name.equals("ext:fls-rename") || values == null
                    || (values[0][0] == null) || !values[0][0].equals("n")
                    || (values[0][1] == null) || !values[0][1].equals("h")
                    || values[1][0] == null || values[1][1] == null) {
                return;
            }
            String newName = values[1][0];
            // The hidden field holds the full path of the file, not just its old name.
            String oldName = values[1][1];
            Object[] params = new String[] { newName, oldName };
            this.pendingRename = params;
            // The worker receives this browser; the rename itself is read back from pendingRename
            // by applyRename.
            Worker task = new Worker(6, this);
            task.start();
        } else if (command != null && renderer != null) {
            renderer.handleCommand(command);
        }
    }

    /** Persist current label and return to parent screen. */
    public final void commitDirectory() {
        // The directory is stored in the static field whatever the mode or storage type, then the
        // current page is closed.
        lastDirectory = label;
        renderer.closePage();
    }

    private boolean hasSelection() {
        HtmlWriter page = renderer.currentPage();
        // A page without records or with index -1 counts as no selection; callers check this
        // before the getSelected helpers, which assume a valid record.
        if (page.records == null || page.selectedIndex == -1) return false;
        return true;
    }

    private String getSelectedPath() {
        // Entry slot 0 is the displayed name, which for folders has no trailing '/'.
        return label + getSelectedName();
    }

    private String getSelectedName() {
        Object[] entry = (Object[]) getEntry(getSelectedRecord());
        return (String) entry[0];
    }

    public final void onAction(byte action) {
        switch (action) {
            case 1:
                // Simulates the select key with an empty extra array.
                onKey(ListRenderer.FIRE, new int[1]);
                return;
            case 3:
                // Paste needs a file marked earlier by action 23; the copy itself runs in a
                // Worker.
                if (hasPendingFile()) {
                    Worker task = new Worker(5, this);
                    task.start();
                } else {
                    app.showMessage(Strings.get(511));
                }
                return;
            case 21:
                if (!hasSelection())
                    return;
                if (!isFile())
                    return;
                // Only files can be deleted; when confirmAction returns true the delete worker is
                // not started here.
                if (renderer.confirmAction((byte) -121, action, null)) {
                    return;
                }
                Worker p = new Worker(7, this);
                p.start();
                return;
            case 23:
                if (!hasSelection())
                    return;
                // Marking is not restricted to files like the other actions; only the attribute
                // test below decides.
                int selectedAttr = getSelectedAttr();
                boolean canCopy = false;
                // An attr with bit 1 set, -1 included, can't be copied.
                if (!StringUtil.hasFlag(selectedAttr, 1)) {
                    canCopy = true;
                }
                if (canCopy) {
                    // Both the full source path and the bare name are stored; pasteFile uses the
                    // name as the target file name in the directory open at paste time.
                    pendingSourcePath = getSelectedPath();
                    pendingName = getSelectedName();
                    app.showMessage(Strings.get(510));
                } else {
                    app.showFailure();
                }
                return;
            case 24:
                if (!hasSelection())
                    return;
                if (!isFile())
                    return;
                // Builds the rename form: input "n" is prefilled with the current name and hidden
                // field "h" carries the full path, the two fields onCommand checks.
                HtmlWriter page = HtmlWriter.create();
                try {
                    page.setName(new StringBuffer().append("ext:fls").append("-rename").toString());
                    page.setType(1);
                    page.beginBody();
                    page.beginContent();
                    page.setTitle(Strings.get(500));
                    page.appendText(getSelectedPath().toCharArray());
                    page.newLine();
                    page.addInput(0, "n",
                            null, getSelectedName(),
                            null, AppConfig.defaultFont, 4, 512,
                            -1, 2, 1, false);
                    page.addHidden(StringUtil.toChars("h"), null,
                            StringUtil.toChars(getSelectedPath()), 0);
                    page.layout(true, -1);
                    page.endBlock();
                    page.finish();
                    renderer.showPage(page);
                    // The soft keys become rename and back until backCommand restores them; any
                    // exception while building is swallowed and the screen still refreshes.
                    renderer.setCommands(renameCommand, backCommand);
                } catch (Exception e) {
                } finally {
                    renderer.refresh();
                }
                return;
            case 25:
                if (!hasSelection())
                    return;
                if (!isFile())
                    return;
                // Builds a read-only attributes page with name, folder, size, last modified time
                // and the read, write and hidden flags.
                page = HtmlWriter.create();
                page.setType(1);
                FileConn fc = null;
                try {
                    page.setName(new StringBuffer().append("ext:fls").append("-attribute").toString());
                    page.beginBody();
                    page.beginContent();
                    page.setTitle(Strings.get(502));
                    page.setStyle("background-color:#1874CD;");
                    page.beginBlock();
                    page.appendText(StringUtil.concat(Strings.get(509), ":").toCharArray());
                    page.endBlock();
                    page.appendText(getSelectedName().toCharArray());
                    page.newLine();
                    page.setStyle("background-color:#1874CD;");
                    page.beginBlock();
                    page.appendText(StringUtil.concat(Strings.get(503), ":").toCharArray());
                    page.endBlock();
                    page.appendText(label.toCharArray());
                    page.newLine();
                    fc = FileConn.open(getSelectedPath(), 3);
                    page.setStyle("background-color:#63B8FF;");
                    page.beginBlock();
                    page.appendText(StringUtil.concat(Strings.get(504), ":").toCharArray());
                    page.endBlock();
                    // Folders report directorySize, files fileSize, both formatted by
                    // StringUtil.formatSize.
                    page.appendText(StringUtil.formatSize(fc.isDirectory() ? fc.directorySize() : fc.fileSize()).toCharArray());
                    page.setStyle("width:100%");
                    page.beginLine();
                    page.appendText(StringUtil.concat(Strings.get(505), ":").toCharArray());
                    page.appendText(StringUtil.formatDate(-1, fc.lastModified()).toCharArray());
                    page.setStyle("width:100%");
                    page.beginLine();
                    page.appendText(StringUtil.concat(Strings.get(506), ":").toCharArray());
                    page.appendText((fc.canRead() ? Strings.get(150) : Strings.get(151)).toCharArray());
                    page.newLine();
                    page.appendText(StringUtil.concat(Strings.get(507), ":").toCharArray());
                    page.appendText((fc.canWrite() ? Strings.get(150) : Strings.get(151)).toCharArray());
                    page.newLine();
                    page.appendText(StringUtil.concat(Strings.get(508), ":").toCharArray());
                    page.appendText((fc.isHidden() ? Strings.get(150) : Strings.get(151)).toCharArray());
                    page.newLine();
                    page.endBlock();
                    page.finish();
                    renderer.showPage(page);
                    renderer.setCommands(null, backCommand);
                } catch (Exception e) {
                } finally {
                    try {
                        // The connection opened for the attributes is closed on every path,
                        // including when building the page fails.
                        if (fc != null && !fc.isClosed()) fc.close();
                    } catch (Exception ignore3) {}
                    renderer.refresh();
                }
                return;
            case 100:
                // Only in mode 1 is the current folder written to the calling view and saved into
                // the setting for its storage type; other modes just leave.
                if (mode == 1) {
                    renderer.previousView.setText(label);
                    commitDirectory();
                    if (storageType == 0) {
                        Settings.defaultDirectory = label;
                    } else if (storageType == 1) {
                        Settings.sdDirectory = label;
                    }
                }
                app.returnToPrevious();
                return;
            case 101:
                // Closes the browser without changing any setting, though lastDirectory is still
                // updated.
                commitDirectory();
                app.returnToPrevious();
                return;
            case 102:
                if (!hasSelection())
                    return;
                if (!isFile())
                    return;
                int attr = getSelectedAttr();
                // Files whose attribute byte is -1 or has flag 1 set can't be picked.
                if (attr == -1 || StringUtil.hasFlag(attr, 1)) {
                    return;
                }
                if (mode == 2) {
                    if (app != null) {
                        HtmlWriter formPage = renderer.previousView.currentPage();
                        String acceptTypes = formPage.getAcceptTypes();
                        int maxSize = formPage.getMaxFileSize();
                        String path = getSelectedPath();
                        // A limit of -1 means none; e.g. a limit of 1000 and a 2048-byte file
                        // raise the size alert, and a size failure (-1) never exceeds a
                        // non-negative limit.
                        if (maxSize != -1 && maxSize < fileSize(path)) {
                            renderer.showAlert(new String[] { StringUtil.concat(Strings.get(160),
                                    StringUtil.formatSize(maxSize)) });
                        } else if (StringUtil.isNotEmpty(acceptTypes)
                                && StringUtil.indexOfToken(acceptTypes, FileConn.getExtension(path).substring(1), 0) == -1) {
                            renderer.showAlert(new String[] { Strings.get(161)
                            });
                        } else {
                            // Only on success is the path written into the form field and the
                            // folder remembered as the default.
                            formPage.setValue(path.toCharArray());
                            Settings.defaultDirectory = label;
                            commitDirectory();
                        }
                    } else {
                        commitDirectory();
                    }
                }
                // Runs after an alert too, so the browser is left even when the file was rejected.
                app.returnToPrevious();
                return;
            case 103:
                if (app != null) {
                    // Clears the text of the calling view before leaving.
                    app.getPreviousView().setText("");
                }
                commitDirectory();
                app.returnToPrevious();
                return;
            case 104:
                // Same as pressing select on the highlighted row.
                handleSelect();
                return;
            default:
                return;
            }
    }

    /** Pastes the file marked for copying into the current directory and reloads it. */
    public final void paste() {
        // navigateTo("") reloads the current directory, whether or not the copy worked.
        if (pasteFile()) {
            navigateTo("");
            app.showMessage(Strings.get(515));
        } else {
            navigateTo("");
            app.showFailure();
        }
    }

    public final boolean hasPendingFile() {
        // Only the name decides; the source path is assumed to have been set together with it.
        if (pendingName != null && pendingName.length() > 0) {
            return true;
        }
        return false;
    }

    /** Copies a file or a captured photo to the stream, reporting progress about once a second. */
    public static final void copyContent(String sourcePath, OutputStream targetStream, ProgressListener progressListener, HtmlWriter targetPage, int current, int total, boolean fallbackPhoto) {
        FileConn fileSource = null;
        ByteArrayInputStream bytesStream = null;
        InputStream inputStream = null;
        int copied = 0;
        long timestamp = 0;
        byte[] photoBytes = null;
        try {
            if (fallbackPhoto) {
                if (targetPage != null && targetPage.photos != null) {
                    String fileName = sourcePath.substring("photo://UC_Photo_".length(), sourcePath.indexOf(".png"));
                    int index = Integer.parseInt(fileName);
                    photoBytes = (byte[]) targetPage.photos.elementAt(index);
                }
                if (photoBytes != null) {
                    bytesStream = new ByteArrayInputStream(photoBytes);
                    inputStream = new DataInputStream(bytesStream);
                }
            } else {
                // A directory or missing file leaves inputStream null, so nothing is copied.
                fileSource = FileConn.open(sourcePath, 3);
                if (!fileSource.isDirectory() && fileSource.exists()) {
                    inputStream = fileSource.openInputStream();
                }
            }
            if (inputStream != null) {
                byte[] buffer = new byte[10 * 1024];
                int readBytes = 0;
                StringBuffer text = new StringBuffer(Strings.get(99));
                // The total is used only for the message text.
                long length = fallbackPhoto ? photoBytes.length : fileSource.fileSize();
                while ((readBytes = inputStream.read(buffer)) != -1 && progressListener.isRunning()) {
                    targetStream.write(buffer, 0, readBytes);
                    copied += readBytes;
                    // timestamp starts at 0, so the first block always reports; after that at most
                    // one update per second.
                    if (System.currentTimeMillis() - timestamp > 1000) {
                        // The buffer is cut back to the prefix so the text is rebuilt, e.g.
                        // current 0 of total 3 adds " [1/3] ".
                        text.setLength(Strings.get(99).length());
                        if (total > 1) {
                            text.append(" [").append(current + 1).append('/').append(total).append("] ");
                        }
                        String copiedAmount = StringUtil.formatSize(copied);
                        text.append(copiedAmount).append('/');
                        text.append(StringUtil.formatSize(length));
                        String progressText = text.toString();
                        if (progressListener.isRunning()) progressListener.setMessage(progressText);
                        timestamp = System.currentTimeMillis();
                    }
                }
                DeviceCaps.collectGarbage();
            }
        } catch (Throwable t) {
            // a failed copy ends without an error
        } finally {
            // The source streams and connection are closed here; the target stream stays owned by
            // the caller.
            if (inputStream != null) try {
                inputStream.close();
            } catch (Exception ex) {
            }
            if (bytesStream != null) try {
                bytesStream.close();
            } catch (IOException ex) {
            }
            if (fileSource != null && !fileSource.isClosed()) try {
                fileSource.close();
            } catch (Exception ex) {}
        }
    }

    /** Copies the marked file into the current directory under its name. */
    private final boolean pasteFile() {
        // Fails without touching storage when nothing is marked or the browser is at the root.
        boolean result = false;
        FileConn fc_target = null;
        FileConn src = null;
        OutputStream out = null;
        InputStream in = null;
        if (pendingName == null || pendingName.length() == 0 || isRoot())
            return result;
        try {
            // The target is the open directory plus the marked name, e.g. label "/E:/Docs/" and
            // name "a.txt" give "/E:/Docs/a.txt"; it is created if missing.
            String dstPath = new StringBuffer().append(label).append(pendingName).toString();
            fc_target = FileConn.open(dstPath, 3);
            src = FileConn.open(pendingSourcePath, 3);
            if (!fc_target.exists())
                fc_target.create();
            in = src.openInputStream();
            out = fc_target.openOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            // Copies in 1 KB blocks until read returns 0 or -1.
            while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            // The pending name and path are kept, so the same file can be pasted again elsewhere.
            result = true;
        } catch (Exception ex2) {
            result = false;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignore3) {}
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignore4) {}
            try {
                if (src != null && !src.isClosed())
                    src.close();
            } catch (Exception ignore5) {}
            try {
                if (fc_target != null && !fc_target.isClosed())
                    fc_target.close();
            } catch (Exception ignore6) {}
        }
        return result;
    }

    /** Applies the pending rename and reloads the directory. */
    public final void applyRename() {
        boolean ok = false;
        // The array holds {newName, path}, as stored by onCommand.
        String[] data = (String[]) pendingRename;
        String path = data[1];
        String newName = data[0];
        if (renameFile(path, newName)) {
            ok = true;
        }
        if (ok) {
            // The directory is reloaded in both cases so the list shows the current names.
            navigateTo("");
            app.showSuccess();
        } else {
            navigateTo("");
            app.showFailure();
        }
    }

    /** Renames the file at path to name; names are cut to 200 characters. */
    public static boolean renameFile(String path, String name) {
        boolean result = false;
        FileConn fc = null;
        try {
            // A null or empty path or name fails at once.
            if (!StringUtil.isNotEmpty(path) || !StringUtil.isNotEmpty(name)) {
                return false;
            }
            // Longer names keep their first 200 characters, e.g. a 250-character name is cut to
            // 200.
            if (name.length() > 200)
                name = name.substring(0, 200);
            fc = FileConn.open(path, 3);
            fc.rename(name);
            result = true;
        } catch (Exception ex) {
            result = false;
        } finally {
            try {
                if (fc != null && !fc.isClosed())
                    fc.close();
            } catch (Exception ignore) {}
        }
        return result;
    }

    /** Deletes the selected entry and reloads the directory. */
    public final void deleteSelection() {
        if (deleteFile(getSelectedPath())) {
            navigateTo("");
            app.showSuccess();
        } else {
            navigateTo("");
            app.showFailure();
        }
    }

    /**
     * Deletes the entry at path through a FileConn opened with mode 3.
     */
    public static boolean deleteFile(String path) {
        // Starts at true, so only an exception from open or delete reports failure.
        boolean result = true;
        FileConn fc = null;
        try {
            fc = FileConn.open(path, 3);
            fc.delete();
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                if (fc != null && !fc.isClosed())
                    fc.close();
            } catch (Exception e2) {
            }
        }
        return result;
    }

    /** Key handling: open menus first, then browser keys, then the renderer. */
    public final void onKey(int keyCode, int[] extra) {
        // An open options menu, then an open popup, take the key before anything else.
        if (renderer.optionsMenu != null && renderer.optionsMenu.state == 1) {
            renderer.optionsMenu.handleKey(keyCode);
            return;
        }
        if (renderer.popup != null && renderer.popup.state == 1) {
            renderer.popup.handleKey(keyCode);
            return;
        }
        switch (keyCode) {
            // Key -8 starts delete, -7 and -6 run the right and left soft-key commands.
            case -8:
                onAction((byte) 21);
                return;
            case -7:
                onCommand(renderer.getRightCommand());
                return;
            case -6:
                onCommand(renderer.getLeftCommand());
                return;
            case ListRenderer.FIRE:
            case ListRenderer.KEY_NUM5:
                // Select keys that don't hit a list row (handleSelect false) go on to the renderer.
                if (!handleSelect())
                    break;
                return;
            default:
                break;
        }
        renderer.handleKey(keyCode, extra);
    }

    /* ===== Helpers ===== */

    public final boolean isFile() {
        // -1 and any attribute with flag 2 are not files; folders and roots are told apart by this
        // byte.
        int attr = getSelectedAttr();
        if (attr == -1)
            return false;
        if (StringUtil.hasFlag(attr, 2))
            return false;
        return true;
    }

    private final int getSelectedAttr() {
        // Reads the second attribute byte of the selected row's entry; needs a valid selection, as
        // checked by hasSelection.
        return ((byte[])((Object[])getEntry(getSelectedRecord()))[2])[1];
    }

    private byte[] getSelectedRecord() {
        HtmlWriter page = renderer.currentPage();
        RecordBuffer records = page.records;
        int i = page.selectedIndex;
        // The index must be inside the record count and selectable; otherwise null is returned.
        if (records != null 
                && i >= 0 && i < records.count
                && page.isSelectable(records, i)) {
            byte[] data = null;
            if (records != null && i != -1) {
                // A record slot holds either raw bytes or a RecordBuffer whose data array is used.
                data = records.items[i] instanceof byte[] ?
                        (byte[])records.items[i]
                        : ((RecordBuffer)records.items[i]).data;
            }
            return data;
        }
        return null;
    }

    private Object getEntry(byte[] data) {
        HtmlWriter page = renderer.currentPage();
        // The record stores at entryIndexOffset an int index into page.entries, the Object[] given
        // to addRow.
        return page.entries.elementAt(RecordBuffer.readInt(data,
                ListRenderer.entryIndexOffset, 0));
    }

    private boolean handleSelect() {
        boolean result = true;
        byte[] data = getSelectedRecord();
        // Returns true with no selected record, so onKey doesn't pass the key on.
        if (data == null)
            return result;
        // Type 57 marks the list rows added in loadDirectory. Any other selected element returns
        // false, so onKey passes the key on.
        if (data[0] != 57)
            return false;
        Object[] entry = (Object[]) getEntry(data);
        byte[] attr = (byte[]) entry[2];
        // Byte 0 is 1 for folders and 0 for files.
        if (attr[0] == 1) {
            // directory
            if (StringUtil.hasFlag(attr[1], 2)) {
                navigateTo(null);
            } else {
                String name = (String) entry[1];
                // Folders open by entry slot 1; for a root row this is its path, e.g.
                // "Nand/picture/" opens "/Nand/picture/".
                navigateTo(name);
            }
        } else {
            // file
            if (attr[0] == 0) {
                if (mode == 1) {
                    // In mode 1 a file acts like accepting the current folder.
                    onAction((byte) 100);
                } else if (mode == 2) {
                    onAction((byte) 102);
                } else if (mode == 0) {
                    if (DeviceCaps.canOpenFiles()
                            || storageType == 1) {
                        // Opening is handed to a new Settings instance with this browser passed
                        // along.
                        Settings s = new Settings(app);
                        s.openFile(getSelectedPath(), 
                                this);
                    }
                }
            }
        }
        return result;
    }

    private void navigateTo(String dir) {
        // null goes to the parent, "" reloads the current folder, and a name is appended with a
        // '/' added if missing, e.g. "/E:/Music/" and "Rock" give "/E:/Music/Rock/".
        StringBuffer sb = new StringBuffer(30);
        if (dir == null) {
            if (isRoot()) {
                return;
            } else {
                sb.append(parentPath(label));
            }
        } else {
            sb.append(label).append(dir);
            if (!"".equals(dir) && !dir.endsWith("/"))
                sb.append('/');
        }
        String path = sb.toString();
        showDirectory(null, path);
    }

    private static String parentPath(String path) {
        // Cuts after the second '/' from the end, e.g. "/E:/Music/" finds slashes at 9 then 3 and
        // gives "/E:/"; "/E:/" finds 3 then 0 and gives "/".
        String s = path;
        int index = 0;
        for (int i = s.length() - 1; i >= 0; --i) {
            if (s.charAt(i) == '/') {
                if (index == 1) {
                    index = i;
                    break;
                }
                ++index;
            }
        }
        if (index >= 0) {
            s = s.substring(0, index + 1);
        }
        return s;
    }

    /* ===== Renderer ===== */

    public static boolean paintItem(Canvas g, HtmlWriter page, byte[] item,
            Object data) {
        // Position and size come from the record bytes; the text area begins 2 px below the row
        // top.
        int x = RecordBuffer.readFirst(item, 1);
        int y = RecordBuffer.readSecond(item, 1) + 2;
        int width = RecordBuffer.readFirst(item, 5);
        int height = RecordBuffer.readSecond(item, 5);
        // Centres a 15 px high icon, e.g. height 21 gives an offset of 3; the subtraction binds
        // before the shift.
        int iconY = y + (height - 15 >> 1);
        Object[] entry = (Object[]) data;
        String name = (String) entry[0];
        Image icon = null;
        byte[] attr = (byte[]) entry[2];
        // Icon 27 marks the parent row, 26 other folders and 28 files; other attribute values draw
        // no icon.
        if (attr[0] == 1) {
            if (StringUtil.hasFlag(attr[1], 2)) {
                icon = Resources.getIcon(27);
            } else {
                icon = Resources.getIcon(26);
            }
        } else {
            if (attr[0] == 0) {
                icon = Resources.getIcon(28);
            }
        }
        if (icon != null) {
            g.drawImage(icon, x, iconY, 20);
        }
        g.setColor(Resources.colors[250]);
        g.setFont(page.font);
        // The name starts 15 px right of x and is cut with "..." when it doesn't fit.
        g.drawText(name, x + 13 + 2, y, width - 13 - 2,
                height, 1, 2,
                "...", true, 0);
        return true;
    }

    /* ===== Menu ===== */

    private final void buildMenu(int type) {
        // Type 1 offers actions 100 and 101 for choosing a folder; type 2 offers 102, 103 and 101
        // for the upload form.
        optionsMenu = new Menu(10, -121, app);
        if (type == 1) {
            // for selecting a directory
            optionsMenu.addItem(Strings.get(29), (byte) 100,
                    null);
            optionsMenu.addItem(Strings.get(512), (byte) 101,
                    null);
        } else if (type == 2) {
            optionsMenu.addItem(Strings.get(513), (byte) 102,
                    null);
            optionsMenu.addItem(Strings.get(536), (byte) 103,
                    null);
            optionsMenu.addItem(Strings.get(512), (byte) 101,
                    null);
        }
    }

    /* ===== File roots ===== */

    private static Vector buildRoots() {
        // Builds up to five storage rows; rows are added only where a path was found, so the
        // result can be empty.
        Vector vector = new Vector(5);
        String[] roots = new String[5];
        String[] roots_full = new String[5];

        // The fileconn.dir properties are the standard file connection names for the media
        // folders.
        if (DeviceCaps.hasFileConnDirs() || DeviceCaps.hasFileConnDirsAlt()) {
            roots[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
            roots_full[0] = StringUtil.getProperty("fileconn.dir.graphics");

            roots[1] = StringUtil.getProperty("fileconn.dir.music.name");
            roots_full[1] = StringUtil.getProperty("fileconn.dir.music");

            roots[2] = StringUtil.getProperty("fileconn.dir.tones.name");
            roots_full[2] = StringUtil.getProperty("fileconn.dir.tones");

            roots[3] = StringUtil.getProperty("fileconn.dir.photos.name");
            roots_full[3] = StringUtil.getProperty("fileconn.dir.photos");

            roots[4] = StringUtil.getProperty("fileconn.dir.videos.name");
            roots_full[4] = StringUtil.getProperty("fileconn.dir.videos");

            String conn_prefix = "file://";
            try {
                // Replace missing or Latin-script names with localized ones
                int[] localKeys = { 531, 532, 533, 534, 535 };
                for (int i = 0; i < roots.length; i++) {
                    // The name property is reduced to its last segment before the script test.
                    roots[i] = lastSegment(roots[i]);
                    if (roots[i] == null || roots[i] != null && roots[i].charAt(0) <= '\u0100') {
                        roots[i] = Strings.get(localKeys[i]);
                    }
                }

                int pLen = conn_prefix.length() + 1;
                for (int i = 0; i < roots_full.length; i++) {
                    if (roots_full[i] != null && roots_full[i].startsWith(conn_prefix)) {
                        roots_full[i] = roots_full[i].substring(pLen);
                    }
                }
            } catch (Exception e) {
            }
        } else if (DeviceCaps.hasNandStorage()) {
            // This branch fills only three slots; slots 3 and 4 stay null and get no row.
            roots[0] = Strings.get(531);
            roots_full[0] = "Nand/picture/";

            roots[1] = Strings.get(532);
            roots_full[1] = "Nand/music/";

            roots[2] = Strings.get(535);
            roots_full[2] = "Nand/video/";
        }

        // Rows keep the order graphics, music, tones, photos, videos, skipping null paths.
        for (int i = 0; i < roots.length; i++) {
            if (roots_full[i] != null) {
                vector.addElement(new Object[] {
                    roots[i], // label
                    roots_full[i], // path
                    new byte[] {
                        (byte) 1, // directory
                        (byte) 1
                    }
                });
            }
        }
        return vector;
    }

    private static String lastSegment(String path) {
        // Extract the last path segment (folder/file name) from a path string
        // e.g., file://E:/VIDEOS/ -> VIDEOS, /Nand/video/ -> video
        if (path == null) return null;
        // Very short values are returned as they are, e.g. "/" stays "/".
        if (path.length() <= 1) return path;
        String p = path;
        try {
            // Remove trailing slash for simpler split
            if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            int slash = p.lastIndexOf('/');
            if (slash >= 0 && slash < p.length()) {
                p = p.substring(slash + 1);
            }
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * Used by action 102 to compare a file with the form's size limit.
     */
    private static long fileSize(String path) {
        FileConn fc = null;
        try {
            // On any failure -1 is returned.
            fc = FileConn.open(path, 3);
            return fc.fileSize();
        } catch (Exception ignore) {
        } finally {
            try {
                if (fc != null && !fc.isClosed()) fc.close();
            } catch (Exception ignore2) {}
        }
        return -1;
    }
}
