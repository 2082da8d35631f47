/**
 * Names a line in the owning BasicProgram. A new label starts at line 0 with an empty name.
 */
class Label {
	private final BasicProgram owner;
	String text;
	int count;

	Label(BasicProgram owner) {
		this.owner = owner;
		this.count = 0;
		this.text = new String();
	}
}
