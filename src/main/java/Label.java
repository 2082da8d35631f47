/**
 * Names a line in the owning BasicProgram. A new label starts at position 0 with an empty name.
 */
class Label {
	private final BasicProgram owner;
	String name;
	int position;

	Label(BasicProgram owner) {
		this.owner = owner;
		this.position = 0;
		this.name = new String();
	}
}
