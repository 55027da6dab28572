package unnamed;

/** A soft-key command: its label and an action id (-1 none). */
public final class Command {
    public String label;
    /**
     * ListRenderer.handleCommand narrows this to a byte, so ids outside -128..127 wrap.
     */
    public short id;

    public Command(String label, short id) {
        this.label = label;
        this.id = id;
    }
}
