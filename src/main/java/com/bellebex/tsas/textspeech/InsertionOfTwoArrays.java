package com.bellebex.tsas.textspeech;

public class InsertionOfTwoArrays {

	/**
	 *  Data1 holds the DB rows ("name,..." strings),
	 *  Data2 holds the reference vehicle names.
	 *  
	 *  Only rows of Data1 whose name appears in Data2 are returned,
	 *  in the order of Data2; e.g. if Data1 has 10 vehicles and
	 *  Data2 names only 7 of them, only those 7 are returned.
	 *  
	 */
	public static String[] insertionOfTwoArrays(String[] Data1,String Data2[],int cnt){

		// Slots past the last match stay null; cnt must be at least the number of matched names or
		// the write runs past the array.
		String[] Data = new String[cnt];
		int indx = 0;

		for (int j = 0; j < Data2.length; j++) {

			for (int k = 0; k< Data1.length; k++) {
				String fields[]=Data1[k].split(",");

				// Matching ignores case and outer spaces.
				if (Data2[j].trim().equalsIgnoreCase(fields[0].trim())) {
					Data[indx] = Data1[k];
					indx += 1;
					break;
				}
			}
		}

		return Data;
	}
}
