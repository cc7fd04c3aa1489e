package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 마샬링 유틸리티<br/>
 */
public class MarshalUtils {
	static Logger logger = LogManager.getLogger(MarshalUtils.class);
	
	/***
	 * 
	 * boolean, byte, byte[], char, int, long, short, String 에 대한 마샬/언마샬링 유틸리티
	 * 
	 */

	/**
	 * boolean 값을 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value boolean 값
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, boolean value ) {
		try {
			// A boolean takes a two-byte number on the wire: 1 for true, 0 for false. Keep it in
			// step with unmarshalBoolean.
			os.write(NumberUtils.toBase256Number((value ? 1 : 0), 2));
			return 2;
		} catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling boolean parameter", ioe);
		}
	}

	/**
	 * 배열로 부터 boolean 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @return boolean 값
	 */
	public static boolean unmarshalBoolean( InputStream is ) {
		boolean value = false;		
		try {
			byte[]	bytes	= new byte[2];
			int  readLen = IOUtils.read(is, bytes, 0, 2);
			// A short read is reported with code 35, the code every unmarshal failure here uses.
			// Marshal failures use 37.
			if ( readLen != 2 ) {
				throw  new HNetException(35, "IOException during unmarshaling boolean parameter");
			}
			// Any nonzero two-byte value reads as true, not only 1.
			value = (0 != NumberUtils.toDecimalNumber(bytes));
		} catch ( IOException ioe ) {
			throw new HNetException(35, "IOException during unmarshaling boolean parameter", ioe);
		}
		return value;
	}

	/**
	 * byte 값을 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value byte 값
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, byte value ) {
		try {
			os.write(value);
			return 1;
		}
		catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling byte parameter", ioe);
		}
	}

	/**
	 * 배열로 부터 byte 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @return byte 값
	 */
	public static byte unmarshalByte( InputStream is ) {
		byte	value = 0;		
		try {
			int read = is.read();
			// The end of the stream is a short read, like the other unmarshal methods report.
			if ( -1 == read ) {
				throw  new HNetException(35, "IOException during unmarshaling byte parameter");
			}
			value = (byte)read;
		} catch ( IOException ioe ) {
			throw  new HNetException(35, "IOException during unmarshaling byte parameter", ioe);
		}
		return value;
	}

	/**
	 * byte 배열 값을 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value byte 배열 값
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, byte[] value ) {
		try {
			os.write(value);
			return value.length;
		}
		catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling byteArray parameter", ioe);
		}
	}
	
	/**
	 * byte 배열의 부분 바이트를 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value byte 배열 값
	 * @param start 배열의 시작 위치를 가리키는 0으로 시작되는 인덱스
	 * @param length 배열의 길이
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, byte[] value, int start, int length ) {
		try {
			os.write(value, start, length);
			return length;
		}
		catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling byteArray parameter", ioe);
		}
	}

	/**
	 * 배열로 부터 byte 배열 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @param length 읽어들일 byte 길이
	 * @return byte 값  
	 */
	public static byte[] unmarshalByteArray( InputStream is, int length ) {
		byte []	value;
		
		value = new byte[length];
		try {
			int  readLen = IOUtils.read(is, value, 0, length);
			if ( readLen != length ) {
				throw  new HNetException(35, "IOException during unmarshaling byteArray parameter");
			}
		} catch ( IOException ioe ) {
			throw  new HNetException(35, "IOException during unmarshaling byteArray parameter", ioe);
		}		
		return value;
	}

	/**
	 * 배열로 부터 byte 배열 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @param value byte 배열 값
	 * @param offset byte 배열의 시작 위치
	 * @param len 읽어들일 byte 길이
	 */
	public static void unmarshalByteArray( InputStream is, byte[] value, int offset, int len ) {
		try {
			int  readLen = IOUtils.read(is, value, offset, len);
			if ( readLen != len ) {
				throw  new HNetException(35, "IOException during unmarshaling byteArray parameter");
			}
		} catch ( IOException ioe ) {
			throw  new HNetException(35, "IOException during unmarshaling byteArray parameter", ioe);
		}		
	}
	
	/**
	 * char 값을 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value char 값
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, char value ) {
		try {
			((DataOutputStream)os).writeChar(value);
			return 2;
		}
		catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling char parameter", ioe);
		}
	}

	/**
	 * 배열로 부터 char 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @return char 값
	 */
	public static char unmarshalChar( InputStream is ) {
		char value = (char)0;		
		try {
			// The caller must pass a DataInputStream. Reading past the end raises EOFException, an
			// IOException, which is reported as code 35.
			value = ((DataInputStream)is).readChar();
		}
		catch ( IOException ioe ) {
			throw  new HNetException(35, "IOException during unmarshaling char parameter", ioe);
		}
		return value;
	}

	/**
	 * 커맨드 아이디를 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param commandId 서비스 아이디
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshalCommandId(OutputStream os, int commandId) {
		try {
			byte[] bytes = new byte[5];
			String commandDigits;
			
			commandDigits = CommandIdFormatter.format(commandId);

			// The field is exactly five bytes: the first four bytes of the formatted id, then a
			// NUL. Bytes past the fourth are dropped. getBytes here uses the platform charset, not
			// the jhoms encoding property.
			System.arraycopy(commandDigits.getBytes(), 0, bytes, 0, 4);

			bytes[4] = '\0';			
			os.write(bytes, 0, 5);
		} catch (IOException ioe) {
			throw new HNetException(37, "IOException during marshaling commandId parameter", ioe);
		} catch (NumberFormatException nfe) {
			throw new HNetException(37, "NumberFormatException during marshaling commandId parameter", nfe);
		}
		return 5;
	}

	/**
	 * 배열로 부터 커맨드 아이디를 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @return commandId 값
	 */
	public static int unmarshalCommandId(InputStream is) {
		int	commandId = 0;

		try {
			byte[] bytes = new byte[5];
			// All five bytes are consumed, so the terminating NUL is read but not checked.
			int  readLen = IOUtils.read(is, bytes, 0, 5);
			
			if ( readLen != 5 ) {
				throw  new HNetException(35, "IOException during unmarshaling commandId parameter");
			}
			// 커맨드 아이디는 4바이트 뒤에 Null로 끝난다. 따라서 bytes[] 내에서 0 부터 3 까지의 인덱스에 Digit 값이 들어있다.
			commandId = CommandIdFormatter.parse(new String(bytes, 0, 4));
		} catch (IOException ioe) {
			throw  new HNetException(35, "IOException during unmarshaling commandId parameter", ioe);
		} catch (NumberFormatException nfe) {
			throw  new HNetException(35, "Cannot parse command id.", nfe);
		}
		return commandId;
	}

	/**
	 * int 값을 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value int 값
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, int value ) {
		try {
			// Four bytes in NumberUtils byte order. unmarshalInt decodes with the matching
			// toDecimalNumber.
			os.write(NumberUtils.toBase256Number(value, 4));
			return 4;
		}
		catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling int parameter", ioe);
		}
	}

	/**
	 * 배열로 부터 int 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @return int 값
	 */
	public static int unmarshalInt( InputStream is ) {
		int	value = 0;		
		try {
			byte[] bytes = new byte[4];
			int  readLen = IOUtils.read(is, bytes, 0, 4);
			
			if ( readLen != 4 ) {
				throw  new HNetException(35, "IOException during unmarshaling int parameter");
			}			
			value = NumberUtils.toDecimalNumber(bytes);
		} catch ( IOException ioe ) {
			throw  new HNetException(35, "IOException during unmarshaling int parameter", ioe);
		}
		return value;
	}

	/**
	 * long 값을 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value long 값
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, long value ) {
		try {
			// Eight bytes. Pair it only with unmarshalLong, which uses toDecimalNumberLong.
			os.write(NumberUtils.toBase256Number(value, 8));
			return 8;
		}
		catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling long parameter", ioe);
		}
	}

	/**
	 * 배열로 부터 long 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @return long 값
	 */
	public static long unmarshalLong( InputStream is ) {
		long	value = 0L;		
		try {
			byte[]	bytes	= new byte[8];
			int  readLen = IOUtils.read(is, bytes, 0, 8);
			
			if ( readLen != 8 ) {
				throw  new HNetException(35, "IOException during unmarshaling long parameter");
			}			
			value = NumberUtils.toDecimalNumberLong(bytes);
		} catch ( IOException ioe ) {
			throw new HNetException(35, "IOException during unmarshaling long parameter", ioe);
		}
		return value;
	}

	/**
	 * short 값을 마샬링한다.
	 * 
	 * @param os OutputStream
	 * @param value short 값
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, short value ) {
		try {
			os.write(NumberUtils.toBase256Number(value, 2));
			return 2;
		} catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling short parameter", ioe);
		}
	}

	/**
	 * 배열로 부터 short 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @return short 값
	 */
	public static short unmarshalShort( InputStream is ) {
		short value = 0;		
		try {
			byte[]	bytes	= new byte[2];
			int  readLen = IOUtils.read(is, bytes, 0, 2);
			
			if ( readLen != 2 ) {
				throw  new HNetException(35, "IOException during unmarshaling short parameter");
			}			
			// The cast keeps only the low 16 bits of the decoded number.
			value = (short) NumberUtils.toDecimalNumber(bytes);
		} catch ( IOException ioe ) {
			throw  new HNetException(35, "IOException during unmarshaling short parameter", ioe);
		}
		return value;
	}

	/**
	 * String 값에 대한 마샬링<br/>
	 * length 값으로 최대 수용할 수 있는 버퍼의 길이를 설정할 수 있다.
	 * 
	 * @param os OutputStream
	 * @param value String 값
	 * @param length String 값의 최대 길이
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, String value, int length ) {
		if(logger.isDebugEnabled()){
			logger.debug("[MarshallUtils.marshal(3)] START, value = " + value + ", length = " + length + ", toUnicode = " +charToUnicode(value));
		}
		// Both sides must resolve the same encoding, or multibyte text decodes differently. An
		// unknown name throws UnsupportedEncodingException, reported here as code 37.
		String defaultEncoding 	= System.getProperty("jhoms.system.default_encoding","utf-8");
		
		if(logger.isDebugEnabled()){
			logger.debug("[MarshallUtils.marshal(3)] default_encoding = " +defaultEncoding);
		}
		try {
			// The field always has exactly length bytes. Shorter values are padded with zero
			// bytes, longer ones are cut at the byte level, and null becomes all zeros. For
			// example, "ab" with length 5 gives 61 62 00 00 00. A cut can split a multibyte UTF-8
			// character.
			byte[] bytes = new byte[length];
			byte[] srcBytes = null != value ? value.getBytes(defaultEncoding) : new byte[0];
			
			System.arraycopy(srcBytes, 0, bytes, 0, Math.min(length, srcBytes.length));
			os.write(bytes, 0, length);
		} catch ( IOException ioe ) {
			throw  new HNetException(37, "IOException during marshaling string parameter", ioe);
		}	
		if(logger.isDebugEnabled()){
			logger.debug("[MarshallUtils.marshal(3)] END.");
		}
		return length;
	}

	/**
	 * 배열로 부터 String 값을 언마샬링한다.
	 * 
	 * @param is InputStream
	 * @param length 입력 스트림에서 읽어들일 길이
	 * @return String 값
	 */
	public static String unmarshalString( InputStream is, int length ) {
		if(logger.isDebugEnabled()){
			logger.debug("[MarshallUtils.unmarshalString] START, length = " + length);
		}
		String defaultEncoding 	= System.getProperty("jhoms.system.default_encoding","utf-8");
		
		if(logger.isDebugEnabled()){
			logger.debug("[MarshallUtils.unmarshalString] default_encoding = " +defaultEncoding);
		}
		String value = null;

		try {
			byte[] bytes = new byte[length];
			// The whole fixed-width field is read even when the text ends early. This keeps the
			// stream aligned for the next field.
			int  readLen = IOUtils.read(is, bytes, 0, length);
			int	i;
			
			if ( readLen != length ) {
				throw  new HNetException(35, "IOException during unmarshaling string parameter");
			}			
			// Stop at the first zero byte, or at the end of the field if there is none. An
			// all-zero field yields an empty string, never null.
			for ( i = 0; i != readLen && 0 != bytes[i]; ++i );
			value = new String(bytes, 0, i, defaultEncoding);
		} catch ( IOException ioe ) {
			throw  new HNetException(35, "IOException during unmarshaling string parameter", ioe);
		}
		if(logger.isDebugEnabled()){
			logger.debug("[MarshallUtils.unmarshalString] END, value = " + value + ", toUnicode = " +charToUnicode(value));
		}		
		return value;
	}

	/**
	 * 텍스트를 유니코드으로 변환해 주는 것
	 * 
	 * @param src 텍스트
	 * @return String 텍스트의 유니코드 표현 
	 */	
	public static String charToUnicode(String src) {
		// Returns the text "null" so debug logging never throws.
		if(src == null){
			return "null";
		}
		StringBuffer result = new StringBuffer();
		char[] code=new char[src.length()];
		int[] realCode=new int[src.length()];
		
		int iEnd = src.length();
		
    	for (int i=0; i < iEnd; i++) {
    		code[i]=src.charAt(i);
    		realCode[i]=code[i];
    		result.append("\\u").append(Integer.toHexString(realCode[i]));
    	}
    	return result.toString();
	}
		
	// ******************************************
	// 기타 기타
	// ******************************************
	
	/**
	 * HNetMarshal를 Marshal 한다.<br/>
	 * 간접 마샬링할 수 있도록 보조 메소드를 제공함<br/>
	 * 
	 * @param os OutputStream
	 * @param hnm HNetMarshal
	 * @return 쓰여진 데이터의 길이
	 */
	public static int marshal( OutputStream os, HNetMarshal hnm) {
		// The returned length comes from getByteLength, not from counting what was written. It is
		// only right if hnm reports its size consistently.
		hnm.marshal(os);
		return hnm.getByteLength();
	}

	/**
	 * HNetMarshal를 Unmarshal 한다.<br/>
	 * 간접 언마샬링할 수 있도록 보조 메소드를 제공함<br/>
	 * 
	 * @param is InputStream
	 * @param hnm HNetMarshal
	 * @return 읽어들인 데이터의 길이
	 */
	public static int unmarshal(InputStream is, HNetMarshal hnm) {
		hnm.unmarshal(is);
		return hnm.getByteLength();
	}

	/**
	 * HNetMarshal를 Byte 배열로 변환한다.<br/>
	 * 
	 * @param hnm
	 * @return HNetMarshl에 대한 마샬링 데이터
	 * @throws HNetException
	 */
	public static byte[] toByteArray(HNetMarshal hnm) {
		byte[] bytes = null;
		ByteArrayOutputStream	baos = null; 

		try
		{
			// 4096 is only the starting capacity; the stream grows as needed.
			baos = new ByteArrayOutputStream(4096);

			hnm.marshal(baos);
			baos.flush();
			bytes = baos.toByteArray();
		}
		catch ( Exception e ) {
			throw new HNetException(37, "IOException during marshal HNetMarshal parameter", e);
		}
		finally {
			try { if ( null != baos ) baos.close(); } catch ( Exception ign ) {}
		}
		return bytes;
	}

	/**
	 * Byte 배열을 HNetMarshal로 변환한다.<br/>
	 * 
	 * @param bytes
	 * @param hnm
	 * @throws HNetException
	 */
	public static void fromByteArray(HNetMarshal hnm, byte[] bytes) {
		ByteArrayInputStream	bais = null;

		try
		{
			bais = new ByteArrayInputStream(bytes);
			// Bytes that hnm does not consume are ignored. A short array surfaces as whatever hnm
			// throws, wrapped as code 35.
			hnm.unmarshal(bais);
		}
		catch ( Exception e ) {
			throw new HNetException(35, "IOException during unmarshal HNetMarshal parameter", e);
		}
		finally {
			try { if ( null != bais ) bais.close(); } catch ( Exception ign ) {}
		}
	}
}
