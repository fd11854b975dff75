/*
 * Groups static helpers for text wrapping, image loading, single-record storage, outlined text,
 * clipped region drawing, random numbers, box overlap and 10-degree trig lookup. The only shared
 * state is one Random instance.
 */
package game.util;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
	private static Random random = new Random();
	
	public static String[] wrapText(Font font,String string,int screenWidth)
	{
		Vector v = new Vector();
		StringBuffer currentLine = new StringBuffer();
		
		for(int z=0; z<string.length();z++)
		{
			// A character joins the line while the widened line still fits; '|' forces a break and
			// is dropped, so "ab|cd" yields "ab" and "cd". A final addElement keeps the trailing
			// line.
			if(font.stringWidth(currentLine.toString()+string.charAt(z))<=screenWidth && !(string.charAt(z) == '|'))
			{currentLine.append(string.charAt(z));}
			else
			{
				v.addElement(currentLine.toString());
				currentLine.delete(0,currentLine.toString().length());
				if(string.charAt(z) != '|')
				{currentLine.append(string.charAt(z));}
				
			}
			
		}
		v.addElement(currentLine.toString());
		
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		
		return lines;
	}
	
	public static Image loadImage(String path)
	{
		Image image = null;
		try
		{
			// Adds .png when absent; any exception, such as a missing resource, yields null.
			if(path.indexOf(".png")==-1){path = path+".png";}
			image = Image.createImage(path);
		}
		catch(Exception e){return null;}
		
		return image;
	}
	
	/**
	 * Reads or replaces record 1 of the named store. A write first deletes the whole store, so the
	 * reopened store is empty and the data goes in through addRecord. A read returns null when the
	 * store is empty or any step throws, and null data with read false returns at once.
	 */
	public static byte[] accessRecord(boolean read, byte[] data, String recordName)
	{
		byte[] recData = null;
		if(data == null && read == false){return null;}
		RecordStore rms = null;
		if(read == false)
		{
			try{RecordStore.deleteRecordStore(recordName);}catch(Exception e){e=null;}
		}
		try
		{
			rms = RecordStore.openRecordStore(recordName, true);
			switch(rms.getNumRecords())
			{
				case 0:
				if(read == false){rms.addRecord(data, 0, data.length);}
				break;
				
				default:
				if(read == true){recData = rms.getRecord(1);}
				else{rms.setRecord(1, data, 0, data.length);}
				break;
			}
			rms.closeRecordStore();
			rms = null;
		}
		catch(Exception e){e=null;try{rms.closeRecordStore();}catch(Exception e2){e2=null;}}
		return recData;
	}
	
	public static void drawOutlinedString(Graphics g,String string,int x,int y,int anchor,int outlineColor,int color)
	{
		// Resets the clip to 240 by 320, then draws the text four times shifted one pixel left,
		// right, up and down in the outline color before drawing it in place in the main color.
		g.setClip(0,0,240,320);
		g.setColor(outlineColor);
		g.drawString(string,x-1,y,anchor);
		g.drawString(string,x+1,y,anchor);
		g.drawString(string,x,y-1,anchor);
		g.drawString(string,x,y+1,anchor);
		g.setColor(color);
		g.drawString(string,x,y,anchor);
	}
	
    public static void drawTransformedRegion(Graphics g, Image src, int x_dest, int y_dest,int x_src,int y_src, int width, int height, int transform)
    {
    	// Codes above 7 fall back to 0; codes 4 to 7 are the MIDP transforms that rotate by 90 or
    	// 270, so the clip swaps width and height to fit the turned region. The caller's clip is
    	// restored afterwards.
    	if(transform > 7){transform = 0;}
    	
		int clip_x = g.getClipX();
		int clip_y = g.getClipY();
	
		int clip_w = g.getClipWidth();
		int clip_h = g.getClipHeight();
		
		if(transform < 4){g.setClip(x_dest, y_dest, width, height);}
		else{g.setClip(x_dest, y_dest, height, width);}
		
		g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, 0);
		
		g.setClip(clip_x, clip_y, clip_w, clip_h);
	}

	/**
	 * Shifting left then unsigned right clears the sign bit, giving 0 to Integer.MAX_VALUE.
	 */
	public static int nextPositiveInt(){return random.nextInt() << 1 >>> 1;}
	public static int randomInt(int n1, int n2)
	{
		// Gives n1 to n2 inclusive: randomInt(3,5) takes a value mod 3 and adds 3, giving 3, 4 or
		// 5.
		return (nextPositiveInt() % (n2 - n1 + 1)) + n1;
	}

	public static String readString(DataInputStream input) throws Exception
	{
		// Reads an unsigned short count, then that many 16-bit chars.
		int inputLength = input.readUnsignedShort();
		StringBuffer buff = new StringBuffer(inputLength);
		for(int i = 0; i < inputLength; ++i)
		{buff.append(input.readChar());}
		return buff.toString();
	}

	public static boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		boolean overlap=false;
		// Compares the distance between centres with half the summed sizes: boxes (0,0,10,10) and
		// (8,0,10,10) have dx 8, within 10, so they overlap; edges that just touch count too.
		int	dx=Math.abs((x1+(w1>>1))-(x2+(w2>>1))),
			dy=Math.abs((y1+(h1>>1))-(y2+(h2>>1)));
		if (dx<=(w1+w2)>>1 && dy<=(h1+h2)>>1) overlap=true;

		return overlap;
	}
	private static final int[] sinTable = {
	0,178,350,512,658,784,886,962,1008,1024,1008,962,886,784,658,512,350,178,0,-178,-350,-512,-658,-784,-886,-962,-1008,-1024,-1008,-962,-886,-784,-658,-512,-350,-178
	};
	public static int sinDeg(int deg)
	{
		// The table holds 36 entries, one per 10 degrees; 370 maps to 10 and the step is
		// truncated, so 45 reads index 4.
		int degree = deg % 360;
		
		int index = degree / 10;
		
		return sinTable[index];
	}
	
	private static final int[] cosTable = {
	1024,1008,962,886,784,658,512,350,178,0,-178,-350,-512,-658,-784,-886,-962,-1008,-1024,-1008,-962,-886,-784,-658,-512,-350,-178,0,178,350,512,658,784,886,962,1008
	};
	
	public static int cosDeg(int deg)
	{
		// Uses the same 10-degree indexing as sinDeg.
		int degree = deg % 360;
		
		int index = degree / 10;
		
		return cosTable[index];
	}
}
