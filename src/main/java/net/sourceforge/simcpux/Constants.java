package net.sourceforge.simcpux;

public class Constants {
	// The merchant's WeChat Pay API key and merchant id; the pay entry sets both from its caller's request.
	public static String API_KEY;
	public static String MCH_ID;
}
