/**
 * Holds a text and a number pair for the owning BasicProgram.
 */
class Record {
	private final BasicProgram owner;
	String text;
	int count;

	Record(BasicProgram owner, String string, int n) {
		this.owner = owner;
		this.text = new String();
		this.count = 0;
		this.text = string;
		this.count = n;
	}
}
