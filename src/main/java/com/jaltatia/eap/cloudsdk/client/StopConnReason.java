/*
 * Maps numeric stop-connection codes to reasons, either by the exact reason number or by an
 * inclusive range of codes.
 */
package com.jaltatia.eap.cloudsdk.client;

public enum StopConnReason {
	DEFAULT_NORMAL(0, 0, 0),
	SERVER_EXCEPTION(1, 1100, 1199),
	PACKET_EXCEPTION(2, 1200, 1299),
	SERVER_MAINTAINING(3, 1300, 1399),
	RECONNECT_SEF(4, 1400, 1499),
	DEVICE_UNBOUND(5, 5, 5),
	UNKNOWN(6, 6, 6);

	private int reason;
	private int reasonRangeMin;
	private int reasonRangeMax;

	StopConnReason(int reason, int reasonRangeMin, int reasonRangeMax) {
		this.reason = reason;
		this.reasonRangeMin = reasonRangeMin;
		this.reasonRangeMax = reasonRangeMax;
	}

	/**
	 * Checks constants in declaration order and skips UNKNOWN. Example: 1250 is in the 1200 to
	 * 1299 range, giving PACKET_EXCEPTION; 0 gives DEFAULT_NORMAL. A code that matches nothing,
	 * such as 900, gives UNKNOWN.
	 */
	public static StopConnReason valueOf(int reason) {
		for (StopConnReason val : values()) {
			if (!val.equals(UNKNOWN)) {
				if (reason == val.getReason() || (reason >= val.getReasonRangeMin() && reason <= val.getReasonRangeMax())) {
					return val;
				}
			}
		}

		return UNKNOWN;
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public int getReasonRangeMin() {
		return reasonRangeMin;
	}

	public void setReasonRangeMin(int reasonRangeMin) {
		this.reasonRangeMin = reasonRangeMin;
	}

	public int getReasonRangeMax() {
		return reasonRangeMax;
	}

	public void setReasonRangeMax(int reasonRangeMax) {
		this.reasonRangeMax = reasonRangeMax;
	}

}
