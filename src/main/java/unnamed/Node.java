package unnamed;

/**
 * Holds the state of a node; the on* and reset methods do nothing here and are meant to be
 * overridden.
 */
public class Node
{
    public Command firstNode;
    public Command secondNode;
    public Menu handlerO;
    public AppConfig parser;
    public ListRenderer reader;
    public String label;
    public short kind;
    public Command leftNode;
    public Command rightNode;
    public HtmlWriter payload;
    public int startIndex;
    public int endIndex;
    
    public Node() {
        this.firstNode = null;
        this.secondNode = null;
        this.handlerO = null;
        this.parser = null;
        this.reader = null;
        this.label = null;
        // Kind and both indices start at -1 as an unset marker.
        this.kind = -1;
        this.leftNode = null;
        this.rightNode = null;
        this.payload = null;
        this.startIndex = -1;
        this.endIndex = -1;
    }
    
    public Node(final AppConfig parser, final ListRenderer reader) {
        this.firstNode = null;
        this.secondNode = null;
        this.handlerO = null;
        this.parser = null;
        this.reader = null;
        this.label = null;
        this.kind = -1;
        this.leftNode = null;
        this.rightNode = null;
        this.payload = null;
        this.startIndex = -1;
        this.endIndex = -1;
        // Only parser and reader are set from the arguments; every other field keeps its unset
        // value.
        this.parser = parser;
        this.reader = reader;
    }
    
    public void onPayload(final HtmlWriter htmlWriter) {
    }
    
    public void onNode(final Command command) {
    }
    
    public void onIndices(final int n, final int[] array) {
    }
    
    public void onByte(final byte b) {
    }
    
    public void onByteWithValue(final byte b, final Object o) {
    }
    
    public void setChildren(final Command leftNode, final Command rightNode) {
        this.leftNode = leftNode;
        this.rightNode = rightNode;
    }
    
    /**
     * Always true here; subclasses may override it to reject a node.
     */
    public boolean isValid() {
        return true;
    }
    
    public void reset() {
    }
}
