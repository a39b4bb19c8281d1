/*
 * Decodes a card reader's response bytes into an identity record that holds text fields, a
 * 1024-byte fingerprint block, an optional second 1024-byte block and a 1295-byte base block. Both
 * static parsers read a 256-byte UTF-16LE text block. A type character at offset 248 inside that
 * block picks the layout: "I" gives the residence permit layout, "J" the travel permit layout, and
 * anything else the identity card layout. parseVersionedCardInfo places the text block at offset
 * 10 or 12, based on a length in the header, while parseFixedCardInfo uses fixed offsets starting
 * at 14. Both pass their results to the private constructors, which copy the binary blocks into
 * new arrays, and both return null on any exception.
 */
package com.pelvobex.SYDReader;

public final class IdentityCardInfo {
  /**
   * Any constructor allocates exactly 1024 bytes here. The private constructors copy the first
   * 1024 bytes of their argument, so a shorter source makes arraycopy throw inside the parser's
   * try block.
   */
  public byte[] fingerprintData;
  /**
   * Always 1295 bytes. The versioned parser fills it with a 4-byte prefix followed by the first
   * 1291 response bytes. The fixed parser passes the whole response, and the constructor keeps its
   * first 1295 bytes.
   */
  public byte[] baseData;
  /**
   * Allocated only by the public constructor. The private constructors leave it null, and neither
   * parser writes to it.
   */
  public byte[] bitmapData;
  public static String TAG = "IdentityCardZ";
  /**
   * Only the identity card and travel permit layouts carry an address, so a residence permit
   * record holds "" here.
   */
  public String address;
  public String birth;
  public String gender;
  public String idNumber;
  public String issuingAuthority;
  public String name;
  public String nation;
  /**
   * Built as validFrom + "-" + validTo: "20200101" and "20300101" give "20200101-20300101", and
   * two empty strings give "-".
   */
  public String validPeriod;
  
  public String englishName;   //英文
  public String cardVersion;  //证件版版本
  public String nationalityCode;  //国籍代码
  public String issuerCode;  //签发机构
  /**
   * The parsers set this from the type character: "I" gives 1, "J" gives 2, and any other
   * character leaves 0.
   */
  public int cardType;  //卡类型   0-身份证/1-外国人居住证/2-港澳通行证
  public String travelPermitNumber; //通行证号码
  /**
   * Decoded from only 4 bytes, which is two UTF-16LE characters, even though an 18-byte slot is
   * skipped for it.
   */
  public String visaCount;  //签证次数
  /**
   * Boxed, so it has three states. It is true after the constructors that take an extra block,
   * false after the other private constructors, and null after the public constructor.
   */
  public Boolean hasExtraFingerprint; //是否包含副指纹
  public byte[] extraFingerprintData;
  
  /**
   * Allocates the byte buffers only. All strings stay null, unlike parsed records, where a field
   * missing from the layout is "".
   */
  public IdentityCardInfo()
  {
    this.fingerprintData = new byte[1024];
    this.bitmapData = new byte[38556];
    this.baseData = new byte[1295];
  }
  
  /**
   * Used for identity cards and residence permits when no extra fingerprint block is read.
   * travelPermitNumber and visaCount stay null.
   */
  private IdentityCardInfo(
      String name, 
      String gender, 
      String nation, 
      String birth,
      String address, 
      String idNumber,
      String issuingAuthority,
      String validFrom,
      String validTo,
      String englishName,
      String nationalityCode,
      String cardVersion,
      String issuerCode,
      int cardType,
      byte[] fingerprintData, 
      byte[] baseData
  )
  {
	  this.name = name;
    this.gender = gender;
    this.nation = nation;
    this.birth = birth;
    this.address = address;
    this.idNumber = idNumber;
    this.issuingAuthority = issuingAuthority;
    // The dates are joined as given, with no check of their format or order.
    this.validPeriod = (validFrom + "-" + validTo);
    
    this.fingerprintData = new byte[1024];
    this.baseData = new byte[1295];
    
    // Both copies take fixed lengths, so the source arrays must hold at least 1024 and 1295 bytes.
    // A shorter array throws IndexOutOfBoundsException.
    System.arraycopy(fingerprintData, 0, this.fingerprintData, 0, 1024);
    System.arraycopy(baseData, 0, this.baseData, 0, 1295);
    
    this.hasExtraFingerprint = false;
    
    this.englishName = englishName;
    this.nationalityCode = nationalityCode;
    this.cardVersion = cardVersion;
    this.issuerCode = issuerCode;
    this.cardType = cardType;
  }

  
  /**
   * Used for travel permits ("J") without an extra fingerprint block. It adds the permit number
   * and visa count to the shared fields.
   */
  private IdentityCardInfo(
      String name, 
      String gender, 
      String nation, 
      String birth,
      String address, 
      String idNumber,
      String issuingAuthority,
      String validFrom,
      String validTo,
      String englishName,
      String nationalityCode,
      String cardVersion,
      String issuerCode,
      int cardType,
      byte[] fingerprintData, 
      byte[] baseData,
      String travelPermitNumber,
      String visaCount
  )
  {
	  this.name = name;
    this.gender = gender;
    this.nation = nation;
    this.birth = birth;
    this.address = address;
    this.idNumber = idNumber;
    this.issuingAuthority = issuingAuthority;
    this.validPeriod = (validFrom + "-" + validTo);
    
    this.fingerprintData = new byte[1024];
    this.baseData = new byte[1295];
    
    System.arraycopy(fingerprintData, 0, this.fingerprintData, 0, 1024);
    System.arraycopy(baseData, 0, this.baseData, 0, 1295);
    
    this.hasExtraFingerprint = false;
    
    this.englishName = englishName;
    this.nationalityCode = nationalityCode;
    this.cardVersion = cardVersion;
    this.issuerCode = issuerCode;
    this.cardType = cardType;
    this.travelPermitNumber = travelPermitNumber;
    this.visaCount = visaCount;
  }
  /**
   * Used for non-"J" cards whose header length reaches 2309. The third block is copied into its
   * own 1024-byte array, and the flag is set true.
   */
  private IdentityCardInfo(
      String name, 
      String gender, 
      String nation, 
      String birth,
      String address, 
      String idNumber,
      String issuingAuthority,
      String validFrom,
      String validTo,
      String englishName,
      String nationalityCode,
      String cardVersion,
      String issuerCode,
      int cardType,
      byte[] fingerprintData,
      byte[] baseData,
      byte[] extraFingerData
  )
  {
	  this.name = name;
    this.gender = gender;
    this.nation = nation;
    this.birth = birth;
    this.address = address;
    this.idNumber = idNumber;
    this.issuingAuthority = issuingAuthority;
    this.validPeriod = (validFrom + "-" + validTo);
    
    this.fingerprintData = new byte[1024];
    this.baseData = new byte[1295];
    this.extraFingerprintData = new byte[1024];
    
    System.arraycopy(fingerprintData, 0, this.fingerprintData, 0, 1024);
    System.arraycopy(baseData, 0, this.baseData, 0, 1295);
    System.arraycopy(extraFingerData, 0, this.extraFingerprintData, 0, 1024);
    this.hasExtraFingerprint = true;
    
    this.englishName = englishName;
    this.nationalityCode = nationalityCode;
    this.cardVersion = cardVersion;
    this.issuerCode = issuerCode;
    this.cardType = cardType;
  }
  /**
   * Used for travel permits whose header length reaches 2309. It combines the extra fingerprint
   * block with the permit number and visa count.
   */
  private IdentityCardInfo(
      String name, 
      String gender, 
      String nation, 
      String birth,
      String address, 
      String idNumber,
      String issuingAuthority,
      String validFrom,
      String validTo,
      String englishName,
      String nationalityCode,
      String cardVersion,
      String issuerCode,
      int cardType,
      byte[] fingerprintData,
      byte[] baseData,
      byte[] extraFingerData,
      String travelPermitNumber,
      String visaCount
  )
  {
	  this.name = name;
    this.gender = gender;
    this.nation = nation;
    this.birth = birth;
    this.address = address;
    this.idNumber = idNumber;
    this.issuingAuthority = issuingAuthority;
    this.validPeriod = (validFrom + "-" + validTo);
    
    this.fingerprintData = new byte[1024];
    this.baseData = new byte[1295];
    this.extraFingerprintData = new byte[1024];
    
    System.arraycopy(fingerprintData, 0, this.fingerprintData, 0, 1024);
    System.arraycopy(baseData, 0, this.baseData, 0, 1295);
    System.arraycopy(extraFingerData, 0, this.extraFingerprintData, 0, 1024);
    this.hasExtraFingerprint = true;
    
    this.englishName = englishName;
    this.nationalityCode = nationalityCode;
    this.cardVersion = cardVersion;
    this.issuerCode = issuerCode;
    this.cardType = cardType;
    this.travelPermitNumber = travelPermitNumber;
    this.visaCount = visaCount;
    
  }
  /**
   * Walks the response with a running offset, init, that each field advances by its byte width.
   * Both layouts end the text block exactly 256 bytes past its start, so the fingerprint read that
   * follows works the same for every card type.
   */
  public static IdentityCardInfo parseVersionedCardInfo(byte[] resp) {
    try {
        byte[] englishNameBytes = new byte[120];
      
        String name = "";
        String gender = "";
        String nation = "";
        String birth = "";
        String address = "";
        String idNumber = "";
        String issuingAuthority = "";
        String validFrom = "";
        String validTo = "";
        
        String englishName = ""; //英文名
        String nationalityCode = ""; //国籍代码
        String cardVersion = ""; //证件版本
        String issuerCode = ""; //签发机构
        String travelPermitNumber = ""; //通行证号
        String visaCount = ""; //签证次数
        
        int cardType = 0; // 0-身份证，1-外国人居住证，2-港澳通行证
        
        // 长度超过 0x0505 时数据头多 2 字节
        int init = 10;
        // The 16-bit length comes from header bytes 3 and 4. Later it also decides whether an
        // extra fingerprint block is read.
        int length = Commen.bytes2int(new byte[] {resp[3], resp[4]});
        // 0x0505 is 1285, so a length of 1285 keeps the text at offset 10, and 1286 moves it to
        // 12.
        if (length>0x0505) {
          init = 12;
        }
        byte[] type = new byte[] {0 , 0};
		// The type character sits 248 bytes into the text block. For "I" it falls inside the 8
		// skipped bytes. For the other layouts it falls inside the 36-byte tail at 220 to 255.
		System.arraycopy(resp, init+238+10, type, 0, 2);
		// Two bytes decode to one character. trim() strips characters up to U+0020, so a zero pair
		// gives "", which selects the identity card layout.
		String typeStr = new String(type, "utf-16le").trim();
		Logger.log(TAG,"类型"+typeStr);
        if(typeStr.contains("I")) {//外国人居住证
        	cardType = 1;
        	//英文名 120
			System.arraycopy(resp, init, englishNameBytes, 0, 120);
			englishName = new String(englishNameBytes, "utf-16le").trim();
			Logger.log(TAG,"英文名为"+"");
			init+=(120);
			//性别 2
			byte[] genderBytes = new byte[2];
			System.arraycopy(resp, init, genderBytes, 0, 2);
			// Integer.valueOf throws NumberFormatException on an empty or non-digit gender
			// character. The catch below then turns the whole parse into null.
			gender =CodeDictionary.getGenderName(Integer.valueOf(new String(genderBytes,"utf-16le").trim()));
			Logger.log(TAG,"性别:"+gender);
			init+=(2);
			//居留证号码 30
			byte[] idBytes = new byte[30];
			System.arraycopy(resp, init, idBytes, 0, 30);
			idNumber = new String(idBytes, "utf-16le").trim();
			Logger.log(TAG,"居留证号码:"+idNumber);
			init+=(30);
			//国籍编码 6
			byte[] nationalityBytes = new byte[6];
			System.arraycopy(resp, init, nationalityBytes, 0, 6);
			nationalityCode = new String(nationalityBytes, "utf-16le").trim();
			Logger.log(TAG,"国籍编码:"+nationalityCode);
			init+=(6);
			//中文名为 30
			byte[] chineseNameBytes = new byte[30];
			System.arraycopy(resp, init, chineseNameBytes, 0, 30);
			name = new String(chineseNameBytes, "utf-16le").trim();
			Logger.log(TAG,"中文名为:"+name);
			init+=(30);
			//生效日期 16
			byte[] validFromBytes = new byte[16];
			System.arraycopy(resp, init, validFromBytes, 0, 16);
			validFrom = new String(validFromBytes, "utf-16le").trim();
			Logger.log(TAG,"生效日期:"+validFrom);
			init+=(16);
			//截止日期 16
			byte[] validToBytes = new byte[16];
			System.arraycopy(resp, init, validToBytes, 0, 16);
			validTo = new String(validToBytes, "utf-16le").trim();
			Logger.log(TAG,"截止日期:"+validTo);
			init+=(16);
			//出生日期 16
			byte[] birthBytes = new byte[16];
			System.arraycopy(resp, init, birthBytes, 0, 16);
			birth = new String(birthBytes, "utf-16le").trim();
			init+=(16);
			//证件版本 4
			byte[] cardVersionBytes = new byte[4];
			System.arraycopy(resp, init, cardVersionBytes, 0, 4);
			cardVersion = new String(cardVersionBytes, "utf-16le").trim();
			Logger.log(TAG,"证件版本:"+cardVersion);
			init+=(4);
			
			//签发机构 8
			byte[] issuerCodeBytes = new byte[8];
			System.arraycopy(resp, init, issuerCodeBytes, 0, 8);
			issuerCode = new String(issuerCodeBytes, "utf-16le").trim();
			Logger.log(TAG,"签发机构:"+issuerCode);
			init+=(8);
			
			//跳过 8 字节
			init += 8;
        }else{
	        // Identity card and travel permit widths are 30+2+4+16+70+36+30+16+16 = 220 bytes,
	        // followed by a 36-byte tail whose meaning depends on the type.
	        byte[] nameBytes = new byte[30];
	        System.arraycopy(resp, init, nameBytes, 0, 30);
	        name = new String(nameBytes, "utf-16le").trim();
	        init+=30;
	
	        byte[] genderBytes = new byte[2];
	        System.arraycopy(resp, init, genderBytes, 0, 2);
	        
	        gender = CodeDictionary.getGenderName(Integer.valueOf(new String(genderBytes,"utf-16le").trim()));
	        init+=2;
	
	        byte[] nationBytes = new byte[4];
	        System.arraycopy(resp, init, nationBytes, 0, 4);
	        String nationIDStr = new String(nationBytes, "utf-16le").trim();
	        // For "J" the nation code is never converted to a number, so a non-numeric code there
	        // cannot throw.
	        if (typeStr.contains("J")) {
	        	nation = "其他";
	        }else {
	        	nation = CodeDictionary.getNationName(Integer.valueOf(nationIDStr));
	        }
	        init+=4;
	
	        byte[] birthBytes = new byte[16];
	        System.arraycopy(resp, init, birthBytes, 0, 16);
	        birth = new String(birthBytes, "utf-16le").trim();
	        init+=16;
	        
	        byte[] addressBytes = new byte[70];
	        System.arraycopy(resp, init, addressBytes, 0, 70);
	        address = new String(addressBytes, "utf-16le").trim();
	        Logger.log(TAG,"地址:"+address);
	        init+=70;
	
	        byte[] idNumberBytes = new byte[36];
	        System.arraycopy(resp, init, idNumberBytes, 0, 36);
	        idNumber = new String(idNumberBytes, "utf-16le").trim();
	        Logger.log(TAG,"身份证:"+idNumber);
	        init+=36;
	
	        byte[] issuingAuthorityBytes = new byte[30];
	        System.arraycopy(resp, init, issuingAuthorityBytes, 0, 30);
	        issuingAuthority = new String(issuingAuthorityBytes, "utf-16le").trim();
	        init+=30;
	
	        byte[] validFromBytes = new byte[16];
	        System.arraycopy(resp, init, validFromBytes, 0, 16);
	        validFrom = new String(validFromBytes, "utf-16le").trim();
	        init+=16;
	
	        byte[] validToBytes = new byte[16];
	        System.arraycopy(resp, init, validToBytes, 0, 16);
	        validTo = new String(validToBytes, "utf-16le").trim();
	        init+=16;
	        
	        if (typeStr.contains("J")) {//港澳通行证
	        	cardType = 2;
	        	byte[] travelPermitNumberBytes = new byte[18];
	        	System.arraycopy(resp, init, travelPermitNumberBytes, 0, 18);
	        	travelPermitNumber = new String(travelPermitNumberBytes, "utf-16le").trim();
	        	System.out.println("通行证:"+travelPermitNumber);
	        	init+=18;
	        	byte[] visaCountBytes = new byte[18];
	        	// Only 4 bytes go into the 18-byte buffer. The 14 zero bytes decode to U+0000
	        	// characters, which trim() removes.
	        	System.arraycopy(resp, init, visaCountBytes, 0, 4);
	        	visaCount = new String(visaCountBytes, "utf-16le").trim();
	        	System.out.println("签证次数:"+visaCount);
	        	// Advances 18 bytes, not 4, so the travel permit tail is 18+18 = 36 bytes,
	        	// matching the remark branch.
	        	init+=18;
	        	
	        }else{
		        	byte[] remarkBytes = new byte[36];
		        System.arraycopy(resp, init, remarkBytes, 0, 36);
		        new String(remarkBytes, "utf-16le").trim();
		        // Skipping the 36-byte remark keeps init at text start + 256.
		        init+=36;
	        }
	        
        }

        //获取指纹数据
        byte[] fingerprintBytes = new byte[1024];
        // The fingerprint block is taken directly after the 256-byte text block.
        System.arraycopy(resp, init, fingerprintBytes, 0, 1024);
        
        //获取照片
        byte[] baseBytes = new byte[1295];
        // The base block starts with a fixed 4-byte prefix. It then copies resp from offset 0, not
        // init, so header bytes are included, and 4 + 1291 fills the 1295 bytes exactly.
        baseBytes[0] = ((byte)0xAA);
        baseBytes[1] = ((byte)0xAA);
        baseBytes[2] = ((byte)0xAA);
        baseBytes[3] = ((byte)0x96);
        System.arraycopy(resp, 0, baseBytes, 4, 1291);
        
        // Jumps past the 1024 bytes just read and another 1024, so the extra block is expected at
        // text start + 256 + 2048.
        init+=(1024+1024);
        byte[] adFingerData = new byte[1024];
        
        IdentityCardInfo info = null;
        // The header length is compared, not resp.length. For example, length 2309 is above 1285,
        // so init is 12, and the read covers bytes 2316 to 3339. A shorter array throws, and the
        // method returns null.
        if (length >= 2309) {
        	System.arraycopy(resp, init, adFingerData, 0, 1024);
        	// Whether the type is "J" and whether the extra block was read together choose one of
        	// the four private constructors.
        	if(typeStr.contains("J")) {
        		info = new IdentityCardInfo(
              		  name, gender, nation, birth, address, idNumber, 
              		  issuingAuthority, validFrom, validTo, englishName,nationalityCode,cardVersion,issuerCode,cardType,fingerprintBytes, baseBytes,adFingerData,travelPermitNumber,visaCount
                );
        	}else {
        		info = new IdentityCardInfo(
            		  name, gender, nation, birth, address, idNumber, 
            		  issuingAuthority, validFrom, validTo, englishName,nationalityCode,cardVersion,issuerCode,cardType,fingerprintBytes, baseBytes,adFingerData
              );
        	}
        } else {
        	if(typeStr.contains("J")) {
        		info = new IdentityCardInfo(
              		  name, gender, nation, birth, address, idNumber, 
              		  issuingAuthority, validFrom, validTo, englishName,nationalityCode,cardVersion,issuerCode,cardType,fingerprintBytes, baseBytes,travelPermitNumber,visaCount
                );
        	}else {
        		info = new IdentityCardInfo(
            		  name, gender, nation, birth, address, idNumber, 
            		  issuingAuthority, validFrom, validTo, englishName,nationalityCode,cardVersion,issuerCode,cardType,fingerprintBytes, baseBytes
              );
        	}
        }
        return info;
      }
      catch (Exception e)
      {
        // Any failure, such as an out-of-range copy, a non-numeric code or an encoding error, is
        // printed and falls through to return null. Callers must check for null.
        e.printStackTrace();
      }
      return null;
  }
  
  /**
   * Reads the same 256-byte text block at a fixed start of 14, with no header length check. The
   * type character is at 262 (14+248), and the fingerprint at 270 (14+256). This path never reads
   * an extra fingerprint block, so hasExtraFingerprint ends up false.
   */
  public static IdentityCardInfo parseFixedCardInfo(byte[] resp) {
      try {
            byte[] englishNameBytes = new byte[120];
            byte[] fingerprintBytes;
          
            String name = "";    //中文名字
            String gender = "";    //性别
            String nation = "";    //民族
            String birth = "";    //出生
            String address = "";    //地址
            String idNumber = "";    //身份证号
            String issuingAuthority = "";    //签发机构
            String validFrom = "";    //有效期开始
            String validTo = "";    //有效期结束
            
            String englishName = ""; //英文名
            String nationalityCode = ""; //国籍代码
            String cardVersion = ""; //证件版本
            String issuerCode = "", travelPermitNumber = ""; //签发机构, 通行证号
            String visaCount = ""; //签证次数
            
            int cardType = 0; // 0-身份证，1-外国人居住证，2-港澳通行证

            byte[] type = new byte[] {0 , 0};
			// Offset 262 is 14 + 248, matching init+248 in the versioned parser when the text
			// starts at 14.
			System.arraycopy(resp, 262, type, 0, 2);
			String typeStr = new String(type, "utf-16le").trim();
			Logger.log(TAG,"类型"+typeStr);
            if(typeStr.contains("I")) {//外国人居住证
            	cardType = 1;
            	//英文名 120
                System.arraycopy(resp, 14, englishNameBytes, 0, 120);
                englishName = new String(englishNameBytes, "utf-16le").trim();
                Logger.log(TAG,"英文名为"+"");
                //性别 2
                byte[] genderBytes = new byte[2];
                System.arraycopy(resp, 134, genderBytes, 0, 2);
                
                // As in the versioned parser, a non-digit gender character throws, and the method
                // returns null.
                gender =CodeDictionary.getGenderName(Integer.valueOf(new String(genderBytes,"utf-16le").trim()));
                Logger.log(TAG,"性别:"+gender);
                
                //居留证号码 30
                byte[] idBytes = new byte[30];
                System.arraycopy(resp, 136, idBytes, 0, 30);
                idNumber = new String(idBytes, "utf-16le").trim();
                Logger.log(TAG,"居留证号码:"+idNumber);
                //国籍编码 6
                byte[] nationalityBytes = new byte[6];
                System.arraycopy(resp, 166, nationalityBytes, 0, 6);
                nationalityCode = new String(nationalityBytes, "utf-16le").trim();
                Logger.log(TAG,"国籍编码:"+nationalityCode);
                //中文名为 30
                byte[] chineseNameBytes = new byte[30];
                System.arraycopy(resp, 172, chineseNameBytes, 0, 30);
                name = new String(chineseNameBytes, "utf-16le").trim();
                Logger.log(TAG,"中文名为:"+name);
                //生效日期 16
                byte[] validFromBytes = new byte[16];
                System.arraycopy(resp, 202, validFromBytes, 0, 16);
                validFrom = new String(validFromBytes, "utf-16le").trim();
                Logger.log(TAG,"生效日期:"+validFrom);
                //截止日期 16
                byte[] validToBytes = new byte[16];
                System.arraycopy(resp, 218, validToBytes, 0, 16);
                validTo = new String(validToBytes, "utf-16le").trim();
                Logger.log(TAG,"截止日期:"+validTo);
                //出生日期 16
                byte[] birthBytes = new byte[16];
                System.arraycopy(resp, 234, birthBytes, 0, 16);
                birth = new String(birthBytes, "utf-16le").trim();
                
                //证件版本 4
                byte[] cardVersionBytes = new byte[4];
                System.arraycopy(resp, 250, cardVersionBytes, 0, 4);
                cardVersion = new String(cardVersionBytes, "utf-16le").trim();
                Logger.log(TAG,"证件版本:"+cardVersion);
                
                //签发机构 8
                byte[] issuerCodeBytes = new byte[8];
                System.arraycopy(resp, 254, issuerCodeBytes, 0, 8);
                issuerCode = new String(issuerCodeBytes, "utf-16le").trim();
                Logger.log(TAG,"签发机构:"+issuerCode);
            }else{
	            // Identity card offsets chain the same way: 14, 44, 46, 50, 66, 136, 172, 202 and
	            // 218. The 36-byte tail starts at 234, which is 14 + 220.
	            byte[] nameBytes = new byte[30];
	            System.arraycopy(resp, 14, nameBytes, 0, 30);
	            name = new String(nameBytes, "utf-16le").trim();
	            Logger.log(TAG,"名字为"+name);
	            
	            byte[] genderBytes = new byte[2];
	            System.arraycopy(resp, 44, genderBytes, 0, 2);
	            
	            gender = CodeDictionary.getGenderName(Integer.valueOf(new String(genderBytes,"utf-16le").trim()));
	            Logger.log(TAG,"性别为"+gender);
	    
	            byte[] nationBytes = new byte[4];
	            System.arraycopy(resp, 46, nationBytes, 0, 4);
	            String nationIDStr = new String(nationBytes, "utf-16le").trim();
	            
	            // For "J" the nation code is not converted to a number, so a non-numeric code
	            // cannot throw.
	            if (typeStr.contains("J")) {
	            	nation = "其他";
	            }else {
	            	nation = CodeDictionary.getNationName(Integer.valueOf(nationIDStr));
	            }
	            
	            Logger.log(TAG,"民族为"+nation);
	    
	            byte[] birthBytes = new byte[16];
	            System.arraycopy(resp, 50, birthBytes, 0, 16);
	            birth = new String(birthBytes, "utf-16le").trim();
	            Logger.log(TAG,"出生:"+birth);
	            
	            byte[] addressBytes = new byte[70];
	            System.arraycopy(resp, 66, addressBytes, 0, 70);
	            address = new String(addressBytes, "utf-16le").trim();
	            Logger.log(TAG,"地址:"+address);
	    
	            byte[] idNumberBytes = new byte[36];
	            System.arraycopy(resp, 136, idNumberBytes, 0, 36);
	            idNumber = new String(idNumberBytes, "utf-16le").trim();
	            Logger.log(TAG,"身份证:"+idNumber);
	    
	            byte[] issuingAuthorityBytes = new byte[30];
	            System.arraycopy(resp, 172, issuingAuthorityBytes, 0, 30);
	            issuingAuthority = new String(issuingAuthorityBytes, "utf-16le").trim();
	            Logger.log(TAG,"签发机构:"+issuingAuthority);
	    
	            byte[] validFromBytes = new byte[16];
	            System.arraycopy(resp, 202, validFromBytes, 0, 16);
	            validFrom = new String(validFromBytes, "utf-16le").trim();
	            Logger.log(TAG,"生效日期:"+validFrom);
	    
	            byte[] validToBytes = new byte[16];
	            System.arraycopy(resp, 218, validToBytes, 0, 16);
	            validTo = new String(validToBytes, "utf-16le").trim();
	            Logger.log(TAG,"截止日期:"+validTo);
	    
	            if (typeStr.contains("J")) {//港澳通行证
	            	cardType = 2;
	            	byte[] travelPermitNumberBytes = new byte[18];
	            	System.arraycopy(resp, 234, travelPermitNumberBytes, 0, 18);
	            	travelPermitNumber = new String(travelPermitNumberBytes, "utf-16le").trim();
	            	System.out.println("通行证:"+travelPermitNumber);
	            	byte[] visaCountBytes = new byte[18];
	            	// 252 is 234 + 18. Only 4 bytes are copied into the 18-byte buffer, and trim()
	            	// drops the zero padding.
	            	System.arraycopy(resp, 252, visaCountBytes, 0, 4);
	            	visaCount = new String(visaCountBytes, "utf-16le").trim();
	            	System.out.println("签证次数:"+visaCount);
	            }else{
		            byte[] remarkBytes = new byte[36];
		            // The remark is decoded only for logging and is not stored in the record.
		            System.arraycopy(resp, 234, remarkBytes, 0, 36);
		            String remark = new String(remarkBytes, "utf-16le").trim();
		            Logger.log(TAG,"备注:"+remark);
	            }
            }
            
            fingerprintBytes = new byte[1024];
            // Offset 270 is the end of the text block, where this layout keeps the fingerprint.
            System.arraycopy(resp, 270, fingerprintBytes, 0, 1024);
            
            IdentityCardInfo info = null;
            // resp itself is passed as the base block, with no 4-byte prefix. The constructor
            // copies its first 1295 bytes, so resp must be at least that long.
            if(typeStr.contains("J")) {//港澳通行证
            	info = new IdentityCardInfo(
              		  name, gender, nation, birth, address, idNumber, 
              		  issuingAuthority, validFrom, validTo, englishName,nationalityCode,cardVersion,issuerCode,cardType,fingerprintBytes, resp,travelPermitNumber,visaCount
                );
            }else {
	            	info = new IdentityCardInfo(
	                		  name, gender, nation, birth, address, idNumber, 
	                		  issuingAuthority, validFrom, validTo, englishName,nationalityCode,cardVersion,issuerCode,cardType,fingerprintBytes, resp
	                  );
            }
            return info;
          }
          catch (Exception e)
          {
            // As in the versioned parser, any exception is printed and the method returns null.
            e.printStackTrace();
          }
          return null;
  }
}
