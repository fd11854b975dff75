/*
 * Tracks playback through an array of timed frames. play starts a run with a loop count and, on
 * later calls, steps one frame once that frame's duration has passed; advance steps without
 * checking time. After the final loop the index rests on the last frame and playing turns false.
 */
package game.action;

import javax.microedition.lcdui.Graphics;

public final class FrameSequence
{
	public boolean playing = false;
	public int index;
	protected Frame[] frames;
	int loops = 0;
	long startTime;
	
	// Starts playback for the given number of loops, or advances the current frame once its duration has elapsed
	protected final synchronized void play(int times)
	{
		if(playing==false)
		{
			// A negative count such as -1 is never decremented to zero, so playback loops on.
			if(times==0){return;}
			loops = times; playing = true; index = 0; startTime = System.currentTimeMillis();
		}
		else
		{
			if(System.currentTimeMillis()-startTime >= frames[index].duration){startTime = System.currentTimeMillis();}else{return;}
			// The post-increment compares the old index: with 3 frames, index 2 becomes 3, then
			// wraps to 0, or on the last loop drops back to 2.
			if(index++ >= frames.length-1)
			{
				loops--;
				if(loops==0)
				{
					index--;
					playing = false;
					return;
				}
				else
				{index = 0;}
			}
		}
	}
	
	protected final void draw(Graphics g,int x, int y)
	{
		frames[index].draw(g,x,y);
	}
	
	public final void reset()
	{
		playing = false;
		index = 0;
	}

	protected final boolean isIdle()
	{
		if(playing==false){return true;}
		return false;
	}

	public final long getNextBox()
	{
		int i = (index + 1 > frames.length -1)?0:index+1;
		return frames[i].box;
	}

	public final void advance()
	{
		if(index++ >= frames.length-1)
		{
			loops--;
			if(loops==0)
			{
				index--;
				playing = false;
				return;
			}
			else
			{index = 0;}
		}
	}
}
