/*
 * Static helpers for hex formatting and debug logging tagged with the calling method.
 */
package de.drarorex.bluetooth;

import android.util.Log;

public class Helper {
	protected static final char[] m_chHexArray = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] byBytes)
	{

		// Two uppercase digits per byte, high nibble first: {0x1F, 0xA0} gives "1FA0".
		char[] chHexChars = new char[byBytes.length * 2];
		for (int j = 0; j < byBytes.length; j++) {
			int v = byBytes[j] & 0xFF;
			chHexChars[j * 2] = m_chHexArray[v >>> 4];
			chHexChars[j * 2 + 1] = m_chHexArray[v & 0x0F];
		}
		return new String(chHexChars);
	}

	public static void myLogger(String myString)
	{
		// Frame 1 of a fresh stack trace is the caller, used as log tag.
		Log.println(Log.DEBUG, new Throwable().getStackTrace()[1].toString(), myString);
	}

	public static void myPrintln(int level, String myString)
	{
		Log.println(level, //-> log priority
				new Throwable().getStackTrace()[1].toString(), //-> the calling method as tag
				myString); //-> message text
	}
}
