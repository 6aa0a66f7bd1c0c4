package com.brabetix.billing.midp;

/**
 * Billing settings are public, non-final static fields, so any class may overwrite them, and the
 * new value is seen everywhere for as long as the class stays loaded. Fields start as null or -1
 * until assigned. MAS_EXPIRATION_LAUNCHES starts at 1, and DISPLAY_MESSAGE and MAS_PERMITRUN_URL
 * start with fixed text.
 */
public class MasUrl
{
	/**
	 * Packet based billing URL.
	 */
	public static String MAS_PACKET_BASE_BILLING_URL = null;
	/**
	 * Subscription based billing URL.
	 */
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
	/**
	 * Preload billing URL.
	 */
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	/**
	 * Try count for the preload billing (default = -1).
	 */
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	/**
	 * Overstep download by times billing URL.
	 */
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
	/**
	 * Try count for the overstep download by times billing (default = -1).
	 */
	public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
	/**
	 * Record store used to book OTA notifications.
	 */
	public static String OTA_NOTIFICATION_RECORD_STORE = null;
	/**
	 * URL of the OTA notification.
	 */
	public static String OTA_NOTIFICATION_URL = null;
	/**
	 * Expiration date (default = -1).
	 */
	public static long MAS_EXPIRATION_DATE = -1L;
	/**
	 * Number of launches allowed before the trial expires.
	 */
	public static int MAS_EXPIRATION_LAUNCHES = 1;
	/**
	 * Permits to define a message displayed on the MIDlet expiration
	 */
	public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
	/**
	 * URL for the client timed expiration case
	 */
	public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
	/**
	 * default message for the client timed response
	 */
	public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
	/**
	 * label of the purchase button for the client timed case
	 */
	public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
	/**
	 * label of the decline button for the client timed case
	 */
	public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
	/**
	 * PermitRun URL, called to check whether the application may start.
	 */
	public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=MotorolaE398&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_PERMITRUN_KEY";
}
