/**
 * Names a line in the owning BasicProgram. A new label starts at line 0 with an empty name.
 */
class Label {
	private final BasicProgram owner;
	String name;
	int line;

	Label(BasicProgram owner) {
		this.owner = owner;
		this.line = 0;
		this.name = new String();
	}
}
