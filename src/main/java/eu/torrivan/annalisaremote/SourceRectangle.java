/*
 * Holds one scaled cell rectangle and its source id for tap hit-testing.
 */
package eu.torrivan.annalisaremote;

public class SourceRectangle {
	private final float x, y, width, height;
	private final int source;

	public SourceRectangle(float x, float y, float width, float height, int source) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.source = source;
	}

	/**
	 * Returns the source id when inside, edges included, otherwise -1.
	 */
	public int isSource(float fx, float fy) {
		if (fx < x || fx > x + width || fy < y || fy > y + height) {
			return -1;
		}
		return source;
	}
}
