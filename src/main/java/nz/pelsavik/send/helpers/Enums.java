/*
 * Groups the enums the app uses for connection modes, connection statuses, handler event kinds,
 * and Wi-Fi and NFC states.
 */
package nz.pelsavik.send.helpers;

public class Enums {

    // Available connection modes for Send
    public static enum ConnectModes {
        /**
         * toString returns the display label, e.g. WIFI_AP gives "Wifi Hotspot" and NULL gives
         * "Nothing".
         */
        WIFI("Wifi"), WIFI_DIRECT("Wifi Direct"), WIFI_AP("Wifi Hotspot"), BLUETOOTH("Bluetooth"), NULL(
                "Nothing");

        private String text;

        private ConnectModes(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    // Main Handler display results
    public static enum ConnectionStatus {
        INITIALISING, 
        CONNECTION_READY, 
        ERROR, 
        BT_DISCOVERABLE,
        LISTENING,
        PEER_DETECTED, 
        PEER_CONNECTED,
        CONNECTING, 
        CONNECTED, 
        DISCONNECTED, 
        TIMEOUT, 
        NOT_AVAILABLE,
    }

    /**
     * Event kinds for the connection handler. ordinal() and values() follow declaration order, so
     * inserting a constant in the middle shifts the ordinals of those after it.
     */
    public static enum ConnectionHandler {
        BLUETOOTH_STATUS,
        SEND_INITIATE,
        RECEIVE_INITIATE,
        RECEIVE_SENDER_NO_AP,
        WIFI_REENABLED,
        BLUETOOTH_SOCKET,
        TERMINATE,
        WIFI_STATUS,
        WIFI_AP_STATUS,
        WIFI_SOCKET,
        DELAY_TERMINATE,
        WIFI_DIRECT_INITIATE,
        WIFI_DIRECT_SOCKET,
        BLUETOOTH_CONNECTING,
        WIFI_DIRECT_CONNECTING,
        WIFI_CONNECTING,
        WIFI_DIRECT_STATUS,
        TIME_OUT,
        WIFI_DIRECT_LISTENING,
        WIFI_DIRECT_CONNECTED,
        P2P_WIFI_SCAN_TIMEOUT,
        REQUEST_BLUETOOTH_DISCOVERABLE,
    }
    
    /**
     * Mixed-case constant names; name() returns them exactly as written, e.g. "Enabled".
     */
    public static enum WifiState {
        Enabled, Connected, Disconnected
    }
    
    /**
     * Only the ENABLED constant has no NFC_ or BEAM_ prefix.
     */
    public static enum NfcState{
        NFC_DISABLED, ENABLED, BEAM_DISABLED
    }
}
