package com.brabetix.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Trial limited by launches: an install may start MasUrl.MAS_EXPIRATION_LAUNCHES times. Each
 * booked launch is one record of the install's own "MasLaunches" record store.
 */
public class TrialOnLaunches
{
	/**
	 * Shows MasUrl.DISPLAY_MESSAGE and returns true once the allowed launches are used up. A store
	 * that cannot be read counts as used up.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet)
	{
		int launches = MasUrl.MAS_EXPIRATION_LAUNCHES;
		try
		{
			RecordStore store = RecordStore.openRecordStore("MasLaunches", true);
			launches = store.getNumRecords();
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
		if (launches < MasUrl.MAS_EXPIRATION_LAUNCHES)
		{
			return false;
		}
		Form expired = new Form("");
		expired.append(MasUrl.DISPLAY_MESSAGE);
		Display.getDisplay(midlet).setCurrent(expired);
		return true;
	}

	/**
	 * Books this launch.
	 */
	public static void setIsCheckedExpiration()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("MasLaunches", true);
			store.addRecord(new byte[0], 0, 0);
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
	}
}
