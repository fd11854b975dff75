/*
 * Animation frame: duration, packed box, and sprite parts each drawn at one anchor.
 */
package game.action;

import javax.microedition.lcdui.Graphics;

public final class Frame
{
	public short duration;
	public long box;
	SpritePart[] parts;

	final void draw(Graphics g,int x,int y)
	{
		for(int i = 0; i < parts.length; i++){parts[i].draw(g,x,y);}
	}
}
