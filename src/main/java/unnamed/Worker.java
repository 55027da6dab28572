/*
 * Runs one FileBrowser job on its own thread, picked by a task code. Code 20 lists a directory
 * into an HtmlWriter from a {browser, writer, path} array; 5, 6 and 7 call paste, applyRename and
 * deleteSelection. Any other code ends at once.
 */
package unnamed;

/** Runs one file browser task off the key thread. */
public final class Worker extends Thread {
    private int task;
    private Object arg;

    public Worker(int task, Object arg) {
        this.task = task;
        this.arg = arg;
    }

    public void run() {
        switch (task) {
            case 20:
                Object[] params = (Object[]) arg;
                ((FileBrowser) params[0]).loadDirectory((HtmlWriter) params[1], (String) params[2]);
                return;
            case 5:
                ((FileBrowser) arg).paste();
                return;
            case 6:
                ((FileBrowser) arg).applyRename();
                return;
            case 7:
                ((FileBrowser) arg).deleteSelection();
                return;
            default:
                return;
        }
    }
}
