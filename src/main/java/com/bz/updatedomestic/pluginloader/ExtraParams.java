/*
 * Holds one mutable static string, gameId, readable throughout the program.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
	public static String gameId = "144045";
}
