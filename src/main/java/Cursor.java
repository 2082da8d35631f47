/**
 * Holds a FOR loop of the owning BasicProgram: the control variable's index, the limit and the
 * resume position.
 */
class Cursor {
	private final BasicProgram owner;
	int variable;
	int limit;
	int resumePosition;

	Cursor(BasicProgram owner) {
		this.owner = owner;
	}
}
