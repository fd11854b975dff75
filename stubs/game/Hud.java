/*
 * Stand-in for the SMS billing helper that the phone build links in. It is a billing service and
 * is not rebuilt here: it quotes a plain price and message count for every purchase id and sends
 * nothing, so every purchase answers unpaid.
 */
package game;

import javax.microedition.midlet.MIDlet;

public class Hud
{
	public Hud(MIDlet midlet, String imagePath)
	{
	}

	public int getPrice(int id)
	{
		return 4;
	}

	public int getMessageCount(int id)
	{
		return 2;
	}

	/** Sends message n of purchase id; the stand-in has no way to send, so it never succeeds. */
	public boolean sendMessage(int id, int n, boolean confirm)
	{
		return false;
	}
}
