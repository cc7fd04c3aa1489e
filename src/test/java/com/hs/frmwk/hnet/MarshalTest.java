/*
 * Checks the wire forms of StringHolder and the MarshalUtils primitives by marshalling to bytes
 * and reading them back. roundTrip also checks that getByteLength predicts the marshalled size,
 * and code turns an expected HNetException into its code so failure cases can be compared.
 */
package com.hs.frmwk.hnet;

import static org.junit.Assert.*;

import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MarshalTest {
	/**
	 * The receiving holder must be built in the same form as the sent one; it is filled in place
	 * and returned for chaining.
	 */
	static StringHolder roundTrip(StringHolder sent, StringHolder received) {
		byte[] bytes = MarshalUtils.toByteArray(sent);
		assertEquals(sent.getByteLength(), bytes.length);
		received.unmarshal(new ByteArrayInputStream(bytes));
		return received;
	}

	/**
	 * Runnable.run cannot throw checked exceptions, so HNetException must be unchecked for these
	 * bodies to compile. The return after fail is never reached, because fail throws.
	 */
	static int code(Runnable r) {
		try{
			r.run();
		}catch(HNetException e){
			return e.getCode();
		}
		fail("no HNetException");
		return 0;
	}

	@Test
	public void stringHolderFormsRoundTrip() throws Exception {
		assertEquals("héllo", roundTrip(new StringHolder("héllo"), new StringHolder()).getValue());
		// Ten bytes for five characters: a variable holder puts four bytes before its text, as the
		// progress test in HNetServerTest counts, which leaves six bytes for the text.
		assertEquals(10, MarshalUtils.toByteArray(new StringHolder("héllo")).length);
		StringHolder c = roundTrip(new StringHolder("abc", true), new StringHolder(true));
		assertEquals("abc", c.getValue());
		// 8 fits four bytes of length, three of text and one more byte that the true flag adds;
		// the fixed form with the flag, further down, gives 10 + 1 = 11.
		assertEquals(8, c.getByteLength());
		// A null value goes out and comes back as the empty string.
		assertEquals("", roundTrip(new StringHolder((String)null), new StringHolder()).getValue());
		byte[] fixed = MarshalUtils.toByteArray(new StringHolder("ab", 5));
		// A fixed width of 5 pads ab with zero bytes, and the receiver drops the padding.
		assertArrayEquals(new byte[]{'a', 'b', 0, 0, 0}, fixed);
		assertEquals("ab", roundTrip(new StringHolder("ab", 5), new StringHolder(5)).getValue());
		assertEquals(11, roundTrip(new StringHolder("abc", 10, true), new StringHolder(10, true)).getByteLength());
	}

	@Test
	public void receivedStringHolderRepliesInVariableForm() {
		// server is a holder filled from the wire; after setValue it must marshal the longer text
		// in variable form and compare equal to a freshly built holder.
		StringHolder server = roundTrip(new StringHolder("hi"), new StringHolder());
		server.setValue("hello there");
		assertEquals("hello there", roundTrip(server, new StringHolder()).getValue());
		assertEquals(new StringHolder("hello there"), server);
	}

	@Test
	public void shortStreamsGiveCode35() {
		final byte[] bytes = MarshalUtils.toByteArray(new StringHolder("hello"));
		// Each of these must fail with code 35: a stream cut to 6 of the 9 bytes of hello, a
		// 16-byte fixed width over 9 bytes, an int from 3 bytes, a byte from none, and a command
		// id holding a letter.
		assertEquals(35, code(new Runnable(){ public void run(){
			new StringHolder().unmarshal(new ByteArrayInputStream(bytes, 0, 6)); }}));
		assertEquals(35, code(new Runnable(){ public void run(){
			new StringHolder(16).unmarshal(new ByteArrayInputStream(bytes)); }}));
		assertEquals(35, code(new Runnable(){ public void run(){
			MarshalUtils.unmarshalInt(new ByteArrayInputStream(new byte[3])); }}));
		assertEquals(35, code(new Runnable(){ public void run(){
			MarshalUtils.unmarshalByte(new ByteArrayInputStream(new byte[0])); }}));
		assertEquals(35, code(new Runnable(){ public void run(){
			MarshalUtils.unmarshalCommandId(new ByteArrayInputStream("12a4\0".getBytes())); }}));
		// 10000 needs five digits, one more than the four-digit id form holds, and gives code 37.
		assertEquals(37, code(new Runnable(){ public void run(){
			MarshalUtils.marshalCommandId(new ByteArrayOutputStream(), 10000); }}));
	}

	@Test
	public void marshalUtilsRoundTrip() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MarshalUtils.marshal(out, true);
		MarshalUtils.marshal(out, false);
		MarshalUtils.marshal(out, (byte)-7);
		MarshalUtils.marshal(out, new byte[]{1, 2, 3});
		MarshalUtils.marshal(out, -123456789);
		MarshalUtils.marshal(out, -1234567890123L);
		MarshalUtils.marshal(out, (short)-300);
		MarshalUtils.marshal(out, "abcdef", 4);
		MarshalUtils.marshal(out, "xy", 4);
		MarshalUtils.marshalCommandId(out, 7);
		byte[] bytes = out.toByteArray();
		// Sizes in write order: two booleans of 2 bytes, one byte, three array bytes, an int, a
		// long, a short, two fixed strings of 4 and a 5-byte command id.
		assertEquals(2 + 2 + 1 + 3 + 4 + 8 + 2 + 4 + 4 + 5, bytes.length);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		assertTrue(MarshalUtils.unmarshalBoolean(in));
		assertFalse(MarshalUtils.unmarshalBoolean(in));
		assertEquals(-7, MarshalUtils.unmarshalByte(in));
		assertArrayEquals(new byte[]{1, 2, 3}, MarshalUtils.unmarshalByteArray(in, 3));
		assertEquals(-123456789, MarshalUtils.unmarshalInt(in));
		assertEquals(-1234567890123L, MarshalUtils.unmarshalLong(in));
		assertEquals(-300, MarshalUtils.unmarshalShort(in));
		// abcdef is cut to its first four bytes; xy is padded and read back without the padding.
		assertEquals("abcd", MarshalUtils.unmarshalString(in, 4));
		assertEquals("xy", MarshalUtils.unmarshalString(in, 4));
		byte[] header = new byte[5];
		// The last five bytes are the id 7 as four ASCII digits followed by a NUL.
		System.arraycopy(bytes, bytes.length - 5, header, 0, 5);
		assertArrayEquals("0007\0".getBytes(), header);
		assertEquals(7, MarshalUtils.unmarshalCommandId(in));

		ReturnCode rc = new ReturnCode();
		// A ReturnCode reads the bytes of an IntHolder, so the two share one int wire form.
		MarshalUtils.fromByteArray(rc, MarshalUtils.toByteArray(new IntHolder(3001)));
		assertEquals(3001, rc.getValue());
	}
}
