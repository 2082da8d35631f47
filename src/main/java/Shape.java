class Shape {
	private final BasicProgram owner;
	int offset;
	int width;
	String label;
	int top;
	int left;
	int height;
	int size;

	/**
	 * Shortcut that leaves the position, size and text unset: the numbers are -1 and the text is
	 * null.
	 */
	Shape(BasicProgram owner, int n, int m) {
		this(owner, n, m, -1, -1, null, -1, -1);
	}

	Shape(BasicProgram owner, int n, int m, int j, int k, String string, int l, int n2) {
		this.owner = owner;
		this.offset = n;
		this.width = m;
		this.top = j;
		this.left = k;
		this.label = string;
		this.height = l;
		this.size = n2;
	}
}
