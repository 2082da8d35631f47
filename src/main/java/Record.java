/**
 * Pairs a line of text with an integer code for the owning BasicProgram.
 */
class Record {
	private final BasicProgram owner;
	String text;
	int code;

	Record(BasicProgram owner, String text, int code) {
		this.owner = owner;
		this.text = text;
		this.code = code;
	}
}
