/*
 * Runs a launch-count trial check on the first startApp call; if the check returns true, startApp
 * returns without showing anything, otherwise the GameScreen is created, shown and started.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
	/**
	 * Static, so the check runs once even when startApp is called again after a pause.
	 */
	private static boolean isMasTrialStarted = false;
    private GameScreen mainScreen = null;

    protected void startApp() throws MIDletStateChangeException
    {
		if (! isMasTrialStarted)
		{
			isMasTrialStarted = true;
			if (TrialOnLaunches.expirationOnLaunches(this))
			{
				return;
			} else {
				TrialOnLaunches.setIsCheckedExpiration();
			}
		}
		startMainScreen();
	}

    protected void destroyApp(boolean unconditional) {}

    protected void pauseApp() {}

	protected void startMainScreen()
    {
    	// Later startApp calls reuse the existing screen.
    	if (this.mainScreen == null)
        {
    		this.mainScreen = new GameScreen(this);
    		Display.getDisplay(this).setCurrent(this.mainScreen);
    		this.mainScreen.start();
        }
    }
}
