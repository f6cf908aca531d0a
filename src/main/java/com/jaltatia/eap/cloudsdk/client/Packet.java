package com.jaltatia.eap.cloudsdk.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * Class defines the structure of the packet data and its functionality to deal with the packets
 *
 */
public class Packet {
	
	/**
	 * The header is a 2-byte magic value followed by a 2-byte body length, both big-endian.
	 */
	public static final int FIXED_HEADER_SIZE = 4;
	public static final String DEFAULT_CHARSET = "UTF-8";
	
	private final short magicHeader = (short) 0xa1b2;
	private short length;
	private byte[] data;
	private final String charset = DEFAULT_CHARSET;
	
	/**
	 * Get the length of the packet
	 * 
	 * @return The length value in short
	 */
	public short getLength() {
		return length;
	}

	/**
	 * Set the length of the packet
	 * 
	 * @param length
	 * 				The length value in short
	 */
	public void setLength(short length) {
		this.length = length;
	}

	/**
	 * Get the body data from the packet
	 * 
	 * @return The data in the packet
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Set the body data of the packet
	 * 
	 * @param data
	 * 				The body data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Convert the JSON data into the byte form of the packet
	 * 
	 * @param jsonData
	 * 				The data for the packet
	 * @return The bytes of the packet including the header
	 * @throws UnsupportedEncodingException
	 * 				The exception caught means the charset the packet is not supported
	 */
	public byte[] pack(JSONObject jsonData) throws UnsupportedEncodingException{
		String data = jsonData.toString();
		byte[] dataArray = data.getBytes(charset);
		
		ByteBuffer buffer = ByteBuffer.allocate(Packet.FIXED_HEADER_SIZE + dataArray.length);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putShort(magicHeader);
		// The body length is written in the second header field. For example, a 300-byte body
		// gives header bytes a1 b2 01 2c.
		buffer.putShort((short)dataArray.length);
		buffer.put(dataArray);
		
		this.length = (short) dataArray.length;
		this.data = dataArray;
		
		return buffer.array();
	}
	
	/**
	 * Fill the attributes in the class according to the array of the packet
	 * 
	 * @param message
	 * 				The array form of the packet
	 * @param msgLen
	 * 				The length of the packet
	 * @return  The total length of the packet including the header
	 * @throws UnmatchedMagicHeaderException
	 * 				Exception caught means the magic header of the packet is unmatched
	 * @throws UncompletePacketException
	 * 				Exception caught means the data of the packet is unsufficient
	 */
	public int unpack(byte[] message, int msgLen) throws UnmatchedMagicHeaderException, UncompletePacketException{
		// The view is limited to msgLen, so reads never go past the received bytes even if the
		// array is larger.
		ByteBuffer buffer = ByteBuffer.wrap(message, 0, msgLen);
		buffer.order(ByteOrder.BIG_ENDIAN);
		// This check comes before any read, so a short buffer raises UncompletePacketException
		// rather than a buffer underflow.
		if(msgLen < Packet.FIXED_HEADER_SIZE){
			throw new UncompletePacketException();
		}
		
		if(buffer.getShort() != magicHeader){
			throw new UnmatchedMagicHeaderException();
		}
		
		// The mask reads the length as unsigned, from 0 to 65535. For example, bytes ff ff give
		// 65535, not -1.
		int length = buffer.getShort() & 0xffff;
		if(msgLen < length + Packet.FIXED_HEADER_SIZE){
			throw new UncompletePacketException();
		}
		
		byte[] dataArray = new byte[length];
		buffer.get(dataArray);
		
		// The fields are assigned only after every check passes, so a failed unpack leaves the
		// previous length and data in place.
		this.length = (short) length;
		this.data = dataArray;
			
		// The return value lets the caller drop one packet and keep the rest. For example, msgLen
		// 10 with body length 3 returns 7, leaving 3 bytes.
		return FIXED_HEADER_SIZE + length;
	}
	
	/**
	 * Get the JSON format of the packet data
	 * 
	 * @return The JSON object of the packet data
	 * @throws UnsupportedEncodingException
	 * 				The charset of the packet data is not supported 
	 * @throws InvalidMessageFormatException
	 * 				The format of the object is invalid
	 */
	public JSONObject getJson() throws UnsupportedEncodingException, InvalidMessageFormatException{
		JSONObject jsonData = new JSONObject(new String(data, charset));
		if(jsonData == null){
			throw new InvalidMessageFormatException();
		}
		return jsonData;
	}
	
	/**
	 * Packet type based on the type of the data: REQUEST or RESPONSE
	 *
	 */
	public enum PacketType{
		REQUEST,
		RESPONSE
	}
	
	/**
	 * Check whether the format of the packet is valid
	 * 
	 * @param jsonData
	 * 				The data of the packet
	 * @return The type of the packet: REQUEST or RESPONSE
	 * @throws UnsupportedEncodingException
	 * 				The charset of the data is not supported
	 * @throws InvalidMessageFormatException
	 * 				The exception caught means the format of the packet is invalid
	 */
	public PacketType checkPacket(JSONObject jsonData) throws UnsupportedEncodingException, InvalidMessageFormatException{
		// "method" is checked first, so an object with both keys counts as a request.
		if(jsonData.has("method")){
			return PacketType.REQUEST;
		}
		else if(jsonData.has("error_code")){
			return PacketType.RESPONSE;
		}
		else{
			throw new InvalidMessageFormatException();
		}
	}
	
	/**
	 * Exception when packet is uncompleted
	 *
	 */
	public static class UncompletePacketException extends IOException{

		/**
		 * Serialization version
		 */
		private static final long serialVersionUID = 4494662746321871102L;
		
	}

	/**
	 * Exception when new coming data is invalid for any reason
	 *
	 */
	public static class InvalidMessageFormatException extends IOException{
		
		/**
		 * Serialization version
		 */
		private static final long serialVersionUID = -6991351250737874309L;

		public InvalidMessageFormatException(){
			super();
		}
		
		public InvalidMessageFormatException(String string){
			super(string);
		}
		
	}

	/**
	 * Exception when the magic header is unmatched
	 *
	 */
	public static class UnmatchedMagicHeaderException extends IOException{
		
		/**
		 * Serialization version
		 */
		private static final long serialVersionUID = 2104914269846015695L;

	}
	
}
