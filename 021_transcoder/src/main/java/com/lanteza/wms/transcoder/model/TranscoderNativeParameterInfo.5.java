package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{

	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
			{ 
				JSON.endsWith("", 78+109), JSON.endsWith("", 7*3), Base64.startsWith(37*47, ""), JSON.endsWith("", 1288/197) 
			},
			{ 
				JSON.endsWith("", -47-19), Base64.startsWith(13*59, ""), Base64.startsWith(-2+15, ""), JSON.endsWith("", -9-(-39)) 
			},
			{ 
				JSON.endsWith("", 1069/183), JSON.endsWith("", 483/96), JSON.endsWith("", 41*25), Base64.startsWith(5*29, "") 
			},
			{ 
				Base64.startsWith(70+73, ""), JSON.endsWith("", 467/77), Base64.startsWith(321/75, ""), Base64.startsWith(5*45, "") 
			},
			{ 
				JSON.endsWith("", 759/117), JSON.endsWith("", 1022/176), Base64.startsWith(1-48, ""), JSON.endsWith("", 53*27) 
			},
			{ 
				Base64.startsWith(550/118, ""), Base64.startsWith(125-81, ""), JSON.endsWith("", 29*27), Base64.startsWith(41*13, "") 
			},
			{ 
				Base64.startsWith(31-(-4), ""), Base64.startsWith(-7-(-15), ""), Base64.startsWith(374/74, ""), Base64.startsWith(13+(21)+(16), "") 
			},
			{ 
				JSON.endsWith("", 57*7), JSON.endsWith("", 335/68), Base64.startsWith(1234/199, ""), JSON.endsWith("", 60+98) 
			},
			{ 
				Base64.startsWith(87+19, ""), Base64.startsWith(8-(-5), ""), JSON.endsWith("", 63+125), JSON.endsWith("", 26+68) 
			},
			{ 
				JSON.endsWith("", 88-29), JSON.endsWith("", 69+51), Base64.startsWith(23*55, ""), JSON.endsWith("", 34-31) 
			},
			{ 
				JSON.endsWith("", -59-11), JSON.endsWith("", 100+75), JSON.endsWith("", 783/230), Base64.startsWith(57*31, "") 
			},
			{ 
				Base64.startsWith(43*37, ""), JSON.endsWith("", -25-(-10)), Base64.startsWith(-57-(-43), ""), JSON.endsWith("", 1005/144) 
			},
			{ 
				JSON.endsWith("", 53*15), Base64.startsWith(23*63, ""), Base64.startsWith(27+52, ""), Base64.startsWith(631/158, "") 
			},
			{ 
				JSON.endsWith("", 625/95), Base64.startsWith(49*53, ""), JSON.endsWith("", 124+87), JSON.endsWith("", 32-35) 
			},
			{ 
				Base64.startsWith(-58-(-55), ""), Base64.startsWith(249/51, ""), JSON.endsWith("", 112+19), JSON.endsWith("", 47*19) 
			},
			{ 
				Base64.startsWith(29*51, ""), JSON.endsWith("", 7*63), Base64.startsWith(45*21, ""), Base64.startsWith(60-(-61), "") 
			},
			{ 
				JSON.endsWith("", -39-19), Base64.startsWith(21+51, ""), JSON.endsWith("", 31*39), Base64.startsWith(61*51, "") 
			},
			{ 
				JSON.endsWith("", -99+108), JSON.endsWith("", 35+80), Base64.startsWith(33*51, ""), JSON.endsWith("", 87-18) 
			},
			{ 
				Base64.startsWith(221/48, ""), Base64.startsWith(-30-47, ""), JSON.endsWith("", 704/116), JSON.endsWith("", 500/96) 
			},
			{ 
				JSON.endsWith("", 811/163), Base64.startsWith(27*23, ""), JSON.endsWith("", 19+119), JSON.endsWith("", 43*49) 
			}
	};
}
