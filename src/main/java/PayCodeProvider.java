/*
 * Builds a PayOrder for an SMS charge from a bundled config resource. buildPayOrder validates the
 * ids and amount, then resolveSmsCode reads keyed lines, unscrambles them with decodeConfig and,
 * where a value lists several ';'-separated entries, picks one by the clock and takes the same
 * index from the related lists. A '|' in the chosen code template marks where the ids are
 * inserted. When the destination carries the 'X' prefix, resolveChannelCode adds a second
 * destination and code and the quantity grows by one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PayCodeProvider {
	
	private static final String  KEY_DJSMSCode1 	    = "DJSMSCode1";
	private static final String  KEY_DJSMSCode2 	    = "DJSMSCode2";
	private static final String  KEY_DJSMSDest1 	    = "DJSMSDest1";
	private static final String  KEY_DJSMSDesc1 	    = "DJSMSDesc1";
	private static final String  KEY_DJSMSShortCode1    = "DJSMSShortCode1";
	private static final String  KEY_DJFreeCode	      = "DJFreeCode";
	private static final String  KEY_DJFreeDest	 	  = "DJFreeDest";
	
	private static final String  VALUE_TRUE  = "1";
	private static final String  VALUE_SHORT_CODE_PREFIX = "X";

	
	/**
	 * Returns {destination, code}. The code is the template prefix, the four ids, the suffix, '-'
	 * and the amount: "AB|CD" with ids 001, 002, 00, 000 and rmb 10 gives "AB00100200000CD-10".
	 * Any failure, including a missing key, is rethrown as IllegalArgumentException.
	 */
	private static String[] resolveChannelCode(String cpid, String gameid, String actid, String mobiletypeid, String rmb) {
		try {
			String configs = readConfigResource();
			String dcode = lookupConfigValue(configs, KEY_DJFreeCode);
	  	String dcode2= lookupConfigValue(configs, KEY_DJFreeDest);
	  	dcode = decodeConfig(dcode);
	  	dcode2 = decodeConfig(dcode2);
	  	if(dcode.indexOf(';') > 0){
	  		String[] dcodes = splitString(dcode, ";");
	  		String[] dcodes2 = splitString(dcode2, ";");
	  		// The clock modulo the entry count picks the entry, e.g. 1003 ms with 3 entries gives
	  		// index 1. The same index is read from the parallel list, so both lists need equal
	  		// lengths.
	  		int idx = (int)(System.currentTimeMillis() % dcodes.length);
	  		dcode = dcodes[idx];
	  		dcode2 = dcodes2[idx];
	  	}
	  	int segIndex = dcode.indexOf('|');
	  	StringBuffer sb = new StringBuffer();
	  	sb.append(dcode.substring(0, segIndex))
	  			.append(cpid)
	  			.append(gameid)
	  			.append(actid)
	  			.append(mobiletypeid)
	  			.append(dcode.substring(segIndex + 1))
	  			.append("-")
	  			.append(rmb);
			String realdcode = sb.toString();
			return new String[]{dcode2, realdcode};
		} catch (Exception e) {
			throw new IllegalArgumentException("未找到免费代码！");
		}
	}
	
	/**
	 * Returns {destination without its 'X' prefix, code, message count "1", description, "true" if
	 * the prefix was present}. Only IOException is converted here; other runtime errors reach the
	 * caller unchanged.
	 */
	private static String[] resolveSmsCode(String cpid, String gameid, String actid, String mobiletypeid) {
		try {
			String configs = readConfigResource();
			String dcode = lookupConfigValue(configs, KEY_DJSMSCode1);
			String dcode2 = lookupConfigValue(configs, KEY_DJSMSCode2);
		  boolean okc = (dcode != null && dcode.length() > 0) || (dcode2 != null && dcode2.length() > 0);
	  	if(!okc){
	  	  throw new IllegalArgumentException("必须提供至少一个收费代码！");
	  	}
			dcode = decodeConfig(dcode);
			String dst = lookupConfigValue(configs, KEY_DJSMSDest1);
			dst = decodeConfig(dst);
			String msg = lookupConfigValue(configs, KEY_DJSMSDesc1);
			String scode = lookupConfigValue(configs, KEY_DJSMSShortCode1);
			// A flag of "1" selects the base-62 code form. With several entries, it is replaced
			// below by the flag at the chosen index.
			boolean sdi = VALUE_TRUE.equals(scode);
			
			if (dcode.indexOf(';') > 0) {
				String[] dcodes = splitString(dcode, ";");
				String[] dsts = splitString(dst, ";");
				String[] msgs = splitString(msg, ";");
				int idx = (int) (System.currentTimeMillis() % dcodes.length);
				if(scode != null && scode.length() > 0){
					String[] sdis = splitString(scode, ";");
					sdi = VALUE_TRUE.equals(sdis[idx]);
				}
				dcode = dcodes[idx];
				dst = dsts[idx];
				msg = msgs[idx];
			}
			
			String code = "";
			// The 'X' prefix is matched case-insensitively. In that case only the text before '|'
			// is sent, and the ids go into the second code from resolveChannelCode.
			boolean gsurl = dst.toUpperCase().startsWith(VALUE_SHORT_CODE_PREFIX);
			int segIndex = dcode.indexOf('|');
			if(gsurl){
				code = dcode.substring(0, segIndex);
			}else{
				if(sdi){
					code = new StringBuffer()
						.append(dcode.substring(0, segIndex))
					  .append(encodeIdBase62(cpid, gameid, dcode.substring(segIndex + 1)))
	  				.toString();
				}else{
			  	code = new StringBuffer()
			  			.append(dcode.substring(0, segIndex))
			  			.append(cpid)
			  			.append(gameid)
			  			.append(actid)
			  			.append(mobiletypeid)
			  			.append(dcode.substring(segIndex + 1))
			  			.toString();
		  	}
			}
			
			String realDst = gsurl? dst.substring(1) : dst;
			// This is fixed at one message, so buildPayOrder's quantity equals the amount.
			int port = 1;
			
			return new String[] { (gsurl? dst.substring(1) : dst), code, Integer.toString(port), msg, gsurl ? "true" : "false" };
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("未找到收费代码！");
		}
	}

	public static PayOrder buildPayOrder(String cpid, String gameid, String actid, String mobiletypeid, String rmb)
					throws IllegalArgumentException {
		// Validation runs before the null defaults below. A null actid and a null mobiletypeid are
		// accepted, and they become "00" and "000".
		validateParams(cpid, gameid, actid, mobiletypeid, rmb);
		PayOrder order = new PayOrder();
		mobiletypeid = mobiletypeid == null? "000" : mobiletypeid;
		actid = actid == null? "00" : actid;
		int rmbi = Integer.parseInt(rmb);
		String[] code = resolveSmsCode(cpid, gameid, actid, mobiletypeid);
		int portn = Integer.parseInt(code[2]);
		order.setDestination(code[0]);
		order.setCode(code[1]);
		order.setMessageCount(portn);
		order.setDescription(code[3]);
		order.setQuantity(rmbi / portn);
		// Only 'X' destinations get the second code, which adds one to the quantity; rmb 10 gives
		// 11.
		if(code[4].equals("true")){
			code = resolveChannelCode(cpid, gameid, actid, mobiletypeid, rmb);
			order.setPrimaryDestination(code[0]);
			order.setSecondaryCode(code[1]);
			order.setQuantity(order.getQuantity() + 1);
		}
		return order;
	}

	private static boolean isNumeric(String s) {
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (Exception ex) {

		}
		return false;
	}
	
	/**
	 * cpid and gameid must be three-digit numbers. actid must be null or two digits, and
	 * mobiletypeid null or three digits. rmb must be one or two characters and even, so 2 passes
	 * and 3 fails. The first failing rule decides the message.
	 */
	private static void validateParams(String cpid, String gameid, String actid, String mobiletypeid, String rmb)
					throws IllegalArgumentException {
		boolean ok_cpid = (cpid != null) && (gameid != null) && (cpid.length() == 3) && (gameid.length() == 3) && isNumeric(cpid) && isNumeric(gameid);
		boolean ok_actid = actid == null || (actid.length() == 2 && isNumeric(actid));
		boolean ok_mb = mobiletypeid == null || (mobiletypeid.length() == 3 && isNumeric(mobiletypeid));
		boolean ok_rmb = rmb != null && rmb.length() <= 2 && isNumeric(rmb);
		if (!ok_cpid) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}
		if(!ok_actid){
			throw new IllegalArgumentException("无效动作ID！");
		}
		if(!ok_mb){
			throw new IllegalArgumentException("无效机型ID！");
		}
		if(!ok_rmb || (Integer.parseInt(rmb) % 2 != 0)){
			throw new IllegalArgumentException("无效计费金额！");
		}
	}
  
  private static String readConfigResource() throws IOException {
  	StringBuffer sb = new StringBuffer();
  	InputStream dis = null;
		try {
			dis = new Object().getClass().getResourceAsStream("/" + "dcn.bin");
			byte bs[] = new byte[512];
			int len = 0;
			while ((len = dis.read(bs)) > 0) {
				sb.append(new String(bs, 0, len, "UTF-8"));
			}
		} finally{
			if(dis != null){
				dis.close();
			}
		}
		// Carriage returns become spaces so that CRLF lines still trim to bare key:value text.
		return sb.toString().replace('\r', ' ');
  }
  
  /**
   * Returns the text after the first ':' of the first trimmed line that starts with name, or null
   * if none does. Matching is by prefix, and only lines ended by '\n' are examined.
   */
  private static String lookupConfigValue(String source, String name) {
  	int efold = source.indexOf("\n");
		int sfold = 0;
		int index = efold;
		String foldValue = null;
		while (index > 0) {
			foldValue = source.substring(sfold, index).trim();
			if (foldValue.startsWith(name)) {
				int starti = foldValue.indexOf(':');
				return foldValue.substring(starti + 1);
			}
			sfold = index + 1;
			index = source.indexOf("\n", sfold);
		}
		return null;
	}
  
  /**
   * Empty pieces are kept, including one after a trailing separator: "a;;b" gives {"a","","b"} and
   * "a;" gives {"a",""}.
   */
  private static String[] splitString(String string, String seperator) {
    Vector parts = new Vector();
    int seperatorLength = seperator.length();
    int currentPos = 0;
    while (string.indexOf(seperator, currentPos) >= currentPos ) 
    {
        int nextPos = string.indexOf(seperator, currentPos);
        if ( nextPos == currentPos ) {
            parts.addElement("");
        } else {
            parts.addElement(string.substring(currentPos, nextPos));
        }
        currentPos = nextPos + seperatorLength;
    }
    if (currentPos < string.length()) {
        parts.addElement(string.substring(currentPos));
    } else {
        parts.addElement("");    
    }
    String[] returnValue = new String[parts.size()];
    parts.copyInto(returnValue);
    return returnValue;
}
  
  /**
   * Drops the last character, then shifts each digit and uppercase letter back by three with
   * wraparound: '5' becomes '2', '0' becomes '7', 'D' becomes 'A' and 'A' becomes 'X'. All other
   * characters pass through unchanged.
   */
  private static String decodeConfig(String s) {
  	byte[] mt1 = s.substring(0, s.length() - 1).getBytes();
  	byte[] mt2 = new byte[mt1.length];
  	for(int i = 0; i < mt1.length; i++){
  		byte ts = mt1[i];
  		if(ts >= '0' && ts <= '9'){
  			ts += ts > '2'? -3 : 7;
  		}else if(ts >= 'A' && ts <= 'Z'){
  			ts += ts > 'C'? -3 : 23;
  		}
  		mt2[i] = ts;
  	}
  	return new String(mt2);
  }

  /**
   * Joins the three ids, parses them as one int and writes the value in base 62, left-padded with
   * '0' to five characters. The digits run 0-9, then A-Z for 10-35, then a-z for 36-61. For
   * example, 125 is 2*62+1, which gives "00021".
   */
  private static String encodeIdBase62(String cpid, String gameid, String segid) {
  	int l = Integer.parseInt(new StringBuffer()
  		.append(cpid)
  		.append(gameid)
  		.append(segid)
  		.toString());
  	// 62^5 is 916132832, so this bound keeps the result within five characters.
  	if(l > 916132831){ // 5 base62
  		throw new IllegalArgumentException(new StringBuffer()
  				.append("cpId:").append(cpid)
  				.append("gameId:").append(gameid)
  				.append("channelId:").append(segid)
  				.append(", too large! unsupports!@_@")
  				.toString());
  	}
  	byte[] bs = new byte[200];
  	byte mod = 0;
  	int i = 0;
  	while (true) {
  		int rem = l % 62;
  		if (rem >= 10 && rem < 36) {
  			mod = (byte)('A' + rem - 10);
  		} else if (rem >= 36 && rem < 62) {
  			mod = (byte)('a' + rem - 36);
  		} else {
  			mod = (byte)('0' + rem - 0);
  		}
  		bs[i++] = mod;
  		// Digits are stored least significant first, so the compact step reverses them before the
  		// zero padding is added.
  		if (l < 62) {
  			String str = new String(compactPositiveByteClone(bs));
  			int fs = 5 - str.length();
  			if(fs==0){
  				break;
  			}
  			StringBuffer sb = new StringBuffer();
  			for(int m = 0; m < fs; m++){
  				sb.append('0');
  			}
  			sb.append(str);
  			str = sb.toString();
  			return str;
  		} else {
  			l = (l - rem) / 62;
  		}
  	}
  	return new String(compactPositiveByteClone(bs)); // 5 chars
  }
  
  /**
   * Returns the positive bytes in reverse order. This works because the filled digits sit before
   * an all-zero tail, so the reversed array ends with exactly those digits.
   */
  private static byte[] compactPositiveByteClone(byte[] bs) {
		byte[] cbs = new byte[bs.length];
		int count = 0;
		for (int i = 0; i < bs.length; i++) {
			byte old = bs[i];
			if (old > 0) {
				count++;
			}
			cbs[bs.length - i - 1] = old;
		}
		byte[] nbs = new byte[count];
		for (int i = 0; i < count; i++) {
			nbs[i] = cbs[cbs.length - count + i];
		}
		return nbs;
	}
}
