/*
 * Serializable description of this device for a peer: a fixed version and type, the nickname and
 * Bluetooth address from Send, the device model, and the Wi-Fi address, port, Direct flag and MAC.
 * The constructor finds the Wi-Fi address by matching the WifiManager IP against the network
 * interfaces, and sets Send.WIFI_READY to true as a side effect when it finds one.
 */
package nz.pelsavik.send;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import nz.pelsavik.send.helpers.WifiHelper;

//standard info packet
public class InfoPacket implements Serializable {
	private static final long serialVersionUID = 2648318648441256501L;
	public final int version;
	public final String type;
	public final String nick_name;
	public final String bt_address;
	public final String device;
	/**
	 * The Wi-Fi fields are not final, unlike the identity fields above, so they can be changed
	 * after construction.
	 */
	public String wifi_address;
	public int wifi_port;
	public boolean wifi_direct;
	public String wifi_mac;
	
	public InfoPacket(Context mContext) {
		this.version = 1;
		this.type = "android";
		this.nick_name = Send.NICKNAME;
		this.bt_address = Send.getBtAddress();
		this.device = Build.MODEL;
		this.wifi_address = null;
		this.wifi_port = Send.WIFI_PORT;
		this.wifi_direct = false;
		this.wifi_address = getWifiIp(mContext);
		if (this.wifi_address != null) {
			Send.WIFI_READY = true;
		}
		this.wifi_mac = WifiHelper.getInstance().getMac();
	}
	
	private String getWifiIp(Context mContext) {
		String ip = null;
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// WifiManager gives the IPv4 address as an int, which is 0 when there is none; in that
		// case no interface is scanned and the method returns null.
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		
		try {
			if (ipAddress != 0) {
		        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// the address of the Wi-Fi link, not of mobile data or an IPv6 one
						if (inetAddress.getHostAddress().equals(Formatter.formatIpAddress(ipAddress))) {
							// If several interface addresses match, the last one seen is kept.
							ip = inetAddress.getHostAddress().toString();
			            }
			        }
				}
			}
		} catch (SocketException e) {
			// A SocketException during the scan returns null unless a match was found before it.
			return ip;
		}
		
		return ip;
	}
}
