/**
 * Drawing entry for the owning BasicProgram, holding colour, primitive kind, position, text and
 * size; the short constructor sets position and size to -1 and text to null.
 */
class Shape {
	private final BasicProgram owner;
	int colour;
	int primitive;
	String text;
	int x;
	int y;
	int width;
	int height;

	Shape(BasicProgram owner, int colour, int primitive) {
		this(owner, colour, primitive, -1, -1, null, -1, -1);
	}

	Shape(BasicProgram owner, int colour, int primitive, int x, int y, String text, int width, int height) {
		this.owner = owner;
		this.colour = colour;
		this.primitive = primitive;
		this.x = x;
		this.y = y;
		this.text = text;
		this.width = width;
		this.height = height;
	}
}
