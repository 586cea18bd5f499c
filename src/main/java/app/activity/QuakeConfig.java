/*
 * Process-wide values read by other classes: UI spacing and scale factors as mutable statics,
 * magnitude limits that depend on entitlement or build type, and a lookup from numeric network ids
 * to display labels. getMinMagnitude and getDefaultMagnitude query MyApplication.isEntitled on
 * every call, so they follow entitlement changes, whereas the final values are fixed at class
 * initialisation.
 */
package app.activity;

import com.garmetec.garmetec.MyApplication;

// Layout sizes, magnitude limits and seismic network names.
public abstract class QuakeConfig {
	public static int spacingSmall = 8;
	public static int spacingMedium = 16;
	public static float textSizeLarge = 20;
	public static int spacingLarge = 24;
	/**
	 * Computed once at class initialisation as 48; later changes to spacingMedium do not update
	 * it.
	 */
	public static int spacingXLarge = 3*spacingMedium;

	public static double scaleMin = 0.3;
	public static double scaleLow = 0.8;
	public static double scaleUnit = 1.0;
	public static double scaleHigh = 1.2;
	public static double scaleMax = 1.7;

	/**
	 * Mutable static shared by every reader in the process.
	 */
	public static int selectedIndex = 0;

	public static int modeSingle = 1;
	public static int modeDouble = 2;

	/**
	 * Lower magnitude bound used by LocationDialogs.isValidCoordinate: 1.5 when entitled and 3.0
	 * otherwise in a non-free build, and 1.0 and 2.7 in a free build.
	 */
	public static double getMinMagnitude() {
		return MyApplication.isEntitled() ? proMinMagThreshold : freeMinMagThreshold;
	}

	/**
	 * Unlike the thresholds, these defaults do not depend on the build type.
	 */
	public static double getDefaultMagnitude() {
		return MyApplication.isEntitled() ? 3.0 : 4.0;
	}

	/**
	 * These finals pick their isFreeBuild() branch once at class initialization and keep it for the rest of
	 * the process.
	 */
	public static final double freeMaxMagnitude = MyApplication.isFreeBuild() ? 2.5 : 2.7;
	public static final double freeMinMagnitude = MyApplication.isFreeBuild() ? 0 : 0.5;
	public static final double proMaxMagnitude = MyApplication.isFreeBuild() ? 2.0 : 2.3;
	public static final double proMinMagnitude = MyApplication.isFreeBuild() ? 0 : 0.5;
	public static final double alertMagnitude = MyApplication.isFreeBuild() ? 1.8 : 2.0;

	public static final double baseMagnitude = MyApplication.isFreeBuild() ? 0 : 0;
	/**
	 * These two thresholds are also written into the magnitude notice by
	 * LocationDialogs.showMinMagInfo.
	 */
	public static final double freeMinMagThreshold = MyApplication.isFreeBuild() ? 2.7 : 3.0;
	public static final double proMinMagThreshold = MyApplication.isFreeBuild() ? 1.0 : 1.5;	

	/**
	 * Ids with no case, such as 51 or 54, return an empty string rather than null.
	 */
	public static String getNetworkName(int net) {
		switch(net) {
		case 1: return "USGS";
		case 2: return "EMSC";
		case 3: return "GFZ";
		case 4: return "Bogazici Uni.";
		case 5: return "IGN";
		case 6: return "GEONET (NZ)";
		case 7: return "GeoAu";
		case 8: return "IMO";
		case 9: return "NOA_HL";
		case 10: return "SSN";
		case 11: return "OVSICORI";
		case 12: return "PHILVOLCS";
		case 13: return "CSN";
		case 14: return "INPRES";
		case 15: return "CEIC";
		case 16: return "INGV";
		case 17: return "KOERI-RETMC";
		case 18: return "IGP";
		case 19: return "FUNVISIS";
		case 20: return "INETER";
		case 21: return "SED";
		case 22: return "LGRB";
		case 23: return "INGEOMINAS";
		case 24: return "EMSD";
		case 25: return "NIED";
		case 26: return "RSN";
		case 27: return "PHIVOLCS";
		case 28: return "OV";
		case 29: return "BMKG";
		case 30: return "IGEPN";
		case 31: return "NRCAN";
		case 32: return "SSS";
		case 33: return "NNSN";
		case 34: return "JMA";
		case 35: return "NORSAR";
		case 36: return "Univ. Helsinki";
		case 37: return "INGV CT";
		case 38: return "INGV-OV";
		case 39: return "IVAR (AZO)";
		case 40: return "BGS";
		case 41: return "GD NRW";
		case 42: return "RENASS";
		case 43: return "IMD";
		case 44: return "DFG (Uni Chile)";
		case 45: return "IRSC";
		case 46: return "USP";
		case 47: return "INSIVUMEH";
		case 48: return "INSN";
		case 49: return "NOA";
		case 50: return "MUNI";
		case 52: return "KRZO";
		case 53: return "ZAMG";
		case 55: return "Uni Köln";
		case 56: return "LMU";
		case 57: return "QuakeTracker";
		case 58: return "ENSN";
		case 59: return "INM";
		case 60: return "KRNET";
		case 86: return "CGS";
		case 88: return "KNDC";
		case 89: return "NIEP";
		case 90: return "TMD";
		case 93: return "NCS";
		case 95: return "RaspberryShake";
		case 96: return "HNLUG";
		case 98: return "LGB-RLP";
		case 100: return "GD-NRW";
		case 102: return "EDB-LMU";
		case 104: return "COLLM";
		case 106: return "IPMA";
		case 107: return "OBSIS";
		case 109: return "CEA-DASE";
		case 111: return "IRIS";
		case 112: return "BGR";
		case 114: return "AFAD";
		case 115: return "ARSO";
		case 116: return "Ayiti";
		case 117: return "ELRN";
		case 118: return "CWB";
		case 120: return "CGS";
		case 121: return "KNDC";
		case 122: return "SGC";
		case 123: return "NCEI";
		case 124: return "GSI";
		case 125: return "KNMI";
		case 126: return "KB-GS-RAS";
		case 127: return "ISC";
		case 128: return "UOA";
		case 129: return "AUTH";
		case 130: return "IGCAS-WEBNET";
		}
		return "";
	}
}
