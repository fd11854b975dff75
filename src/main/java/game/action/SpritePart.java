package game.action;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

final class SpritePart
{
	int keyIndex;
	short x;
	short y;
	byte transform;
	ActionBank bank;
	Image image;

	final void draw(Graphics g,int x,int y)
	{
		if(image == null){return;}
		// The key holds the image region packed like a hitbox: x, y, width and height.
		long region = bank.keys[keyIndex];
		GameUtil.drawTransformedRegion(g,image,x+this.x,y+this.y,(short)(region>>48),(short)(region>>32),(short)(region>>16),(short)region,transform);
	}
}
