/**
 * Holds a line, position and column for the owning BasicProgram.
 */
class Cursor {
	private final BasicProgram owner;
	int line;
	int position;
	int column;

	Cursor(BasicProgram owner) {
		this.owner = owner;
	}
}
