class Shape {
	private final BasicProgram owner;
	int type;
	int value;
	String text;
	int x;
	int y;
	int width;
	int height;

	/**
	 * Shortcut that leaves the position, size and text unset: the numbers are -1 and the text is
	 * null.
	 */
	Shape(BasicProgram owner, int n, int m) {
		this(owner, n, m, -1, -1, null, -1, -1);
	}

	Shape(BasicProgram owner, int n, int m, int j, int k, String string, int l, int n2) {
		this.owner = owner;
		this.type = n;
		this.value = m;
		this.x = j;
		this.y = k;
		this.text = string;
		this.width = l;
		this.height = n2;
	}
}
