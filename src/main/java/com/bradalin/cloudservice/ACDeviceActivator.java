/*
 * Runs one Wi-Fi provisioning session that sends the SSID and password to a device through the
 * vendor library picked by deviceType, then waits for the device to announce itself over UDP.
 * startAbleLink creates a Handler and starts a Receive thread. That thread starts the vendor
 * transmitter and then blocks reading 64-byte datagrams on port 8689. Each datagram is decoded
 * into a domain id, a physical id and a bind code and posted to the Handler as message 1; errors
 * and timeouts go as message 0. The Handler passes results to the caller's callback. stopAbleLink
 * closes the socket and stops whichever transmitter was started; the Handler calls it itself in
 * single-device mode.
 */
package com.bradalin.cloudservice;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.MARVELL.xmitterTask;
import com.QUAROTRA.UdpCallBackIf;
import com.QUAROTRA.smartConfig;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.integrity_project.smartconfiglib.SmartConfig;
import com.integrity_project.smartconfiglib.SmartConfigListener;
import com.mxchip.easylink.EasyLinkAPI;
import com.mxchip.easylink.FTCListener;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.SmartConfigFactory;
import com.pelrovia.api.Sniffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import mediatek.android.IoTManager.IoTManagerNative;

import yhq.jad.easysdk.EasySdk;

/**
 * One instance serves one device type for its whole life, because the vendor objects are created
 * once in the constructor and reused on every start and stop.
 */
public class ACDeviceActivator {
    public static final String TAG = "ACDeviceActivator";
    private WifiManager mWifiManager;
    private String mConnectedSsid;

    /**
     * Set as a side effect by getAuthMode; it keeps its last value (0 at first) when the scanned
     * list has no entry for the SSID.
     */
    private byte mAuthMode;
    private String mAuthString;

	/**
	 * Auth mode codes 0 to 9; getAuthMode picks one and run passes it to
	 * iotManager.StartSmartConnection.
	 */
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;

    /**
     * Both are replaced on each startAbleLink call, so only the latest session can be stopped or
     * reported.
     */
    Thread connection;
    Handler handler;
    Sniffer sniffer;
    /**
     * Written only on the Receive thread; it lets a timeout after at least one reported device in
     * list mode end quietly instead of reporting an error.
     */
    private boolean deviceReported = false;
    private boolean isAbleLink = false;
    private IoTManagerNative iotManager;
    xmitterTask xmitter;
    SmartLinkManipulator sm;
    EasyLinkAPI elapi;
    Receive receive;
    ISmartConfig iSmartConfig;
    SmartConfig tiSmartConfig;
    private int deviceType;
    EasySdk sdk;

    /**
     * Only some device types get their object here; HF and TI objects are made in Receive.run, and
     * QUAROTRA uses smartConfig's static methods, so those types leave all these fields null.
     */
    public ACDeviceActivator(int deviceType) {
        this.deviceType = deviceType;
        switch (deviceType) {
            case AC.DEVICE_MTK:
                iotManager = new IoTManagerNative();
                break;
            case AC.DEVICE_MX:
            	elapi = new EasyLinkAPI(AC.context);
                break;
            case AC.DEVICE_MARVELL:
                xmitter = new xmitterTask();
                break;
            case AC.DEVICE_QCA4004:
            	sniffer = Sniffer.getInstance();
                break;
            case AC.DEVICE_WM:
                SmartConfigFactory factory = new SmartConfigFactory();
                iSmartConfig = factory.createSmartConfig(ConfigType.UDP, AC.context);
                break;
            case AC.DEVICE_RAK:
            	sdk = new EasySdk();
                break;
            default:
                break;
        }
    }

    /**
     * 获得当前连接的ssid
     */
    public String getSSID() {
        // Reads the current connection each call; if Wi-Fi is off, nothing is read and the
        // previous value is returned, which is null before any successful call. An SSID reported
        // as "\"Home\"" comes back as "Home".
        mWifiManager = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager.isWifiEnabled()) {
        		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
             mConnectedSsid = wifiInfo.getSSID();
             int iLen = mConnectedSsid.length();
			 // 去除头尾的双引号
           if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
              mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
        }
        return mConnectedSsid;
    }


	/**
	 * Uses the cached scan results without starting a new scan, so a network missing from the last
	 * scan leaves mAuthMode unchanged.
	 */
	private byte getAuthMode(String SSID) {

    	List<ScanResult> scanResults = ((WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE)).getScanResults();
    	
    	int len = scanResults.size();
    	
    	ScanResult AccessPoint;

    	// The first scan entry whose SSID matches exactly decides the mode; each branch breaks out
    	// of the loop.
    	for(int i =0; i<len; i++)
    	{
    		AccessPoint = scanResults.get(i);
    		if(AccessPoint.SSID.equals(SSID))
    		{

    		    boolean bWpaPsk	 =		AccessPoint.capabilities.contains("WPA-PSK");
    		    boolean bWpa2Psk  =		AccessPoint.capabilities.contains("WPA2-PSK");
    		    boolean bWpa = 		AccessPoint.capabilities.contains("WPA-EAP");
    		    boolean bWpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
    			
    			
                // The order of checks sets priority: WEP first, then PSK before EAP, and combined
                // modes before single ones. For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]"
                // contains both PSK markers and gives code 9.
                if(AccessPoint.capabilities.contains("WEP")) {			//检测是否包含WEP
                	
                	mAuthString =	"OPEN-WEP";
                	
                	mAuthMode = AuthModeOpen;
                	
                	break;
                }
            	
                if(bWpaPsk && bWpa2Psk) {
                	
                	mAuthString =	WIFI_AUTH_MODE_WPA_1_PSK_2_PSK;
                	
                	mAuthMode =	AuthModeWPA1PSKWPA2PSK;
                	
                	break;
                }

                if(bWpa2Psk) {
                	
                	mAuthString =	"WPA2-PSK";
                	
                	mAuthMode =	AuthModeWPA2PSK;
                	
                	break;
                }	
            	
                if(bWpaPsk) {
                	
                	mAuthString =	"WPA-PSK";
                	
                	mAuthMode =	AuthModeWPAPSK;
                	
                	break;
                }	
                
                if(bWpa && bWpa2) {
                	
                	mAuthString =	"WPA-EAP WPA2-EAP";
                	
                	mAuthMode =	AuthModeWPA1WPA2;
                	
                	break;
                }	
                if(bWpa2) {
                	
                	mAuthString =	"WPA2-EAP";
                	
                	mAuthMode =	AuthModeWPA2;
                	
                	break;
                }	
            	
                if(bWpa) {
                	
                	mAuthString =	"WPA-EAP";
                	
                	mAuthMode =	AuthModeWPA;
                	
                	break;
                }	
                
                // No WEP, WPA or EAP marker means an open network; there is no break, but the loop
                // just moves on to later entries.
                mAuthString =	"OPEN";
                
                mAuthMode = AuthModeOpen;
    			
    		}
    		
    	}
    	
    	// Only the numeric code is returned; mAuthString is kept in the field alone.
    	return mAuthMode;
	}	
    
    
    public boolean isAbleLink() {
        return isAbleLink;
    }

    public void startAbleLink(final String SSID, final String Password, final String physicalDeviceId,
                              final int TimeOut, final PayloadCallback<ACDeviceBind> callback) {
        Log.d(TAG, "Smart connection with : ssid = " + SSID);
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the callbacks run on that thread. stopAbleLink runs before either
        // callback, so a single result ends the session.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                stopAbleLink();
                switch (msg.what) {
                    case 0:
                        callback.error((ACException) msg.obj);
                        break;
                    case 1:
                        callback.success((ACDeviceBind) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
        // Matching mode: the Receive thread stops after the first datagram whose major domain and
        // physical id both match.
        receive = new Receive(physicalDeviceId, TimeOut, SSID, Password);
        connection = new Thread(receive);
        connection.start();
        isAbleLink = true;
    }

    public void startAbleLink(final String SSID, final String Password, final int TimeOut,
                              final PayloadCallback<List<ACDeviceBind>> callback) {
        Log.d(TAG, "Smart connection with : ssid = " + SSID);
        // Shared between Handler calls of this session only; it grows as new devices arrive, and
        // the same list object is passed to every success call.
        final List<ACDeviceBind> devices = new ArrayList<>();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        stopAbleLink();
                        callback.error((ACException) msg.obj);
                        break;
                    case 1:
                        ACDeviceBind curDevice = (ACDeviceBind) msg.obj;
                        LogUtil.d(TAG, "Receive device:" + curDevice.toString());
                        // Report only devices that have not been reported yet
                        boolean isExsit = false;
                        // Duplicates are detected by physical id alone, so repeated broadcasts
                        // from one device produce a single callback.
                        for (ACDeviceBind device : devices) {
                            if (device.getPhysicalDeviceId().equals(curDevice.getPhysicalDeviceId())) {
                                isExsit = true;
                                break;
                            }
                        }

                        if (!isExsit) {
                            devices.add(curDevice);
                            callback.success(devices);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        receive = new Receive(TimeOut, SSID, Password);
        connection = new Thread(receive);
        connection.start();
        isAbleLink = true;
    }

    /**
     * 停止配置模式
     */
    public void stopAbleLink() {
        // Closing the socket makes the blocked receive in Receive.run throw a SocketException,
        // which is only logged, so stopping never triggers a callback. Exceptions from any stop
        // call are ignored.
        LogUtil.d(TAG, "stopAbleLink");
        isAbleLink = false;
        try {
            // connection is non-null exactly when receive has been assigned, because both are set
            // together in startAbleLink.
            if (connection != null)
                receive.closeSocket();
            if (iotManager != null)
            	iotManager.StopSmartConnection();
            if(deviceType == AC.DEVICE_HF && sm != null)
            	sm.StopConnection();
            if(sniffer != null)
            	sniffer.stopSniffer();
            if(deviceType == AC.DEVICE_QUAROTRA)
            	smartConfig.stopConfig();
            if(deviceType == AC.DEVICE_MARVELL)
            	xmitter.cancel(true);
            if(deviceType == AC.DEVICE_MX)
            	elapi.stopEasyLink();
            if(iSmartConfig != null)
                iSmartConfig.stopConfig();
            if(sdk != null)
            	sdk.Stop();
            if(deviceType == AC.DEVICE_TI){
                tiSmartConfig.stopTransmitting();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Used as the auth string for networks that advertise both WPA-PSK and WPA2-PSK.
     */
    private final static String WIFI_AUTH_MODE_WPA_1_PSK_2_PSK   = "WPA-PSK WPA2-PSK";		

    /**
     * One run per session on its own thread: it starts the selected transmitter, then loops on the
     * UDP socket until a match, a timeout or an error. Results reach the caller only through
     * handler.
     */
    class Receive implements Runnable {
    	
		private String SSID;
		private String Password;
		private String physicalId;

        /**
         * The port the device's announcement datagrams are read on; the socket binds to it on all
         * local addresses.
         */
        private int SERVERPORT = 8689;
        DatagramSocket datagramSocket = null;
        private boolean isMatching;
        private int TimeOut;

        /**
         * List mode: every datagram from the expected major domain is reported, until the socket
         * times out or is closed.
         */
        public Receive(int TimeOut, String SSID, String Password) {
            this.TimeOut = TimeOut;
            this.SSID = SSID;
            this.Password = Password;
            this.isMatching = false;
        }

        public Receive(String physicalId, int TimeOut, String SSID, String Password) {
            this.TimeOut = TimeOut;
            this.physicalId = physicalId;
            this.SSID = SSID;
            this.Password = Password;
            this.isMatching = true;
        }

        @Override
        public void run() {
            // Reset per run so a previous session's reports cannot suppress this session's timeout
            // error.
            deviceReported = false;
            try {
                LogUtil.d(TAG, "startAbleLink...");
                // Each check below starts only the transmitter that exists for this device type.
                // Several run one after another without waiting, before the socket is opened.
                if(iotManager != null){
                	iotManager.StartSmartConnection(SSID, Password, getAuthMode(SSID));
                }
                // The HF callbacks only log; success is detected through the UDP loop below, like
                // every other type.
                if(deviceType == AC.DEVICE_HF){
                	sm = SmartLinkManipulator.getInstence(AC.context);
                    sm.setConnection(SSID, Password);
                    sm.Startconnection(new SmartLinkManipulator.ConnectCallBack() {

                        @Override
                        public void onConnectTimeOut() {
                            LogUtil.d(TAG, "C:配置超时");
                        }

                        @Override
                        public void onConnect(ModuleInfo Minfo) {
                            //发现设备，返回设备mid、IP和mac地址
                            LogUtil.d(TAG, "C: 发现设备-->" + Minfo.getMid() + "  mac:" + Minfo.getMac() + "  IP:" + Minfo.getModuleIP());
                        }

						@Override
						public void onConnectOk() {
	                       	LogUtil.d(TAG, "C: 配置完成");
						}
                    });
                }else if(deviceType == AC.DEVICE_QUAROTRA){
                	smartConfig.startConfig(AC.context, SSID, Password, new UdpCallBackIf() {
						@Override
						public void udp_appConfigAck(int recv_state) {
							if(recv_state > 0)
								LogUtil.d(TAG, "C: 配置完成");
							else
								LogUtil.d(TAG, "C: 配置超时");
						}
                    });
                }else if(deviceType == AC.DEVICE_MARVELL){
                	
            		// The transmitter gets CRC32 checksums of the password and SSID bytes; the int
            		// cast keeps the low 32 bits of each.
            		CRC32 crc = new CRC32();
            		
            		crc.reset();
            		crc.update(Password.getBytes());
            		xmitter.passCRC = (int) (crc.getValue() & 0xFFFFFFFF);
            		xmitter.passphrase = Password.getBytes();
            		xmitter.passLen = Password.length();
            		xmitter.ssid = SSID;
            		xmitter.ssidLen = SSID.length();
            		crc.reset();
            		crc.update(xmitter.ssid.getBytes());
            		xmitter.ssidCRC = (int) (crc.getValue() & 0xFFFFFFFF);
            		
            		// mac holds the six BSSID octets of the current access point; the preamble is
            		// a fixed six-value sequence that is passed to the transmitter unchanged.
            		xmitter.mac = new char [6];
            		xmitter.preamble = new char[6];
            		
            		xmitter.preamble[0] = 0x45;
            		xmitter.preamble[1] = 0x5a;
            		xmitter.preamble[2] = 0x50;
            		xmitter.preamble[3] = 0x52;
            		xmitter.preamble[4] = 0x32;
            		xmitter.preamble[5] = 0x32;
            		
            		WifiManager wifiMgr = (WifiManager)AC.context.getSystemService(Context.WIFI_SERVICE);
            		WifiInfo  wifiInf = wifiMgr.getConnectionInfo();

            		// The BSSID is expected in colon-separated hex form, for example "0a:1b:…";
            		// each part is parsed as base 16, so "0a" becomes 10.
            		String[] bssidParts = wifiInf.getBSSID().split(":");
            		Log.d("MRVL",wifiInf.getBSSID());

            		for(int i=0; i<6; i++){
                		xmitter.mac[i] = (char) Integer.parseInt(bssidParts[i], 16);
                	}

            		// The state machine is reset before execute so a reused xmitter starts from
            		// the beginning.
            		xmitter.resetStateMachine();
            		
            		xmitter.execute("");
            		
                }
                if(sniffer != null){
                	sniffer.startSniffer(SSID, Password);
                }
                if(deviceType == AC.DEVICE_MX){
                	elapi.startFTC(SSID, Password, new FTCListener() {
                		
						@Override
						public void onFTCfinished(String Module_IP,String Module_Info) {
                        	LogUtil.d(TAG, Module_IP + " " + Module_Info);
						}

						@Override
						public void isSmallMTU(int mtu) {
						}
					});
                }
                if(iSmartConfig != null){
                	WifiManager wifiManager = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
            		 // WifiConfiguration stores SSIDs in quotes, so the name is quoted before
            		 // comparing. A matching saved network is enabled with disableOthers set to
            		 // true before the config starts.
            		 if(wifiManager.isWifiEnabled() && Password!=null ){
 						  String ssidf = String.format("\"%s\"",SSID);
 						  int nId=-1;

 						List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
 							for (WifiConfiguration wifiConf : wifiConfigurationList) {
 								if (wifiConf.SSID.equals(ssidf)) {
 									nId = wifiConf.networkId ;
 									break;
 								}
 							}

 							if ( nId >= 0 ) {
 								wifiManager.enableNetwork(nId, true);
 							}
            		 }
            		iSmartConfig.startConfig(Password);
                }
                if(sdk != null){
    		    	// Builds password, separator and SSID in one buffer, then overwrites the
    		    	// separator with a zero byte. Password "abc" with SSID "net" gives a, b, c, 0,
    		    	// n, e, t, seven bytes in all.
    		    	byte data[] = (Password + '0' + SSID).getBytes();  
    		    	data[Password.getBytes().length] = 0;
    		    	sdk.Start(data,data.length);
                }
                if(deviceType == AC.DEVICE_TI){
                	WifiManager wm = (WifiManager)AC.context.getSystemService(Context.WIFI_SERVICE);
                	int ip = Integer.reverseBytes(wm.getDhcpInfo().gateway);
                	String gatewayIp = ((ip >> 24) & 0xff)+"."+	//获取到的都是网关
                				 ((ip >> 16) & 0xff)+"."+
                				 ((ip >> 8) & 0xff)+"."+
                				 ((ip >> 0) & 0xff);
                	tiSmartConfig = new SmartConfig(
        		    		  new SmartConfigListener(){
        		    		    @Override
        		    		    public void onSmartConfigEvent(SmtCfgEvent event, Exception e){}},
        		    		  new byte[3],  /*bssid*/
        		    		  Password,  /*Wi-Fi password - WPA2/WPA/WEP/open*/
        		    		  null,
        		    		  gatewayIp,
        		    		  SSID, /*network name*/
        		    		  (byte)0,
        		    		  "");  /*device password */
                	tiSmartConfig.transmitSettings();
                }
                
                LogUtil.d(TAG, "C: Connecting...");
                // An unbound socket is created first so that SO_REUSEADDR takes effect before
                // bind. This lets a new session bind the port even if an earlier socket is still
                // open.
                if (datagramSocket == null) {
                    datagramSocket = new DatagramSocket(null);
                    datagramSocket.setReuseAddress(true);
                    datagramSocket.bind(new InetSocketAddress(SERVERPORT));
                }
                // The timeout applies to each receive call and restarts after every datagram, so a
                // session lasts until TimeOut milliseconds pass with no packet.
                datagramSocket.setSoTimeout(TimeOut);
                // The 64-byte buffer and the packet are reused on every loop; its layout is an
                // 8-byte head, an 8-byte domain id, a 16-byte physical id and a 32-byte bind code.
                byte[] message = new byte[64];
                DatagramPacket datagramPacket = new DatagramPacket(message,
                        message.length);
                ACMessageHead messageHead;
                while (true) {
                    LogUtil.d(TAG, "C: Receiving...");
                    datagramSocket.receive(datagramPacket);
                    // Only the first eight bytes are used for the head, and it is only logged.
                    messageHead = ACMessageHead.getZMessageHead(message);
                    LogUtil.d(TAG, "C: Received:" + '\n' + messageHead.toString());
                    byte[] bDomainId = new byte[8];
                    System.arraycopy(message, 8, bDomainId, 0, 8);
                    // The first six domain bytes form a 48-bit big-endian major domain id; for
                    // example, bytes 00 00 00 00 01 02 give 258.
                    long majorDomainId = (((long) (bDomainId[0] & 0xff) << 40)
                            + ((long) (bDomainId[1] & 0xff) << 32)
                            + ((long) (bDomainId[2] & 0xff) << 24)
                            + ((long) (bDomainId[3] & 0xff) << 16)
                            + ((long) (bDomainId[4] & 0xff) << 8)
                            + ((long) (bDomainId[5] & 0xff)));
                    // The last two domain bytes form the big-endian sub domain id; bytes 00 05
                    // give 5.
                    long subDomainId = (
                            (long) ((bDomainId[6] & 0xff) << 8)
                                    + (long) (bDomainId[7] & 0xff));
                    LogUtil.d(TAG, "C: majorDomainId:" + majorDomainId
                            + "   subDomainId:" + subDomainId);
                    // All 16 bytes become the id string in the platform default charset, so
                    // padding bytes stay part of it and affect the equals check below.
                    byte[] bDeviceId = new byte[16];
                    System.arraycopy(message, 16, bDeviceId,
                            0, 16);
                    String physicalDeviceId = new String(bDeviceId);
                    LogUtil.d(TAG, "C: physicalDeviceId:" + physicalDeviceId);
                    // The bind code is decoded and logged here; it is not passed on in
                    // ACDeviceBind.
                    byte[] bBindCode = new byte[32];
                    System.arraycopy(message, 32, bBindCode,
                            0, 32);
                    String bindCode = new String(bBindCode);
                    LogUtil.d(TAG, "C: bindCode:" + bindCode);
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    // In matching mode, datagrams from another device or domain are skipped and
                    // the loop keeps waiting; only an exact match ends the run.
                    if (isMatching && majorDomainId == AC.majorDomainId) {
                        if (physicalDeviceId.equals(physicalId)) {
                            msg.obj = new ACDeviceBind(subDomainId, physicalDeviceId);
                            handler.sendMessage(msg);
                            return;
                        }
                    } else {
                        // List mode reports each datagram from the expected major domain, repeats
                        // included; the Handler removes the duplicates.
                        if (majorDomainId == AC.majorDomainId)
                        {
                            deviceReported = true;
                            msg.obj = new ACDeviceBind(subDomainId, physicalDeviceId);
                            handler.sendMessage(msg);
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // A timeout becomes an error only if nothing was reported. Matching mode never
                // sets deviceReported, so a timeout there always reports TIMEOUT.
                if (!deviceReported) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = new ACException(ACException.TIMEOUT, "time out");
                    handler.sendMessage(msg);
                }
            } catch (SocketException e) {
                // Closing the socket from stopAbleLink ends the run here, so the callback is not
                // called.
                Log.d(TAG, e.toString());
            } catch (Exception e) {
                // Any other failure, including one from a vendor library or from parsing, is
                // reported as INTERNAL_ERROR with the exception text.
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = new ACException(ACException.INTERNAL_ERROR, e.toString());
                handler.sendMessage(msg);
            }
        }

        /**
         * Called from another thread by stopAbleLink; closing while receive is blocked is what
         * ends the run loop.
         */
        public void closeSocket() {

            if (datagramSocket != null) {
                Log.d(TAG, "C: Socket close.");
                datagramSocket.close();
            }
        }
    }
}
