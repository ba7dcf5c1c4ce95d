/*
 * Tracks a window's origin, its current position and the offset between them. setPosition moves
 * only the position, while update hands the new pixels to the subclass and then resets the origin
 * and size to the updated region.
 */
package com.dramerio.raster;

public abstract class RasterWindow {
	
	private int                             x, y, width, height;
	private int                             originX, originY;
	private final Object lock = new Object();
	private int deltaX, deltaY;
	
	public RasterWindow(int x, int y, int width, int height) {
		this.originX = x;
		this.originY = y;
		this.width = width;
		this.height = height;
		this.deltaX = 0;
		this.deltaY = 0;
	}
	   
	public final void setPosition(int x, int y) {
		deltaX = (this.x = x) - originX;
		deltaY = (this.y = y) - originY;
	}
	
    /*
     * Lets the subclass handle the update first, then records the new
     * origin, offset and size.
     */
	public final void update(int[] pixels, int x, int y, int width, int height, String serialId) {
		// onUpdate runs before any field changes, so the subclass still sees the old origin, size
		// and offset.
		this.onUpdate(pixels, x, y, width, height, serialId);
    	deltaX = this.x - (originX = x);
    	deltaY = this.y - (originY = y);
    	this.width = width;
    	this.height = height;
	}
    
    protected abstract void onUpdate(int[] pixels, int x, int y, int width, int height, String serialId);
	
	public final Object getLock() {
		return this.lock;
	}
}
