/*
 * Connects to a paired device over a Bluetooth serial socket on its own thread, then reads framed
 * packets and turns them into updates of an AnnaLisa object and messages for the caller's Handler.
 * run() picks the device, opens the streams, sends a version request and loops reading frames;
 * each frame whose CRCs check out goes to handlePacket. That method drops most packet types until
 * a valid version reply sets versionRead, then requests configuration and starts a one-second ping
 * on btCommHandler. Frames are sent through the synchronized sendPacket from both the reader
 * thread and btCommHandler's thread. Firmware pages are sent one at a time, each further page
 * triggered by the device's DONE reply.
 */
package eu.torrivan.annalisaremote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothComm extends Thread {
	/**
	 * Holds the most recently constructed instance.
	 */
	static BluetoothComm btComm;
	private static final String LOGTAG = "BluetoothComm";
	/**
	 * Candidate devices, shared by all instances and scanned only while null; foundIdx rotates
	 * through them so each attempt without an explicit device tries the next one.
	 */
	static ArrayList<BluetoothDevice> foundAL;
	static int foundIdx;

	/**
	 * Values of msg.what posted to the caller's handler.
	 */
	public final static int CONNECTION_ESTABLISHED = 1;
	public final static int STATUS_UPDATED         = 2;
	public final static int DISCONNECTED           = 3;
	public final static int CANNOT_CONNECT         = 4;
	public final static int NO_BLUETOOTH           = 5;	
	public final static int BLUETOOTH_OFF          = 6;
	public final static int NO_ANNALISA_PAIRED     = 7;
	public final static int CONNECTING			   = 8;
	public final static int FW_UPDATE			   = 9;
	public final static int CALIBRATION_RESULT     = 12;
	
	private final Context context;
	
	/**
	 * Packet type codes, sent as the first byte of each frame.
	 */
	public final static byte BT_REQUEST_VERSION = 1;
	public final static byte BT_VERSION_DATA    = 2;
	public final static byte BT_PING 			= 3;
	
	public final static byte BT_SUBSCRIPTIONS   = 4;
	/**
	 * Subscription bits; sendSubscription sends only the low byte, which holds all of these
	 * (largest is 0x10).
	 */
	public final static short BT_SUBSCRIPTION_STATUS = 0x01;
	public final static short BT_SUBSCRIPTION_LEVELS = 0x02;
	public final static short BT_SUBSCRIPTION_BITSCOPE = 0x04;
	public final static short BT_SUBSCRIPTION_CHANNELSTATUS = 0x08;
	public final static short BT_SUBSCRIPTION_PROTOCOL = 0x10;
	public static final byte BT_REQUEST_STATUS      = 0x10;
	public static final byte BT_STATUS_DATA         = 0x11;
	public static final byte BT_ILLEGAL_ARGUMENT    = 0x0e;
	public static final byte BT_MESSAGE_CRC         = 0x0f;
	public static final byte BT_REQUEST_LEVELS      = 0x12;
	public static final byte BT_LEVELS_DATA         = 0x13;
	public static final byte BT_REQUEST_BITSCOPE 	 = 0x16;
	public static final byte BT_BITSCOPE_DATA 		 = 0x17;
	public static final byte BT_REQUEST_PROTOCOL	 = 0x18;
	public static final byte BT_PROTOCOL_DATA 		 = 0x19;
	public static final byte BT_REQUEST_CHANNELSTATUS = 0x1A;
	public static final byte BT_CHANNELSTATUS_DATA  = 0x1B;
	public static final byte BT_REQUEST_SFP         = 0x1C;
	public static final byte BT_SFP_DATA            = 0x1D;
	public static final byte BT_REQUEST_TABLE       = 0x1E;
	public static final byte BT_TABLE_DATA          = 0x1F;
	public static final byte BT_REQUEST_CONFIG     = 0x20;
	public static final byte BT_CONFIG_DATA  	 = 0x21;
	public static final byte BT_SET_CONFIG		 = 0x22;
	public static final byte BT_CONFIG_SET		 = 0x23;
	public static final byte BT_REQUEST_NAME	 = 0x24;
	public static final byte BT_NAME_DATA		 = 0x25;
	public static final byte BT_SET_NAME		 = 0x26;
	public static final byte BT_NAME_SET		 = 0x27;
	public static final byte BT_LOAD_CONFIG		 = 0x28;
	public static final byte BT_CONFIG_LOADED	 = 0x29;
	public static final byte BT_SAVE_CONFIG		 = 0x2a;
	public static final byte BT_CONFIG_SAVED	 = 0x2b;
	public static final byte BT_REQUEST_DEVICE_CONFIG = 0x2c;
	public static final byte BT_DEVICE_CONFIG_DATA   = 0x2d;
	public static final byte BT_CALIBRATION_TRIGGER = 0x2e;
	public static final byte BT_CALIBRATION_RES = 0x2f;
	public static final byte BT_FACTORY_RESET   	 = 0x50;
	public static final byte BT_FACTORY_RESET_DONE   = 0x51;
	public static final byte BT_FLASH_FPGA_PAGE		= 0x30;
	public static final byte BT_FLASH_FPGA_VERIFY_ERR  = 0x31;
	public static final byte BT_FLASH_FPGA_DONE		= 0x32;
	public static final byte BT_FLASH_FPGA_REBOOT		= 0x3f;
	public static final byte BT_FLASH_UC_PAGE			= 0x40;
	public static final byte BT_FLASH_UC_VERIFY_ERR    = 0x41;
	public static final byte BT_FLASH_UC_DONE			= 0x42;
	public static final byte BT_FLASH_UC_REBOOT 		= 0x4f;
	
	/**
	 * Bits of annaLisa.commStatus that handlePacket checks after each status packet to reload
	 * data.
	 */
	public static final byte COMM_CONFIG_CHANGED      = 0x04;
	public static final byte COMM_PRESET_CHANGED      = 0x08;
	public static final byte COMM_DEVICECONFIG_CHANGED= 0x10;
 
	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM socket.
	 */
	final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			
	private boolean versionRead;
	/**
	 * Counts version replies with no valid FPGA version; after the fifth, CONNECTION_ESTABLISHED
	 * is posted although versionRead stays false.
	 */
	private int version_timeout;
	private BluetoothSocket socket;
	private BluetoothDevice device;
	private InputStream inStream;
	private OutputStream outStream;
	/**
	 * Last frame written, kept so a BT_MESSAGE_CRC reply can resend it.
	 */
	private byte[] lastPacket;
	public AnnaLisa annaLisa;
	private Handler handler;
	private boolean connected;
	private volatile boolean running;
	/**
	 * Set when a config reload is requested and cleared by BT_CONFIG_DATA, so repeated status
	 * packets do not queue more requests.
	 */
	private boolean config_requested;
	
	private InputStream update_is;
	private int pages, page;
	private int pagesize;
	private byte update_type;
	/**
	 * Starts as 0x11, status and protocol.
	 */
	private short subscriptions=BT_SUBSCRIPTION_STATUS|BT_SUBSCRIPTION_PROTOCOL;
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	
	/**
	 * Rebuilds foundAL from bonded devices whose name starts with one of the two prefixes. A
	 * bonded device whose name is not known is left out.
	 */
	private void scan_paired(BluetoothAdapter adapter) {
		foundAL = new ArrayList<BluetoothDevice>(3);

		// Reading Bluetooth paired devices
    	Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        // if there are paired devices
        if (pairedDevices.size() > 0) {
        	
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // keep only Anna-Lisa devices
            	if (device.getName() != null && (device.getName().startsWith("Anna-Lisa") || device.getName().startsWith("RNBT"))) {
            		foundAL.add(device);
            	}
            }
        }

	}
	
	public String getMAC() {
		return device.getAddress();
	}
	
	/**
	 * device may be null, in which case run() chooses one from foundAL.
	 */
	public BluetoothComm(BluetoothDevice device, Handler handler, Context context) {
		this.device = device;
		this.handler = handler;
		this.context = context;
		btComm = this;
	}

	public void fini() {
		// The read loop checks this only between frames, so a blocked read keeps the thread alive
		// until data arrives or close() is called.
		running = false;
	}
	
	public void close() {
		if (socket != null) {
			try {
				// On Android, closing a BluetoothSocket makes blocked calls on it in other threads
				// throw IOException, which ends the read loop.
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	/**
	 * buffer holds the payload including its trailing CRC byte; len is not used by any case.
	 */
	private void handlePacket(byte[] header, byte[] buffer, int len) {
		int packet_type = header[0]&0xff;

		int msg_id = 0;
		int arg1 = 0;

		Log.i(LOGTAG, "Handle package");
		
		// Before a valid version reply, only the version packet and types 0x30 and above pass; for
		// example status (0x11) and calibration results (0x2f) are dropped.
		if (!versionRead && packet_type != BT_VERSION_DATA && packet_type < BT_FLASH_FPGA_PAGE) {
			return;
		}
		
		switch(packet_type) {
		case BT_VERSION_DATA:
			annaLisa.decodeVersion(buffer);
			msg_id=CONNECTION_ESTABLISHED;
			if (annaLisa.fpga_version <= 0) {
				version_timeout++;
				if (version_timeout < 5) {
					Log.i(LOGTAG, "Resending version request in 1s..");
					try {
						// Blocks the reader thread for a second, so no frames are read during the
						// wait.
						sleep(1000);
					} catch (InterruptedException e) {
					}
					sendPacket(BT_REQUEST_VERSION, 0, null);
					msg_id=0;
				}
			}
			else {
				// The handshake requests the device config, names for slots 0 to 5 and the config
				// of slot 4, sends the subscription mask and starts the ping loop.
				versionRead = true;
				annaLisa.config.setHandler(handler);
				
				sendPacket(BT_REQUEST_DEVICE_CONFIG, 0, null);
				sendPacket(BT_REQUEST_NAME, 1, new byte[]{0});
				sendPacket(BT_REQUEST_NAME, 1, new byte[]{1});
				sendPacket(BT_REQUEST_NAME, 1, new byte[]{2});
				sendPacket(BT_REQUEST_NAME, 1, new byte[]{3});
				sendPacket(BT_REQUEST_NAME, 1, new byte[]{4});
				sendPacket(BT_REQUEST_NAME, 1, new byte[]{5});
				sendPacket(BT_REQUEST_CONFIG, 1, new byte[]{4});
				
				sendSubscription();
				
				btCommHandler.sendMessageDelayed(btCommHandler.obtainMessage(BT_PING), 1000);
			}
			break;
		case BT_ILLEGAL_ARGUMENT:
			Log.e(LOGTAG, "ILLEGAL ARGUMENT received");
			break;
		case BT_MESSAGE_CRC:
			Log.e(LOGTAG, "MESSAGE CRC received");
			resendLastPacket();
			break;
		case BT_STATUS_DATA:
			// Presence before decoding, compared with presence after to detect the module being
			// inserted or removed.
			boolean sfp = annaLisa.sfpPresent();
			annaLisa.decodeStatus(buffer);
			msg_id=STATUS_UPDATED;
			if (versionRead) {
				if (!sfp && annaLisa.sfpPresent()) {
					// The module's two pages: serial ID (0x50), then diagnostics (0x51).
					sendPacket(BT_REQUEST_SFP, 1, new byte[]{0x50});
					sendPacket(BT_REQUEST_SFP, 1, new byte[]{0x51});
				}
				else if (sfp && !annaLisa.sfpPresent()) {
					annaLisa.sfp = null;
				}
				// A config change reloads slot 4 once; config_requested stays set until a
				// BT_CONFIG_DATA packet clears it.
				if ( ((annaLisa.commStatus&COMM_CONFIG_CHANGED) > 0) && !config_requested) {
					config_requested = true;
					Log.i(LOGTAG, "Config changed, reloading..");
					sendPacket(BT_REQUEST_CONFIG, 1, new byte[]{4});
					sendPacket(BT_REQUEST_NAME, 1, new byte[]{4});
					
				}
				if ((annaLisa.commStatus&COMM_PRESET_CHANGED) > 0) {
					Log.i(LOGTAG, "Preset changed, reloading..");
					// A preset change reloads config and name for slots 0 to 3.
					for (byte p=0; p<4; p++) {
						sendPacket(BT_REQUEST_CONFIG, 1, new byte[]{p});
						sendPacket(BT_REQUEST_NAME, 1, new byte[]{p});
					}
				}				
				if ((annaLisa.commStatus&COMM_DEVICECONFIG_CHANGED) > 0) {
					Log.i(LOGTAG, "Device config changed, reloading..");
					sendPacket(BT_REQUEST_DEVICE_CONFIG, 0, null);
				}				
			}
			break;
		case BT_LEVELS_DATA:
			annaLisa.decodeLevels(buffer);
			msg_id=STATUS_UPDATED;
			break;
		case BT_BITSCOPE_DATA:
			annaLisa.decodeBitScope(buffer);
			msg_id=STATUS_UPDATED;
			break;
		case BT_PROTOCOL_DATA:
			annaLisa.decodeProtocol(buffer);
			msg_id=STATUS_UPDATED;
			break;
		case BT_CHANNELSTATUS_DATA:
			annaLisa.decodeChannelStatus(buffer);
			msg_id=STATUS_UPDATED;
			break;
		case BT_DEVICE_CONFIG_DATA:
			annaLisa.decodeDeviceConfig(buffer);
			msg_id=STATUS_UPDATED;
			break;
		case BT_CONFIG_DATA:
			annaLisa.decodeConfig(buffer);
			// The first payload byte, the slot number, is passed on as the message's arg2.
			arg1 = buffer[0];
			config_requested = false;
			msg_id=STATUS_UPDATED;
			break;
		case BT_SFP_DATA:
			annaLisa.decodeSFP(buffer);
			msg_id=STATUS_UPDATED;
			break;
		case BT_NAME_DATA:
			annaLisa.decodeName(buffer);
			msg_id=STATUS_UPDATED;
			arg1=buffer[0];
			break;
		case BT_CONFIG_SET:
			Log.i(LOGTAG, "Config set");
			break;
		case BT_TABLE_DATA:
		case BT_NAME_SET:
		case BT_CONFIG_LOADED:
		case BT_CONFIG_SAVED:
			break;
		case BT_FLASH_FPGA_VERIFY_ERR:
		case BT_FLASH_UC_VERIFY_ERR:
			Log.e(LOGTAG, "Verify error");
			break;
		case BT_FACTORY_RESET_DONE:
			handler.obtainMessage(FW_UPDATE, "Factory reset finished. Please power cycle Anna-Lisa!").sendToTarget();
			break;
		case BT_FLASH_FPGA_DONE:
			// page counts pages already sent: with pages = 3, pages 0, 1 and 2 go out and the
			// third DONE finds page == 3 and sends the reboot.
			if (page < pages) update_page();
			else {
				sendPacket(BT_FLASH_FPGA_REBOOT, 0, null);
				handler.obtainMessage(FW_UPDATE, "FPGA update finished. Please power cycle Anna-Lisa!").sendToTarget();
			}
			break;
		case BT_FLASH_UC_DONE:
			if (page < pages) update_page();
			else {
				sendPacket(BT_FLASH_UC_REBOOT, 0, null);
				handler.obtainMessage(FW_UPDATE, "Microcontroller update finished. Please power cycle Anna-Lisa!").sendToTarget();
			}
			break;
		case BT_CALIBRATION_RES:
			arg1 = buffer[0];
			msg_id=CALIBRATION_RESULT;
			break;
		default:
			Log.e(LOGTAG,"Unknown packet type received: "+header[0]);
			break;
		}
		if (msg_id > 0)
			handler.obtainMessage(msg_id,packet_type,arg1,annaLisa).sendToTarget();
	}
	
	/**
	 * Frame format: type, 16-bit big-endian length (payload + 1 for its CRC), header CRC over the
	 * first 3 bytes, then payload and payload CRC. With len 0 the length is 1 and the trailing
	 * byte stays 0; for example, type 1 with no payload is sent as 01 00 01 crc 00. The reader
	 * thread and the main thread both send, so each frame is built and written whole.
	 */
	public synchronized void sendPacket(int type, int len, byte[] buffer) {
		byte[] packet;
		packet = new byte[4+len+1];
		// Stored before writing so a CRC complaint can resend this frame; outStream is set in
		// run() once connected, and sending relies on that.
		lastPacket = packet;
		packet[0] = (byte) (type & 0xff);
		packet[1] = (byte) ((len+1) >>> 8 & 0xff);
		packet[2] = (byte) ((len+1) & 0xff);
		packet[3] = Util.crc8(packet, 0, 3);
		if (len > 0) {
			System.arraycopy(buffer, 0, lastPacket, 4, len);
			lastPacket[4+len] = Util.crc8(buffer, 0, len);
		}
		
	    try {
	        outStream.write(lastPacket);
	    } catch (IOException e) {
	    	Log.e(LOGTAG, "Error while sending packet: "+e.getMessage());
			// Closing the socket also makes the reader's blocked read fail and post DISCONNECTED.
			this.close();
	    }
	}

	/**
	 * Synchronized with sendPacket so a resend cannot interleave with another frame; a write error
	 * is logged but the socket stays open.
	 */
	public synchronized void resendLastPacket() {
	    try {
	        outStream.write(lastPacket);
	    } catch (IOException e) {
	    	Log.e(LOGTAG, "Error resending last packet: "+e.getMessage());
	    }
	}

		
	public void run() {
		// Largest payload, CRC included, that is read and decoded; larger ones are drained.
		byte[] payload = new byte[2048];
		byte header[] = new byte[4];
		int read_len;
		int payload_len=0, recved_header_len;
		int received_crc;
		BluetoothAdapter btAdapter;

		Log.i(LOGTAG, "Requesting Default Adapter");
	    btAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (btAdapter == null) {
			handler.obtainMessage(NO_BLUETOOTH).sendToTarget();
	    	return;
	    }
	    
		if (!btAdapter.isEnabled()) {
			handler.obtainMessage(BLUETOOTH_OFF).sendToTarget();
			return;
		}

	    // When no candidate is found the list is reset to null so the next run scans again.
	    if (foundAL == null) {
	    	scan_paired(btAdapter);
			if (foundAL.isEmpty()) {
				foundAL = null;
				handler.obtainMessage(NO_ANNALISA_PAIRED).sendToTarget();
				return;
			}
	    }
	    if (device == null) {
	    	Log.i(LOGTAG, "Trying A-L #"+foundIdx);	    	
	    	// With two candidates, successive runs try index 0, 1, 0, ...
	    	device = foundAL.get(foundIdx++);
	    	if (foundIdx >= foundAL.size())
	    		foundIdx = 0;
	    }
		handler.obtainMessage(CONNECTING, device).sendToTarget();
		
	    try {
			socket = device.createRfcommSocketToServiceRecord(uuid);
		    
		    Log.i(LOGTAG, "connecting..");
			try {
				socket.connect();
				connected = true;
		        Log.i(LOGTAG, "connected!");
			} catch (IOException connectException) {
				Log.e(LOGTAG, "socket.connect() failed: "+connectException.getMessage());
				close();
				handler.obtainMessage(CANNOT_CONNECT, connectException).sendToTarget();
				return;
			}
			// both streams are associated with a connected bluetooth socket
			try {
				inStream = socket.getInputStream();
				outStream = socket.getOutputStream();
				// discard anything already pending on the input
				while (inStream.available() > 0)
					inStream.read();
			} catch (IOException e1) {
				Log.e(LOGTAG, "Flushing input failed (1)");
				close();
				return;
			}
		} catch (IOException e) {
			Log.e(LOGTAG, "createRfcommSocketToServiceRecord failed: "+e.getMessage());
			return;
		}
		
		// Created only after the streams are ready, with the device address.
		annaLisa = new AnnaLisa(this, this.getMAC());
		try {
			while (inStream.available() > 0) {
				try {
					inStream.read();
				} catch (IOException e1) {
					Log.e(LOGTAG, "Flushing input failed (2)");
					close();
					return;
				}
			}
		} catch (IOException e1) {
			Log.e(LOGTAG, "Flushing input failed (1)");
			close();
			return;
		}
		// Starts the watchdog tick on btCommHandler. The reader clears timeoutcnt on each full
		// header, and three ticks without one are logged. The tick ends with the reader thread.
		btCommHandler.sendMessageDelayed(btCommHandler.obtainMessage(65535), 1000);
		
		// Starts the handshake; the reply is handled in handlePacket.
		sendPacket(BT_REQUEST_VERSION, 0, null);
		
		// loop waiting for data until fini() is called

		Log.i(LOGTAG, "entering loop..");
		recved_header_len=0;
		// Set here, so a fini() call before this point has no effect.
		running = true;
	    while (running) {
	        // read bytes from input buffer
	    	while (recved_header_len < 4) {
		    	try {
		    		read_len = inStream.read(header, recved_header_len, 4-recved_header_len);
		    		if (read_len == -1) {
		    			close();
		    			connected = false;
		    			handler.obtainMessage(NO_BLUETOOTH,annaLisa).sendToTarget();
		    			return;
		    		}
				} catch (IOException e1) {
					close();
					handler.obtainMessage(DISCONNECTED, e1).sendToTarget();
					connected = false;
					return;
				}
	    		recved_header_len += read_len;
	    	}
    		timeoutcnt = 0;
    		
			byte crc = Util.crc8(header, 0, 3);
			if (crc != header[3]) {
				Log.e(LOGTAG,"  calculated header CRC differs: "+crc+"original: "+header[3]);
				// On a bad header CRC the window shifts one byte and one more byte is read, so a
				// frame preceded by stray bytes is found again; for example X 01 00 01 crc resyncs
				// after one shift.
				header[0] = header[1];
				header[1] = header[2];
				header[2] = header[3];
				recved_header_len = 3;
				continue;
			}
			// Big-endian length, counting the payload CRC byte.
			payload_len = header[1]&0xff; 
			payload_len = (payload_len<<8) | (header[2]&0xff);
			
			int total_read = 0;
			if (payload_len <= 0) {
				// A zero length hands handlePacket an all-zero buffer; sendPacket itself never
				// sends a length below 1.
				Arrays.fill(payload, (byte) 0);
				handlePacket(header, payload, payload_len);
			}			
			else if (payload_len > 2048) {
				Log.e(LOGTAG, "Packet too large! ("+payload_len+" bytes)");
				// drop the payload so the next header is read in sync
				int remaining = payload_len;
				// Drained in chunks of up to 2048 bytes.
				while (remaining > 0) {
					try {
						read_len = inStream.read(payload, 0, Math.min(remaining, payload.length));
						if (read_len == -1) {
			    			close();
			    			connected = false;
			    			handler.obtainMessage(NO_BLUETOOTH,annaLisa).sendToTarget();
			    			return;
		    			}
					} catch (IOException e) {
						Log.e(LOGTAG, "Flushing input failed (1)");
				    	close();
						handler.obtainMessage(DISCONNECTED, e).sendToTarget();
						connected = false;
						return;
					}
					remaining -= read_len;
				}
			}
			else {
				while (total_read < payload_len) {
					try {
						read_len = inStream.read(payload, total_read, payload_len-total_read);
						if (read_len == -1) {
			    			close();
			    			connected = false;
			    			handler.obtainMessage(NO_BLUETOOTH,annaLisa).sendToTarget();
			    			return;
		    			}
					} catch (IOException e) {
						Log.e(LOGTAG, "Flushing input failed (1)");
				    	close();
						handler.obtainMessage(DISCONNECTED, e).sendToTarget();
						connected = false;
						return;
					}
					total_read += read_len;
				}
				// Both the returned byte and the received byte are sign-extended to int, so the
				// comparison matches byte for byte; with length 1 the CRC runs over zero bytes.
				int calc_crc = Util.crc8(payload, 0, payload_len-1);
				received_crc = payload[payload_len-1];			
				if (calc_crc ==  payload[payload_len-1]) {
					handlePacket(header, payload, payload_len);
				}				
				else {
					// A bad payload is only logged; nothing is sent back to the device.
					Log.e(LOGTAG,"  Payload CRC differs: 0x"+Integer.toHexString(received_crc&0xff)+" received"+
							", 0x"+Integer.toHexString(calc_crc&0xff)+" calculated");
				}
			}
	        recved_header_len=0;
	    }
	    // Reached only when fini() stopped the loop.
	    close();
	    connected = false;
	    
	}

	private void sendSubscription() {
		// send the lower byte of the subscription bitmask
		sendPacket(BT_SUBSCRIPTIONS, 1, new byte[]{(byte)(subscriptions&0xff)});
	}
	
	public void addSubscription(short mask) {
		// Sends only if none of the mask bits are set yet: adding 0x03 while 0x01 is set changes
		// nothing.
		if ((subscriptions&mask) == 0) {
			subscriptions = (short) (subscriptions | mask);
			sendSubscription();
		}
	}
	
	public void removeSubscription(short mask) {
		// Sends if any mask bit is set and clears all of them.
		if ((subscriptions&mask) > 0) {
			subscriptions = (short) (subscriptions & ~mask);
			sendSubscription();
		}
	}
	
	/**
	 * Sends the next 512-byte firmware page, prefixed by a 16-bit big-endian page number. The page
	 * is read until it is full or the file ends, and a short last page is zero-padded. The stream is
	 * closed at EOF, yet a page is still sent with the previous contents.
	 */
	private void update_page() {
	    byte[] buffer = new byte[512+2];
	    int len;
	    
	    try {
			len = update_is.read(buffer,2,512);
			int more;
			// Keeps reading until the page is full or the stream ends; len is -1 only when the
			// very first read hit EOF.
			while (len > 0 && len < 512 && (more = update_is.read(buffer, 2 + len, 512 - len)) != -1)
				len += more;
			if (len == -1) {
				// Since buffer is allocated per call, a page sent after EOF carries 512 zero
				// bytes.
				update_is.close();
			}
			else if (len < 512) {
				// pad the page data behind the 2-byte page number
				for (int i=len; i<512; i++)
					buffer[i+2] = 0;
			}
			
			if (page == 0) {
				handler.obtainMessage(FW_UPDATE, "Erasing Flash..").sendToTarget();
			}
			else {
				// For example, page 5 of 20 shows 25%.
				int percent = 100*page/pages;
				handler.obtainMessage(FW_UPDATE, "Programming.. "+page+"/"+pages+" ("+percent+"%)").sendToTarget();
			}
			// Big-endian page number ahead of the data, giving a 514-byte payload and length field
			// 515.
			buffer[0] = (byte) (page >> 8 & 0xff);
			buffer[1] = (byte) (page & 0xff);
		    sendPacket(update_type, buffer.length, buffer);
		    page++;
		    
		} catch (IOException e) {
			Log.e(LOGTAG, "Error sending update page: "+e.getMessage());
			this.close();
		}
	}
	
	public void fpga_update(InputStream is, int pages) {
		// Resets the page counter and sends page 0; later pages are sent from handlePacket on each
		// BT_FLASH_FPGA_DONE.
		page = 0;
		update_type = BT_FLASH_FPGA_PAGE;
		this.pages  = pages;
		update_is = is;
		update_page();
	}

	public void uc_update(InputStream is, int pages) {
		// Same as fpga_update, but replies arrive as BT_FLASH_UC_DONE.
		page = 0;
		update_type = BT_FLASH_UC_PAGE;
		this.pages  = pages;
		update_is = is;
		update_page();
	}
	
	public void factoryReset() {
		sendPacket(BT_FACTORY_RESET, 0, null);
	}
	
	
	public void calibrate() {
		// Unix time in seconds, low 32 bits sent big-endian.
		long secs = System.currentTimeMillis()/1000;
		byte[] time = new byte[4];
		Log.i(LOGTAG, "Calibrating..");
		time[0] = (byte) (0xff&(secs>>24));
		time[1] = (byte) (0xff&(secs>>16));
		time[2] = (byte) (0xff&(secs>>8));
		time[3] = (byte) (0xff&(secs));
		sendPacket(BT_CALIBRATION_TRIGGER, 4, time);
	}
	
	public void loadPreset(int p) {
		// Only the low byte of p is sent.
		sendPacket(BT_LOAD_CONFIG, 1, new byte[]{(byte) (p&0xff)});
	}
	
	/**
	 * Incremented once a second by the watchdog tick and reset by the reader on each full header.
	 */
	public int timeoutcnt;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing this object, so its
     * messages run on that thread.
     */
    public Handler btCommHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg){
	    	switch (msg.what) {
			// Requests without payload are sent as their own message code; BT_REQUEST_SFP takes
			// its page from arg1.
			case BT_REQUEST_STATUS:
			case BT_REQUEST_BITSCOPE:
			case BT_REQUEST_PROTOCOL:
				sendPacket(msg.what, 0, null);
				break;
			case BT_REQUEST_SFP:
				sendPacket(msg.what, 1, new byte[]{(byte) (msg.arg1&0xff)});
				break;
			case BT_PING:
				// The ping reschedules itself only while the reader thread is alive.
				if (BluetoothComm.this.isAlive()) {
					sendPacket(BT_PING, 0, null);
					sendMessageDelayed(obtainMessage(BT_PING), 1000);
				}
				break;
			// Watchdog tick started in run(); it logs once when three ticks pass without a header.
			case 65535:
				timeoutcnt++;
				if (timeoutcnt == 3) {
					Log.e(LOGTAG, "Timeout on main thread?");
				}
				if (BluetoothComm.this.isAlive())
					sendMessageDelayed(obtainMessage(65535), 1000);
				break;
			default:
				Log.e(LOGTAG, "btCommHandler.handleMessage(0x"+Integer.toHexString(msg.what)+", "+msg.arg1+", "+msg.arg2+")");
				break;
	    	}
	    }
    };
    
}
