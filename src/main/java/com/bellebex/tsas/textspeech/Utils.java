package com.bellebex.tsas.textspeech;

public class Utils {

	/**
	 * Base name of the vehicle's icon under assets/drawable-veh-icons/
	 */
	public static String getVehName(String name)
	{
		return name.trim();
	}
}
