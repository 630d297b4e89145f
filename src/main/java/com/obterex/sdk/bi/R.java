package com.obterex.sdk.bi;

public final class R {
	public static final class string {
		public static final int fp__error_0 = 0x7f070014;

		public static final int fp__error_0100 = 0x7f070015;

		public static final int fp__error_0101 = 0x7f070016;

		public static final int fp__error_0102 = 0x7f070072;

		public static final int fp__error_0103 = 0x7f070017;

		public static final int fp__error_0104 = 0x7f070018;

		public static final int fp__error_1101 = 0x7f070019;

		public static final int fp__error_1102 = 0x7f07001a;

		public static final int fp__error_1103 = 0x7f07001b;

		public static final int fp__error_1104 = 0x7f07001c;

		public static final int fp__error_1105 = 0x7f07001d;

		public static final int fp__error_1106 = 0x7f07001e;

		public static final int fp__error_1107 = 0x7f07001f;

		public static final int fp__error_1108 = 0x7f070020;

		public static final int fp__error_1109 = 0x7f070021;

		public static final int fp__error_1110 = 0x7f070022;

		public static final int fp__error_1111 = 0x7f070023;

		public static final int fp__error_1112 = 0x7f070024;

		public static final int fp__error_1113 = 0x7f070025;

		public static final int fp__error_1114 = 0x7f070026;

		public static final int fp__error_1115 = 0x7f070027;

		public static final int fp__error_1116 = 0x7f070028;

		public static final int fp__error_1117 = 0x7f070029;

		public static final int fp__error_1118 = 0x7f07002a;

		public static final int fp__error_1119 = 0x7f07002b;

		public static final int fp__error_1120 = 0x7f07002c;

		public static final int fp__error_1121 = 0x7f07002d;

		public static final int fp__error_1122 = 0x7f07002e;

		public static final int fp__error_1123 = 0x7f07002f;

		public static final int fp__error_1124 = 0x7f070030;

		public static final int fp__error_1125 = 0x7f070031;

		public static final int fp__error_1126 = 0x7f070032;

		public static final int fp__error_1127 = 0x7f070033;

		public static final int fp__error_1128 = 0x7f070034;

		public static final int fp__error_1129 = 0x7f070035;

		public static final int fp__error_1130 = 0x7f070036;

		public static final int fp__error_1131 = 0x7f070037;

		public static final int fp__error_1132 = 0x7f070038;

		public static final int fp__error_1133 = 0x7f070039;

		public static final int fp__error_1200 = 0x7f07003a;

		public static final int fp__error_1201 = 0x7f07003b;

		public static final int fp__error_1202 = 0x7f07003c;

		public static final int fp__error_1203 = 0x7f07003d;

		public static final int fp__error_1204 = 0x7f07003e;

		public static final int fp__error_1205 = 0x7f07003f;

		public static final int fp__error_1206 = 0x7f070040;

		public static final int fp__error_1207 = 0x7f070041;

		public static final int fp__error_1208 = 0x7f070042;

		public static final int fp__error_2000 = 0x7f070043;

		public static final int fp__error_2001 = 0x7f070044;

		public static final int fp__error_2002 = 0x7f070045;

		public static final int fp__error_2003 = 0x7f070046;

		public static final int fp__error_2004 = 0x7f070047;

		public static final int fp__error_2005 = 0x7f070048;

		public static final int fp__error_2006 = 0x7f070049;

		public static final int fp__error_2007 = 0x7f07004a;

		public static final int fp__error_2008 = 0x7f07004b;

		public static final int fp__error_2100 = 0x7f07004c;

		public static final int fp__error_2101 = 0x7f07004d;

		public static final int fp__error_2102 = 0x7f07004e;

		public static final int fp__error_2103 = 0x7f07004f;

		public static final int fp__error_2104 = 0x7f070050;

		public static final int fp__error_2105 = 0x7f070051;

		public static final int fp__error_2106 = 0x7f070052;

		public static final int fp__error_2107 = 0x7f070053;

		public static final int fp__error_2108 = 0x7f070054;

		public static final int fp__error_2200 = 0x7f070055;

		public static final int fp__error_2201 = 0x7f070056;

		public static final int fp__error_2202 = 0x7f070057;

		public static final int fp__error_2203 = 0x7f070058;

		public static final int fp__error_2204 = 0x7f070059;

		public static final int fp__error_2205 = 0x7f07005a;

		public static final int fp__error_2206 = 0x7f07005b;

		public static final int fp__error_2207 = 0x7f07005c;

		public static final int fp__error_2208 = 0x7f07005d;

		public static final int fp__error_2209 = 0x7f07005e;

		public static final int fp__error_2210 = 0x7f07005f;

		public static final int fp__error_2211 = 0x7f070060;

		public static final int fp__error_2300 = 0x7f070061;

		public static final int fp__error_2301 = 0x7f070062;

		public static final int fp__error_2302 = 0x7f070063;

		public static final int fp__error_2303 = 0x7f070064;

		public static final int fp__error_3000 = 0x7f070065;

		public static final int fp__error_3001 = 0x7f070066;

		public static final int fp__error_3002 = 0x7f070067;

		public static final int fp__error_3003 = 0x7f070068;

		public static final int fp__error_3100 = 0x7f070069;

		public static final int fp__error_3101 = 0x7f07006a;

		public static final int fp__error_3102 = 0x7f07006b;

		public static final int fp__error_3103 = 0x7f07006c;

		public static final int fp__error_3200 = 0x7f07006d;

		public static final int fp__error_3201 = 0x7f07006e;

		public static final int fp__error_3202 = 0x7f07006f;

		public static final int fp__error_3203 = 0x7f070070;

		public static final int fp__error_9999 = 0x7f070071;
	}

	public static final class array {
		public static final int helpshift_categories = 0x7f080000;

		public static final int helpshift_tags = 0x7f080001;
	}
}
