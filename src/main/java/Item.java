/**
 * Holds a value for the owning TerminalCanvas, fixed at construction, together with a name and a
 * note that both start empty and can be set later.
 */
class Item {
    private final TerminalCanvas owner;
    private String note;
    private String value;
    private String name;

    Item(TerminalCanvas owner, String value) {
        this.owner = owner;
        this.value = value;
        this.note = "";
        this.name = "";
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String getNote() {
        return this.note;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
