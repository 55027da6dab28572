/*
 * Holds the state of one node: its commands, options menu, config, renderer, label, kind, payload
 * and an index range. The event callbacks for show, command, key and action do nothing here, and
 * isValid always returns true, so a subclass overrides only the events it handles.
 */
package unnamed;

public class Node
{
    public Command firstCommand;
    public Command secondCommand;
    public Menu optionsMenu;
    public AppConfig app;
    public ListRenderer renderer;
    public String label;
    public short kind;
    public Command leftCommand;
    public Command rightCommand;
    public HtmlWriter payload;
    public int startIndex;
    public int endIndex;
    
    public Node() {
        // The value -1 marks kind, startIndex and endIndex as not yet set, and both constructors
        // start from these values.
        this.kind = -1;
        this.startIndex = -1;
        this.endIndex = -1;
    }
    
    public Node(final AppConfig app, final ListRenderer renderer) {
        this.kind = -1;
        this.startIndex = -1;
        this.endIndex = -1;
        // Only app and renderer are set from the arguments; every other field keeps its unset
        // value.
        this.app = app;
        this.renderer = renderer;
    }
    
    public void onShow(final HtmlWriter page) {
    }
    
    public void onCommand(final Command command) {
    }
    
    public void onKey(final int keyCode, final int[] extra) {
    }
    
    public void onAction(final byte action) {
    }
    
    public void onActionWithValue(final byte action, final Object value) {
    }
    
    public void setCommands(final Command leftCommand, final Command rightCommand) {
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
    }
    
    public boolean isValid() {
        return true;
    }
    
    public void reset() {
    }
}
