/*
 * Stand-in for the Siemens phone's backlight, a device: it only says on the console whether the
 * light is now on or off.
 */
package com.siemens.mp.game;

public class Light
	{
	public static void setLightOn()
		{
		System.out.println ("Light on");
		}

	public static void setLightOff()
		{
		System.out.println ("Light off");
		}
	}
