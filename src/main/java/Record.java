/**
 * Holds a text and a number pair for the owning BasicProgram.
 */
class Record {
	private final BasicProgram owner;
	String text;
	int value;

	Record(BasicProgram owner, String string, int n) {
		this.owner = owner;
		this.text = new String();
		this.value = 0;
		this.text = string;
		this.value = n;
	}
}
