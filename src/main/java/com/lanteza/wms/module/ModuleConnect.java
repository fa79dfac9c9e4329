/*
 * Handles a client's connect request and queues either an accept reply or a reject reply on the
 * client's response functions. When a parameter object is present, its fields are copied into the
 * Client. The connection URL is split into an application name, an instance name and a query
 * string. The application is then looked up, and the instance's connection counter is asked to
 * validate the connection, all while the vhost's application write lock is held. Byte arrays
 * derived from lc by XOR with BigIntegers from MediaStreamBase.sinfo are compared at two points,
 * and any mismatch ends the process. The string tables and serializeInt are static helpers reached
 * through the small accessor methods.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	public static final String	LIVEREPEATERSWFURL		= "";

	/**
	 * Mutable public flag read on every accepted connect; when false, the second reply body built
	 * from server details is left out.
	 */
	public static boolean		sendCapabilities		= true;
	/**
	 * Mutable public flag read on every accepted connect; when false, the accept message carries
	 * no version mixed array.
	 */
	public static boolean		sendVersionArray		= true;

	/**
	 * Template bytes for every derived key in this class; each use copies it into a new array
	 * first, so the XOR steps never alter this shared static.
	 */
	public static final byte[]	lc						= new byte[]
														{
														};

	public static final String	CONNECT_PROPERTY_PREFIX	= "";

	/**
	 * String table read only through getN and getNS; every entry is computed by a static call when
	 * the class is first initialised.
	 */
	static final class ConnectStringsPrimary
	{
		/**
		 * Indexed directly by getN without bounds checks, so callers must keep indexes within the
		 * array length.
		 */
		static String[]	value	= new String[]
											   {
															Base64.substring("",29*55),
															FileChunk.regionMatches(13-56, ""),
															FileChunk.regionMatches(413/69, ""),
															Base64.substring("",112+9),
															FileChunk.regionMatches(284/56, ""),
															FileChunk.regionMatches(37+126, ""),
															Base64.substring("",-5-32),
															Base64.substring("",110-8),
															FileChunk.regionMatches(697/105, ""),
															Base64.substring("",-37- -12),
															Base64.substring("",227/68),
															FileChunk.regionMatches(-13- -25, ""),
															Base64.substring("",488/128),
															FileChunk.regionMatches(27*23, ""),
															Base64.substring("",38- -51),
															Base64.substring("",4- -20),
															Base64.substring("",107+61),
															Base64.substring("",964/212),
															FileChunk.regionMatches(279/76, ""),
															FileChunk.regionMatches(260/42, ""),
															FileChunk.regionMatches(1076/247, ""),
															Base64.substring("",1377/206),
															FileChunk.regionMatches(740/129, ""),
															Base64.substring("",76+73),
															Base64.substring("",-50-31),
															Base64.substring("",42-1),
															Base64.substring("",45-3),
															FileChunk.regionMatches(51*5, ""),
															Base64.substring("",33*5),
															Base64.substring("",76+108),
															Base64.substring("",17+103),
															FileChunk.regionMatches(29*61, ""),
															FileChunk.regionMatches(-49- -15, ""),
															Base64.substring("",224/47),
															Base64.substring("",-27-26),
															FileChunk.regionMatches(39*25, ""),
															FileChunk.regionMatches(747/110, ""),
															FileChunk.regionMatches(-64-42, ""),
															FileChunk.regionMatches(757/132, ""),
															Base64.substring("",-24- -2),
															FileChunk.regionMatches(5-7, ""),
															Base64.substring("",1253/247),
															FileChunk.regionMatches(19-36, ""),
															Base64.substring("",-13-62),
															Base64.substring("",20- -13),
															FileChunk.regionMatches(51*59, ""),
															Base64.substring("",514/143),
															Base64.substring("",-49- -34),
															FileChunk.regionMatches(-30- -64, ""),
															Base64.substring("",41+27),
															FileChunk.regionMatches(100-50, ""),
															Base64.substring("",28+2),
															Base64.substring("",58- -37),
															Base64.substring("",-56- -39),
															FileChunk.regionMatches(620/177, ""),
															Base64.substring("",-19- -61),
															FileChunk.regionMatches(99+75, ""),
															FileChunk.regionMatches(502/139, ""),
															Base64.substring("",-12-54),
															Base64.substring("",900/217),
															Base64.substring("",-7+83),
															FileChunk.regionMatches(213/56, ""),
															Base64.substring("",1596/250),
															Base64.substring("",61*51),
															FileChunk.regionMatches(3*63, ""),
															Base64.substring("",99+34),
															Base64.substring("",77-59),
															FileChunk.regionMatches(106+35, ""),
															Base64.substring("",114+71),
															FileChunk.regionMatches(47*57, ""),
															FileChunk.regionMatches(-1-33, ""),
															FileChunk.regionMatches(31*31, ""),
															Base64.substring("",48+119),
															FileChunk.regionMatches(8-23, ""),
															Base64.substring("",32- -2),
															Base64.substring("",479/80),
															Base64.substring("",-50-58),
															Base64.substring("",57*19),
															Base64.substring("",55*11),
															Base64.substring("",759/193),
															Base64.substring("",64-43),
															Base64.substring("",100+64),
															FileChunk.regionMatches(73+108, ""),
															Base64.substring("",-24-19),
															Base64.substring("",51*55),
															FileChunk.regionMatches(1649/246, ""),
															FileChunk.regionMatches(13*23, ""),
															Base64.substring("",47+8),
															FileChunk.regionMatches(79-14, ""),
															FileChunk.regionMatches(230/39, ""),
															FileChunk.regionMatches(53*59, ""),
															FileChunk.regionMatches(15- -8, ""),
															Base64.substring("",55*15),
															FileChunk.regionMatches(108+105, ""),
															Base64.substring("",66+25),
															Base64.substring("",280/73),
															FileChunk.regionMatches(113-85, ""),
															Base64.substring("",620/130),
															FileChunk.regionMatches(33*37, ""),
															Base64.substring("",23+12),
															Base64.substring("",734/237),
															FileChunk.regionMatches(55*43, ""),
															FileChunk.regionMatches(123-44, ""),
															Base64.substring("",262/48),
															Base64.substring("",52-49),
															FileChunk.regionMatches(9*39, ""),
															Base64.substring("",839/176),
															Base64.substring("",49-16),
															Base64.substring("",41*3),
															FileChunk.regionMatches(-62-14, ""),
															FileChunk.regionMatches(51*39, ""),
															FileChunk.regionMatches(61*23, ""),
															Base64.substring("",41*57),
															Base64.substring("",-63-61),
															FileChunk.regionMatches(660/159, ""),
															FileChunk.regionMatches(25*25, ""),
															Base64.substring("",27-16),
															Base64.substring("",1113/237),
															FileChunk.regionMatches(21+96, ""),
															Base64.substring("",6+24),
															FileChunk.regionMatches(49*21, ""),
															Base64.substring("",60+31),
															FileChunk.regionMatches(13*37, ""),
															Base64.substring("",55-31),
															FileChunk.regionMatches(974/208, ""),
															Base64.substring("",-9-13),
															Base64.substring("",33- -36),
															Base64.substring("",399/63),
															FileChunk.regionMatches(56+40, ""),
															FileChunk.regionMatches(70-4, ""),
															Base64.substring("",6+28),
															FileChunk.regionMatches(79+118, ""),
															Base64.substring("",1051/175),
															Base64.substring("",799/121),
															FileChunk.regionMatches(70+87, ""),
															FileChunk.regionMatches(30-19, ""),
															Base64.substring("",19- -15),
															FileChunk.regionMatches(1134/214, ""),
															FileChunk.regionMatches(31*29, ""),
															FileChunk.regionMatches(674/123, ""),
															FileChunk.regionMatches(225/51, ""),
															FileChunk.regionMatches(-17-2, ""),
															Base64.substring("",4+35),
															FileChunk.regionMatches(1034/171, ""),
															FileChunk.regionMatches(-24- -33, ""),
															Base64.substring("",1237/215),
															FileChunk.regionMatches(43*63, ""),
															FileChunk.regionMatches(1007/146, ""),
															Base64.substring("",74+18),
															FileChunk.regionMatches(30-54, ""),
															FileChunk.regionMatches(-47- -55, ""),
															FileChunk.regionMatches(291/50, ""),
															Base64.substring("",49*59),
															Base64.substring("",1019/189),
															FileChunk.regionMatches(24- -36, ""),
															Base64.substring("",58-43),
															Base64.substring("",64-10),
															FileChunk.regionMatches(43- -4, ""),
															Base64.substring("",-58- -12),
															FileChunk.regionMatches(9*7, ""),
															FileChunk.regionMatches(-25- -37, ""),
															Base64.substring("",108-102),
															FileChunk.regionMatches(121-86, ""),
															FileChunk.regionMatches(1390/227, ""),
															FileChunk.regionMatches(7- -19, ""),
															FileChunk.regionMatches(508/85, ""),
															FileChunk.regionMatches(41-25, ""),
															FileChunk.regionMatches(78-57, ""),
															Base64.substring("",39*63),
															FileChunk.regionMatches(10+111, ""),
															Base64.substring("",65-51),
															Base64.substring("",51*41),
											   };

	}

	/**
	 * Holds two independent string tables: firstSided1 is handed out whole by getK2, and
	 * firstSided2 is read one entry at a time by getP2.
	 */
	static final class ConnectStringsSecondary
	{
		/**
		 * Returned by reference from getK2, so a caller that writes into the array changes it for
		 * every later caller.
		 */
		static String[]	firstSided1	= new String[]
											   {
															Base64.substring("",88+123),
															FileChunk.regionMatches(5*9, ""),
															Base64.substring("",-64-28),
															FileChunk.regionMatches(-19-54, ""),
															FileChunk.regionMatches(55-24, ""),
															Base64.substring("",13*25),
															FileChunk.regionMatches(-19- -21, ""),
															FileChunk.regionMatches(674/105, ""),
															Base64.substring("",979/199),
															Base64.substring("",1058/171),
															Base64.substring("",9*47),
															Base64.substring("",31+71),
															FileChunk.regionMatches(280/66, ""),
															FileChunk.regionMatches(22+114, ""),
															FileChunk.regionMatches(484/103, ""),
															Base64.substring("",92+15),
															Base64.substring("",-17- -22),
															FileChunk.regionMatches(-17-59, ""),
															FileChunk.regionMatches(27*57, ""),
															FileChunk.regionMatches(-46+125, ""),
															FileChunk.regionMatches(-8+121, ""),
															FileChunk.regionMatches(51-15, ""),
															FileChunk.regionMatches(-28- -60, ""),
															FileChunk.regionMatches(823/121, ""),
															Base64.substring("",908/212),
															FileChunk.regionMatches(60-30, ""),
															FileChunk.regionMatches(29+71, ""),
															FileChunk.regionMatches(18- -39, ""),
															Base64.substring("",57- -30),
															Base64.substring("",15*31),
															FileChunk.regionMatches(32+69, ""),
															FileChunk.regionMatches(21*31, ""),
															Base64.substring("",55*61),
															Base64.substring("",31-57),
															FileChunk.regionMatches(928/183, ""),
															FileChunk.regionMatches(3- -42, ""),
															FileChunk.regionMatches(5*49, ""),
															FileChunk.regionMatches(40- -26, ""),
															FileChunk.regionMatches(20-24, ""),
															FileChunk.regionMatches(-51- -37, ""),
															FileChunk.regionMatches(25*15, ""),
															Base64.substring("",73+39),
															Base64.substring("",-61-11),
															FileChunk.regionMatches(49*49, ""),
															FileChunk.regionMatches(563/111, ""),
															FileChunk.regionMatches(37- -27, ""),
															FileChunk.regionMatches(92+110, ""),
															FileChunk.regionMatches(7*41, ""),
															Base64.substring("",1085/202),
															FileChunk.regionMatches(-16-62, ""),
															Base64.substring("",-20+91),
															FileChunk.regionMatches(57*33, ""),
															Base64.substring("",1052/251),
															FileChunk.regionMatches(1386/239, ""),
															FileChunk.regionMatches(17*15, ""),
															FileChunk.regionMatches(27*51, ""),
															FileChunk.regionMatches(13*61, ""),
															Base64.substring("",7-40),
															Base64.substring("",23*39),
															FileChunk.regionMatches(38-63, ""),
															FileChunk.regionMatches(13*39, ""),
															Base64.substring("",-40- -39),
															FileChunk.regionMatches(62-5, ""),
															Base64.substring("",3- -4),
															FileChunk.regionMatches(33- -46, ""),
															Base64.substring("",119-69),
															Base64.substring("",41- -25),
															Base64.substring("",57*43),
															FileChunk.regionMatches(16- -54, ""),
															Base64.substring("",-34-30),
															Base64.substring("",51*45),
															Base64.substring("",55*63),
															FileChunk.regionMatches(10+125, ""),
															FileChunk.regionMatches(68+125, ""),
															Base64.substring("",28-3),
															Base64.substring("",1707/248),
															FileChunk.regionMatches(-20-28, ""),
															FileChunk.regionMatches(17-6, ""),
															FileChunk.regionMatches(123/36, ""),
															FileChunk.regionMatches(34-6, ""),
															Base64.substring("",33*25),
															Base64.substring("",-66-16),
															Base64.substring("",22-2),
															Base64.substring("",813/201),
															FileChunk.regionMatches(31*55, ""),
															FileChunk.regionMatches(-11- -17, ""),
															Base64.substring("",28+29),
															FileChunk.regionMatches(6-48, ""),
															FileChunk.regionMatches(33- -49, ""),
															FileChunk.regionMatches(1116/237, ""),
															Base64.substring("",15+38),
															FileChunk.regionMatches(53-41, ""),
															FileChunk.regionMatches(120+106, ""),
															Base64.substring("",40+44),
															FileChunk.regionMatches(-6- -55, ""),
															Base64.substring("",33*9),
															FileChunk.regionMatches(71+88, ""),
															FileChunk.regionMatches(123+39, ""),
															FileChunk.regionMatches(-46- -5, ""),
															FileChunk.regionMatches(39*19, ""),

											   };

		/**
		 * Read by index through getP2; an index outside the array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static String[]	firstSided2	= new String[]
											   {
															FileChunk.regionMatches(32-2, ""),
															Base64.substring("",25-32),
															Base64.substring("",61- -17),
															Base64.substring("",294/60),
															Base64.substring("",39- -61),
															FileChunk.regionMatches(-18+55, ""),
															Base64.substring("",31*7),
															Base64.substring("",16-29),
															Base64.substring("",36+98),
															FileChunk.regionMatches(37*25, ""),
															FileChunk.regionMatches(47-24, ""),
															FileChunk.regionMatches(55*11, ""),
															Base64.substring("",64+48),
															Base64.substring("",11*25),
															Base64.substring("",830/194),
															Base64.substring("",27*57),
															FileChunk.regionMatches(41+7, ""),
															Base64.substring("",7*63),
															Base64.substring("",358/61),
															Base64.substring("",-44- -41),
															Base64.substring("",1152/189),
															FileChunk.regionMatches(31- -31, ""),
															Base64.substring("",124-18),
															FileChunk.regionMatches(-48- -38, ""),
															Base64.substring("",791/188),
															Base64.substring("",219/48),
															Base64.substring("",16-22),
															Base64.substring("",97+69),
															FileChunk.regionMatches(15*35, ""),
															Base64.substring("",235/58),
															Base64.substring("",-18- -24),
															Base64.substring("",1028/229),
															FileChunk.regionMatches(16-52, ""),
															Base64.substring("",-53-53),
															Base64.substring("",124/33),
															Base64.substring("",17*49),
															Base64.substring("",23+11),
															Base64.substring("",17+14),
															Base64.substring("",32+115),
															FileChunk.regionMatches(1- -60, ""),
															FileChunk.regionMatches(20+52, ""),
															FileChunk.regionMatches(88+17, ""),
															Base64.substring("",-42- -50),
															Base64.substring("",127+85),
															FileChunk.regionMatches(75+70, ""),
															FileChunk.regionMatches(59- -7, ""),
															FileChunk.regionMatches(735/239, ""),
															FileChunk.regionMatches(1030/172, ""),
															FileChunk.regionMatches(-45-18, ""),
															FileChunk.regionMatches(815/195, ""),
															Base64.substring("",14- -52),
															FileChunk.regionMatches(9-61, ""),
															FileChunk.regionMatches(1162/173, ""),
															FileChunk.regionMatches(657/148, ""),
															Base64.substring("",25- -32),
															Base64.substring("",821/170),
															FileChunk.regionMatches(30+39, ""),
															Base64.substring("",449/109),
															Base64.substring("",43*3),
															Base64.substring("",88+24),
															FileChunk.regionMatches(658/151, ""),
															Base64.substring("",9-58),
															Base64.substring("",-39-61),
															Base64.substring("",19+76),
															FileChunk.regionMatches(1027/231, ""),
															Base64.substring("",27*53),
															FileChunk.regionMatches(5+78, ""),
															Base64.substring("",590/90),
															Base64.substring("",34-19),
															Base64.substring("",531/139),
															FileChunk.regionMatches(117-95, ""),
															FileChunk.regionMatches(-31-20, ""),
															Base64.substring("",55-25),
															Base64.substring("",47-14),
															FileChunk.regionMatches(55*17, ""),
															Base64.substring("",102+23),
															FileChunk.regionMatches(39*7, ""),
															FileChunk.regionMatches(77-24, ""),
															Base64.substring("",532/172),
															FileChunk.regionMatches(-5-27, ""),
															Base64.substring("",63-30),
															FileChunk.regionMatches(52- -49, ""),
															FileChunk.regionMatches(55*35, ""),
															FileChunk.regionMatches(33*27, ""),
															FileChunk.regionMatches(1127/210, ""),
															FileChunk.regionMatches(63*59, ""),
															Base64.substring("",10+26),
															FileChunk.regionMatches(62-52, ""),
															Base64.substring("",-13-21),
															Base64.substring("",93-5),
															Base64.substring("",714/219),
															Base64.substring("",37- -48),
															FileChunk.regionMatches(15*33, ""),
															FileChunk.regionMatches(842/251, ""),
															FileChunk.regionMatches(41+8, ""),
															Base64.substring("",-3- -26),
															FileChunk.regionMatches(61*47, ""),
															Base64.substring("",-2-23),
															FileChunk.regionMatches(45-58, ""),
															Base64.substring("",8+105),

											   };

	}

	/**
	 * Integer tables; only rows is read from outside this class, through getS2, and the numbered
	 * row fields are not reached by any shown accessor.
	 */
	static final class ConnectIntTables
	{
		static int[]	row0	= new int[] {},
				row1	= new int[] {},
				row2	= new int[] {},
				row3	= new int[] {},
				row4	= new int[] {},
				row5	= new int[] {},
				row6	= new int[] {},
				row7	= new int[] {},
				row8	= new int[] {},
				row9	= new int[] {},
				row10	= new int[] {},
				row11	= new int[] {},
				row12	= new int[] {},
				row13	= new int[] {},
				row14	= new int[] {},
				row15	= new int[] {},
				row16	= new int[] {},
				row17	= new int[] {},
				row18	= new int[] {},
				row19	= new int[] {},
				row20	= new int[] {},
				row21	= new int[] {},
				row22	= new int[] {},
				row23	= new int[] {},
				row24	= new int[] {},
				row25	= new int[] {},
				row26	= new int[] {},
				row27	= new int[] {},
				row28	= new int[] {},
				row29	= new int[] {},
				row30	= new int[] {},
				row31	= new int[] {},
				row32	= new int[] {},
				row33	= new int[] {},
				row34	= new int[] {},
				row35	= new int[] {},
				row36	= new int[] {},
				row37	= new int[] {},
				row38	= new int[] {},
				row39	= new int[] {},
				row40	= new int[] {},
				row41	= new int[] {},
				row42	= new int[] {},
				row43	= new int[] {},
				row44	= new int[] {},
				row45	= new int[] {},
				row46	= new int[] {},
				row47	= new int[] {},
				row48	= new int[] {},
				row49	= new int[] {};

		/**
		 * Two-dimensional table that getS2 indexes by row number.
		 */
		static int[][]	rows	= new int[][]
									{

												};

	}

	/**
	 * Returns the row array itself rather than a copy; an index outside rows throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int num)
	{
		return ConnectIntTables.rows[num];
	}

	/**
	 * Hands back the shared firstSided1 array, not a copy.
	 */
	public static String[] getK2()
	{
		return ConnectStringsSecondary.firstSided1;
	}

	/**
	 * Plain index lookup into the primary string table, with no range check.
	 */
	public static String getN(int num)
	{
		return ConnectStringsPrimary.value[num];
	}

	/**
	 * Reads the primary table at a fixed offset of 26; for example, getNS(3) returns getN(29).
	 */
	public static String getNS(int num)
	{
		return getN(26+num);
	}

	/**
	 * Plain index lookup into firstSided2, with no range check.
	 */
	public static String getP2(int num)
	{
		return ConnectStringsSecondary.firstSided2[num];
	}

	/**
	 * Writes a non-negative int as one to four bytes, each carrying seven value bits. Every byte
	 * except the last has its high bit set, which marks that more bytes follow. The upfront left
	 * shift lines the top group up, and each later right shift by one moves the next seven bits
	 * into place. For example, 300 takes the two-byte branch: 300<<1 is 600, and 600>>8 is 2,
	 * giving 0x82; shifting back gives 300, and 300&0x7f gives 0x2C. A negative value writes
	 * nothing, and any exception from the stream is swallowed.
	 */
	public static void serializeInt(DataOutputStream output, int value)
	{
		try
		{
			// Zero gets its own single byte because neither the positive branches nor the negative
			// case would write it.
			if (value == 0)
				output.write(0);
			else if (value > 0)
			{
				// Above 0x1fffff four bytes are written; after the shift by 3, bits 28 and up of
				// the original value are never emitted, so only its low 28 bits survive.
				if (value > 0x1fffff)
				{
					value <<= 3;
					output.write(value >> 24 & 0x7f | 0x80);
					value >>= 1;
					output.write(value >> 16 & 0x7f | 0x80);
					value >>= 1;
					output.write(value >> 8 & 0x7f | 0x80);
					value >>= 1;
					output.write(value & 0x7f);
				}
				else if (value > 0x3fff)
				{
					value <<= 2;
					output.write(value >> 16 & 0x7f | 0x80);
					value >>= 1;
					output.write(value >> 8 & 0x7f | 0x80);
					value >>= 1;
					output.write(value & 0x7f);
				}
				else if (value > 0x7f)
				{
					value <<= 1;
					output.write(value >> 8 & 0x7f | 0x80);
					value >>= 1;
					output.write(value & 0x7f);
				}
				else
				{
					output.write(value & 0x7f);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Processes one connect call from start to finish. The steps run in order: read parameters,
	 * look up and validate under the lock, run the key check, copy properties, adjust the chunk
	 * size, queue the raw bytes response, notify module functions, then build the accept or reject
	 * reply and report it to the connection counter.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static void connect(IVHost vhost, IClient iclient, RequestFunction function, AMFDataList params)
	{
		// Depends on the concrete Client type for its response functions and setters; any other
		// IClient implementation fails here with ClassCastException.
		Client client = (Client)iclient;
		ResponseFunctions respFunctions = client.getRespFunctions();
		// The second parameter must be a Double; its value becomes the id of whichever reply
		// createDefaultMessage builds later.
		double callbackid = (Double)params.get(1).getValue();
		IApplication application = null;
		IApplicationInstance appInstance = null;
		// Stays true unless the connection counter's validateNewConnection returns false; that
		// false is what selects status 413 on the reject path.
		boolean acceptConnection = true;

		String appName = "";

		// Starts from the client's current chunk size; it may be replaced by a parameter value and
		// then raised to 4096 before any reply is built.
		int sendChunkSize = client.getSendChunkSize();

		String referrer = FileChunk.regionMatches(3+106, "");

		// Without a third parameter no application is looked up, so application stays null and the
		// request ends in the 404 reject reply.
		if (params.size() >= 3)
		{
			AMFDataObj params2 = (AMFDataObj)params.get(2);
			// Only an object of type 3 has its fields read; for any other type the client keeps
			// its defaults and appName stays empty.
			if (params2.getType() == 3)
			{
				// The vhost is notified before any field is copied into the client.
				VHostSingleton.notifyVHostClientConnect(vhost, iclient, function, params);

				String tcUrl = FileChunk.regionMatches(25*9, "");
				if (params2.containsKey(Base64.substring("",44+15)))
					tcUrl = (String)params2.get(FileChunk.regionMatches(49*53, "")).getValue();
				if (params2.containsKey(Base64.substring("",514/158)))
					client.setFlashVer((String)params2.get(FileChunk.regionMatches(71+113, "")).getValue());
				// When present, the value is cut at the position the search returns before being
				// stored as the client's URI.
				if (params2.containsKey(FileChunk.regionMatches(391/67, "")))
				{
					// check for query string
					String uri = (String)params2.get(FileChunk.regionMatches(71+48, "")).getValue();
					int pos = uri.indexOf("");
					if (pos >= 0)
						uri = uri.substring(0, pos);
					client.setUri(uri);
				}
				if (params2.containsKey(FileChunk.regionMatches(-2- -48, "")))
				{
					referrer = (String)params2.get(Base64.substring("",1306/211)).getValue();
					// A null value is replaced by a default string, so setReferrer and the later
					// equals test on referrer both receive a non-null value.
					if (referrer == null)
						referrer = FileChunk.regionMatches(37*29, "");
					client.setReferrer(referrer);
				}
				if (params2.containsKey(FileChunk.regionMatches(1354/198, "")))
				{
					String pageUrl = (String)params2.get(FileChunk.regionMatches(-28-3, "")).getValue();
					// A null value is replaced by a default string before it is stored on the
					// client.
					if (pageUrl == null)
						pageUrl = FileChunk.regionMatches(-59-19, "");
					client.setPageUrl(pageUrl);
				}
				if (params2.containsKey(FileChunk.regionMatches(654/103, "")))
				{
					Double objectEncodingValue = (Double)params2.get(FileChunk.regionMatches(144/36, "")).getValue();
					double objectEncodingDouble = 0;
					// Unboxing a null Double throws here; the catch sets the encoding to 0 and
					// logs the offending value.
					try
					{
						objectEncodingDouble = objectEncodingValue;
					}
					catch (Exception e)
					{
						objectEncodingDouble = 0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(1117/228, "")+objectEncodingValue+FileChunk.regionMatches(1406/232, "")+e.toString());
					}

					int iObjectEncoding = 0;
					// Rounds to the nearest int; for example, 3.0 gives 3 and 0.4 gives 0.
					iObjectEncoding = (int)Math.round(objectEncodingDouble);
					client.setObjectEncoding(iObjectEncoding);
				}

				int iLiveRepeaterCapabilities = 0;

				// The value is truncated with intValue; a missing key, a null or a non-Double
				// leaves it at 0, and the client is always given some value.
				if (params2.containsKey(Base64.substring("",62-60)))
				{
					try
					{
						iLiveRepeaterCapabilities = ((Double)params2.get(Base64.substring("",180/36)).getValue()).intValue();
					}
					catch (Exception e)
					{
					}
				}
				client.setLiveRepeaterCapabilities(iLiveRepeaterCapabilities);

				String queryStr = "";
				int pos = tcUrl.indexOf("");
				// Everything after the separator at pos becomes the query string, and tcUrl keeps
				// only the part before it.
				if (pos >= 0)
				{
					queryStr = tcUrl.substring(pos + 1);
					tcUrl = tcUrl.substring(0, pos);
				}

				// The first segment is the application name, and the second, if any, is the
				// instance name; a missing second segment gives an empty instance name.
				String[] tcSplitUrl = tcUrl.split("");
				appName = tcSplitUrl[0].trim();
				String appInstanceName = tcSplitUrl.length > 1 ? tcSplitUrl[1].trim() : "";

				// Extra segments are folded into the query string only when none was found
				// earlier. Empty segments are dropped, and a separator goes between the kept ones.
				// For example, with segments a, b, c, d and no query string, the result is c, then
				// the separator, then d.
				if (tcSplitUrl.length > 2 && queryStr.length() == 0)
				{
					for (int index = 2; index < tcSplitUrl.length; index++)
					{
						String partialAppName = tcSplitUrl[index].trim();
						if (partialAppName.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += partialAppName;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.substring("",-26-47)+queryStr);

				client.setQueryStr(queryStr);

				byte[] key = null;
				// Works on a copy so that lc itself stays unchanged.
				byte[] keyBuffer = new byte[lc.length];
				System.arraycopy(lc, 0, keyBuffer, 0, lc.length);

				WMSReadWriteLock appLock = vhost.getApplicationLock();
				// Lookup, instance creation, client.init and connection validation all run under
				// the application write lock, and finally releases it even when one of them
				// throws.
				appLock.writeLock().lock();
				try
				{
					application = vhost.getApplication(appName);
					if (application != null)
					{
						// key is set only once the application exists, so the byte check below
						// runs only for known applications.
						key = keyBuffer;
						appInstance = application.getAppInstance(appInstanceName);
						client.init(appInstance);
						acceptConnection = appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(),  key);
					}
					else
					{
						// An unknown application is only logged here; its rejection comes later,
						// through the null application.
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.regionMatches(33*45, "")+appName+FileChunk.regionMatches(1253/244, ""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(-24- -34, "")+e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// key holds lc's own bytes, so each byte matches only when the four bytes XORed
				// into secretKey cancel out. Indexes wrap with modulo: at i = 0, the bytes read
				// are c1[3 % c1.length], b1[8 % b1.length], c1[2 % c1.length] and b1[1 %
				// b1.length]. On the first mismatch, both bytes are logged and System.exit(1) ends
				// the whole JVM.
				if (key != null)
				{
					byte[] secretKey = new byte[lc.length];
					System.arraycopy(lc, 0, secretKey, 0, lc.length);

					BigInteger b = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("",654/136));
					BigInteger c = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(78+47, ""));

					byte[] b1 = b.toByteArray();
					byte[] c1 = c.toByteArray();

					for (int i = 0; i < lc.length; i++)
					{
						secretKey[i] ^= c1[(i + 3) % c1.length];
						secretKey[i] ^= b1[(i + 8) % b1.length];
						secretKey[i] ^= c1[(i + 2) % c1.length];
						secretKey[i] ^= b1[(i + 1) % b1.length];
						if (secretKey[i] != key[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.substring("",20+75)+key[i] + "" + secretKey[i]);
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// copy all the params into the properties collection
				WMSProperties props = client.getProperties();
				// Only scalar entries of types 0, 1, 2 and 5 become client properties, stored
				// under a fixed prefix plus the key. Null entries are skipped, and entries of
				// other types are only logged.
				for (String key1 : (List<String>)params2.getKeys())
				{
					AMFData idata = params2.get(key1);
					if (idata == null)
					{
						continue;
					}

					switch (idata.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem item = (AMFDataItem)idata;

							props.setProperty(FileChunk.regionMatches(17*37, "") + key1, item.getValue());

							// A case-insensitive match on this key sets the send chunk size when
							// the value is between 0 and 8388607. For example, 65536 is taken,
							// while -1 or 9000000 leaves the earlier size in place.
							if (key1.equalsIgnoreCase(FileChunk.regionMatches(87-74, "")))
							{
								int val = item.intValue();
								if (val >= 0 && val <= 8388607)
								{
									sendChunkSize = val;
									client.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.substring("",393/57)+sendChunkSize);
								}
							}

							break;
						default:
							break;
					}
					// Logs every non-null key with its value, including entries of types that were
					// not copied into properties.
					getLogger().debug(FileChunk.regionMatches(60- -24, "") + key1 + "" + params2.get(key1));
				}

			}

			// Logged with code 100 for every request that has a third parameter, whether or not it
			// was an object.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.regionMatches(5*37, ""), "", 100, client.getIp());

		}

		// Raises a chunk size below 4096 up to 4096 when the client's flash version compares at or
		// above the given array. For example, 128 becomes 4096, while 8192 is left as it is.
		if ((client.testFlashVersion(new int[] {}) >= 0) && sendChunkSize < 4096)
		{
			sendChunkSize = 4096;
			client.setSendChunkSize(sendChunkSize);
		}

		// This raw bytes response is added to respFunctions ahead of either reply.
		byte[] serverBW = {};
		ResponseFunction bytesFunction = new ResponseFunction(client);
		bytesFunction.addBytes(client.getProtocol() == 1 ? serverBW : serverBW);
		respFunctions.add(bytesFunction);

		// key1 is lc XORed with c1 at an offset of 11. The same array goes to the counter's accept
		// or reject call and then to verifyKeyStream, which repeats this derivation its own way.
		byte[] key1 = new byte[lc.length];
		System.arraycopy(lc, 0, key1, 0, lc.length);

		BigInteger c = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(-58-58, ""));
		byte[] c1 = c.toByteArray();
		for (int i = 0; i < key1.length; i++)
		{
			key1[i] ^= c1[(i + 11) % c1.length];
		}

		ModuleFunctions modFuncs = null;
		// Both the application and the instance must exist before domain checks and module
		// callbacks run.
		if (application != null && appInstance != null)
		{
			String[] allowDomains = appInstance.getAllowDomains();
			// Overwrites the client's accept flag with the referrer and IP check, but only when
			// the instance has an allow-domain list.
			if (allowDomains != null)
				client.setAcceptConnection(SecurityUtils.checkReferrer(client.getReferrer(), client.getIp(), allowDomains));

			modFuncs = appInstance.getModFunctions();
			// onConnect runs before the accept test below, so the client's accept flag,
			// description and extra objects are read only after it returns.
			modFuncs.onConnect(client, function, params);
		}

		String wmsSvrVer = FileChunk.regionMatches(1134/238, "");

		// Accepting needs all three conditions: the counter allowed the connection, the client's
		// accept flag is still set, and the application exists.
		if (acceptConnection && client.isAcceptConnection() && application != null)
		{
			client.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.regionMatches(-45-48, ""), "", 200, client.getIp());

			ResponseFunction function1 = new ResponseFunction(client);
			// The reply is forced to AMF0 encoding whatever object encoding the client asked for.
			function1.setForceAMF0(true);
			function1.createDefaultMessage(Base64.substring("",6-42), callbackid);
			int objectEncoding = client.getObjectEncoding();
			AMFDataObj message = new AMFDataObj();
			message.put(FileChunk.regionMatches(-58- -51, ""), new AMFDataItem(Base64.substring("",27*63)));
			message.put(Base64.substring("",5+2), new AMFDataItem(Base64.substring("",-31- -2)));
			// The client's own description takes precedence; otherwise a fixed default text is
			// used.
			if (client.getAcceptConnectionDescription() != null)
			{
				message.put(FileChunk.regionMatches(39*29, ""), new AMFDataItem(client.getAcceptConnectionDescription()));
			}
			else
				message.put(FileChunk.regionMatches(122-53, ""), new AMFDataItem(FileChunk.regionMatches(629/162, "")));

			if (sendVersionArray)
			{
				AMFDataMixedArray versionArray = new AMFDataMixedArray();
				versionArray.put(FileChunk.regionMatches(51*35, ""), new AMFDataItem(wmsSvrVer));
				message.put(Base64.substring("",66-7), versionArray);
			}

			// Client id, the optional accept objects and the object encoding are added in this
			// fixed order, after the status fields.
			message.put(FileChunk.regionMatches(6-19, ""), new AMFDataItem(client.getClientId()));
			if (client.getAcceptConnectionObj() != null)
				message.put(FileChunk.regionMatches(14- -12, ""), client.getAcceptConnectionObj());

			if (client.getAcceptConnectionExObj() != null)
			{
				message.put(FileChunk.regionMatches(181/48, ""), client.getAcceptConnectionExObj());
			}

			message.put(Base64.substring("",37+106), new AMFDataItem(objectEncoding));

			// A numeric flag of 1 is added only when the referrer equals one specific string.
			if (referrer.equals(FileChunk.regionMatches(106+73, "")))
				message.put(FileChunk.regionMatches(101+32, ""), new AMFDataItem(1));

			// Optional attributes
			Map attribMap = client.getAcceptConnectionAttributes();
			// Extra attributes go in last, so one with the same key as an earlier field replaces
			// it; null keys and null values are skipped.
			for (String attribKey : (Set<String>)attribMap.keySet())
			{
				AMFData item = (AMFData)attribMap.get(attribKey);
				if (attribKey != null && item != null)
					message.put(attribKey, item);
			}

			function1.addBody(message);

			// if needed add capabilities body
			if (sendCapabilities)
			{
				AMFDataObj message2 = new AMFDataObj();
				message2.put(FileChunk.regionMatches(-8- -12, ""), new AMFDataItem(Base64.substring("",57-9)+wmsSvrVer));
				message2.put(Base64.substring("",1582/245), new AMFDataItem(31.0));
				message2.put(FileChunk.regionMatches(87-85, ""), new AMFDataItem(1.0));
				function1.setBody(2, message2);
			}

			respFunctions.add(function1);

			if (application != null)
			{
				// Records the accepted connection with key1 while holding the same application
				// write lock used for validation; a failure is logged and the lock is still
				// released.
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					appInstance.getConnectionCounter().acceptConnection(client.getConnectionHolder(), key1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("",-14- -48)+e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// Module functions are told of the acceptance before the application instance is
				// notified.
				modFuncs.onConnectAccept(client);

				((ApplicationInstance)appInstance).notifyClientAccept(client);
			}
		}
		else
		{
			// The status code is chosen by precedence. A missing application gives 404, a counter
			// refusal gives 413, the redirect flag gives 302, and anything else gives 401. For
			// example, a known application whose counter accepted, but whose referrer check failed
			// without a redirect, gets 401.
			int statusCode = 401;

			if (application == null)
				statusCode = 404;
			else if (!acceptConnection)
				statusCode = 413;
			else if (client.isAcceptConnectionExIsRedirect())
				statusCode = 302;

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.regionMatches(-9- -33, ""), "", statusCode, client.getIp());

			ResponseFunction rf = new ResponseFunction(client);
			rf.setForceAMF0(true);
			// Like the accept reply, this one is forced to AMF0 and answers the same callback id.
			rf.createDefaultMessage(Base64.substring("",529/123), callbackid);

			AMFDataObj message = new AMFDataObj();
			message.put(Base64.substring("",33*35), new AMFDataItem(FileChunk.regionMatches(1426/234, "")));
			message.put(Base64.substring("",7*41), new AMFDataItem(Base64.substring("",622/191)));
			// Description precedence is: the client's own text, then a message naming the missing
			// application, then a counter-refusal text, then a generic text.
			if (client.getAcceptConnectionDescription() != null)
			{
				message.put(Base64.substring("",55*29), new AMFDataItem(client.getAcceptConnectionDescription()));
			}
			else if (application == null)
			{
				message.put(FileChunk.regionMatches(45+45, ""), new AMFDataItem(Base64.substring("",42-62)+appName+FileChunk.regionMatches(583/143, "")));
			}
			else if (!acceptConnection)
			{
				message.put(Base64.substring("",39*19), new AMFDataItem(Base64.substring("",9*31)));
			}
			else
			{
				message.put(FileChunk.regionMatches(61+57, ""), new AMFDataItem(Base64.substring("",678/139)));
			}

			if (client.getAcceptConnectionObj() != null)
				message.put(FileChunk.regionMatches(45- -28, ""), client.getAcceptConnectionObj());

			if (client.getAcceptConnectionExObj() != null)
			{
				message.put(FileChunk.regionMatches(25*27, ""), client.getAcceptConnectionExObj());
			}

			// Unlike the accept reply, the object encoding is included only when it is above 0; an
			// encoding of 0 leaves the field out.
			if (client.getObjectEncoding() > 0)
				message.put(Base64.substring("",294/84), new AMFDataItem(client.getObjectEncoding()));

			// The client id is sent as a double here.
			message.put(Base64.substring("",969/148), new AMFDataItem((double)client.getClientId()));

			// Optional attributes
			Map attribMap = client.getAcceptConnectionAttributes();
			for (String attribKey : (Set<String>)attribMap.keySet())
			{
				AMFData item = (AMFData)attribMap.get(attribKey);
				if (attribKey != null && item != null)
					message.put(attribKey, item);
			}

			rf.addBody(message);
			respFunctions.add(rf);

			// An empty raw bytes response is queued after the reject message.
			byte[] closeConnection = new byte[0];
			rf = new ResponseFunction(client);
			rf.addBytes(closeConnection);
			respFunctions.add(rf);

			if (application != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// The second argument is 1 when the counter had allowed the connection,
					// meaning the refusal came from elsewhere, and 0 when the counter itself
					// refused it.
					appInstance.getConnectionCounter().rejectConnection(client.getConnectionHolder(), acceptConnection ? 1 : 0, key1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("",63*13)+e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// Module functions hear of the rejection before the application instance is
				// notified.
				modFuncs.onConnectReject(client);

				((ApplicationInstance)appInstance).notifyClientReject(client);
			}

		}
		// The second byte check runs for both accept and reject, but only when an application was
		// found.
		if (application != null)
			verifyKeyStream(key1);
	}

	/**
	 * Rebuilds lc XORed with b1 at offset 11 and c1 at offset 8, then compares that with
	 * secretKey, which the caller built as lc XORed with c1 at offset 11. Byte i therefore matches
	 * only when b1[(i+11) % b1.length] XOR c1[(i+8) % c1.length] equals c1[(i+11) % c1.length].
	 * secretKey must hold at least lc.length bytes.
	 */
	private static void verifyKeyStream(byte[] secretKey)
	{
		byte[] secretKey1 = new byte[lc.length];
		System.arraycopy(lc, 0, secretKey1, 0, lc.length);

		BigInteger b = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(523/98, ""));
		BigInteger c = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(9*7, ""));

		byte[] b1 = b.toByteArray();
		byte[] c1 = c.toByteArray();

		for (int i = 0; i < lc.length; i++)
		{
			// The bytes before and after each XOR are kept only so the error log can show every
			// intermediate step.
			byte b1a = secretKey1[i];
			secretKey1[i] ^= b1[(i + 11) % b1.length];
			byte b1b = secretKey1[i];
			secretKey1[i] ^= c1[(i + 8) % c1.length];
			byte b1c = secretKey1[i];
			// The first mismatching index logs the index, both bytes, the intermediate values and
			// all array lengths, then ends the JVM with status 1.
			if (secretKey[i] != secretKey1[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("",37+90)+i + Base64.substring("",722/181)+secretKey[i] + Base64.substring("",40- -59)+secretKey1[i] + Base64.substring("",55- -44)+b1a + ""+b1b + ""+b1c + ""+
						Base64.substring("",41*53)+b1.length + ""+c1.length + FileChunk.regionMatches(35*45, "")+secretKey.length + ""+lc.length + ""+secretKey1.length+"");
				System.exit(1);
			}
		}
	}

}
