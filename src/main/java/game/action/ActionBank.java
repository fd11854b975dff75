/*
 * Loads an animation bank from a binary resource and serves its frame sequences by index. The
 * constructor reads the image name keys, then the sequences, each a list of timed frames built
 * from sprite parts whose images come through a static cache shared by every bank, so one image
 * name is loaded only once. Callers then drive playback with playSequence and render the current
 * frame with drawSequence.
 */
package game.action;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class ActionBank
{
	public static Hashtable imageCache = new Hashtable();
	long[] keys;
	FrameSequence[] sequences;
	public String path;
	
	public ActionBank(String path)
	{
		this.path = path;
		
		// Appends the extension when absent, so "walk" becomes "walk.bin"; a path already
		// containing ".bin" anywhere is left unchanged.
		if(this.path.indexOf(".bin")==-1){this.path=this.path+".bin";}
		
		DataInputStream input = null;
		
		try
		{
			input = new DataInputStream(this.getClass().getResourceAsStream(this.path));
			//number of keys
			int keyNum = input.readUnsignedByte();
			
			keys = new long[keyNum];
			String[] stringKeys = new String[keyNum];

			// Each key is a long followed by an int byte length and that many UTF-8 bytes;
			// stringKeys lives only during loading and maps each part's key index to an image
			// name.
			for(short i=0; i <= keyNum - 1; i++)
			{
				keys[i] = input.readLong();
				
				//Length for the string byte array, then the UTF-8 bytes of the string
				int length = input.readInt();
				byte[] keyByte = new byte[length];
				input.readFully(keyByte);
				stringKeys[i] = new String(keyByte,"UTF-8");
			}
			int sequenceNum = input.readUnsignedByte();
			sequences = new FrameSequence[sequenceNum];
			
			for(short i = 0; i <= sequenceNum - 1; i++)
			{
				sequences[i] = new FrameSequence();
				int frameNum = input.readUnsignedByte();
				sequences[i].frames = new Frame[frameNum];
				
				for(short j = 0; j <= frameNum - 1; j++)
				{
					sequences[i].frames[j] = new Frame();
					// Per frame: a short duration in milliseconds, a long packed hitbox, then its parts.
					sequences[i].frames[j].duration = input.readShort();
					sequences[i].frames[j].box = input.readLong();
					
					int spriteNum = input.readUnsignedByte();
					
					sequences[i].frames[j].parts = new SpritePart[spriteNum];
					
					for(int k = 0; k <= spriteNum - 1; k++)
					{
						// The index picks the part's image name from stringKeys, so it must be
						// below keyNum; an index past that throws ArrayIndexOutOfBoundsException,
						// which the IOException handler does not catch.
						int index = input.readUnsignedByte();
						sequences[i].frames[j].parts[k] = new SpritePart();
						sequences[i].frames[j].parts[k].keyIndex = index;
						sequences[i].frames[j].parts[k].x = input.readShort();
						sequences[i].frames[j].parts[k].y = input.readShort();
						sequences[i].frames[j].parts[k].transform = input.readByte();
						sequences[i].frames[j].parts[k].bank = this;
						sequences[i].frames[j].parts[k].image = loadImage(stringKeys[index]);
					}
				}
			}
		}
		catch(IOException e)
		{
			// On a read error, keys and sequences keep whatever was built before the failure; a
			// failure before the sequence count is read leaves sequences null.
			e.printStackTrace();
			return;
		}
		finally
		{
			try
			{
				if(input != null){input.close();}
			}
			catch(Exception e){e = null;}
		}
	}


	private static Image loadImage(String name)
	{
		Image i = null;
		// A cache hit skips reloading; otherwise the name is loaded from /imgAct/, where
		// GameUtil.loadImage adds .png when absent.
		if(imageCache.containsKey(name))
		{i = (Image)imageCache.get(name);}
		else
		{
			i = GameUtil.loadImage("/imgAct/" + name);
			imageCache.put(name,i);
		}
		return i;
	}

	/**
	 * Each accessor treats an index outside 0 to length-1 as absent: play and draw do nothing,
	 * getSequence returns null and isSequenceIdle reports true.
	 */
	public final void playSequence(int sequence,int times){if(sequence<0 || sequence > sequences.length-1){return;}sequences[sequence].play(times);}
	
	public final void drawSequence(int sequence,Graphics g,int x,int y){if(sequence<0 || sequence > sequences.length-1){return;}sequences[sequence].draw(g,x,y);}
	
	public final FrameSequence getSequence(int sequence){if(sequence<0 || sequence > sequences.length-1){return null;}return sequences[sequence];}
	
	public final boolean isSequenceIdle(int sequence){if(sequence<0 || sequence > sequences.length-1){return true;}return sequences[sequence].isIdle();}
	
}
