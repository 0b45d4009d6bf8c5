/*
 * Plain mutable width and height pair; the no-argument constructor gives 0 by 0.
 */
package com.qualario.pigame;

final class Resolution {
    public int Width, Height;
    Resolution(int aWidth, int aHeight) {
        Width = aWidth;
        Height = aHeight;
    }
	public Resolution() {
		Width = 0;
		Height = 0;
	}
}
