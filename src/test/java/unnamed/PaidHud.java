package unnamed;

import game.Hud;

/** The billing stand-in set to paid, for the jobs that lie behind a purchase. */
class PaidHud extends Hud
{
	int sent;

	PaidHud()
	{
		super(null, "/game.png");
	}

	public boolean sendMessage(int id, int n, boolean confirm)
	{
		sent++;
		return true;
	}
}
