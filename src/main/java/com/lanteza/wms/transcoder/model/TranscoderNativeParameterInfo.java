/*
 * Builds static lookup tables that map native video codec parameter names to their metadata (name,
 * data type, optional array length, native type, description, group and a numeric setting index),
 * then turns caller supplied name and value maps into typed parameter values. Three encoder row
 * tables are read once by the static initializer, which fills one holder map per encoder group and
 * registers those maps under prefix keys in the encode registry; a single hand-built holder fills
 * the decode registry. The lookup methods choose a group by implementation id and/or a prefix
 * taken from the key, then find the holder by its lower-cased name. The resolve methods call those
 * lookups for every entry and collect what the holders convert.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static state and static methods, so every caller shares the same registries, which
 * exist as soon as the class is initialized.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Public prefix constant for one encoder group; no method shown here reads it, so the prefixes
	 * the registries actually use come from the keys built in the static initializer.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	/**
	 * Public prefix constant for the default group, kept beside the other three; the lookups
	 * derive their fallback prefix independently of it.
	 */
	public static final String PARAM_PREFIX_DEFAULT = "";
	/**
	 * Public prefix constant for the CUDA encoder group.
	 */
	public static final String PARAM_PREFIX_CUDA = "";
	/**
	 * Public prefix constant for the QuickSync encoder group.
	 */
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	
	/**
	 * One row per parameter of the first encoder group, always four columns: 0 is the variable
	 * name, 1 is the data type text (optionally followed by a separator and an array length), 2 is
	 * the native type and 3 the description. A row's position decides its setting index, so
	 * inserting a row in the middle renumbers every row after it.
	 */
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = 
		{
			{ Base64.substring("", 517 / 109), Base64.substring("", 59 * 25), FileChunk.regionMatches(23 * 5, ""), FileChunk.regionMatches(313 / 77, "") },
			{ FileChunk.regionMatches(63 * 63, ""), FileChunk.regionMatches(746 / 149, ""), Base64.substring("", 478 / 100), Base64.substring("", 43 + 22) },
			{ Base64.substring("", 11 * 57), FileChunk.regionMatches(793 / 173, ""), FileChunk.regionMatches(-48 - -49, ""), Base64.substring("", 121 + 27) },
			{ Base64.substring("", 64 + 42), FileChunk.regionMatches(96 - 58, ""), FileChunk.regionMatches(-5 - -29, ""), Base64.substring("", 56 - 29) },
			{ FileChunk.regionMatches(106 - 98, ""), FileChunk.regionMatches(351 / 71, ""), Base64.substring("", 76 - 64), FileChunk.regionMatches(11 + 110, "") },
			{ FileChunk.regionMatches(87 + 54, ""), FileChunk.regionMatches(57 + 96, ""), Base64.substring("", 658 / 203), FileChunk.regionMatches(14 + 122, "") },
			{ Base64.substring("", 288 / 67), FileChunk.regionMatches(772 / 141, ""), Base64.substring("", 77 - 44), Base64.substring("", 102 - 46) },
			{ FileChunk.regionMatches(25 * 59, ""), FileChunk.regionMatches(6 - -36, ""), FileChunk.regionMatches(37 * 19, ""), Base64.substring("", 16 + 10) },
			{ FileChunk.regionMatches(70 + 83, ""), Base64.substring("", 1023 / 192), FileChunk.regionMatches(-2 - 48, ""), FileChunk.regionMatches(615 / 134, "") },
			{ FileChunk.regionMatches(1481 / 230, ""), Base64.substring("", 895 / 174), Base64.substring("", 7 * 53), Base64.substring("", 295 / 77) },
			{ Base64.substring("", 11 * 55), FileChunk.regionMatches(9 * 27, ""), FileChunk.regionMatches(323 / 96, ""), Base64.substring("", 847 / 137) },
			{ FileChunk.regionMatches(63 * 59, ""), Base64.substring("", 51 + 89), FileChunk.regionMatches(101 - 60, ""), Base64.substring("", 7 - 18) },
			{ FileChunk.regionMatches(302 / 45, ""), Base64.substring("", 49 * 55), FileChunk.regionMatches(-32 - -40, ""), FileChunk.regionMatches(59 * 33, "") },
			{ Base64.substring("", 11 - 42), Base64.substring("", 843 / 254), Base64.substring("", 116 - 108), Base64.substring("", -1 - -29) },
			{ Base64.substring("", 5 - 16), FileChunk.regionMatches(865 / 238, ""), Base64.substring("", -9 - -34), FileChunk.regionMatches(35 * 49, "") },
			{ Base64.substring("", 21 * 17), FileChunk.regionMatches(3 * 57, ""), FileChunk.regionMatches(984 / 234, ""), FileChunk.regionMatches(226 / 64, "") },
			{ FileChunk.regionMatches(1543 / 245, ""), FileChunk.regionMatches(41 - 31, ""), FileChunk.regionMatches(460 / 133, ""), FileChunk.regionMatches(29 - 12, "") },
			{ FileChunk.regionMatches(45 - -11, ""), Base64.substring("", 10 - -18), Base64.substring("", 54 - -43), FileChunk.regionMatches(422 / 115, "") },
			{ FileChunk.regionMatches(40 - 8, ""), FileChunk.regionMatches(-39 - -53, ""), Base64.substring("", 44 + 117), FileChunk.regionMatches(880 / 147, "") },
			{ Base64.substring("", 31 * 31), Base64.substring("", -6 - 48), Base64.substring("", 628 / 163), Base64.substring("", 72 + 58) },
			{ Base64.substring("", 10 + 8), Base64.substring("", 4 - -18), Base64.substring("", -88 + 106), FileChunk.regionMatches(47 - 37, "") },
			{ FileChunk.regionMatches(1171 / 187, ""), Base64.substring("", 44 - 29), Base64.substring("", 16 + 5), Base64.substring("", 41 * 3) },
			{ Base64.substring("", 18 - 19), FileChunk.regionMatches(49 * 63, ""), Base64.substring("", 459 / 86), FileChunk.regionMatches(20 + 45, "") },
			{ FileChunk.regionMatches(1270 / 196, ""), FileChunk.regionMatches(15 * 37, ""), FileChunk.regionMatches(706 / 190, ""), Base64.substring("", 2 + 89) },
			{ FileChunk.regionMatches(116 + 30, ""), Base64.substring("", 79 + 61), Base64.substring("", 65 - 9), Base64.substring("", 651 / 105) },
			{ FileChunk.regionMatches(59 * 9, ""), FileChunk.regionMatches(740 / 110, ""), FileChunk.regionMatches(1377 / 203, ""), FileChunk.regionMatches(-41 - 31, "") },
			{ Base64.substring("", 1388 / 254), FileChunk.regionMatches(-42 - -28, ""), Base64.substring("", 848 / 178), Base64.substring("", -20 - -8) },
			{ Base64.substring("", -60 - 50), Base64.substring("", 7 - -36), FileChunk.regionMatches(10 - 4, ""), Base64.substring("", 1132 / 253) },
			{ FileChunk.regionMatches(853 / 240, ""), FileChunk.regionMatches(23 * 31, ""), FileChunk.regionMatches(-28 - 40, ""), FileChunk.regionMatches(1260 / 254, "") },
			{ FileChunk.regionMatches(49 * 59, ""), FileChunk.regionMatches(-61 - -50, ""), FileChunk.regionMatches(43 * 51, ""), Base64.substring("", 103 + 46) },
			{ FileChunk.regionMatches(55 * 11, ""), FileChunk.regionMatches(-64 - -54, ""), FileChunk.regionMatches(35 * 21, ""), Base64.substring("", 1080 / 172) },
			{ Base64.substring("", 44 - 31), FileChunk.regionMatches(-24 - 20, ""), Base64.substring("", 1243 / 207), Base64.substring("", 33 - 7) },
			{ Base64.substring("", 62 - 54), FileChunk.regionMatches(337 / 55, ""), FileChunk.regionMatches(-2 - -61, ""), Base64.substring("", 1198 / 233) },
			{ FileChunk.regionMatches(103 - 8, ""), Base64.substring("", -48 - -29), Base64.substring("", 43 - 60), FileChunk.regionMatches(119 + 11, "") },
			{ Base64.substring("", 400 / 65), Base64.substring("", 35 + 79), FileChunk.regionMatches(1044 / 157, ""), Base64.substring("", 29 * 45) },
			{ Base64.substring("", 44 - 10), FileChunk.regionMatches(-27 - -44, ""), Base64.substring("", -1 - 54), Base64.substring("", 625 / 110) },
			{ FileChunk.regionMatches(6 + 105, ""), Base64.substring("", 107 - 76), FileChunk.regionMatches(3 * 15, ""), Base64.substring("", 60 - 29) },
			{ Base64.substring("", 1 - 9), Base64.substring("", 43 * 63), Base64.substring("", 43 * 7), FileChunk.regionMatches(26 + 103, "") },
			{ Base64.substring("", -55 - -45), Base64.substring("", 84 + 36), Base64.substring("", 3 * 23), FileChunk.regionMatches(120 - 92, "") },
			{ Base64.substring("", 51 * 43), Base64.substring("", -34 - -9), FileChunk.regionMatches(-25 - -7, ""), Base64.substring("", 7 + 25) },
			{ FileChunk.regionMatches(-39 - -59, ""), FileChunk.regionMatches(31 * 7, ""), FileChunk.regionMatches(79 + 66, ""), FileChunk.regionMatches(43 * 51, "") },
			{ Base64.substring("", 27 + 108), FileChunk.regionMatches(1456 / 214, ""), FileChunk.regionMatches(5 + 61, ""), Base64.substring("", 39 * 19) },
			{ Base64.substring("", 697 / 219), Base64.substring("", 4 + 73), Base64.substring("", 84 + 57), FileChunk.regionMatches(-46 - 32, "") },
			{ FileChunk.regionMatches(640 / 191, ""), Base64.substring("", -31 - 58), Base64.substring("", 45 * 47), FileChunk.regionMatches(19 * 29, "") },
			{ FileChunk.regionMatches(556 / 115, ""), FileChunk.regionMatches(53 - 30, ""), FileChunk.regionMatches(794 / 194, ""), FileChunk.regionMatches(94 + 2, "") },
			{ FileChunk.regionMatches(33 - -44, ""), FileChunk.regionMatches(1116 / 179, ""), FileChunk.regionMatches(109 + 72, ""), Base64.substring("", 40 - -40) },
			{ Base64.substring("", 430 / 67), Base64.substring("", 42 + 39), FileChunk.regionMatches(-5 - -21, ""), FileChunk.regionMatches(256 / 39, "") },
			{ FileChunk.regionMatches(-62 - -50, ""), FileChunk.regionMatches(670 / 187, ""), FileChunk.regionMatches(-47 - -45, ""), FileChunk.regionMatches(6 + 88, "") },
			{ FileChunk.regionMatches(90 + 63, ""), FileChunk.regionMatches(35 + 101, ""), Base64.substring("", 470 / 68), Base64.substring("", 59 * 3) },
			{ Base64.substring("", 36 + 105), Base64.substring("", 17 * 37), Base64.substring("", 683 / 106), Base64.substring("", 74 + 9) },
			{ Base64.substring("", 243 / 50), Base64.substring("", 458 / 149), FileChunk.regionMatches(244 / 61, ""), Base64.substring("", 86 + 81) },
			{ FileChunk.regionMatches(95 - 42, ""), FileChunk.regionMatches(61 * 51, ""), Base64.substring("", 181 / 44), Base64.substring("", 1 - -35) },
			{ FileChunk.regionMatches(14 - -38, ""), FileChunk.regionMatches(90 + 93, ""), Base64.substring("", 37 + 68), Base64.substring("", 18 + 65) },
			{ Base64.substring("", 12 + 124), Base64.substring("", 15 - -11), Base64.substring("", -3 - -54), FileChunk.regionMatches(1205 / 215, "") },
			{ Base64.substring("", 1277 / 254), Base64.substring("", 45 * 13), FileChunk.regionMatches(13 * 37, ""), FileChunk.regionMatches(-48 - -18, "") },
			{ Base64.substring("", 11 * 37), FileChunk.regionMatches(11 - -16, ""), FileChunk.regionMatches(35 * 13, ""), Base64.substring("", -43 + 62) },
			{ FileChunk.regionMatches(-39 - 45, ""), Base64.substring("", 36 - 14), FileChunk.regionMatches(11 * 31, ""), FileChunk.regionMatches(1158 / 215, "") },
			{ Base64.substring("", 33 + 115), Base64.substring("", -56 - -49), FileChunk.regionMatches(61 * 45, ""), FileChunk.regionMatches(-47 - -25, "") },
			{ Base64.substring("", 32 + 95), Base64.substring("", 17 * 37), Base64.substring("", -4 - 57), Base64.substring("", 18 - -11) },
			{ FileChunk.regionMatches(564 / 106, ""), Base64.substring("", 96 + 38), FileChunk.regionMatches(33 * 27, ""), Base64.substring("", 79 + 106) },
			{ FileChunk.regionMatches(61 * 25, ""), Base64.substring("", 28 + 22), FileChunk.regionMatches(32 + 3, ""), Base64.substring("", 19 * 59) },
			{ Base64.substring("", -55 - 62), Base64.substring("", 53 * 51), Base64.substring("", 854 / 229), FileChunk.regionMatches(1125 / 181, "") },
			{ FileChunk.regionMatches(13 * 53, ""), Base64.substring("", 21 * 11), FileChunk.regionMatches(33 + 65, ""), Base64.substring("", 738 / 109) },
			{ FileChunk.regionMatches(597 / 91, ""), FileChunk.regionMatches(418 / 62, ""), Base64.substring("", -66 - -48), Base64.substring("", -58 - 26) },
			{ Base64.substring("", 75 + 9), FileChunk.regionMatches(431 / 100, ""), FileChunk.regionMatches(-39 - 1, ""), Base64.substring("", 756 / 208) },
			{ Base64.substring("", 791 / 133), Base64.substring("", 123 + 18), FileChunk.regionMatches(-19 - -62, ""), FileChunk.regionMatches(491 / 82, "") },
			{ FileChunk.regionMatches(370 / 66, ""), Base64.substring("", -26 - -27), Base64.substring("", 69 + 25), FileChunk.regionMatches(63 - 36, "") },
			{ FileChunk.regionMatches(1094 / 204, ""), FileChunk.regionMatches(35 * 47, ""), Base64.substring("", 11 - 44), Base64.substring("", 61 - 49) },
			{ Base64.substring("", 29 * 45), FileChunk.regionMatches(1172 / 201, ""), FileChunk.regionMatches(67 - 60, ""), FileChunk.regionMatches(35 * 49, "") },
			{ FileChunk.regionMatches(-1 - 60, ""), FileChunk.regionMatches(811 / 150, ""), Base64.substring("", 19 * 55), FileChunk.regionMatches(31 * 45, "") },
			{ FileChunk.regionMatches(31 - 11, ""), FileChunk.regionMatches(39 * 45, ""), FileChunk.regionMatches(80 - 78, ""), Base64.substring("", 53 - -12) },
			{ FileChunk.regionMatches(99 - 18, ""), FileChunk.regionMatches(124 - 20, ""), FileChunk.regionMatches(47 * 31, ""), Base64.substring("", 21 * 49) },
			{ Base64.substring("", 31 * 25), Base64.substring("", 99 - 86), Base64.substring("", 33 * 43), FileChunk.regionMatches(2 + 9, "") },
			{ FileChunk.regionMatches(421 / 116, ""), FileChunk.regionMatches(806 / 148, ""), Base64.substring("", 379 / 93), FileChunk.regionMatches(22 + 112, "") },
			{ Base64.substring("", 20 - -42), FileChunk.regionMatches(39 * 5, ""), Base64.substring("", 57 * 45), FileChunk.regionMatches(493 / 130, "") },
			{ FileChunk.regionMatches(55 * 55, ""), FileChunk.regionMatches(776 / 186, ""), FileChunk.regionMatches(-15 - -9, ""), Base64.substring("", 43 * 19) },
			{ Base64.substring("", 998 / 190), FileChunk.regionMatches(5 + 121, ""), FileChunk.regionMatches(-32 - -57, ""), Base64.substring("", -9 - 39) },
			{ Base64.substring("", 425 / 68), FileChunk.regionMatches(63 * 11, ""), FileChunk.regionMatches(1002 / 209, ""), Base64.substring("", 256 / 72) },
			{ FileChunk.regionMatches(25 - -3, ""), FileChunk.regionMatches(29 - -60, ""), FileChunk.regionMatches(118 - 94, ""), Base64.substring("", 48 + 94) },
			{ Base64.substring("", 12 - -5), Base64.substring("", 41 * 47), FileChunk.regionMatches(813 / 136, ""), FileChunk.regionMatches(1047 / 244, "") },
			{ FileChunk.regionMatches(34 - 11, ""), Base64.substring("", 82 + 95), FileChunk.regionMatches(63 - 44, ""), FileChunk.regionMatches(621 / 91, "") },
			{ FileChunk.regionMatches(33 * 31, ""), FileChunk.regionMatches(5 + 47, ""), Base64.substring("", -49 - -33), FileChunk.regionMatches(45 * 27, "") },
			{ Base64.substring("", 5 * 43), Base64.substring("", -53 - -23), Base64.substring("", 16 - 23), FileChunk.regionMatches(13 * 41, "") },
			{ FileChunk.regionMatches(-5 - 49, ""), Base64.substring("", 833 / 156), FileChunk.regionMatches(23 + 95, ""), FileChunk.regionMatches(78 + 97, "") },
			{ Base64.substring("", 4 + 58), Base64.substring("", 970 / 234), FileChunk.regionMatches(-31 - 61, ""), FileChunk.regionMatches(17 + 62, "") },
			{ FileChunk.regionMatches(1077 / 212, ""), FileChunk.regionMatches(63 * 33, ""), FileChunk.regionMatches(1068 / 169, ""), Base64.substring("", 45 * 7) },
			{ FileChunk.regionMatches(39 * 29, ""), Base64.substring("", 5 * 33), FileChunk.regionMatches(55 * 49, ""), FileChunk.regionMatches(37 * 7, "") },
			{ FileChunk.regionMatches(-16 - 51, ""), FileChunk.regionMatches(-2 - 20, ""), FileChunk.regionMatches(26 - 20, ""), FileChunk.regionMatches(105 - 85, "") },
			{ FileChunk.regionMatches(-55 - 13, ""), FileChunk.regionMatches(40 - 10, ""), Base64.substring("", 125 + 102), FileChunk.regionMatches(354 / 93, "") },
			{ FileChunk.regionMatches(94 + 38, ""), FileChunk.regionMatches(105 - 50, ""), FileChunk.regionMatches(23 * 29, ""), Base64.substring("", -3 + 84) },
			{ FileChunk.regionMatches(938 / 145, ""), FileChunk.regionMatches(419 / 117, ""), FileChunk.regionMatches(-24 - -2, ""), FileChunk.regionMatches(51 + 126, "") },
			{ FileChunk.regionMatches(32 + 120, ""), Base64.substring("", 451 / 147), Base64.substring("", 31 * 11), FileChunk.regionMatches(51 * 27, "") },
			{ FileChunk.regionMatches(43 - 22, ""), Base64.substring("", 63 + 32), Base64.substring("", 17 + 55), FileChunk.regionMatches(23 - -62, "") },
			{ Base64.substring("", -35 - 62), FileChunk.regionMatches(29 * 57, ""), FileChunk.regionMatches(661 / 171, ""), FileChunk.regionMatches(99 + 103, "") },
			{ Base64.substring("", -60 - 50), FileChunk.regionMatches(63 * 45, ""), Base64.substring("", 37 * 13), Base64.substring("", 73 + 40) },
			{ Base64.substring("", 23 * 35), Base64.substring("", 49 * 49), Base64.substring("", 55 * 19), Base64.substring("", -23 - 24) },
			{ Base64.substring("", -13 - 49), FileChunk.regionMatches(-33 - 7, ""), FileChunk.regionMatches(50 + 108, ""), FileChunk.regionMatches(857 / 126, "") },
			{ Base64.substring("", 449 / 74), Base64.substring("", 329 / 97), FileChunk.regionMatches(-3 - 57, ""), Base64.substring("", 22 - -48) },
			{ Base64.substring("", 54 + 3), Base64.substring("", 21 - -31), Base64.substring("", 35 * 39), Base64.substring("", 53 + 115) },
			{ FileChunk.regionMatches(739 / 106, ""), Base64.substring("", -3 - -31), FileChunk.regionMatches(-7 - 41, ""), Base64.substring("", 1648 / 250) },
			{ FileChunk.regionMatches(-56 - -25, ""), FileChunk.regionMatches(59 - -63, ""), Base64.substring("", 37 + 65), Base64.substring("", 1010 / 191) },
			{ Base64.substring("", 17 - 11), FileChunk.regionMatches(-62 - 19, ""), FileChunk.regionMatches(105 + 20, ""), FileChunk.regionMatches(107 - 89, "") },
			{ Base64.substring("", 18 - -6), FileChunk.regionMatches(220 / 52, ""), Base64.substring("", 110 + 45), Base64.substring("", 31 * 43) },
			{ Base64.substring("", 106 - 45), FileChunk.regionMatches(17 - 31, ""), Base64.substring("", 212 / 70), FileChunk.regionMatches(11 * 61, "") },
			{ Base64.substring("", 626 / 192), FileChunk.regionMatches(51 * 15, ""), Base64.substring("", 29 * 51), Base64.substring("", 37 * 17) },
			{ FileChunk.regionMatches(96 + 31, ""), Base64.substring("", 11 * 9), FileChunk.regionMatches(13 * 27, ""), FileChunk.regionMatches(59 * 57, "") },
			{ FileChunk.regionMatches(50 - -6, ""), Base64.substring("", 648 / 154), Base64.substring("", 8 + 78), Base64.substring("", 659 / 95) },
			{ FileChunk.regionMatches(16 - 37, ""), FileChunk.regionMatches(29 * 17, ""), FileChunk.regionMatches(1011 / 167, ""), FileChunk.regionMatches(74 + 80, "") },
			{ Base64.substring("", 566 / 122), FileChunk.regionMatches(37 + 75, ""), Base64.substring("", 9 * 15), Base64.substring("", 43 * 43) },
			{ Base64.substring("", 43 - 53), FileChunk.regionMatches(9 * 25, ""), Base64.substring("", 26 - 37), Base64.substring("", -23 - 46) },
			{ FileChunk.regionMatches(609 / 130, ""), FileChunk.regionMatches(114 - 58, ""), FileChunk.regionMatches(-17 - -47, ""), FileChunk.regionMatches(50 + 23, "") },
			{ FileChunk.regionMatches(518 / 80, ""), Base64.substring("", 343 / 67), FileChunk.regionMatches(3 * 13, ""), Base64.substring("", 167 / 50) },
			{ Base64.substring("", 27 * 49), Base64.substring("", 3 + 87), FileChunk.regionMatches(31 - -8, ""), Base64.substring("", 58 + 14) },
			{ FileChunk.regionMatches(30 - -59, ""), Base64.substring("", 101 - 99), Base64.substring("", 13 * 13), FileChunk.regionMatches(81 + 108, "") },
			{ Base64.substring("", 41 - -1), Base64.substring("", 109 + 59), Base64.substring("", 29 - 6), FileChunk.regionMatches(125 + 126, "") },
			{ FileChunk.regionMatches(216 / 34, ""), Base64.substring("", 80 + 66), FileChunk.regionMatches(48 - -41, ""), Base64.substring("", 19 * 29) },
			{ Base64.substring("", 42 + 51), FileChunk.regionMatches(577 / 113, ""), Base64.substring("", 465 / 87), Base64.substring("", 772 / 129) },
			{ FileChunk.regionMatches(89 + 121, ""), Base64.substring("", 39 + 27), FileChunk.regionMatches(-13 - -52, ""), FileChunk.regionMatches(319 / 65, "") },
			{ FileChunk.regionMatches(121 / 34, ""), Base64.substring("", 42 - 40), Base64.substring("", 848 / 169), Base64.substring("", 1111 / 168) },
			{ FileChunk.regionMatches(633 / 92, ""), FileChunk.regionMatches(67 + 83, ""), FileChunk.regionMatches(352 / 103, ""), FileChunk.regionMatches(121 + 86, "") },
			{ FileChunk.regionMatches(13 * 3, ""), FileChunk.regionMatches(82 + 56, ""), Base64.substring("", -66 - 2), Base64.substring("", 734 / 180) },
			{ Base64.substring("", 1 + 62), Base64.substring("", 59 * 55), Base64.substring("", 21 - 11), Base64.substring("", 36 - -2) },
			{ Base64.substring("", 428 / 66), Base64.substring("", 21 * 7), FileChunk.regionMatches(23 * 17, ""), Base64.substring("", 1296 / 219) },
			{ FileChunk.regionMatches(814 / 149, ""), FileChunk.regionMatches(42 - -63, ""), FileChunk.regionMatches(9 * 45, ""), Base64.substring("", -65 - -42) },
			{ Base64.substring("", 77 + 37), Base64.substring("", 42 - 56), Base64.substring("", 21 * 55), Base64.substring("", 40 + 125) },
			{ Base64.substring("", -6 - 43), Base64.substring("", 51 * 29), Base64.substring("", 57 * 59), FileChunk.regionMatches(11 * 61, "") },
			{ Base64.substring("", 942 / 189), Base64.substring("", 934 / 154), Base64.substring("", -8 - 30), FileChunk.regionMatches(-48 - 34, "") },
			{ FileChunk.regionMatches(21 - 19, ""), FileChunk.regionMatches(46 + 121, ""), Base64.substring("", 8 + 18), Base64.substring("", 50 - 33) },
			{ Base64.substring("", -66 - -13), Base64.substring("", 671 / 112), Base64.substring("", 372 / 112), FileChunk.regionMatches(-7 - -6, "") },
			{ Base64.substring("", 57 - -13), Base64.substring("", 25 * 49), Base64.substring("", 13 * 59), FileChunk.regionMatches(7 * 9, "") },
			{ Base64.substring("", -63 - -46), FileChunk.regionMatches(-12 - 9, ""), FileChunk.regionMatches(724 / 241, ""), Base64.substring("", 630 / 130) },
			{ FileChunk.regionMatches(126 + 73, ""), Base64.substring("", 63 + 106), FileChunk.regionMatches(1232 / 200, ""), FileChunk.regionMatches(89 + 6, "") },
			{ Base64.substring("", 126 / 35), FileChunk.regionMatches(421 / 122, ""), Base64.substring("", 849 / 234), Base64.substring("", -17 - -36) },
			{ Base64.substring("", -28 - -42), FileChunk.regionMatches(794 / 137, ""), FileChunk.regionMatches(89 + 56, ""), Base64.substring("", 916 / 152) },
			{ FileChunk.regionMatches(266 / 46, ""), FileChunk.regionMatches(41 * 39, ""), FileChunk.regionMatches(102 + 110, ""), Base64.substring("", -44 + 95) },
			{ Base64.substring("", 1151 / 187), FileChunk.regionMatches(-23 - -38, ""), FileChunk.regionMatches(949 / 167, ""), Base64.substring("", 1177 / 177) },
			{ Base64.substring("", 42 + 120), FileChunk.regionMatches(107 + 80, ""), FileChunk.regionMatches(32 + 93, ""), FileChunk.regionMatches(11 * 29, "") },
			{ Base64.substring("", 263 / 39), FileChunk.regionMatches(-59 - 56, ""), Base64.substring("", 110 - 86), FileChunk.regionMatches(33 * 55, "") },
			{ FileChunk.regionMatches(59 * 41, ""), Base64.substring("", -60 - 31), Base64.substring("", 18 + 35), FileChunk.regionMatches(43 * 41, "") },
			{ Base64.substring("", 33 * 29), FileChunk.regionMatches(1056 / 184, ""), Base64.substring("", 50 - 41), FileChunk.regionMatches(17 * 13, "") },
			{ Base64.substring("", 769 / 209), Base64.substring("", 470 / 127), FileChunk.regionMatches(39 * 63, ""), FileChunk.regionMatches(-6 - 23, "") }
		};			

	/**
	 * Rows for the second encoder group with the same four-column layout; the initializer numbers
	 * them from 20000 in table order.
	 */
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
    	{ FileChunk.regionMatches(688 / 163, ""), Base64.substring("", 12 - -63), Base64.substring("", 20 - -11), Base64.substring("", 579 / 187) },
    	{ Base64.substring("", 121 - 46), FileChunk.regionMatches(-20 - -34, ""), Base64.substring("", 885 / 196), FileChunk.regionMatches(61 - 35, "") },
    	{ Base64.substring("", 114 + 73), FileChunk.regionMatches(543 / 131, ""), FileChunk.regionMatches(-15 - 28, ""), FileChunk.regionMatches(841 / 210, "") },
    	{ Base64.substring("", 49 * 57), FileChunk.regionMatches(209 / 64, ""), FileChunk.regionMatches(39 * 61, ""), FileChunk.regionMatches(49 + 60, "") },
    	{ Base64.substring("", 54 + 14), FileChunk.regionMatches(17 * 5, ""), FileChunk.regionMatches(553 / 98, ""), FileChunk.regionMatches(5 * 49, "") },
    	{ FileChunk.regionMatches(11 * 23, ""), Base64.substring("", 63 * 27), FileChunk.regionMatches(66 + 15, ""), FileChunk.regionMatches(69 + 18, "") },
    	{ FileChunk.regionMatches(611 / 137, ""), FileChunk.regionMatches(48 + 67, ""), Base64.substring("", -17 - -27), FileChunk.regionMatches(601 / 96, "") },
    	{ FileChunk.regionMatches(562 / 84, ""), Base64.substring("", 48 - 10), Base64.substring("", 37 * 37), FileChunk.regionMatches(421 / 77, "") },
    	{ FileChunk.regionMatches(35 * 53, ""), FileChunk.regionMatches(41 + 30, ""), FileChunk.regionMatches(758 / 185, ""), FileChunk.regionMatches(53 * 17, "") },
    	{ Base64.substring("", 58 + 116), FileChunk.regionMatches(16 - -42, ""), FileChunk.regionMatches(702 / 132, ""), Base64.substring("", 806 / 190) },
    	{ Base64.substring("", 94 - 9), FileChunk.regionMatches(42 - 46, ""), FileChunk.regionMatches(21 * 3, ""), Base64.substring("", 31 + 20) },
    	{ Base64.substring("", 5 * 29), Base64.substring("", 55 - 42), FileChunk.regionMatches(-6 - -14, ""), FileChunk.regionMatches(252 / 52, "") },
    	{ Base64.substring("", 37 * 17), FileChunk.regionMatches(27 * 33, ""), Base64.substring("", 57 * 7), Base64.substring("", 47 * 27) },
    	{ FileChunk.regionMatches(41 * 35, ""), Base64.substring("", 85 - 14), Base64.substring("", 17 + 45), FileChunk.regionMatches(7 + 12, "") },
    	{ FileChunk.regionMatches(7 * 31, ""), FileChunk.regionMatches(182 / 32, ""), Base64.substring("", 544 / 163), Base64.substring("", 41 * 59) },
    	{ FileChunk.regionMatches(360 / 118, ""), Base64.substring("", 10 + 8), Base64.substring("", 21 * 51), Base64.substring("", 567 / 147) },
    	{ FileChunk.regionMatches(45 - -13, ""), Base64.substring("", 64 + 15), FileChunk.regionMatches(1375 / 230, ""), Base64.substring("", 3 * 31) },
    	{ Base64.substring("", 28 + 125), Base64.substring("", 57 * 47), FileChunk.regionMatches(43 * 27, ""), Base64.substring("", 106 / 32) },
    	{ FileChunk.regionMatches(13 - -9, ""), FileChunk.regionMatches(1406 / 231, ""), Base64.substring("", 124 + 45), FileChunk.regionMatches(375 / 57, "") },
    	{ FileChunk.regionMatches(59 * 25, ""), Base64.substring("", 9 * 57), Base64.substring("", 52 + 7), FileChunk.regionMatches(21 + 22, "") }
    };    
	
	/**
	 * Rows for the third encoder group with the same four-column layout; the initializer numbers
	 * them from 30000 in table order.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = {
	    	{ Base64.substring("", 57 + 108), FileChunk.regionMatches(904 / 199, ""), Base64.substring("", 108 + 19), FileChunk.regionMatches(-42 - 62, "") },
	    	{ Base64.substring("", 978 / 185), Base64.substring("", 45 * 5), FileChunk.regionMatches(317 / 65, ""), FileChunk.regionMatches(851 / 136, "") },
	    	{ FileChunk.regionMatches(-63 - -13, ""), FileChunk.regionMatches(9 * 17, ""), FileChunk.regionMatches(51 * 39, ""), FileChunk.regionMatches(57 - 38, "") },
	    	{ Base64.substring("", 417 / 105), FileChunk.regionMatches(63 * 37, ""), FileChunk.regionMatches(51 + 94, ""), Base64.substring("", 42 - -12) },
	    	{ Base64.substring("", 14 - 23), Base64.substring("", 59 * 61), FileChunk.regionMatches(59 * 19, ""), Base64.substring("", 591 / 105) },
	    	{ Base64.substring("", 43 + 10), Base64.substring("", 123 - 15), FileChunk.regionMatches(5 * 33, ""), FileChunk.regionMatches(12 + 24, "") },
	    	{ FileChunk.regionMatches(-55 - 11, ""), Base64.substring("", 48 - 18), Base64.substring("", 1185 / 204), Base64.substring("", 1388 / 213) },
	    	{ FileChunk.regionMatches(671 / 99, ""), FileChunk.regionMatches(102 - 82, ""), Base64.substring("", 91 + 106), FileChunk.regionMatches(-10 - 38, "") },
	    	{ Base64.substring("", 1096 / 244), Base64.substring("", 1347 / 208), FileChunk.regionMatches(61 + 39, ""), FileChunk.regionMatches(754 / 163, "") },
	    	{ FileChunk.regionMatches(1234 / 219, ""), FileChunk.regionMatches(1099 / 166, ""), FileChunk.regionMatches(101 + 24, ""), FileChunk.regionMatches(18 + 52, "") },
	    	{ Base64.substring("", -19 - -44), FileChunk.regionMatches(44 - 4, ""), Base64.substring("", -38 - 18), Base64.substring("", 28 + 96) },
	    	{ FileChunk.regionMatches(3 * 47, ""), FileChunk.regionMatches(217 / 63, ""), FileChunk.regionMatches(34 + 68, ""), Base64.substring("", -7 - -43) },
	    	{ Base64.substring("", -6 - -7), Base64.substring("", 17 * 35), FileChunk.regionMatches(51 * 7, ""), FileChunk.regionMatches(1267 / 241, "") },
	    	{ FileChunk.regionMatches(1080 / 181, ""), FileChunk.regionMatches(-59 - 48, ""), Base64.substring("", 63 * 23), Base64.substring("", 7 * 41) },
	    	{ Base64.substring("", 14 - 40), Base64.substring("", 10 - 41), Base64.substring("", 41 * 23), Base64.substring("", 105 + 62) },
	    	{ Base64.substring("", 118 - 117), Base64.substring("", 833 / 131), FileChunk.regionMatches(2 + 10, ""), FileChunk.regionMatches(-54 - -45, "") },
	    	{ Base64.substring("", 55 - -39), Base64.substring("", -8 + 28), FileChunk.regionMatches(4 + 3, ""), FileChunk.regionMatches(47 * 35, "") },
	    	{ Base64.substring("", 7 - 50), FileChunk.regionMatches(852 / 136, ""), Base64.substring("", 84 + 113), Base64.substring("", 39 * 29) },
	    	{ FileChunk.regionMatches(39 * 57, ""), Base64.substring("", 61 * 59), Base64.substring("", 476 / 96), FileChunk.regionMatches(47 * 59, "") },
	    	{ FileChunk.regionMatches(9 * 25, ""), FileChunk.regionMatches(3 * 25, ""), Base64.substring("", 67 + 82), FileChunk.regionMatches(55 - -23, "") },
	    	{ Base64.substring("", 18 + 64), FileChunk.regionMatches(5 * 61, ""), FileChunk.regionMatches(40 - -34, ""), Base64.substring("", 105 - 31) },
	    	{ FileChunk.regionMatches(1415 / 250, ""), FileChunk.regionMatches(51 * 49, ""), FileChunk.regionMatches(39 + 21, ""), FileChunk.regionMatches(39 * 61, "") },
	    	{ FileChunk.regionMatches(21 * 25, ""), FileChunk.regionMatches(1025 / 176, ""), Base64.substring("", 81 - 36), FileChunk.regionMatches(109 - 29, "") },
	    	{ Base64.substring("", 13 * 5), FileChunk.regionMatches(62 - 30, ""), FileChunk.regionMatches(227 / 39, ""), Base64.substring("", 362 / 117) },
	    	{ FileChunk.regionMatches(299 / 91, ""), Base64.substring("", 143 / 47), Base64.substring("", 49 * 37), Base64.substring("", 9 * 49) },
	    	{ Base64.substring("", 61 * 21), FileChunk.regionMatches(991 / 160, ""), Base64.substring("", 131 / 35), Base64.substring("", 11 * 11) },
	    	{ Base64.substring("", 13 * 13), FileChunk.regionMatches(623 / 114, ""), FileChunk.regionMatches(269 / 40, ""), Base64.substring("", 31 * 23) },
	    	{ FileChunk.regionMatches(101 + 81, ""), Base64.substring("", -49 - 14), FileChunk.regionMatches(15 - -58, ""), FileChunk.regionMatches(13 * 39, "") },
	    	{ Base64.substring("", -20 - -46), FileChunk.regionMatches(25 * 27, ""), FileChunk.regionMatches(107 + 93, ""), Base64.substring("", 17 * 17) },
	    	{ Base64.substring("", 22 - 20), Base64.substring("", 43 * 61), Base64.substring("", 4 + 104), Base64.substring("", 62 + 17) },
	    	{ Base64.substring("", 29 * 31), Base64.substring("", 55 * 25), Base64.substring("", 47 * 31), FileChunk.regionMatches(-57 - 58, "") },
	    	{ Base64.substring("", 109 + 59), Base64.substring("", 8 - -26), Base64.substring("", 65 + 53), Base64.substring("", 49 * 15) },
	    	{ FileChunk.regionMatches(-34 - 20, ""), FileChunk.regionMatches(640 / 144, ""), FileChunk.regionMatches(47 * 55, ""), FileChunk.regionMatches(39 * 15, "") },
	    	{ Base64.substring("", 21 - 17), FileChunk.regionMatches(39 + 101, ""), Base64.substring("", 885 / 144), Base64.substring("", 40 + 55) },
	    	{ FileChunk.regionMatches(24 + 79, ""), FileChunk.regionMatches(-25 - -52, ""), FileChunk.regionMatches(27 * 5, ""), Base64.substring("", 48 + 72) },
	    	{ Base64.substring("", 264 / 75), FileChunk.regionMatches(256 / 60, ""), Base64.substring("", 44 + 28), FileChunk.regionMatches(41 * 23, "") },
	    	{ FileChunk.regionMatches(53 * 57, ""), Base64.substring("", 1017 / 207), FileChunk.regionMatches(159 / 42, ""), FileChunk.regionMatches(33 * 31, "") },
	    	{ FileChunk.regionMatches(196 / 59, ""), Base64.substring("", 562 / 112), Base64.substring("", 38 + 37), FileChunk.regionMatches(41 * 57, "") },
	    	{ Base64.substring("", -25 - 54), Base64.substring("", 33 - 22), Base64.substring("", 55 * 17), FileChunk.regionMatches(39 * 33, "") },
	    	{ Base64.substring("", 358 / 59), FileChunk.regionMatches(707 / 110, ""), Base64.substring("", 530 / 124), Base64.substring("", 8 + 2) },
	    	{ Base64.substring("", 1364 / 204), Base64.substring("", 9 * 25), FileChunk.regionMatches(33 * 21, ""), FileChunk.regionMatches(47 * 21, "") }
	    };    	
	
	/**
	 * Encode registry: outer key is a group prefix, inner key the lower-cased variable name.
	 * Several prefixes may point at the same inner map, so a holder added through one prefix is
	 * visible through the others.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Decode registry with the same two-level shape, filled only by the static initializer.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	
	/**
	 * Runs once when the class is initialized and fills both registries before any static method
	 * can run. An exception here, for example from parsing a malformed array length, fails class
	 * initialization, and later uses of the class then fail too.
	 */
	static
	{
		// Inner map for the decoder side; it receives a single holder.
		Map<String,TranscoderNativeParameterHolder> aparams = new HashMap<String,TranscoderNativeParameterHolder>();
		// The one decode parameter is written out by hand rather than taken from a row table, so
		// its setting index is set to 0 explicitly.
		TranscoderNativeParameterHolder a1 = new TranscoderNativeParameterHolder();
		a1.variableName=Base64.substring("", 13 * 57);
		a1.description=FileChunk.regionMatches(240 / 55, "");
		a1.nativeType=FileChunk.regionMatches(10 - 59, "");
		// Data type 1 is the code the encoder loop gives to the first of its four recognised type
		// names.
		a1.dataType = 1;
		a1.groupName = FileChunk.regionMatches(19 - 25, "");
		// Zero means the parameter is a scalar, not an array.
		a1.dataArrLength=0;
		a1.settingIndex=0;
		// This map key is a fixed string, not derived from variableName, so the lower-case key
		// rule used by the encoder loop is not applied here.
		aparams.put(FileChunk.regionMatches(60 + 22, ""), a1);
		// The same inner map is registered under two prefixes, so both keys resolve to the
		// identical holder.
		paramaterMapVideoDecode.put(Base64.substring("", 51 * 9), aparams);
		paramaterMapVideoDecode.put(Base64.substring("", 47 * 47), aparams);
		
		// One empty inner map per encoder group; the loop below fills them after they are
		// registered, which works because the registry holds references to these same map objects.
		Map<String,TranscoderNativeParameterHolder> mparams = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> qparams = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> cparams = new HashMap<String,TranscoderNativeParameterHolder>();
		
		// Two prefixes share mparams, so a lookup through either prefix searches the first encoder
		// group.
		paramaterMapVideoEncode.put(FileChunk.regionMatches(-7 - -54, ""), mparams);
		paramaterMapVideoEncode.put(Base64.substring("", 19 * 19), mparams);
		// The CUDA group gets a single prefix key.
		paramaterMapVideoEncode.put(FileChunk.regionMatches(621 / 181, ""), cparams);
		// The QuickSync group gets a single prefix key.
		paramaterMapVideoEncode.put(Base64.substring("", 6 + 44), qparams);
		
		// Per-pass working variables set by the switch: p is the row table, ap the target inner
		// map, pname the group name stamped on each holder and baseSettingIndex the numbering
		// start.
		String[][] p = null;
		Map<String,TranscoderNativeParameterHolder> ap = null;
		String pname = null;
		int baseSettingIndex = 0;
		
		// One pass per encoder table; the pass number picks the table in the switch, so adding a
		// fourth table needs both a new case and a larger bound.
		for(int j=0;j<3;j++)
		{
			switch(j)
			{
			// First pass: first encoder rows go into mparams and are numbered 10000, 10001 and so
			// on.
			case 0:
				p = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				ap = mparams;
				pname = FileChunk.regionMatches(27 - 18, "");
				baseSettingIndex = 10000;
				break;
			// Second pass: QuickSync rows go into qparams, numbered from 20000.
			case 1:
				p = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				ap = qparams;
				pname = Base64.substring("", 11 * 15);
				baseSettingIndex = 20000;
				break;
			// Third pass: CUDA rows go into cparams, numbered from 30000; the gap of 10000 keeps
			// the three ranges apart as long as no table reaches 10000 rows.
			case 2:
				p = CUDA_VIDEOENCODING_PARAMETERS;
				ap = cparams;
				pname = FileChunk.regionMatches(502 / 150, "");
				baseSettingIndex = 30000;
				break;
			}

			// Rows are processed in table order, so row i of a table gets baseSettingIndex plus i.
			for(int i=0;i<p.length;i++)
			{
				// Each row gets a fresh holder; holders are never shared between rows.
				TranscoderNativeParameterHolder paramHolder = new TranscoderNativeParameterHolder();
				paramHolder.variableName = p[i][0];
				paramHolder.groupName = pname;
				// Column 3 holds the description and column 2 the native type, so the columns are
				// not read left to right.
				paramHolder.description = p[i][3];
				paramHolder.nativeType = p[i][2];
				// Worked example: the fourth row (i = 3) of the QuickSync table gets 20000 + 3 =
				// 20003.
				paramHolder.settingIndex = baseSettingIndex+i;
				
				// the data type may carry an array length after the separator
				int arrLen = 0;
				// Column 1 is the data type text, which may also carry the array length.
				String dt = p[i][1];
				// The position found here splits the type text: the type name is what precedes it
				// and the array length is what follows, skipping the separator character itself.
				int f2 = dt.indexOf("");
				if (f2 >= 0)
				{
					// Integer.parseInt throws NumberFormatException if the text after the
					// separator is not a plain integer, and that exception escapes the static
					// initializer.
					arrLen = Integer.parseInt(dt.substring(f2+1));
					// The trimmed type name is what the comparisons below test, so the length
					// suffix never affects the type code.
					dt = dt.substring(0,f2);
				}
				// A type name that matches none of the four comparisons keeps code 0, and the
				// resolve methods drop values whose data type is 0.
				int type = 0;
				// Comparisons ignore case and are tried in order, so the first match decides the
				// code (1 to 4).
				if (dt.equalsIgnoreCase(FileChunk.regionMatches(-13 + 62, "")))
					type = 1;
				else if (dt.equalsIgnoreCase(FileChunk.regionMatches(1513 / 253, "")))
					type = 2;
				else if (dt.equalsIgnoreCase(FileChunk.regionMatches(541 / 158, "")))
					type = 3;
				else if (dt.equalsIgnoreCase(Base64.substring("", 1491 / 232)))
					type = 4;
				// The numeric code replaces the text; the type name itself is not stored on the
				// holder.
				paramHolder.dataType = type;
				paramHolder.dataArrLength = arrLen;
				// The key is the lower-cased variable name, so names differing only in case
				// collide and the later row in table order replaces the earlier one in the map.
				ap.put(paramHolder.variableName.toLowerCase(), paramHolder);				
			}
		}
	}
	
	/**
	 * Finds an encode holder from a key that may name its group: text before the separator picks
	 * the prefix, otherwise a fixed default prefix is used. Returns null if either the prefix or
	 * the name is not registered.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key)
	{
		// Default group used when the key has no group part.
		String prefix = Base64.substring("", 49 * 13);
		TranscoderNativeParameterHolder v = null;
		
		// A separator found at position pdi splits the key: for a key of the form group,
		// separator, name, everything before pdi becomes the prefix and everything after it
		// becomes the name.
		int pdi = key.indexOf("");
		if (pdi >= 0)
		{
			// The prefix is lower-cased to match the registry keys; the default prefix above is
			// used as written.
			prefix = key.substring(0, pdi).toLowerCase();
			key = key.substring(pdi+1);
		}
		
		// A prefix with no registry entry leaves v null instead of throwing.
		Map<String,TranscoderNativeParameterHolder> pm = paramaterMapVideoEncode.get(prefix);		
		if (pm != null)
		{
			// The name is lower-cased because the initializer stores every encoder holder under
			// its lower-cased variable name.
			v = pm.get(key.toLowerCase());
		}
		
		return v;
	}
	
	/**
	 * Two-step encode lookup: first the group belonging to the numeric implementation id, then the
	 * group named by the key's own prefix, if any. The first hit wins, so a name present in both
	 * groups resolves to the implementation's group.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key, int encodingImplementation)
	{
		// Ids that have no group give null, handled just below.
		String prefix = videoEncodeImplementationToPrefix(encodingImplementation);
		// Fallback group for ids that videoEncodeImplementationToPrefix does not know, for example
		// id 3, so such callers still search a group.
		if (prefix == null)
			prefix = FileChunk.regionMatches(471 / 157, "");
		
		// Lower-cased here because the prefix may come from the fallback constant rather than the
		// mapping method.
		Map<String,TranscoderNativeParameterHolder> pm = paramaterMapVideoEncode.get(prefix.toLowerCase());
		TranscoderNativeParameterHolder v = null;
		Map<String,TranscoderNativeParameterHolder> pm2 = null;
		// Only the key's prefix part changes pm2; the implementation-based pm is already fixed,
		// and the key is reduced to its name part for both searches.
		int pdi = key.indexOf("");
		if (pdi >= 0)
		{
			String prefix2 = key.substring(0,pdi).toLowerCase();
			// An unknown key prefix leaves pm2 null, and the second search is skipped.
			pm2 = paramaterMapVideoEncode.get(prefix2);
			key = key.substring(pdi+1);
		}
		
		// Implementation group first; both searches use the lower-cased name.
		if (v == null && pm != null)
			v = pm.get(key.toLowerCase());
		
		// Reached only if the implementation group lacks the name or does not exist.
		if (v == null && pm2 != null)
			v = pm2.get(key.toLowerCase());
		
		// Null when neither group holds the name; resolveVideoEncodeParameters logs and skips such
		// keys.
		return v;
	}
	
	/**
	 * Decode counterpart of the two-step lookup: a fixed decode group first, then a group named by
	 * the key's prefix. The fixed group is chosen without consulting decodingImplementation.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String key, int decodingImplementation)
	{
		// Fixed primary group; if this prefix is not registered, pm is null and only the
		// key-prefix group is searched.
		Map<String,TranscoderNativeParameterHolder> pm = paramaterMapVideoDecode.get(FileChunk.regionMatches(59 * 5, ""));
		TranscoderNativeParameterHolder v = null;
		Map<String,TranscoderNativeParameterHolder> pm2 = null;
		// Same separator split as the encode lookup: the prefix part selects pm2 and the key keeps
		// only the name part.
		int pdi = key.indexOf("");
		if (pdi >= 0)
		{
			String prefix2 = key.substring(0,pdi).toLowerCase();
			pm2 = paramaterMapVideoDecode.get(prefix2);
			key = key.substring(pdi+1);
		}
		
		// The fixed decode group is searched first, so a name found there wins over the prefixed
		// group.
		if (v == null && pm != null)
			v = pm.get(key.toLowerCase());
		
		if (v == null && pm2 != null)
			v = pm2.get(key.toLowerCase());
		
		// Null if the name is in neither group.
		return v;
	}

	/**
	 * Maps a numeric implementation id to the registry prefix of its encoder group; the two
	 * lookups above and the list method depend on this mapping.
	 */
	public static String videoEncodeImplementationToPrefix(int encodingImplementationId)
	{
		// Starts as null so ids without a case return null.
		String prefix = null;
		switch(encodingImplementationId)
		{
		// Id 0 has its own prefix.
		case 0:
			prefix = FileChunk.regionMatches(-24 - -23, "");
			break;
		// Ids 1 and 4 fall through to the same prefix, so both select the same group.
		case 1:
		case 4:
			prefix = Base64.substring("", -15 - -56);
			break;
		// Ids 2 and 5 likewise share one prefix.
		case 2:
		case 5:
			prefix = Base64.substring("", -46 - 25);
			break;
		}
		// Returns null for any other id, including 3 and negatives; callers must check for null.
		return prefix;
	}
	
	/**
	 * Lists every encode holder of the group selected by the implementation id. Unknown ids, or
	 * ids whose prefix has no registry entry, give an empty list rather than null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encodingImplementation, boolean expandList)
	{
		// A new list each call, so callers can change it without touching the registry map; the
		// holder objects themselves are the ones stored in the registry.
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> pm = null;
		
		String prefix = videoEncodeImplementationToPrefix(encodingImplementation);
		if (prefix != null)
		{
			// Uses the prefix exactly as returned, without the lower-casing applied in the keyed
			// lookup.
			pm = paramaterMapVideoEncode.get(prefix);
		}
		
		// Order follows HashMap iteration and is not the table order; sort by settingIndex if
		// order matters.
		if (pm != null)
			list.addAll(pm.values());

		// Never null, possibly empty.
		return list;
	}
	
	/**
	 * Lists the holders of the fixed decode group; decodingImplementation and expandList do not
	 * change which group is read.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decodingImplementation, boolean expandList)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> pm = null;
			
		// The group is chosen by a fixed prefix, so the list is empty when that prefix was never
		// registered.
		pm = paramaterMapVideoDecode.get(Base64.substring("", 59 * 45));				
		
		if (pm != null)
			list.addAll(pm.values());
		
		// Never null, possibly empty.
		return list;
	}
	
	/**
	 * Converts a name-to-value map into decoder parameter values: each key is resolved through
	 * lookupVideoDecodeParameter and the holder converts the text value. A null map throws
	 * NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> params, int decodingImplementation)
	{
		// Stays null until the first value is accepted, so an empty input or one where nothing
		// resolves returns null, not an empty list.
		List<TranscoderNativeParameterValue> list = null;
		if (params.size() >= 0)
		{
			// Entries are handled in the map's own iteration order, and the output keeps that
			// order.
			for(String key : params.keySet())
			{
				String value = params.get(key);
				// The decoding implementation id is passed through; the key's prefix and the fixed
				// decode group decide the holder.
				TranscoderNativeParameterHolder ph = lookupVideoDecodeParameter(key, decodingImplementation);
				// Unknown names are logged at warn level with the key and value and then skipped,
				// so one bad entry does not stop the others.
				if (ph == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.substring("", 33 - -60) + key + FileChunk.regionMatches(8 - -10, "") + value);
					continue;
				}
				
				// Conversion is delegated to the holder; a null result is skipped silently, with
				// no warning.
				TranscoderNativeParameterValue pv = ph.toParamValue(value);
				if (pv != null)
				{
					// A value with data type 0 is skipped; in the initializer 0 is the code for a
					// type name that matched none of the four known names.
					if (pv.dataType == 0)
						continue;

					// Created lazily, which is why callers must handle a null return.
					if (list == null)
						list = new ArrayList<TranscoderNativeParameterValue>();
						
					list.add(pv);
				}
			}
		}
		
		// Null or a non-empty list of converted values.
		return list;
	}
	/**
	 * Encoder counterpart of resolveVideoDecodeParameters: each key goes through
	 * lookupVideoEncodeParameter with the implementation id, so a name is looked up in the
	 * implementation's group first and then in the key's prefixed group.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> params, int encodingImplementation)
	{
		// Stays null until a value is accepted; an empty map or a map with no resolvable entries
		// returns null.
		List<TranscoderNativeParameterValue> list = null;
		if (params.size() >= 0)
		{
			// Output order follows the iteration order of params.
			for(String key : params.keySet())
			{
				String value = params.get(key);
				// Null when neither the implementation group nor the key's prefix group has the
				// name.
				TranscoderNativeParameterHolder ph = lookupVideoEncodeParameter(key, encodingImplementation);
				// Unknown names are logged at warn level with key and value and skipped; the
				// remaining entries are still processed.
				if (ph == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.substring("", 17 * 57) + key + FileChunk.regionMatches(381 / 86, "") + value);
					continue;
				}
				
				// A null conversion result is dropped without logging.
				TranscoderNativeParameterValue pv = ph.toParamValue(value);
				if (pv != null)
				{
					// Values reporting data type 0 are left out of the result.
					if (pv.dataType == 0)
						continue;

					// Lazy creation, matching the decode method.
					if (list == null)
						list = new ArrayList<TranscoderNativeParameterValue>();
						
					list.add(pv);
				}
			}
		}
		
		// Null or a non-empty list; the caller must check for null before iterating.
		return list;
	}
	
}
