/*
 * Maps a few vehicle category names, compared ignoring case, to short spoken forms; for example
 * "car-jeep-private" gives "CAR". Any other name is returned unchanged, and a null name throws.
 */
package com.bellebex.tsas.textspeech;

public class VehShortCuts {

	public String vehShortCuts(String name)
	{
		String TextData;
		if(name.equalsIgnoreCase("LCV-(6-wheel)"))
		{
			TextData="6 LCV";
		}
		else if(name.equalsIgnoreCase("Car-Jeep-taxi"))
		{
			TextData="TAXI";
		}
		else if(name.equalsIgnoreCase("LCV-(4-wheel)"))
		{
			TextData="4 LCV";
		}
		else if(name.equalsIgnoreCase("LCV-(3-wheel)"))
		{
			TextData="3 LCV";
		}
		else if(name.equalsIgnoreCase("Car-Jeep-Private"))
		{
			TextData="CAR";
		}
		
		else if(name.equalsIgnoreCase("MAV-More"))
		{
			TextData="More MAV";
		}
		else	
			TextData=name;
		return TextData;
	}
}
