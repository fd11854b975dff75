package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SanMidlet extends MIDlet
{
	public Display display;
	private GameCanvas screen;
	//Start [Constructor]
	public SanMidlet()
	{
		super();
		display = Display.getDisplay(this);
	}
	//End [Constructor]

	/*
	 * Dispose all the resources:
	 * set the screen object to null which can be assumed to become garbage
	 * and then call the garbage collection to destroy the garbage
	 */
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException
	{
		screen = null; //set the screen object to be garbage
		System.gc(); //dispose/destroy the garbage
		notifyDestroyed(); //destroy event
	}

	/**
	 * Nothing is stopped here; the canvas keeps its state across pauses.
	 */
	protected void pauseApp()
	{
		//Stub
	}

	protected void startApp() throws MIDletStateChangeException
	{
		//If this is the first time this method called, create and initialize the screen
		if(screen == null)
		{
			screen = new GameCanvas(this);
            screen.startGame(0, 2);
        }
		//Actual start action (play)
		display.setCurrent(screen);
	}
}
