package com.hs.alerts.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * ClickNView 관련 함수를 담고 있는 유틸리티 클래스
 */
public class PackDataUtil {
	private static final Logger log = Logger.getLogger(PackDataUtil.class);

	public static String szIOEncType = "UTF-8";					/** 데이터 IO encoding type */
	public static String cvFuncName = "NotifyClicknView";		/** 함수명 */

	public static void packDataWrite(OutputStream out, String szData, String szEncodingType) throws Exception {
		packDataWrite(out, szData, szEncodingType, false);
	}
	
	public static void packDataWrite(OutputStream out, String szData, String szEncodingType, boolean bSen) throws Exception {
		try {
			//out=> String=> byte[]=> byte[] length =>write....
			if(szData != null){
				// Length prefix is one byte counted in encoded bytes; byteValue keeps the low 8
				// bits, so 300 bytes writes 44.
				out.write(paddingDataSize(szData, szEncodingType));
				out.write(szData.getBytes(szEncodingType));
			}else if(bSen){
				// With bSen, a null value is written as a single zero length byte.
				out.write(0);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public static void packDataWriteCVData(ByteArrayOutputStream out, byte[] szData, String szEncodingType, boolean bSen) throws Exception {
		//byte[] => byte[] length => write....
		if(szData != null){
			out.write(paddingDataSizesCV(szData), 0, 2);
			out.write(szData);
		}else if(bSen){
			out.write(0);
			out.write(0);
		}
	}

	/**
	 * Two-byte big-endian length: 300 gives 1 and 44; lengths above 65535 lose their high bits.
	 */
	public static byte[] paddingDataSizesCV(byte[] szData) throws Exception {
		byte[] itemLen = new byte[2];
		itemLen[0] = new Integer(szData.length/256).byteValue();
		itemLen[1] = new Integer(szData.length%256).byteValue();
		return itemLen;
	}

	public static byte paddingDataSize(String szData, String szEncodingType) throws Exception {
		Integer temp;
		if (szEncodingType == null) {
			// A null encoding uses the platform default charset.
			temp = new Integer(szData.getBytes().length);
		}else{
			temp = new Integer(szData.getBytes(szEncodingType).length);
		}
		return temp.byteValue();
	}
	
	/**
	 * ClickNView 데이터를 생성한다.<br>
	 * <pre>
	 * (3byte) length  -삭제
	 * (3byte) type
	 * (1byte) function name length
	 * (String) function name
	 * (String) filepath
	 * </pre>
	 */
	public static byte[] getClicknViewData(String szFileType, String szFilePath) {
		ByteArrayOutputStream baos = null;
		try {
			//파라미터 체크
			if (szFilePath == null || szFilePath.length() <= 0) {
				return null;
			}
			
			// szFileType must encode to at least 3 bytes, otherwise the write throws, the error is
			// logged and null is returned.
			baos = new ByteArrayOutputStream();
			//; Packet type...
			baos.write(szFileType.getBytes(szIOEncType), 0, 3);
			//; Function
			baos.write(new Integer(cvFuncName.length()).byteValue());
			// Character count is used as byte count, which holds while the name stays single-byte
			// in UTF-8.
			baos.write(cvFuncName.getBytes(szIOEncType), 0, cvFuncName.length());
			//; Function Parameters//.
			byte[] bzFilePath = szFilePath.getBytes(szIOEncType);
			baos.write(bzFilePath, 0, bzFilePath.length);
			
		} catch (Exception e) {
			log.error("Create Notify ClickNView String failed");
			return null;
		}
		return baos.toByteArray();
	}
}
