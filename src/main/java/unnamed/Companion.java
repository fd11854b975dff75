/*
 * A sprite drawn as two horses above a body, placed by the current map. On map 9 it sits at a
 * fixed spot showing body sequence 0 without animation; on map 10 it follows 110 pixels below the
 * hero, looping body sequence 1 and horse sequence 4. Its banks come from GameCanvas after
 * loadCarEffects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.action.ActionBank;

public final class Companion extends Sprite
{
	private ActionBank horseSprites;
	private ActionBank bodySprites;
	private int mode;

	public Companion()
	{
		GameCanvas.instance.loadCarEffects();
		this.bodySprites = GameCanvas.instance.carAnim;
		this.horseSprites = GameCanvas.instance.horseAnim;

		switch(GameCanvas.map.mapId)
		{
			case 9:
				mode = 0;
				x = 168;
				y = 1272;
				break;

			case 10:
				mode = 1;
				x = GameCanvas.hero.x;
				y = GameCanvas.hero.y+110;
				break;
		}
	}

	protected final void draw(Graphics g)
	{
		int drawX = this.x - GameCanvas.map.cameraX;
		int drawY = (this.y - GameCanvas.map.cameraY)+42;

		// Two horses are drawn 16 pixels apart, 64 pixels above the body.
		horseSprites.drawSequence(4,g,drawX-8,drawY-64);
		horseSprites.drawSequence(4,g,drawX+8,drawY-64);

		if(mode==0){bodySprites.drawSequence(0,g,drawX,drawY);}
		else{bodySprites.drawSequence(1,g,drawX,drawY);}
	}

	protected final void update()
	{
		switch(GameCanvas.map.mapId)
		{
			case 9:
				mode = 0;
				break;

			case 10:
				mode = 1;
				x = GameCanvas.hero.x;
				y = GameCanvas.hero.y+110;
				break;
		}

		switch(mode)
		{
			case 0:
				return;

			case 1:
				// Each update call with -1 keeps both sequences looping and steps them once their
				// frame time has passed.
				bodySprites.playSequence(1,-1);
				horseSprites.playSequence(4,-1);
				break;
		}
	}
}
