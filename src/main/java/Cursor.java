/**
 * Holds a FOR loop of the owning BasicProgram: the control variable's index (length), the limit
 * (end) and the resume position (start).
 */
class Cursor {
	private final BasicProgram owner;
	int length;
	int end;
	int start;

	Cursor(BasicProgram owner) {
		this.owner = owner;
	}
}
