/*
 * Holds the program's shared runtime state and configuration as public static fields, and loads
 * the configuration from text lines shaped like <tag>value<. Arrays must be sized before values
 * are stored in them: create_arrays and create_ui_arrays use nr_Users, nr_do and nr_ui, and count
 * tags such as <nr_extensions> or <nr_8ai_extensions> make put_global_variables call the matching
 * create_* method. Every other line goes through put_global_variables, which cuts out the value
 * with stripValue, picks a branch by substring tests on the tag, and reads numeric indices out of
 * the tag with nth or split. calculate_ai_values then turns the analog-input range strings into
 * positions on a 0 to 1000 scale. Exceptions in these steps are caught and printed, so a bad line
 * keeps the values already set and the next call parses normally.
 */
package main;

import com.galsatia.io.ATCommand;

import files.FileHandler;
import files.RMS_updater;

import java.util.Vector;

/**
 * Every member is static, so the whole program shares one copy of this state across whatever
 * threads read or write it. split is the only method here declared synchronized, and no field is
 * volatile, so concurrent access to these fields relies on coordination outside this class.
 */
public class GV{
	
	//global variables
	
	//software version
	public static String firmwareVersion = "4.13.1122.25";
	public static int buidYear = 2022;
	public static int buidMonth = 11;
	public static int buidDay = 7;
	public static String deviceName = "UNKNOWN";
	public static String deviceId = "";
	public static String firmwareBuild = "";
	/**
	 * create_arrays appends each digit character of firmwareVersion to this string and then parses
	 * it into firmwareV. Tracing the default: "4.13.1122.25" loses its three dots and becomes
	 * "413112225".
	 */
	public static String fw = "";
	public static String old_fw = "";
	/**
	 * Integer form of fw. A digit string beyond int range, ten or more digits above 2147483647,
	 * would make Integer.parseInt throw inside create_arrays; the catch there prints the error and
	 * this keeps its previous value, 0 at start.
	 */
	public static int firmwareV = 0;
	/**
	 * Rebuilt by create_arrays from the modem's reply to AT+CGSN: the field is cleared first and
	 * then gets every digit character of the reply, in order. A reply without digits leaves it
	 * empty.
	 */
	public static String imei = "";
	public static String migration_fw = "";
	
	public static boolean pro2e = false;
	public static String appDeviceName = "GSM-PRO2";
	public static String modemType = "";
	
	public static int partSize = 1000;
	public static int tcpOutDelay = 200;
	public static boolean sendAnswerBySMS = false;
	public static String sendAnswerBySMS_to = "";
	
	
	public static String fullTimeStamp = "NO TIME";
	public static String ISO_fullTimeStamp = "NO TIME";
	public static String dateStamp = "NO DATE";
	public static String timeStamp = "NO TIME";
	
	//for diagnostics
	public static final int maxDiagnosticsEntries = 300;
	public static final int maxDiagnosticsSize = 100;
	public static boolean logDiagnostics = false;
	public static String fullModuleData = "";
	
	//pro2e is slave with address 100
	public static final int pro2eAddress = 100;
	//register on pro2e to do confirmations
	public static final int pro2e_do_reg = 300;
	
	public static boolean pro2eReady = false;
	public static int pro2eLedToggle = 0;
	public static int pro2e_AtMega_restart = 0;
	
	//BOTH GSM-PRO-2 AND GSM-PRO-2E
	public static boolean moduleIsTesting = false;
	public static int testExtensionId = -1;
	//^
	
	//ONLY GSM-PRO-2
	public static boolean settingTime = false;
	public static boolean checkFirstRegStat = false;
	public static boolean firstStartInit = false;
	public static int tamperValue = 0;
	public static int TamperPin = 0;
	public static boolean GpsToApp = false;
	public static boolean debug = false;
	/**
	 * Stays "NULL" until a <module_location> line arrives. put_global_variables then splits that
	 * value on the comma, trims each half into LAT and LON, and keeps the untouched text in
	 * moduleLocation.
	 */
	public static String moduleLocation_LAT = "NULL";
	public static String moduleLocation_LON = "NULL";
	public static int gpsRetries = 3;
	public static String locationLink = "NULL";
	public static boolean isGPS = false;
	public static boolean gettingGpsFix = false;
	//^
	
	//variables for identifying connected carrier and signal strength
	public static String carrierName = "NO CARRIER NAME";
	public static int signalStrength = 0;
	public static int radioAccesTechnology = -1;
	
	//Main Thread part
	public static ATCommand GlobalAtc;
	//boolean for determine modem restart
	public static boolean ModuleResetting = false;
	//Main Thread intervals
	public static int timer0_start_delay = 1; //millisecond
	public static int timer0_interrupt = 1000; //millisecond
	public static int timer0_startup_interrupt = 500;
	
	public static boolean starting_up = true;
	public static boolean starting_up_rounding_up = false;
	public static boolean showT0 = false;
	public static boolean T0_running = true;
	public static boolean preparing_stop = false;
	public static boolean preparing_quit = false;
	public static boolean moduleIsRunning = false;
	public static boolean serialPortOpen = false;
	public static boolean AT_listener_running = false;
	
	//define max number of digital outputs & inputs
	public static 	int nr_ui = 10; //GSM-PRO-4DO or GSM-PRO-8IO or GSM-PRO-10DI or GSM-PRO-4AO
	/**
	 * nr_ui, nr_do and nr_Users size most arrays built by create_arrays and create_ui_arrays, and
	 * they bound the numbered-tag loops in put_global_variables. Any change has to happen before
	 * those create methods run. The preset arrays with four or ten fixed slots further down do not
	 * grow with them, so larger values would index past those presets.
	 */
	public static 	int nr_do = 4; //GSM-PRO-4DO
	//define max number of users in phonebook for digital outputs
	public static 	int nr_Users = 100; //
	public static   int nr_AdminUsers = 10;
	
	//States for 8 DIGITAL INPUTS or 8 ANALOG INPUT
	//current state of input
	public static 	double ar_uiVal[];//uiVal ui value = ar_uiVal[0] 			// ui 1
	/**
	 * create_arrays allocates this and the numeric input arrays around it with nr_ui slots. It
	 * writes "9" into each status slot and 0 or false into the others, and the arrays stay null
	 * until that call.
	 */
	public static String ar_uiStat[]; //uiStat[0] ui status on test page = ar_uiStat[0]
	public static double ar_aiVal[];//aiVal ai value = ar_aiVal[0] 			// ai 1
	public static int img_ar_aiStatus[]; //images_ar_aiStatus[0] = img_ar_aiStatus[0]
	//condition has changed and is received
	public static boolean ar_uiChangeAccepted[];//uiChangeAccepted[0] = ar_uiChangeAccepted[0]
	//val delay set
	public static boolean ar_uiDelay[];	//uiDelay[0] = ar_uiDelay[0]
	//timestamp of initial state
	public static long ar_uiDelayTimestamp[];	//uiDelayTimestamp[0] = ar_uiDelayTimestamp[0]
	public static long ar_uiDelayTime[];
	//leds for analog inputs domain = 0-6 images = 0-4
	public static int uiLedStatus[];	//uiLedStatus[0] = ar_uiLedStatus[0]
	public static int img_uiLedStatus[];	//img_uiLedStatus[0] = ar_img_uiLedStatus[0]
	public static int ar_img_Ailed[];	//ai LED image
	public static int ar_aiStartPos[];
	public static boolean ar_uiDelayCounting[];
	public static int ar_aiStatus[];    //ar_aiStatus[0] ai status popup test page = ar_aiStatus[0]
	public static int ar_diStatus[];    //ar_diStatus[0] ai status popup test page = ar_diStatus[0]
	public static int img_ar_diStatus[];    //ar_diStatus[0] ai status popup test page = ar_diStatus[0]
	public static boolean ar_startupChangeFound[]; //in order to prevent sending messages on startup
	
	//States for 4 DIGITAL OUTPUTS
	public static int ar_doStatus[];	//dostatus[0] = ar_doStatus[0]
	public static int img_ar_doStatus[];
	
	public static boolean save_ui_change = false;
	
	public static int modulePower = 1000;
	public static boolean power_down = false;		//detection of power down
	public static boolean power_down_handled = false; //handling done
	
	public static boolean power_down_sms = false;
	public static boolean power_down_mail = false;
	public static boolean power_down_http = false;
	public static boolean power_down_tcp = false;
	public static boolean power_down_prepstop = false; //make sure about preparing stop
	
	//main screen with floats
	public static boolean ShowUI = false;
	public static boolean ShowDebug = false;
	
	public static String[] ar_errors = new String[]{"0","0","0","0","2","0","0","0","0"};
	
	public static int set_time_counter = 2;
	
	public static boolean params_loaded = true;
	
	public static boolean ADC_ready = true;
	public static double max_hour_counter = 200000;
	
	//GSM REALTED
	public static boolean power_check_busy = false;
	public static boolean RMS_io_buffer_busy = false;
	public static int RMS_size = 0;
	public static String[] RMS_store_list;
	
	//Normally two buffers: confirm in send confirm buffer through SMS
	public static Vector UI_buffer = new Vector();
	/**
	 * Each Vector buffer has companions named after it: a _time counter, a _time_val reload value,
	 * a _max figure and a _clear flag. Vector methods are synchronized in the standard library, so
	 * single add or read calls do not interleave. Sequences of calls are not covered by that.
	 */
	public static Vector sms_buffer = new Vector();
	public static Vector http_buffer = new Vector();
	public static Vector tcp_buffer = new Vector();
	public static Vector log_buffer = new Vector();
	public static Vector mail_buffer = new Vector();
	
	//declare vectors for ring buffer and resulting instructions
	public static Vector ring_buffer = new Vector();
	public static Vector incoming_message_buffer = new Vector();
	public static Vector settings_message_buffer = new Vector();
	
	//buffer for storing IO or PRO IO counter log, array based on same vector
	public static Vector RMS_io_buffer = new Vector();
	//buffer for modbus data
	public static Vector modbus_buffer = new Vector();
	public static Vector ext_10di_buffer = new Vector();
	public static Vector ext_8ai_buffer = new Vector();
	public static Vector counter_buffer = new Vector();
	public static Vector ext_pro2e_buffer = new Vector();
	public static Vector mbslave_buffer = new Vector();
	public static Vector diagn_buffer = new Vector();
	
	/**
	 * Counters for the buffers above, all 0 at start. The operating-hours branches of
	 * put_global_variables load RMS_io_buffer_time from RMS_io_buffer_time_val right after they
	 * queue a record on RMS_io_buffer.
	 */
	public static int UI_buffer_time = 0;
	public static int sms_buffer_time = 0;
	public static int http_buffer_time = 0;
	public static int tcp_buffer_time = 0;
	public static int log_buffer_time = 0;
	public static int mail_buffer_time = 0;
	public static int ring_buffer_time = 0;
	public static int incoming_message_buffer_time = 0;
	public static int settings_message_buffer_time = 0;
	public static int RMS_io_buffer_time = 0;
	public static int modbus_buffer_time = 0;
	public static int ext_10di_buffer_time = 0;
	public static int ext_8ai_buffer_time = 0;
	public static int counter_buffer_time = 0;
	public static int ext_pro2e_buffer_time = 0;
	public static int mbslave_buffer_time = 0;
	public static int diagn_buffer_time = 0;
	
	/**
	 * Reload values paired by name with the _time counters. In the shown code, only
	 * RMS_io_buffer_time_val is copied into its counter.
	 */
	public static int UI_buffer_time_val = 6;
	public static int sms_buffer_time_val = 3;
	public static int http_buffer_time_val = 7;
	public static int tcp_buffer_time_val = 2;
	public static int log_buffer_time_val = 10;
	public static int mail_buffer_time_val = 8;
	public static int ring_buffer_time_val = 2;
	public static int incoming_message_buffer_time_val = 2;
	public static int settings_message_buffer_time_val = 5;
	public static int RMS_io_buffer_time_val = 1;
	public static int modbus_buffer_time_val = 2;
	public static int ext_10di_buffer_time_val = 1;
	public static int ext_8ai_buffer_time_val = 1;
	public static int counter_buffer_time_val = 2;
	public static int ext_pro2e_buffer_time_val = 1;
	public static int mbslave_buffer_time_val = 3;
	public static int diagn_buffer_time_val = 2;
	
	/**
	 * Size figures paired by name with the Vectors above. put_global_variables adds records to
	 * RMS_io_buffer without reading RMS_io_buffer_max.
	 */
	public static int UI_buffer_max = 20;
	public static int sms_buffer_max = 80;
	public static int http_buffer_max = 20;
	public static int tcp_buffer_max = 100;
	public static int log_buffer_max = 80;
	public static int mail_buffer_max = 20;
	public static int ring_buffer_max = 10;
	public static int incoming_message_buffer_max = 20;
	public static int settings_message_buffer_max = 20;
	public static int RMS_io_buffer_max = 20;
	public static int modbus_buffer_max = 20;
	public static int ext_10di_buffer_max = 20;
	public static int ext_8ai_buffer_max = 20;
	public static int counter_buffer_max = 20;
	public static int ext_pro2e_buffer_max = 20;
	public static int mbslave_buffer_max = 20;
	public static int diagn_buffer_max = 80;
	
	//determine if buffers are cleared by buffer clearing or by adding stuff
	public static boolean UI_buffer_clear = false;
	/**
	 * Paired by name with the buffers, all false at start. Nothing in this class sets them.
	 */
	public static boolean sms_buffer_clear = false;
	public static boolean http_buffer_clear = false;
	public static boolean tcp_buffer_clear = false;
	public static boolean log_buffer_clear = false;
	public static boolean mail_buffer_clear = false;
	public static boolean ring_buffer_clear = false;
	public static boolean incoming_message_buffer_clear = false;
	public static boolean settings_message_buffer_clear = false;
	public static boolean RMS_io_buffer_clear = false;
	public static boolean modbus_buffer_clear = false;
	public static boolean ext_10di_buffer_clear = false;
	public static boolean ext_8ai_buffer_clear = false;
	public static boolean counter_buffer_clear = false;
	public static boolean ext_pro2e_buffer_clear = false;
	public static boolean mbslave_buffer_clear = false;
	public static boolean diagn_buffer_clear = false;
	
	public static boolean checking_connection = false;
	public static boolean clearing_buffer = false;
	
	public static boolean putting_log_to_file = false;
	public static boolean mailing_log = false;
	
	public static boolean test90 = false;
	public static boolean test100 = false;
	
	public static boolean AiLogFullDetected = false;
	public static boolean EventLogFullDetected = false;
	public static boolean counterLogFullDetected = false;
	
	public static String Thread_put_http_text = "";
	public static String app_url = "https://www.devicevendor.example/pro2/app/pro2_module.php";
	public static boolean APP_params_send = false;
	public static int app_params_delay = 0;
	
	//way to determine if gsm status
	public static int gsm_not_connected = 0;
	public static boolean gsm_connection_ok = false;
	public static boolean gsm_connected = false;
	public static boolean roaming = false;
	public static boolean roamingEnabled = false;
	public static boolean connectionAllowed = false;
	
	//flag for stopping adc monitor thread, used to make sure listener captures values until stop
	public static boolean MUX_ADC_keep_running = true;
	public static boolean MUX_ADC_running = false;
	
	//WHEN A NIO 8 IO WITH CONFIRMATION IS USED
	public static boolean ar_ConfirmingFirst[] = new boolean[]{false, false, false, false, false,
		false, false, false, false, false};
	/**
	 * Ten fixed slots each, matching the default nr_ui of 10. Unlike the input arrays rebuilt in
	 * create_ui_arrays, these keep their size if nr_ui changes.
	 */
	public static boolean ar_Confirming[] = new boolean[]{false, false, false, false, false,
		false, false, false, false, false};
	
	/**
	 * Per-input confirmation bookkeeping with the same ten fixed slots, starting at zero and empty
	 * strings.
	 */
	public static int ar_uiConfirmSendUserNr[] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static long ar_uiConfirmSendTimestamp[] = new long[]{0,0,0,0,0,0,0,0,0,0};
	public static boolean confirmingSequence = false;
	
	public static String ar_confirmMessageText[] = new String[]{"", "", "", "", "", "", "", "", "", ""};
	public static int ar_img_uiConfirmReps[] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static String ar_confirmSender[] = new String[]{"", "", "", "", "", "", "", "", "", ""};
	///////////////////////////
	
	public static boolean connectedToPC = false;
	public static boolean putFile = false;
	public static boolean getFile = false;
	public static int partNr = 0;
	
	public static int pushNrParts = 0;
	public static String pushFilePath = "";
	public static String pushFileName = "";
	public static boolean pushComplete = false;
	public static long pushFileLength = 0;
	public static long pushReceivedFileLength = 0;
	public static int pushPartLength = 1000;
	
	public static boolean PIN_inserted = false;
	public static boolean SIM_CARD_FOUND = false;
	public static boolean ccf_found = false;
	public static boolean replacing_ccf = false;

	public static boolean connecting_gprs = false;
	public static boolean gprs_connected = false;
	
	public static String smtpTestServer = "";
	public static String smtpTestUser = "";
	public static String smtpTestPass = "";
	public static String smtpTestPort = "";
	public static boolean smtpTesting = false;
	public static String smtpTestFrom = "";
	public static String smtpTestssl = "False";
	
	public static boolean smtpStatus = false;
	
	public static String smtpDefaultSubject = "<NO REPLY> email from ";
	/**
	 * Set to true by the <smtp_subject> branch whenever that tag is read, even when the value is
	 * empty, at the same time smtpSubject is stored.
	 */
	public static boolean noDefaultSubject = false;
	
	public static boolean sendingMail = false;
	
	public static boolean test_sms = false;
	//TIMED ONE SHOT GV'S
	public static boolean[] ar_doOneShot = new boolean[]{false, false, false, false};
	/**
	 * Four fixed slots, one per internal digital output, matching the default nr_do of 4. The
	 * existing note gives milliseconds for the time arrays.
	 */
	public static int[] ar_doOneShotTime = new int[]{0, 0, 0, 0}; //in msec
	public static int[] IMG_ar_doOneShotTime = new int[]{0, 0, 0, 0}; //in msec
	public static long[] ar_doDelayTimestamp = new long[]{0, 0, 0, 0};
	public static boolean[] IMG_ar_doOneShot = new boolean[]{false, false, false, false};
	public static String[] ar_doOneShotSender = new String[]{"", "", "", ""};
	
	public static boolean AiLogActive = false;
	public static long AiLogTimestamp = 0;
	
	public static int max_log_size = 100000; //100kB
	public static int log_hyst = 1000;
	public static boolean periodicMessageSend = false;
	
	public static int periodicalSend_minute = 0;
	
	
	//DAILY SEND FOR SMS CREDIT/ADM & AUTOMATIC CALL TIME SENDS PORTAL
	public static boolean portal_fotap_confirm = false;
	public static boolean portal_power_cycle_message = false;
	
	
	//to determine if the overall LP day run has taken place
	public static boolean dayPassed = false;
	public static boolean hourPassed = false;
	public static int preHour = 0;
	public static int preMinute = 0;
	
	
	//FTP SERVER
	public static 	String ftpServer = "ftp.devicevendor.example";
	public static	String ftpPath_ota_config = "";
	public static	String ftpUser_ota_config = "ota_config@devicevendor.example";
	public static	String ftpPass_ota_config = "FTP_PASSWORD_PLACEHOLDER";
	public static	boolean ftpBusy = false;
	public static 	int fileSize = 0;
	
	//USED FOR OTAP PART
	public static String otap2_URL = "https://www.devicevendor.example/pro2/firmware/fotap/";
	public static String otap_URL_v1 = "https://www.devicevendor.example/pro2/firmware/botap/";
	public static String otap_URL_test = "https://www.devicevendor.example/pro2/firmware/totap/";
	public static String http_URL = "https://www.devicevendor.example/pro2/http_gsm.php";
	public static String CheckOtapResponse = "";
	
	//TEST APP, send all SQL to one platform
	public static String test_URL = "https://www.devicevendor.example/pro2/app/testmdb.php";
	
	//IS THE MOBILE APP CURRENTLY SENDING INFO?
	public static boolean sendingAPP = false;
	
	//MESSAGE ALLOW
	public static boolean allowMessaging = true;
	public static boolean turnOffMessaging = false;
	public static boolean startup_messages_checked = false;
	
	//SHOW DATA LOSS ON START GATHERING
	public static boolean messageDataLoss = false;
	
	public static boolean restart_after_message = false;
	public static boolean set_time_after_message = false;
	public static String sms_time = "";
	
	//APN TESTING FOR NEW APN
	public static boolean apnTesting = false;
	public static String apnTestName = "";
	public static String apnTestUser = "";
	public static String apnTestPass = "";
	
	
	public static String ping_url = "https://www.devicevendor.example/pro2/http_gsm.php?text=hello";
	public static int sjnet_delay = 8000;
	
	
	public static String data_disabled_message = "MOBILE DATA DISABLED\r";
	
	public static boolean RMS_Block = false;
	public static int rms_set_delay = 20;
	
	
	public static boolean rms_recovered = false;
	
	public static int UI1_val = 0;
	public static int UI2_val = 0;
	
	public static int ar_binStr[] = new int[]{0,2,4,8,16,32,64,128,256};
	
	
	//Booleans for setting time by SMS (HTTP instead of SMS?) or by network
	public static boolean setTimeBySMS = false;
	public static boolean setTimeByCell = false;
	
	
	
	
	//DEBUG
	public static boolean PortalOpen = false;
	public static int portal_wd_count = 0;
	public static int portal_wd_max = 10;
	public static boolean portal_reset_module = false;
	public static boolean portal_stop_until_reset = false;
	public static boolean portal_closing = false;
	public static boolean portal_handshake = false;
	public static boolean portal_debug = false;
	public static double webPortal_nrParts = 0.0;
	public static int webPortal_partNr = 0;
	public static int webPortal_partSize = 1000;
	public static String webPortal_fulldata = "";
	
	////COMMANDS
	public static String helpFile = 
	"RALL => read all IOs \r\n"+
	"WDOns => write digital output n to status s \r\n"+
	"WDOnTxxxx => write digital output n to status 1 for xxxx seconds \r\n"+
	"WRESET => device reset \r\n"+
	"CCFm => mail configuration file to email address m \r\n"+
	"EVLOGm => mail event log to email address m \r\n"+
	"EVCLR => clear event log \r\n"+
	"AILOGm => mail ai log to email address m \r\n"+
	"AICLR => clear analog inputs log \r\n"+
	"FOTAP => firmware over the air provisioning \r\n"+
	"ROTAC => request over the air configuration \r\n"+ 
	"COTAC => check over the air configuration \r\n"+
	"CDC => check data connection \r\n"+
	"FWV => request firmware version \r\n"+
	"MESON => turn on messaging \r\n"+
	"MESOFF => turn off messaging \r\n"+
	"TIME => set time by sms \r\n"+
	"TIMEDIn => get DIn counter \r\n"+
	"TIMEDOn => get DOn counter \r\n"+
	"CLRTIMEDIn => clear DIn counter \r\n"+
	"CLRTIMEDOn => clear DOn counter \r\n"+
	"IMEI => get imei \r\n"+
	"STATUS => get diagnostics \r\n"+
	"WDOnxEa => write digital output number n to status x on extension address a \r\n"+
	"Location => Send a link to Google Maps with the position of the module \r\n"+
	"HELP => Show all SMS commands \r\n"+
	"";
	
	
	
	public static boolean timeOK = false;//SMS & RTC must be ok
	
	//SMS COMMANDS
	public static String smsReadAll = "RALL";
	public static String smsReadMultDo = "RMDO";
	public static String smsReadSingleDo = "RDO";
	public static String smsWriteMultDo = "WMDO";
	public static String smsWriteSingleDo = "WDO";
	public static String smsReadSingleUi = "RUI";
	public static String smsReadMultUi = "RMUI";
	public static String smsResetModule = "WRESET";
	
	public static String startupUiChange = "True";

	public static String send_hour_counter_periodical = "True";
	
	//SNTP TIME
	public static String httpTime = "True";
	public static String httpTimeZone = "+1";

	//WEBPORTAL
	public static boolean remotePortalChecked = false;
	public static boolean remotePortal = false;
	public static String remotePortalURL = "node.devicevendor.example";
	/**
	 * put_global_variables replaces this address when a <portal_token> line is read. A token that
	 * starts with "TEST-" selects one address and any other token selects a second.
	 */
	public static String remotePortalRequestPort = "https://devicevendor.example/csv/csv-test/port.php";
	public static String remotePortalRequestIP = "https://devicevendor.example/csv/ip.php";
	public static String remotePortalIp = "203.0.113.11";
	public static String remotePortalPort = "6010";
	public static int remotePortalWDTimeout = 4;
	public static int remotePortalWDTimeout_count = 4;
	public static boolean portal_try_connect = false;

	
	//OTAC profiles:
	//ai max/min
	public static double[] ar_aiMinVal = new double[]{0, 0, 0, 0, 0,
													  0, 0, 0, 0, 0};
	/**
	 * These arrays receive the results of calculate_ai_values, scaled to 0 to 1000 of each input's
	 * min-to-max span. They have ten fixed slots, so with nr_ui above 10 that method throws at
	 * slot 10, prints the error and stops.
	 */
	public static double[] ar_aiMaxVal = new double[]{0, 0, 0, 0, 0,
													  0, 0, 0, 0, 0};
	public static double[] ar_aiLowerBorderVal = new double[]{0, 0, 0, 0, 0,
															  0, 0, 0, 0, 0};
	public static double[] ar_aiUpperBorderVal = new double[]{0, 0, 0, 0, 0,
															  0, 0, 0, 0, 0};
	public static double[] ar_aiMinChangeVal = new double[]{0, 0, 0, 0, 0,
															0, 0, 0, 0, 0};
	
	
	
	//MODULE & SIMCARD & APN
	public static String moduleName = "GSM-PRO2";
	public static String simPin = "";
	
	//ADMINUSERS
	public static int nrAdminUsers = 0;
	/**
	 * create_arrays allocates this with nr_Users slots, and <admin_users_N> lines write slot N.
	 * Such lines must therefore come after that call, or they hit a null array and are reported by
	 * the parser's catch.
	 */
	public static String[] adminUser;//[nr_Users];
	public static String[] adminUserName;//[nr_Users];
	/**
	 * Options like this hold the text "True" or "False" rather than a boolean.
	 * put_global_variables copies the configured text into them unchanged, so any spelling in the
	 * configuration is kept as given.
	 */
	public static String mobileData = "True";
	
	public static String roamingAllowed = "False";
	
	//WEBPORTAL
	public static String useAPP = "False";
	
	public static String useLocation = "False";

	public static String webPortal_id = "";
	
	public static String apnName = "";
	public static String apnUser = "";
	public static String apnPass = "";
	
	public static String moduleOwnNr = "";
	
	//SMTP MAIL
	public static String smtpServer = "";
	public static String smtpUser = "";
	public static String smtpPass = "";
	public static String smtpPort = "";
	/**
	 * Filled from the <smtp_tls> tag; no tag name contains SSL.
	 */
	public static String smtpSSL = "False";
	public static String smtpFrom = "";
	public static String smtpSubject = "";
	
	//WEBPORTAL
	public static String webPortal_companyName = "";
	public static String webPortal_dashboardName = "";
	public static String webPortal_dashboardToken = "";
	public static String moduleLocation = "NULL,NULL";
	//PERIODICALSEND
	public static String periodicalMessageText = "status: OK";
	/**
	 * Set to true together with periodical, and with daily = "True", by the <periodical_message>
	 * branch. No branch in put_global_variables sets it back to false.
	 */
	public static boolean periodicalMessage = false;
	//STATUS
	public static String statusMessage = "False";
	/**
	 * Schedule flags kept as "True"/"False" text. <periodical_interval> sets exactly one of daily,
	 * weekly and monthly to "True". <periodical_message> and the two add-log-to-periodical
	 * branches set daily to "True" without touching the other two, so the final combination
	 * depends on the order of the lines.
	 */
	public static String daily = "False";
	public static String weekly = "False";
	public static String monthly = "False";
	public static String dailyTime = "False";
	/**
	 * Default day values stored as text, one digit for the week and two digits for the month, and
	 * replaced as-is from their tags.
	 */
	public static String weeklyDay = "1";
	public static String monthlyDay = "01";
	//STARTUP
	public static String startupMessageText = "power cycle";
	/**
	 * Becomes "True" when a <startup_message> line supplies the text. The shutdown pair below
	 * works the same way with <power_down_message>.
	 */
	public static String startupMessage = "False";
	//SHUTDOWN
	public static String shutdownMessageText = "power down";
	public static String shutdownMessage = "False";
	//DATALOSS
	public static String dataLossMessage = "False";
	
	//GENERALUSERS
	public static int nrgeneralMessageUsers = 0;
	/**
	 * Allocated with nr_Users slots by create_arrays. Slots stay null until a
	 * <general_message_users_N> line fills slot N.
	 */
	public static String[] generalMessageUserName;//[nr_Users];
	public static String[] generalMessageUser;//[nr_Users];
	
	public static String logEvents = "False";
	/**
	 * Holds the text "null" until a <log_users_N> line supplies the part after " - ", whatever
	 * slot number that line carries. send_full_log_Auto becomes true when that text contains both
	 * "@" and ".".
	 */
	public static String send_full_log_Auto_to = "null";
	public static boolean send_full_log_Auto = false;
	
	//LOGUSERS
	public static int nrLogUsers = 0;
	
	//ADD TO PERIODICAL
	public static boolean periodicalAddIOStat = false;
	public static boolean periodicalAddEVLog = false;
	public static boolean periodicalAddAILog = false;
	/**
	 * Set to true by <periodical_message> and by the event-log and AI-log add-to-periodical
	 * options. Nothing in this class clears it.
	 */
	public static boolean periodical = false;
	
	//NAMES OF DIGITAL OUTPUTS
	public static String ar_doName[] = new String[]{"DO1","DO2","DO3","DO4"};
	
	//WHAT MESSAGE IS SEND WHEN INSTRUCTION IS GIVEN DO ON,OFF,ONESHOT
	public static String ar_doMessage[] = new String[]{"False","False","False","False"};
	/**
	 * When a confirmation text is read for an output, ar_doMessage for the same slot becomes
	 * "True" at once. Fall texts set no such flag.
	 */
	public static String ar_doMessageText[] = new String[]{"", "", "", ""};
	public static String ar_doFallMessageText[] = new String[]{"", "", "", ""};
	
	//ONLY SEND IF THERE ARE CHANGES
	public static String ar_doOnlyMessage[] = new String[]{"False", "False", "False", "False"};
	
	//THE CORRESPONDING INSTRUCTIONS
	public static String ar_doOnInstr[] = new String[]{"", "", "", ""};
	public static String ar_doOffInstr[] = new String[]{"", "", "", ""};
	public static String ar_doShotInstr[] = new String[]{"", "", "", ""};
	public static String ar_doInstrShotTime[] = new String[]{"0", "0", "0", "0"};
	public static String ar_doNumberID[] = new String[]{"True", "True", "True", "True"};
	
	//USERNAME DIGITAL OUTPUT NOTICE
	public static String ar_doUser[][];
	/**
	 * Tables of [nr_do][nr_Users] made by create_arrays and pre-filled with the string "null".
	 * They are written slot by slot from "name - number" lines.
	 */
	public static String ar_doUserName[][];
	public static int ar_nrDoUsers[] = new int[]{0, 0, 0, 0};
	public static String ar_do_startup_preserve[] = new String[]{"True", "True", "True", "True"};
	public static String ar_doLinkDi[] = new String[]{"0","0","0","0"};
	public static String ar_conn_loss_toggle[] = new String[]{"False","False","False","False"};
	public static String ar_hour_counter_do[] = new String[]{"False","False","False","False"};
	/**
	 * Declared long but filled through Integer.parseInt. Offsets outside int range, or text with a
	 * decimal point, fail to parse and are reported by the catch.
	 */
	public static long ar_hour_counter_offset_do[] = new long[]{0,0,0,0};
	public static String ar_doRingToggle[] = new String[]{"False","False","False","False"};
	public static String ar_doRingShot[] = new String[]{"0","0","0","0"};
	
	
	public static boolean wmdo_answer = false;
	/**
	 * put_global_variables sets a slot false only for the text "False" in any letter case. Every
	 * other value, including an empty one, gives true.
	 */
	public static boolean oneshot__rise_answer[] = new boolean[]{true,true,true,true};
	public static boolean oneshot__fall_answer[] = new boolean[]{true,true,true,true};
	
	//TYPE OF DIGITAL INPUT
	public static String ar_uiType[] = new String[]{	"DI","DI"};
	//IF CONFIRMATION IS NEEDED
	public static String ar_uiConfirm[] = new String[]{	"False","False"};
	//AFTER WHAT HOW MUCH TIME IS ASKED FOR CONFIRMATION
	public static String ar_uiConfirmDelay[] = new String[]{"", ""};
	//HOW MANY REPEATS ARE ALLOWED
	public static String ar_uiConfirmRepeats[] = new String[]{"", ""};
	//WHAT TEXT IS SEND BY SMS THAT ASKS FOR CONFIRMATION
	public static String ar_uiConfirmText[] = new String[]{"", ""};
	//HOW MANY USERS SHOULD BE SEND CONFIRMATION REQUEST
	public static int ar_nrUiUsers[] = new int[]{0, 0};
	//USERNAME DIGITAL INPUT NOTICE
	public static	String ar_uiUser[][];
	/**
	 * create_ui_arrays builds this table as [nr_ui][nr_Users] and fills it with "null" text.
	 * Entries come from <ui_users_N_M> lines.
	 */
	public static	String ar_uiUserName[][];
	
	//NAMES OF DIGITAL INPUTS INPUTS
	public static String ar_diName[] = new String[]{"DI1","DI2"};
	
	//WHAT MESSAGE IS SEND WHEN INSTRUCTION IS GIVEN DI FALLING
	public static String ar_diMessageFalling[] = new String[]{"False","False"};
	public static String ar_diMessageTextFalling[] = new String[]{"", ""};
	public static String ar_diOnlyMessageFalling[] = new String[]{"False", "False"};
	public static String ar_diMessageDelayFalling[] = new String[]{"0","0"};
	
	
	//WHAT MESSAGE IS SEND WHEN INSTRUCTION IS GIVEN DI RISING
	public static String ar_diMessageRising[] = new String[]{"False", "False"};
	public static String ar_diMessageTextRising[] = new String[]{"", ""};
	public static String ar_diOnlyMessageRising[] = new String[]{"False", "False"};
	public static String ar_diMessageDelayRising[] = new String[]{"0", "0"};
	
	public static String ar_hour_counter_di[] = new String[]{"False","False"};
	public static long ar_hour_counter_offset_di[] = new long[]{0,0};
		
	//AI DESCRIPTIONS
	public static String ar_aiName[] = new String[]{"AI1","AI2"}; 			// naam van ain of button = ar_aiName[0]
	public static String ar_aiType[] = new String[]{"u", "u"};				// analoog input type = ar_aiType[0]
	public static String ar_aiUnit[] = new String[]{"", ""}; 			// ai unit = ar_aiUnit[0]
	public static String ar_aiLog[] = new String[]{"false", "false"}; 			// ai log = ar_aiLog[0]
	public static String ar_aiMin[] = new String[]{"0.0", "0.0"}; 			// ai minimum = ar_aiMin[0]
	public static String ar_aiMax[] = new String[]{"10.0", "10.0"}; 			// ai maximum = ar_aiMax[0]
	public static String ar_aiLower[] = new String[]{"2.0", "2.0"}; 			// ai lower limit = ar_aiLower[0]
	public static String ar_aiUpper[] = new String[]{"8.0", "8.0"}; 			// ai upper limit = ar_aiUpper[0]
	public static String ar_aiMinChange[] = new String[]{"0.5", "0.5"}; 		// ai minimal change = ar_aiMinChange[0]
	public static String ar_aiMessageDelay[] = new String[]{"0", "0"}; 		// ai message delay = ar_aiMessageDelay[0]
	
	public static String ar_aiUpperMessage[] = new String[]{"False", "False"}; 		// message sent
	public static String ar_aiUpperMessageText[] = new String[]{"", ""}; 	// messagetext
	public static String ar_aiLowerMessage[] = new String[]{"False", "False"}; 	// message sent
	public static String ar_aiLowerMessageText[] = new String[]{"", ""}; 	// message sent
	public static String ar_aiNormalMessage[] = new String[]{"False", "False"}; 	// message sent
	public static String ar_aiNormalMessageText[] = new String[]{"", ""};	// message sent
	public static String ar_aiOnlyMessage[] = new String[]{"False", "False"};	// ai only message = ar_aiOnlyMessage[0]
	
	//MINIMAL CHANGE (AI)
	public static int min_ext_ai_change = 3;
	public static int min_pro2e_ai_change = 5;
		
	//AI LOG INTERVAL
	public static String logAIint = "off";
	
	//EXTENSIONS
	public static int nr_extensions = 0;
	public static int nr_extensions_10di = 0;
	public static int nr_extensions_4do = 0;
	public static int nr_extensions_8ai = 0;
	public static int nr_extensions_4ao = 0;
	/**
	 * Sized by create_extension_arrays from the <nr_extensions> value and filled by
	 * <extension_nr_N> lines, one slot per line.
	 */
	public static int[] extensionAddress;
	public static String[] extensionType; //NAME LIKE GSM-PRO-4DO-NIO / 4DO-NELA
	public static int[] nrExtensionUsers;
	public static String[][] extensionUser;
	public static String[][] extensionUserName;
	public static String[] extensionModuleName;
	public static int[] extensionNrIo;
	public static String[] extensionStatus;
	/**
	 * Built by create_extension_phonebook_arrays as [extension][20 io slots], plus [nr_Users]
	 * entries for the user tables. <extension_io_users_ lines write them.
	 */
	public static int[][] nrExtensionUsers_io;
	public static String[][][] extensionUser_io;
	public static String[][][] extensionUserName_io;
	public static boolean usersPerIo = false;
	
	
	//EXTENSION1
	//4DO EXTENSIONS
	public static int[] ext_4do_address;//extension address
	/**
	 * Next free slot in ext_4do_address. Each <extension_nr_ line whose type text contains the 4do
	 * family name stores its address there and increments this, so it ends as the number of such
	 * extensions seen.
	 */
	public static int do4Nr = 0;//extension id
	public static String[][] ext_4do_io_name;//name
	public static String[][] ext_4do_confirm_message;//confirmation message
	public static String[][] ext_4do_confirm_fall_message;
	public static String[][] ext_4do_on_instruction;//on instruction
	public static String[][] ext_4do_off_instruction;//off instruction
	public static String[][] ext_4do_one_shot_instruction;//one shot instruction
	public static int[][] ext_4do_one_shot_instruction_time;//one shot instruction time
	public static int[][] ext_4do_one_shot_time;//IMAGE one shot instruction time
	public static boolean[][] ext_4do_one_shot_set;//one shot set, handled by adding timestamp to timer0
	
	
	//EXTENSION2
	//10DI EXTENSIONS
	public static int[] ext_10di_address;//extension address
	/**
	 * Same role for ext_10di_address and 10di extension types.
	 */
	public static int di10Nr = 0;//extension id
	public static String[][] ext_10di_io_name;//name
	public static String[][] ext_10di_falling_flank_message;//falling flank message
	public static String[][] ext_10di_rising_flank_message;//rising flank message
	public static String[][] ext_10di_falling_only_message;//falling flank only message
	public static String[][] ext_10di_rising_only_message;//rising flank only message
	public static int[][] ext_10di_falling_delay;//delay per io if value is > 0 a delay is set
	public static int[][] ext_10di_rising_delay;//delay per io if value is > 0 a delay is set
	/**
	 * 10di delay state shares the [input][extension] layout of the 10di settings.
	 * create_di10_extension_arrays clears the busy flags and delay values.
	 */
	public static boolean[][] ext_10di_delay_busy;//is delay active
	public static long[][] ext_10di_delay_timestamp;//timestamp of delay activation
	public static double[][] ext_10di_delay_value;//delay value set to activate delay mechanism
	public static String[][] img_ext_10di_io_flank;
	
	
	//EXTENSION3
	//8AI EXTENSIONS
	public static int[] ext_8ai_address;//extension address
	/**
	 * Same role for ext_8ai_address and 8ai extension types.
	 */
	public static int ai8Nr = 0;//extension id
	public static String[][] ext_8ai_io_name;//name
	public static String[][] ext_8ai_io_type; //analog type
	public static String[][] ext_8ai_io_unit;//unit LIKE mA,V,%,*C,/,Volt,...
	public static boolean[][] ext_8ai_io_log; //log set
	
	public static double[][] ext_8ai_io_min;//min
	public static double[][] ext_8ai_io_max;//max
	public static double[][] ext_8ai_io_lowerlimit;//lower limit
	public static double[][] ext_8ai_io_upperlimit;//upper limit
	
	public static double[][] ext_8ai_io_minchange;//minimale wijziging
	public static int[][] ext_8ai_io_delay;//delay
	public static String[][] ext_8ai_io_uppermessage;//uppermessage check and message = ar_ext_8ai_io_uppermessage[0][1]
	public static String[][] ext_8ai_io_lowermessage;//ar_ext_8ai_io_lowermessage[0][1]
	public static String[][] ext_8ai_io_normalmessage;//ar_ext_8ai_io_normalmessage[0][1]
	public static String[][] ext_8ai_io_onlymessage;//ar_ext_8ai_io_onlymessage[0][1]
	
	/**
	 * Laid out [extension][io], the reverse of most 8ai arrays, which are [io][extension].
	 * create_ai8_extension_arrays seeds the img_ copy with -2.
	 */
	public static int[][] ext_8ai_io_status;//thresshold status per io
	public static int[][] img_ext_8ai_io_status;//thresshold status per io IMG
	public static int[][] ext_8ai_thresshold_status;//if thresshold detected this flag is set  to 2
	public static boolean Ai8LogActive = false;
	
	public static boolean[][] ext_8ai_delay_busy;//is delay active
	public static long[][] ext_8ai_delay_timestamp;//timestamp of delay activation
	public static double[][] ext_8ai_delay_value;//delay value set to activate delay mechanism
	public static int[][] img_ext_8ai_delay_status;//delay internal status IMAGE (co-sim)
	
	public static double ext_8ai_offset[][];
	
	//EXTENSION5
	//4AO EXTENSIONS
	public static int[] ext_4ao_address;//extension address
	/**
	 * Same role for ext_4ao_address and 4ao extension types.
	 */
	public static   int ao4Nr = 0;//extension id
	public static   String[][] ext_4ao_io_name;//name
	/**
	 * Indexed [instruction][output][extension], with nr4AOinstructions rows. The
	 * <ext_4ao_sms_instruction_ branches fill them from three numbers in the tag.
	 */
	public static   String[][][] ext_4ao_instruction;
	public static   String[][][] ext_4ao_instr_value;
	public static   int nr4AOinstructions = 5;
	public static   int[][] ext_4ao_io_status;
	
	
	//EXTENSION4
	//MODBUS MASTER GENERAL
	public static int[] img_ar_modbusValue;
	public static int[] ar_modbusValue;
	public static boolean modbus_keep_running = true;
	/**
	 * Sized per extension by create_extension_arrays, together with the not-responding counter,
	 * the stopped flag and the poll delays.
	 */
	public static boolean[] ar_modbusResponding;
	public static int[] ar_modbusNotRespondingCounter;
	public static boolean[] ar_modbusStoppedResponding;
	/**
	 * One poll delay per extension. create_extension_arrays sets them to 0, and each
	 * <extension_nr_N> line then sets slot N to 1195.
	 */
	public static long[] modbusOutputPollDelay;
	public static long modbusOutputPollDelayVal = 5;
	public static String modbusErrorMessage = "";
	public static boolean modbusRunning = false;
	public static boolean modbusRestart = false;
	
	//GLOBAL EXTENSIONS PROSCON 2 EXTENSION = MODE WITHIN NORMAL EXTENSION
	public static int[] ext_pro2e_ui_status;
	//status of UI for IMAGE
	public static int[] img_ext_pro2e_ui_status;
	//if UI condition is found, for starting delay counting
	public static boolean[] ext_pro2e_delay_busy;
	//timestamp of first time val found
	public static int[] img_ext_pro2e_delay_status;
	public static int[] ext_pro2e_thresshold_status;
	public static long[] ext_pro2e_delay_timestamp;
	public static int[] ext_pro2e_io_delay;
	public static double[] ext_pro2e_delay_value;
	
	
	
	
	//To Check if PRO2E has responded the last time
	public static long pro2e_timeOutStart = 0;
	public static int pro2e_modbusNotRespondingCounter = 0;
	public static int pro2e_modbusStatus = 0;
	public static long pro2e_retryUnlock = 0;
	public static boolean pro2e_modbusStoppedResponding;
	public static boolean pro2e_modbusResponding;
	//active UI's and DO's of slave
	//BITWISE
	public static int ext_pro2e_do_status;
	public static int img_ext_pro2e_do_status;

	//the write value for slave
	public static int pro2eWriteVal;

	//COUNTER STUFF
	//COUNTER PARAMETERS
	public static boolean counter_activate = false;
	public static String counter_name = "";
	public static String counter_unit = "";
	/**
	 * Read with Integer.parseInt, so text with a fraction in <counter_devider> throws and keeps
	 * the previous value.
	 */
	public static int counter_devider = 1;
	public static double counter_ppu = 1;
	public static String counter_message = "";
	public static boolean counter_onlymessage = false;
	public static int nrCounterUsers = 0;
	public static String[] ar_counterUser;//[nr_Users];
	public static String[] ar_counterUserName;//[nr_Users];
	/**
	 * A <counter_threshold> value of 0 or below is raised to 1; for example, -5 becomes 1.
	 */
	public static int counter_threshold = 0;
	public static boolean counter_clear_after_send = false;
	public static boolean counter_log = false;
	//COUNTER VALUES IN SOFTWARE
	public static int counter_val = 0;
	public static int counter_val_day = 0;
	public static int counter_val_actual_total = 0;
	public static double counter_val_threshold_count = 0;
	public static String counter_date = "";
	public static boolean counter_add_genmess = true;
	public static boolean counter_clear_after_log = false;
	public static int counter_test_minutes_day_passed = 0;
	public static boolean counter_saving = false;
	
	//MODBUS
	public static String modbus_type = "master";
	public static int modbus_address = 101;
	public static boolean RS485_serial = false;
	public static String modbus_baudrate = "19200";
	public static String modbus_stopbits = "1";
	public static String modbus_parity = "none";
	
	public static String[] mbslave_message;
	/**
	 * Sized by create_mbslave_arrays with nr_modbus_registers slots. <mbslave_...> tags number
	 * registers from 1, and the value for register N is stored at index N-1.
	 */
	public static int[] ar_nrMbslaveUsers;
	public static String[][] ar_mbslave_message_user;
	public static String[][] ar_mbslave_message_user_name;
	public static String[] ar_mbslave_on_instruction;
	public static String[] ar_mbslave_off_instruction;
	public static String[] ar_mbslave_ai_instruction;
	public static String[] ar_mbslave_ai_instruction_val;
	
	/**
	 * Sets the slot count for every mbslave array, so tag numbers 1 to 10 fit at the default. It
	 * must be set before create_arrays runs, because create_arrays calls create_mbslave_arrays.
	 */
	public static int nr_modbus_registers = 10;
	
	public static int register_mb_restart = 10;
	public static int register_val_mb_restart = 1;
	
	public static int register_no_modbus = 255;
	public static int register_val_no_modbus = 0;
	
	//SERIAL FILES ZIP
	public static String serial_zip_filename = "";
	public static int serial_zip_filesize = 0;
	public static int serial_zip_numbpart = 0;
	public static int serial_zip_part = 0;
	public static String serial_zip_recipient = "";
	public static boolean serial_zip_send = true;
	///////
	
	public static void create_mbslave_arrays(){
		// Allocates the Modbus slave message, instruction and per-register user tables, sized by
		// nr_modbus_registers with nr_Users user slots each. Every slot starts null, unlike the DO
		// and UI user tables, which are pre-filled with "null" text.
		mbslave_message = new String[nr_modbus_registers];
		ar_nrMbslaveUsers = new int[nr_modbus_registers];
		ar_mbslave_on_instruction = new String[nr_modbus_registers];
		ar_mbslave_off_instruction = new String[nr_modbus_registers];
		ar_mbslave_ai_instruction = new String[nr_modbus_registers];
		ar_mbslave_ai_instruction_val = new String[nr_modbus_registers];
		ar_mbslave_message_user = new String[nr_modbus_registers][nr_Users];
		ar_mbslave_message_user_name = new String[nr_modbus_registers][nr_Users];
	}
	
	/**
	 * Allocates the per-extension tables sized to the <nr_extensions> count: address, type, module
	 * name, ten user slots per extension, Modbus response tracking and poll delays. Calling it
	 * again replaces all of these, so entries parsed earlier are gone.
	 */
	public static void create_extension_arrays(int extension_number){
		//create arrays for extensions
		//name,address,em
		extensionAddress = new int[extension_number];
		extensionType = new String[extension_number];
		extensionModuleName = new String[extension_number];
		nrExtensionUsers = new int[extension_number];
		extensionUser = new String[extension_number][10];
		extensionUserName = new String[extension_number][10];
		ar_modbusResponding = new boolean[extension_number];
		ar_modbusNotRespondingCounter = new int[extension_number];
		ar_modbusStoppedResponding = new boolean[extension_number];
		extensionNrIo = new int[extension_number];
		extensionStatus = new String[extension_number];
		modbusOutputPollDelay = new long[extension_number];
		
		// Only module names and poll delays get explicit values here. Types and user slots stay
		// null until their tags are parsed.
		for(int i = 0; i < extension_number; i++){
			extensionModuleName[i] = "";
			modbusOutputPollDelay[i] = 0;
		}
		
	
	}
	
	/**
	 * Builds the per-io phonebooks: 20 io slots per extension, each with nr_Users entries and a
	 * user count. It also sets usersPerIo to true, and nothing in this class clears that flag.
	 */
	public static void create_extension_phonebook_arrays(int nr_extensions){
		//name,address,em
		nrExtensionUsers_io = new int[nr_extensions][20];
		extensionUser_io = new String[nr_extensions][20][nr_Users];
		extensionUserName_io = new String[nr_extensions][20][nr_Users];
		usersPerIo = true;
	}
	
	/**
	 * Sizes the 4ao extension tables from <nr_4ao_extensions>. The name and instruction tables put
	 * the output index before the extension index, while ext_4ao_io_status uses
	 * [extension][output].
	 */
	public static void create_ao4_extension_arrays(int nr_extensions_4ao){
		ext_4ao_address = new int[nr_extensions_4ao];
		ext_4ao_io_name = new String[4][nr_extensions_4ao];
		ext_4ao_instruction = new String[nr4AOinstructions][4][nr_extensions_4ao];
		ext_4ao_instr_value = new String[nr4AOinstructions][4][nr_extensions_4ao];
		ext_4ao_io_status = new int[nr_extensions_4ao][4];
	}
	
	
	/**
	 * Sizes the 4do extension tables from <nr_4do_extensions>, with four outputs per extension
	 * laid out [output][extension]. It must run before any <extension_nr_ line of that family,
	 * because that line writes ext_4do_address[do4Nr].
	 */
	public static void create_do4_extension_arrays(int nr_extensions_4do){
		//create arrays for 4do extensions
		ext_4do_address = new int[nr_extensions_4do];
		ext_4do_io_name = new String[4][nr_extensions_4do];
		ext_4do_confirm_message = new String[4][nr_extensions_4do];
		ext_4do_confirm_fall_message = new String[4][nr_extensions_4do];
		ext_4do_on_instruction = new String[4][nr_extensions_4do];
		ext_4do_off_instruction = new String[4][nr_extensions_4do];
		ext_4do_one_shot_instruction = new String[4][nr_extensions_4do];
		ext_4do_one_shot_instruction_time = new int[4][nr_extensions_4do];
		ext_4do_one_shot_time = new int[4][nr_extensions_4do];//IMG ONLY
		ext_4do_one_shot_set = new boolean[4][nr_extensions_4do];//one shot set, handled by adding timestamp to timer0
		
		for(int i = 0; i < nr_extensions_4do; i++){
			for(int u = 0; u < 4; u++){
			ext_4do_one_shot_instruction_time[u][i] = 0;
			}
		}
	}
	
	/**
	 * Sizes and seeds the 10di extension tables, laid out [input][extension]. The only-message
	 * flags start as lowercase "false" and message texts as empty strings; img_ext_10di_io_flank
	 * is left with null slots.
	 */
	public static void create_di10_extension_arrays(int nr_extensions_10di){
		//create arrays for 10di extensions
		ext_10di_address = new int[nr_extensions_10di];
		ext_10di_io_name = new String[10][nr_extensions_10di];
		ext_10di_falling_flank_message = new String[10][nr_extensions_10di];
		ext_10di_rising_flank_message = new String[10][nr_extensions_10di];
		ext_10di_falling_delay = new int[10][nr_extensions_10di];
		ext_10di_rising_delay = new int[10][nr_extensions_10di];
		ext_10di_delay_value = new double[10][nr_extensions_10di];
		ext_10di_falling_only_message = new String[10][nr_extensions_10di];
		ext_10di_rising_only_message = new String[10][nr_extensions_10di];
		ext_10di_delay_busy = new boolean[10][nr_extensions_10di];
		ext_10di_delay_timestamp = new long[10][nr_extensions_10di];
		img_ext_10di_io_flank = new String[10][nr_extensions_10di];
		
		for(int i = 0; i < nr_extensions_10di; i++){
			for(int u = 0; u < 10; u++){
				ext_10di_io_name[u][i] = "";
				ext_10di_falling_delay[u][i] = 0;
				ext_10di_rising_delay[u][i] = 0;		
				ext_10di_delay_busy[u][i] = false;
				ext_10di_delay_value[u][i] = 0;
				ext_10di_falling_only_message[u][i] = "false";
				ext_10di_rising_only_message[u][i] = "false";
				ext_10di_rising_flank_message[u][i] = "";
				ext_10di_falling_flank_message[u][i] = "";
			}
		}
	}
	
	/**
	 * Replaces the two-slot ui, di and ai presets and the pro2e state arrays with nr_ui-slot
	 * arrays and fills in defaults. It must run after nr_ui is final and before any input tag is
	 * parsed, because calling it later resets those settings to defaults.
	 */
	public static void create_ui_arrays(){
		//create arrays for universal inputs
		//gsm pro 2e vars
		ext_pro2e_ui_status = new int[nr_ui];
		//status of UI for IMAGE
		img_ext_pro2e_ui_status = new int[nr_ui];
		//if UI condition is found, for starting delay counting
		ext_pro2e_delay_busy = new boolean[nr_ui];
		//timestamp of first time val found
		img_ext_pro2e_delay_status = new int[nr_ui];
		// These four keep Java's zero defaults; the initialising loop below does not write them.
		ext_pro2e_thresshold_status = new int[nr_ui];
		ext_pro2e_delay_timestamp = new long[nr_ui];
		ext_pro2e_io_delay = new int[nr_ui];
		ext_pro2e_delay_value = new double[nr_ui];
		//-------------------------------------------------------------------------------------//
		//
		ar_uiType = new String[nr_ui];
		ar_uiConfirm = new String[nr_ui];
		ar_uiConfirmDelay = new String[nr_ui];
		ar_uiConfirmRepeats = new String[nr_ui];
		ar_uiConfirmText = new String[nr_ui];
		ar_nrUiUsers = new int[nr_ui];
		// Confirmation user tables are [input][nr_Users]. The last loop in this method fills them.
		ar_uiUser = new String[nr_ui][nr_Users];
		ar_uiUserName = new String[nr_ui][nr_Users];
		ar_diName = new String[nr_ui];
		ar_diMessageFalling = new String[nr_ui];
		ar_diMessageTextFalling = new String[nr_ui];
		ar_diOnlyMessageFalling = new String[nr_ui];
		ar_diMessageDelayFalling = new String[nr_ui];
		ar_diMessageRising = new String[nr_ui];
		ar_diMessageTextRising = new String[nr_ui];
		ar_diOnlyMessageRising = new String[nr_ui];
		ar_diMessageDelayRising = new String[nr_ui];
		ar_hour_counter_di = new String[nr_ui];
		ar_hour_counter_offset_di = new long[nr_ui];
		ar_aiName = new String[nr_ui];
		ar_aiType = new String[nr_ui];
		ar_aiUnit = new String[nr_ui];
		ar_aiLog = new String[nr_ui];
		ar_aiMin = new String[nr_ui];
		ar_aiMax = new String[nr_ui];
		ar_aiLower = new String[nr_ui];
		ar_aiUpper = new String[nr_ui];
		ar_aiMinChange = new String[nr_ui];
		ar_aiMessageDelay = new String[nr_ui];
		ar_aiUpperMessage = new String[nr_ui];
		ar_aiUpperMessageText = new String[nr_ui];
		ar_aiLowerMessage = new String[nr_ui];
		ar_aiLowerMessageText = new String[nr_ui];
		ar_aiNormalMessage = new String[nr_ui];
		ar_aiNormalMessageText = new String[nr_ui];
		ar_aiOnlyMessage = new String[nr_ui];
		
		//
		//init all base global vars
		for(int i = 0; i < nr_ui; i++){
			//pro2e vars
			img_ext_pro2e_ui_status[i] = -2;
			// Next to the -2 image status, the pro2e busy flags, delay status and timestamps start
			// cleared.
			ext_pro2e_delay_busy[i] = false;
			img_ext_pro2e_delay_status[i] = 0;
			img_ext_pro2e_delay_status[i] = 0;
			ext_pro2e_delay_timestamp[i] = 0;
			//
			ar_uiType[i] = "DI";
			ar_uiConfirm[i] = "False";
			ar_uiConfirmDelay[i] = "";
			ar_uiConfirmRepeats[i] = "";
			ar_uiConfirmText[i] = "";
			ar_nrUiUsers[i] = 0;
			// Default names count from 1, so slot 0 is "DI1" and slot 9 is "DI10". Analog names
			// follow the same pattern with "AI".
			ar_diName[i] = "DI"+Integer.toString(i+1);
			ar_diMessageFalling[i] = "False";
			ar_diMessageTextFalling[i] = "";
			ar_diOnlyMessageFalling[i] = "False";
			ar_diMessageDelayFalling[i] = "0";
			ar_diMessageRising[i] = "False";
			ar_diMessageTextRising[i] = "";
			ar_diOnlyMessageRising[i] = "False";
			ar_diMessageDelayRising[i] = "0";
			ar_hour_counter_di[i] = "False";
			ar_hour_counter_offset_di[i] = 0;
			ar_aiName[i] = "AI"+Integer.toString(i+1);
			ar_aiType[i] = "u";
			// The default unit is a single space rather than empty text, the same default
			// create_ai8_extension_arrays uses.
			ar_aiUnit[i] = " ";
			ar_aiLog[i] = "False";
			ar_aiMin[i] = "0.0";
			ar_aiMax[i] = "10.0";
			ar_aiLower[i] = "2.0";
			ar_aiUpper[i] = "8.0";
			ar_aiMinChange[i] = "0.5";
			ar_aiMessageDelay[i] = "0";
			ar_aiUpperMessage[i] = "False";
			ar_aiUpperMessageText[i] = "";
			ar_aiLowerMessage[i] = "False";
			ar_aiLowerMessageText[i] = "";
			ar_aiNormalMessage[i] = "False";
			ar_aiNormalMessageText[i] = "";
			ar_aiOnlyMessage[i] = "False";
		}
		
		//user var need to be init'd 
		for(int i = 0; i < nr_ui; i++){
			// User slots start as the four-letter text "null", not a null reference, so string
			// methods work on unset entries.
			for(int u = 0; u < nr_Users; u++){
				ar_uiUser[i][u] = "null";
				ar_uiUserName[i][u] = "null";
			}
		}
		
		
	
	}
	
	/**
	 * Sizes and seeds the 8ai extension tables from <nr_8ai_extensions>. Limits default to 0 to
	 * 10, with borders 2 and 8 and a minimum change of 0.5, the same as the built-in analog
	 * inputs.
	 */
	public static void create_ai8_extension_arrays(int ext_nr8ai){
		//create arrays for 8ai extensions
		ext_8ai_address = new int[ext_nr8ai];
		ext_8ai_io_name = new String[8][ext_nr8ai];
		ext_8ai_io_type = new String[8][ext_nr8ai];
		ext_8ai_io_unit = new String[8][ext_nr8ai];
		ext_8ai_io_log = new boolean[8][ext_nr8ai]; 
		ext_8ai_io_min = new double[8][ext_nr8ai];
		ext_8ai_io_max = new double[8][ext_nr8ai];
		ext_8ai_io_lowerlimit = new double[8][ext_nr8ai];
		ext_8ai_io_upperlimit = new double[8][ext_nr8ai];
		ext_8ai_io_minchange = new double[8][ext_nr8ai];
		ext_8ai_io_delay = new int[8][ext_nr8ai];
		ext_8ai_io_uppermessage = new String[8][ext_nr8ai];
		ext_8ai_io_lowermessage = new String[8][ext_nr8ai];
		ext_8ai_io_normalmessage = new String[8][ext_nr8ai];
		ext_8ai_io_onlymessage = new String[8][ext_nr8ai];
		ext_8ai_io_status = new int[ext_nr8ai][8];
		img_ext_8ai_io_status = new int[ext_nr8ai][8];
		ext_8ai_thresshold_status = new int[8][ext_nr8ai];
		ext_8ai_delay_busy = new boolean[8][ext_nr8ai];
		ext_8ai_delay_timestamp = new long[8][ext_nr8ai];
		ext_8ai_delay_value = new double[8][ext_nr8ai];
		img_ext_8ai_delay_status = new int[8][ext_nr8ai];
		
		ext_8ai_offset = new double[8][ext_nr8ai];
		
		for(int i = 0; i < ext_nr8ai; i++){
			for(int u = 0; u < 8; u++){
				ext_8ai_io_name[u][i] = "";
				ext_8ai_io_type[u][i] = "";
				ext_8ai_io_unit[u][i] = " ";
				ext_8ai_io_log[u][i] = false;
				ext_8ai_io_min[u][i] = 0;
				ext_8ai_io_max[u][i] = 10;
				ext_8ai_io_lowerlimit[u][i] = 2;
				ext_8ai_io_upperlimit[u][i] = 8;
				ext_8ai_io_minchange[u][i] = 0.5;
				ext_8ai_io_delay[u][i] = 0;
				ext_8ai_io_uppermessage[u][i] = "";
				ext_8ai_io_lowermessage[u][i] = "";
				ext_8ai_io_normalmessage[u][i] = "";
				ext_8ai_io_onlymessage[u][i] = "False";
				
				// The image status array is [extension][io], hence the swapped indices here.
				img_ext_8ai_io_status[i][u] = -2;
				
				ext_8ai_offset[u][i] = 0;
			}
		}
	}

	//myLine is the full "<tag>value<" line, FileString the stripped value
	public static void put_global_variables(String myLine){
		// FileString is the text between the line's first '>' and the next '<', or empty when that
		// pair is missing. For example, "<apn_name>net<" gives "net".
		String FileString = new String(stripValue(myLine));

		// Tags are found with indexOf anywhere in the line, and the first matching branch wins. A
		// tag whose text contains another tag's text must therefore be tested first or excluded,
		// as the 4ao instruction branch does by rejecting lines that contain "value".
		try
		{
			// extension vars
			if(myLine.indexOf("<nr_extensions>") >= 0){
				// Both per-extension table groups are sized here, so <nr_extensions> must precede
				// every <extension_...> line. An earlier line writes into a null array, and the
				// catch below reports it.
				nr_extensions = Integer.parseInt(FileString);
				create_extension_arrays(nr_extensions);
				create_extension_phonebook_arrays(nr_extensions);
			}
			else if(myLine.indexOf("<nr_4do_extensions>") >= 0){
				// Family count lines must precede the <extension_nr_ lines, which store addresses
				// into the arrays created here.
				nr_extensions_4do = Integer.parseInt(FileString);
				create_do4_extension_arrays(nr_extensions_4do);
			}
			else if(myLine.indexOf("<nr_10di_extensions>") >= 0){
				nr_extensions_10di = Integer.parseInt(FileString);
				create_di10_extension_arrays(nr_extensions_10di);
			}
			else if(myLine.indexOf("<nr_8ai_extensions>") >= 0){
				nr_extensions_8ai = Integer.parseInt(FileString);
				create_ai8_extension_arrays(nr_extensions_8ai);
			}
			else if(myLine.indexOf("<nr_4ao_extensions>") >= 0){
				nr_extensions_4ao = Integer.parseInt(FileString);
				create_ao4_extension_arrays(nr_extensions_4ao);
			}
			else if(myLine.indexOf("<extension_nr_") >= 0){
				// The slot number sits between the second underscore and the first '>', and the
				// value is "address,type". So "<extension_nr_0>5,TYPE<" sets extensionAddress[0]
				// to 5 and extensionType[0] to "TYPE". A value without a comma makes substring
				// throw, and the line is reported.
				int index = Integer.parseInt(myLine.substring(nth(myLine,"_",2)+1,nth(myLine,">",1)));
				extensionAddress[index] = Integer.parseInt(FileString.substring(0,FileString.indexOf(",")));
				extensionType[index] = FileString.substring(FileString.indexOf(",")+1);
				//set a default polling val
				modbusOutputPollDelay[index] = 1195;
				// Each family test stands alone rather than in an else-if chain, so a type text
				// containing several family names is registered in each. The matched family sets
				// the io count to 4, 10, 8 or 4.
				if(extensionType[index].indexOf("GSM-PRO-4DO") >= 0){
					ext_4do_address[do4Nr] = extensionAddress[index];
					extensionNrIo[index] = 4;
					do4Nr++;
				}
				if(extensionType[index].indexOf("GSM-PRO-10DI") >= 0){
					ext_10di_address[di10Nr] = extensionAddress[index];
					extensionNrIo[index] = 10;
					di10Nr++;
				}
				if(extensionType[index].indexOf("GSM-PRO-8AI") >= 0){
					ext_8ai_address[ai8Nr] = extensionAddress[index];
					extensionNrIo[index] = 8;
					ai8Nr++;
				}
				if(extensionType[index].indexOf("GSM-PRO-4AO") >= 0){
					ext_4ao_address[ao4Nr] = extensionAddress[index];
					extensionNrIo[index] = 4;
					ao4Nr++;
				}
			}
			else if(myLine.indexOf("<extension_module_name_") >= 0){
				// The slot is between the third underscore and '>', so "<extension_module_name_2>"
				// fills slot 2.
				int index = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,nth(myLine,">",1)));
				extensionModuleName[index] = FileString;
			}
			else if(myLine.indexOf("<extension_users_") >= 0){
				// split counts underscores across the whole line, value included. Exactly four
				// underscores selects the count form, which reads the single character before '>'
				// as the extension slot. Anything else is a "name - number" entry addressed by the
				// numbers after the second and third underscores.
				String[] paras = split(myLine,"_");
				int paras_length = paras.length-1;
				if(paras_length == 4){
					int index = myLine.indexOf(">");
					index = Integer.parseInt(myLine.substring(index-1,index));
					nrExtensionUsers[index] = Integer.parseInt(FileString);
				}
				else{
					int index = Integer.parseInt(myLine.substring(nth(myLine,"_",2)+1,nth(myLine,"_",3)));
					int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,nth(myLine,">",1)));
					// Entries are split on " - ": "Ops - 100" gives the name "Ops" and the number
					// "100". Without that separator, substring throws and the line is reported.
					extensionUserName[index][index1] = FileString.substring(0,FileString.indexOf(" - "));
					extensionUser[index][index1] = FileString.substring(FileString.indexOf(" - ")+3);
				}
			}
			else if(myLine.indexOf("<extension_io_users_") >= 0){
				// The pieces come from FileHandler.split, and eleven pieces select the count form.
				// nrExtensionUsers_io is addressed with the fifth piece first and the fourth piece
				// second.
				String[] paras = FileHandler.split(myLine,"_");
				int paras_length = paras.length-1;
				if(paras_length == 10){
					int index = Integer.parseInt(paras[3]);
					int index1 = Integer.parseInt(paras[4]);
					nrExtensionUsers_io[index1][index] = Integer.parseInt(FileString);
				}
				else{
					int index = Integer.parseInt(paras[3]);
					int index1 = Integer.parseInt(paras[4]);
					// The entry slot is the number after the sixth underscore, up to '>'. The name
					// and number are split on " - " as for the other phonebooks.
					int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,myLine.indexOf(">")-1+1));
					extensionUserName_io[index1][index][index2] = FileString.substring(0,FileString.indexOf(" - "));
					extensionUser_io[index1][index][index2] = FileString.substring(FileString.indexOf(" - ")+3);
				}
			}
			//4do extension
			else if(myLine.indexOf("<ext_4do_io_name") >= 0){
				// In 4do tags, the number after the fourth underscore is the output and the number
				// after the sixth underscore is the extension slot; the field between the fifth
				// and sixth underscores is not read. The fall-message, one-shot and one-shot-time
				// tags have one or two more words, so their positions shift by one or two.
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_4do_io_name[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_4do_confirm_message_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_4do_confirm_message[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_4do_confirm_fall_message_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_4do_confirm_fall_message[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_4do_on_instruction_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_4do_on_instruction[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_4do_off_instruction_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_4do_off_instruction[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_4do_one_shot_instruction_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_4do_one_shot_instruction[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_4do_one_shot_time_instruction_") >= 0){
				// Parsed as an int, unlike output 1's one-shot time, which is kept as text in
				// ar_doInstrShotTime.
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,"_",7)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",8)+1,nth(myLine,">",1)));
				ext_4do_one_shot_instruction_time[index1][index2] = Integer.parseInt(FileString);
			}
			//10di extension
			else if(myLine.indexOf("<ext_10di_io_name_") >= 0){
				// 10di tags follow the same pattern. In io_name, the input and extension numbers
				// sit after the fourth and sixth underscores; in the longer message, only-message
				// and delay tags, they sit after the fifth and seventh.
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_10di_io_name[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_10di_falling_flank_message_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_10di_falling_flank_message[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_10di_rising_flank_message_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_10di_rising_flank_message[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_10di_falling_io_onlymessage_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_10di_falling_only_message[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_10di_rising_io_onlymessage_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_10di_rising_only_message[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_10di_falling_io_delay_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_10di_falling_delay[index1][index2] = Integer.parseInt(FileString);
			}
			else if(myLine.indexOf("<ext_10di_rising_io_delay_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_10di_rising_delay[index1][index2] = Integer.parseInt(FileString);
			}
			//8ai extension
			else if(myLine.indexOf("<ext_8ai_io_name_") >= 0){
				// 8ai tags all have four words before the first number, so the io index follows
				// the fourth underscore and the extension slot follows the sixth.
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_name[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_8ai_io_type_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_type[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_8ai_io_unit_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_unit[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_8ai_io_log_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				
				// Ai8LogActive becomes true as soon as one channel logs, and no branch here clears
				// it. A later false line for the same channel therefore leaves it true.
				if(FileString.equalsIgnoreCase("true")){
				ext_8ai_io_log[index1][index2] = true;
				Ai8LogActive = true;
				}
				else{
				ext_8ai_io_log[index1][index2] = false;
				}
			}
			else if(myLine.indexOf("<ext_8ai_io_min_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_min[index1][index2] = Double.parseDouble(FileString);
			}
			else if(myLine.indexOf("<ext_8ai_io_max_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_max[index1][index2] = Double.parseDouble(FileString);
			}
			else if(myLine.indexOf("<ext_8ai_io_lowerlimit_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_lowerlimit[index1][index2] = Double.parseDouble(FileString);
			}
			else if(myLine.indexOf("<ext_8ai_io_upperlimit_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_upperlimit[index1][index2] = Double.parseDouble(FileString);
			}
			else if(myLine.indexOf("<ext_8ai_io_minchange_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_minchange[index1][index2] = Double.parseDouble(FileString);
			}
			else if(myLine.indexOf("<ext_8ai_io_delay_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_delay[index1][index2] = Integer.parseInt(FileString);
			}
			else if(myLine.indexOf("<ext_8ai_io_uppermessage_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_uppermessage[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_8ai_io_lowermessage_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_lowermessage[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_8ai_io_normalmessage_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_normalmessage[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_8ai_io_onlymessage_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_io_onlymessage[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_8ai_io_offset") >= 0){
				// This test has no trailing underscore, so any line containing
				// "<ext_8ai_io_offset" lands here. Indices are read as for the other 8ai tags.
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_8ai_offset[index1][index2] = Double.parseDouble(FileString);
			}
			//4ao extension
			else if(myLine.indexOf("<ext_4ao_io_name") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,">",1)));
				ext_4ao_io_name[index1][index2] = FileString;
			}
			else if(myLine.indexOf("<ext_4ao_sms_instruction_") >= 0 && myLine.indexOf("value") < 0){
				// Three numbers are read: the instruction row after the fourth underscore, the
				// output after the fifth, and the extension slot after the seventh. The value
				// variant below shifts each position by one for its extra word.
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index3 = Integer.parseInt(myLine.substring(nth(myLine,"_",7)+1,nth(myLine,">",1)));
				ext_4ao_instruction[index1][index2][index3] = FileString;
			}
			else if(myLine.indexOf("<ext_4ao_sms_instruction_value_") >= 0){
				int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,"_",6)));
				int index2 = Integer.parseInt(myLine.substring(nth(myLine,"_",6)+1,nth(myLine,"_",7)));
				int index3 = Integer.parseInt(myLine.substring(nth(myLine,"_",8)+1,nth(myLine,">",1)));
				ext_4ao_instr_value[index1][index2][index3] = FileString;
			}
			//PORTAL
			else if(myLine.indexOf("<module_name>") >= 0){
				moduleName = FileString;
			}
			else if(myLine.indexOf("<module_location>") >= 0){
				// "<module_location>1.5, 2.5<" gives LAT "1.5" and LON "2.5". A value without a
				// comma yields one piece, so LAT is set and the LON read throws, which the catch
				// reports.
				String[] paras = split(FileString,",");
				moduleLocation_LAT = paras[0].trim();
				moduleLocation_LON = paras[1].trim();
				moduleLocation = FileString;
			}
			else if(myLine.indexOf("<sim_pin>") >= 0){
				simPin = FileString;
			}
			else if(myLine.indexOf("<admin_users>") >= 0){
				// Stores the count only. The adminUser slots are sized by nr_Users in
				// create_arrays, not by this value.
				nrAdminUsers = Integer.parseInt(FileString);
			}
			else if(myLine.indexOf("<admin_users_") >= 0){
				// "<admin_users_3>" fills slot 3, taken from the digits between the second
				// underscore and '>'.
				int index = Integer.parseInt(myLine.substring(nth(myLine,"_",2)+1,myLine.indexOf(">")-1+1));
				adminUserName[index] = FileString.substring(0,FileString.indexOf(" - "));
				adminUser[index] = FileString.substring(FileString.indexOf(" - ")+3);
			}
			else if(myLine.indexOf("<mobile_data>") >= 0){
				mobileData = FileString;
			}
			else if(myLine.indexOf("<roaming>") >= 0){
				roamingAllowed = FileString;
			}
			else if(myLine.indexOf("<location>") >= 0){
				useLocation = FileString;
			}
			else if(myLine.indexOf("<webportal_id>") >= 0){
				webPortal_id = FileString;
			}
			else if(myLine.indexOf("<modbus_type>") >= 0){
				modbus_type = FileString;
			}
			else if(myLine.indexOf("<apn_name>") >= 0){
				apnName = FileString;
			}
			else if(myLine.indexOf("<apn_username>") >= 0){
				apnUser = FileString;
			}
			else if(myLine.indexOf("<apn_password>") >= 0){
				apnPass = FileString;
			}
			else if(myLine.indexOf("<module_phone_number>") >= 0){
				moduleOwnNr = FileString;
			}
			else if(myLine.indexOf("<smtp_server>") >= 0){
				smtpServer = FileString;
			}
			else if(myLine.indexOf("<smtp_username>") >= 0){
				smtpUser = FileString;
			}
			else if(myLine.indexOf("<smtp_password>") >= 0){
				smtpPass = FileString;
			}
			else if(myLine.indexOf("<smtp_port>") >= 0){
				smtpPort = FileString;
			}
			else if(myLine.indexOf("<smtp_tls>") >= 0){
				smtpSSL = FileString;
			}
			else if(myLine.indexOf("<smtp_sender>") >= 0){
				smtpFrom = FileString;
			}
			else if(myLine.indexOf("<smtp_subject>") >= 0){
				noDefaultSubject = true;
				smtpSubject = FileString;
			}
			else if(myLine.indexOf("<csv>") >= 0){
				// The presence of <csv> is enough; its value is ignored.
				remotePortalChecked = true;
			}
			else if(myLine.indexOf("<portal_dashboard_name>") >= 0){
				webPortal_dashboardName = FileString;
			}
			else if(myLine.indexOf("<portal_company_name>") >= 0){
				webPortal_companyName = FileString;
			}
			else if(myLine.indexOf("<portal_token>") >= 0){
				// A token starting with "TEST-" is stored without those five characters, so
				// "TEST-ab12" becomes "ab12", and remotePortalRequestPort switches to its test
				// address. Any other token is stored whole with the other address.
				if(FileString.indexOf("TEST-") == 0){
					webPortal_dashboardToken = FileString.substring(5);
					remotePortalRequestPort = "https://devicevendor.example/csv/csv-test/port.php";
				}
				else{
					webPortal_dashboardToken = FileString;
					remotePortalRequestPort = "https://devicevendor.example/csv/port.php";
				}
			}
			else if(myLine.indexOf("<app>") >= 0){
				useAPP = FileString;
			}
			else if(myLine.indexOf("<periodical_message>") >= 0){
				// A periodical text also forces daily scheduling and sets statusMessage to
				// "False". A later <periodical_interval> line can move the schedule to weekly or
				// monthly.
				periodicalMessageText = FileString;
				periodicalMessage = true;
				periodical = true;
				statusMessage = "False";
				daily = "True";
			}
			else if(myLine.indexOf("<periodical_interval>") >= 0){
				// Matching is by substring: text containing "weekly" wins first, then "monthly".
				// Anything else, empty text included, means daily.
				String period = FileString;
				if(period.indexOf("weekly") >= 0){
					daily = "False";
					weekly = "True";
					monthly = "False";
				}
				else if(period.indexOf("monthly") >= 0){
					daily = "False";
					weekly = "False";
					monthly = "True";
				}
				else{
					daily = "True";
					weekly = "False";
					monthly = "False";
				}
			}
			else if(myLine.indexOf("<periodical_time>") >= 0){
				dailyTime = FileString;
			}
			else if(myLine.indexOf("<periodical_weekly_day>") >= 0){
				weeklyDay = FileString;
			}
			else if(myLine.indexOf("<periodical_monthly_day>") >= 0){
				monthlyDay = FileString;
			}
			
			//STARTUP MESSAGE
			else if(myLine.indexOf("<startup_message>") >= 0){
				startupMessageText = FileString;
				startupMessage = "True";
			}
			
			//SHUTDOWN MESSAGE
			else if(myLine.indexOf("<power_down_message>") >= 0){
				shutdownMessageText = FileString;
				shutdownMessage = "True";
			}
			
			//DATA LOSS MESSAGE
			else if(myLine.indexOf("<data_loss_message>") >= 0){
				// dataLossMessage keeps the raw text, while messageDataLoss is only ever set to
				// true here, by a case-insensitive "true".
				dataLossMessage = FileString;
				if(FileString.equalsIgnoreCase("true")){
					messageDataLoss = true;
				}
			}
			else if(myLine.indexOf("<general_message_users>") >= 0){
				nrgeneralMessageUsers = Integer.parseInt(FileString);
			}
			else if(myLine.indexOf("<general_message_users_") >= 0){
				// The slot is between the third underscore and '>', so "<general_message_users_2>"
				// fills slot 2.
				int index = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,myLine.indexOf(">")-1+1));
				generalMessageUserName[index] = FileString.substring(0,FileString.indexOf(" - "));
				generalMessageUser[index] = FileString.substring(FileString.indexOf(" - ")+3);
			}
			else if(myLine.indexOf("<log_events>") >= 0){
				logEvents = FileString;
			}
			else if(myLine.indexOf("<log_users>") >= 0){
				nrLogUsers = Integer.parseInt(FileString);
			}
			else if(myLine.indexOf("<log_users_") >= 0){
				// Only the number after " - " is kept, in a single field, so with several log
				// users the last line read decides the recipient. The slot digit is parsed, and a
				// non-numeric digit throws before the field is set, but the parsed value is not
				// stored.
				int index1 = myLine.indexOf(">");
				Integer.parseInt(myLine.substring(index1-1,index1));
				send_full_log_Auto_to = FileString.substring(FileString.indexOf(" - ")+3);
				// Both "@" and "." must appear in the recipient. Once set, send_full_log_Auto
				// stays true even if a later recipient fails this check.
				if(send_full_log_Auto_to.indexOf("@") >= 0 && send_full_log_Auto_to.indexOf(".") >= 0){
					send_full_log_Auto = true;
				}
			}
			else if(myLine.indexOf("<add_io_stat_to_periodical>") >= 0){
				// indexOf("true") is case-sensitive, so in this and the next two branches the
				// value "true" switches the option on and "True" does not.
				if(FileString.indexOf("true") >= 0){
					periodicalAddIOStat = true;
				}
			}
			else if(myLine.indexOf("<add_event_log_to_periodical>") >= 0){
				// The event-log and AI-log additions also switch on daily periodical sending.
				if(FileString.indexOf("true") >= 0){
					periodicalAddEVLog = true;
					daily = "True";
					periodical = true;
				}
			}
			else if(myLine.indexOf("<add_ai_log_to_periodical>") >= 0){
				if(FileString.indexOf("true") >= 0){
					periodicalAddAILog = true;
					daily = "True";
					periodical = true;
				}
			}
			
			//DO1 VARIABLES 4do internal
			else if(myLine.indexOf("<do_output_name>") >= 0){
				// DO tags without a number configure output 1, which is slot 0. Outputs 2 and
				// higher use the numbered tags handled in the loop further down.
				ar_doName[0] = FileString;
			}
			else if(myLine.indexOf("<do_confirmation_message>") >= 0){
				ar_doMessageText[0] = FileString;
				ar_doMessage[0] = "True";
			}
			else if(myLine.indexOf("<do_confirmation_fall_message>") >= 0){
				ar_doFallMessageText[0] = FileString;
			}
			else if(myLine.indexOf("<do_only_message>") >= 0){
				ar_doOnlyMessage[0] = FileString;
			}
			else if(myLine.indexOf("<do_on_instruction>") >= 0){
				ar_doOnInstr[0] = FileString;
			}
			else if(myLine.indexOf("<do_off_instruction>") >= 0){
				ar_doOffInstr[0] = FileString;
			}
			else if(myLine.indexOf("<do_one_shot_instruction>") >= 0){
				ar_doShotInstr[0] = FileString;
			}
			else if(myLine.indexOf("<do_one_shot_instruction_time>") >= 0){
				ar_doInstrShotTime[0] = FileString;
			}
			else if(myLine.indexOf("<do_number_id>") >= 0){
				ar_doNumberID[0] = FileString;
			}
			else if(myLine.indexOf("<do_users>") >= 0){
				ar_nrDoUsers[0] = Integer.parseInt(FileString);
			}
			else if(myLine.indexOf("<do_users_") >= 0){
				// "<do_users_4>" fills slot 4 of output 1's phonebook; the slot is taken between
				// the second underscore and '>'.
				int index = Integer.parseInt(myLine.substring(nth(myLine,"_",2)+1,myLine.indexOf(">")-1+1));
				ar_doUserName[0][index] = FileString.substring(0,FileString.indexOf(" - "));
				ar_doUser[0][index] = FileString.substring(FileString.indexOf(" - ")+3);
			}
			else if(myLine.indexOf("<do_preserve_status_startup>") >= 0){
				ar_do_startup_preserve[0] = FileString;
			}
			else if(myLine.indexOf("<do_link_to_di>") >= 0){
				ar_doLinkDi[0] = FileString;//1-10, 0 = off
			}
			else if(myLine.indexOf("<do_on_gsm_connection_loss>") >= 0){
				ar_conn_loss_toggle[0] = FileString;
			}
			else if(myLine.indexOf("<do_operating_hours_counter>") >= 0){
				ar_hour_counter_do[0] = FileString;//True/False, send hour counter with periodical message
				// When the count record read through RMS_updater contains "0||0", a fresh zero
				// record "1``<current millis>||0``RMS_DO_COUNT``" is queued on RMS_io_buffer and
				// its counter is loaded. A record without "0||0" queues nothing.
				String temp_count = RMS_updater.read_record_do_count(Integer.parseInt("1"), "RMS_DO_COUNT");
				if(temp_count.indexOf("0||0") >= 0){
					RMS_io_buffer.addElement(
						"1``"+
						Long.toString(System.currentTimeMillis())+
						"||0"+
						"``"+//time, val seperator
						"RMS_DO_COUNT``");
					//count always one io = one line
		   			RMS_io_buffer_time = RMS_io_buffer_time_val;
				}
			}
			else if(myLine.indexOf("<do_offset_operating_hours_counter>") >= 0){
				ar_hour_counter_offset_do[0] = Integer.parseInt(FileString);
			}
			else if(myLine.indexOf("<do_ring_react>") >= 0){
				ar_doRingToggle[0] = FileString;
			}
			else if(myLine.indexOf("<do_ring_shot_time>") >= 0){
				ar_doRingShot[0] = FileString;
			}
			else if(myLine.indexOf("<do_ring_shot_time>") >= 0){
				ar_doRingShot[0] = FileString;
			}
			else if(myLine.indexOf("<do_oneshot_rise_answer>") >= 0){
				// Output 1 follows the "anything but False" rule noted at the declarations.
				oneshot__rise_answer[0] = !FileString.equalsIgnoreCase("False");
			}
			else if(myLine.indexOf("<do_oneshot_fall_answer>") >= 0){
				oneshot__fall_answer[0] = !FileString.equalsIgnoreCase("False");
			}
			//DO2-DO4 INTERNAL
			else {
				// Outputs 2 to nr_do use tags that carry the output number, so i=1 matches "_2>"
				// and writes slot 1. Each match returns at once, which skips the input, counter
				// and Modbus sections below.
				for(int i = 1; i < nr_do; i++){
					if(myLine.indexOf("<do_output_name_"+Integer.toString((i+1))+">") >= 0){
						ar_doName[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_confirmation_message_"+Integer.toString((i+1))+">") >= 0){
						ar_doMessageText[i] = FileString;
						ar_doMessage[i] = "True";
						return;
					}
					else if(myLine.indexOf("<do_confirmation_fall_message_"+Integer.toString((i+1))+">") >= 0){
						ar_doFallMessageText[i] = FileString;
						return;
					}
					//
					else if(myLine.indexOf("<do_only_message_"+Integer.toString((i+1))+">") >= 0){
						ar_doOnlyMessage[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_on_instruction_"+Integer.toString((i+1))+">") >= 0){
						ar_doOnInstr[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_off_instruction_"+Integer.toString((i+1))+">") >= 0){
						ar_doOffInstr[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_one_shot_instruction_"+Integer.toString((i+1))+">") >= 0){
						ar_doShotInstr[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_one_shot_instruction_time_"+Integer.toString((i+1))+">") >= 0){
						ar_doInstrShotTime[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_number_id_"+Integer.toString((i+1))+">") >= 0){
						ar_doNumberID[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_user_"+Integer.toString((i+1))+">") >= 0){
						// Numbered count tags use <do_user_N>, singular, while output 1 uses
						// <do_users>.
						ar_nrDoUsers[i] = Integer.parseInt(FileString);
						return;
					}
					else if(myLine.indexOf("<do_user_"+Integer.toString((i+1))+"_") >= 0){
						// In "<do_user_2_5>", slot 5 is read after the third underscore.
						int index = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,myLine.indexOf(">")-1+1));
						ar_doUserName[i][index] = FileString.substring(0,FileString.indexOf(" - "));
						ar_doUser[i][index] = FileString.substring(FileString.indexOf(" - ")+3);
						return;
					}
					else if(myLine.indexOf("<do_preserve_status_startup_"+Integer.toString((i+1))+">") >= 0){
						ar_do_startup_preserve[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_link_to_di_"+Integer.toString((i+1))+">") >= 0){
						ar_doLinkDi[i] = FileString;//1-10, 0 = off
						return;
					}
					else if(myLine.indexOf("<do_on_gsm_connection_loss_"+Integer.toString((i+1))+">") >= 0){
						ar_conn_loss_toggle[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_operating_hours_counter_"+Integer.toString((i+1))+">") >= 0){
						ar_hour_counter_do[i] = FileString;//True/False, send hour counter with periodical message
						// Same check and queued zero record as for output 1.
						String temp_count = RMS_updater.read_record_do_count(Integer.parseInt("1"), "RMS_DO_COUNT");
						if(temp_count.indexOf("0||0") >= 0){
							RMS_io_buffer.addElement(
								"1``"+
								Long.toString(System.currentTimeMillis())+
								"||0"+
								"``"+//time, val seperator
								"RMS_DO_COUNT``");
							//count always one io = one line
				   			RMS_io_buffer_time = RMS_io_buffer_time_val;
						}
						return;
					}
					else if(myLine.indexOf("<do_offset_operating_hours_counter_"+Integer.toString((i+1))+">") >= 0){
						ar_hour_counter_offset_do[i] = Integer.parseInt(FileString);
						return;
					}
					else if(myLine.indexOf("<do_ring_react_"+Integer.toString((i+1))+">") >= 0){
						ar_doRingToggle[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_ring_shot_time_"+Integer.toString((i+1))+">") >= 0){
						ar_doRingShot[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<do_oneshot_rise_answer_"+Integer.toString((i+1))+">") >= 0){
						oneshot__rise_answer[i] = !FileString.equalsIgnoreCase("False");
						return;
					}
					else if(myLine.indexOf("<do_oneshot_fall_answer_"+Integer.toString((i+1))+">") >= 0){
						oneshot__fall_answer[i] = !FileString.equalsIgnoreCase("False");
						return;
					}
				}
				
				//DI NAMES, MODE, CONFIRMATION
				for(int i = 0; i < nr_ui; i++){
					// Inputs 1 to nr_ui: settings for input i+1 land in slot i. The ui, di and ai
					// loops each return on their first match.
					if(myLine.indexOf("<uiType_"+Integer.toString((i+1))+">") >= 0){
						ar_uiType[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ui_confirmation_"+Integer.toString((i+1))+">") >= 0){
						ar_uiConfirm[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ui_confirm_delay_"+Integer.toString((i+1))+">") >= 0){
						ar_uiConfirmDelay[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ui_confirm_repeats_"+Integer.toString((i+1))+">") >= 0){
						ar_uiConfirmRepeats[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ui_confirm_text_"+Integer.toString((i+1))+">") >= 0){
						ar_uiConfirmText[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ui_users_"+Integer.toString((i+1))+">") >= 0){
						ar_nrUiUsers[i] = Integer.parseInt(FileString);
						return;
					}
					else if(myLine.indexOf("<ui_users_"+Integer.toString((i+1))+"_") >= 0){
						// "<ui_users_1_4>" fills slot 4 of input 1's user list.
						int index = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,myLine.indexOf(">")-1+1));
						ar_uiUserName[i][index] = FileString.substring(0,FileString.indexOf(" - "));
						ar_uiUser[i][index] = FileString.substring(FileString.indexOf(" - ")+3);
						return;
					}
				}
				

				
				//DI NAMES, MODE, CONFIRMATION
				for(int i = 0; i < nr_ui; i++){
					if(myLine.indexOf("<di_input_name_"+Integer.toString((i+1))+">") >= 0){
						ar_diName[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<di_falling_flank_message_"+Integer.toString((i+1))+">") >= 0){
						// A flank text switches the matching message flag to "True", even when the
						// text is empty.
						ar_diMessageTextFalling[i] = FileString;
						ar_diMessageFalling[i] = "True";
						return;
					}
					else if(myLine.indexOf("<di_only_message_falling_"+Integer.toString((i+1))+">") >= 0){
						ar_diOnlyMessageFalling[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<di_falling_flank_delay_"+Integer.toString((i+1))+">") >= 0){
						ar_diMessageDelayFalling[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<di_rising_flank_message_"+Integer.toString((i+1))+">") >= 0){
						ar_diMessageTextRising[i] = FileString;
						ar_diMessageRising[i] = "True";
						return;
					}
					else if(myLine.indexOf("<di_only_message_rising_"+Integer.toString((i+1))+">") >= 0){
						ar_diOnlyMessageRising[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<di_rising_flank_delay_"+Integer.toString((i+1))+">") >= 0){
						ar_diMessageDelayRising[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<di_hours_counter_"+Integer.toString((i+1))+">") >= 0){
						ar_hour_counter_di[i] = FileString;//True/False, send hour counter with periodical message
						// Same zero-record seeding as the DO hour counters, using the RMS_DI_COUNT
						// kind.
						String temp_count = RMS_updater.read_record_di_count(Integer.parseInt("1"), "RMS_DI_COUNT");
						if(temp_count.indexOf("0||0") >= 0){
							RMS_io_buffer.addElement(
								"1``"+
								Long.toString(System.currentTimeMillis())+
								"||0"+
								"``"+//time, val seperator
								"RMS_DI_COUNT``");
							//count always one io = one line
				   			RMS_io_buffer_time = RMS_io_buffer_time_val;
						}
						return;
					}
					else if(myLine.indexOf("<di_offset_operating_hours_counter_"+Integer.toString((i+1))+">") >= 0){
						ar_hour_counter_offset_di[i] = Integer.parseInt(FileString);
						return;
					}
				}
				
				//AI VARIABLES, ANALOG INPUT SPECIFIC INDEXES
				for(int i = 0; i < nr_ui; i++){
					if(myLine.indexOf("<ai_input_name_"+Integer.toString((i+1))+">") >= 0){
						ar_aiName[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<aiType_"+Integer.toString((i+1))+">") >= 0){
						ar_aiType[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_unit_"+Integer.toString((i+1))+">") >= 0){
						ar_aiUnit[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_log_"+Integer.toString((i+1))+">") >= 0){
						ar_aiLog[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_min_"+Integer.toString((i+1))+">") >= 0){
						ar_aiMin[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_max_"+Integer.toString((i+1))+">") >= 0){
						ar_aiMax[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_lower_limit_"+Integer.toString((i+1))+">") >= 0){
						ar_aiLower[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_upper_limit_"+Integer.toString((i+1))+">") >= 0){
						ar_aiUpper[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_minimal_change_"+Integer.toString((i+1))+">") >= 0){
						ar_aiMinChange[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_message_delay_"+Integer.toString((i+1))+">") >= 0){
						ar_aiMessageDelay[i] = FileString;
						return;
					}
					else if(myLine.indexOf("<ai_upper_message_"+Integer.toString((i+1))+">") >= 0){
						ar_aiUpperMessageText[i] = FileString;
						ar_aiUpperMessage[i] = "True";
						return;
					}
					else if(myLine.indexOf("<ai_lower_message_"+Integer.toString((i+1))+">") >= 0){
						ar_aiLowerMessageText[i] = FileString;
						ar_aiLowerMessage[i] = "True";
						return;
					}
					else if(myLine.indexOf("<ai_recovered_message_"+Integer.toString((i+1))+">") >= 0){
						// The tag says "recovered", but the values go into the normal-message
						// pair.
						ar_aiNormalMessageText[i] = FileString;
						ar_aiNormalMessage[i] = "True";
						return;
					}
					
					else if(myLine.indexOf("<ai_only_message_"+Integer.toString((i+1))+">") >= 0){
						ar_aiOnlyMessage[i] = FileString;
						return;
					}
				}
				
				//AI LOG
				if(myLine.indexOf("<log_ai_interval>") >= 0){
					// A value containing "min" is cut before the character just in front of "min",
					// so "15 min" becomes "15". Other text, such as "off", is stored as is, and
					// parsing falls through to the checks below, which do not match it.
					logAIint = FileString;
					if(FileString.indexOf("min") >= 0){
						int index = logAIint.indexOf("min")-1;
						logAIint = logAIint.substring(0,index);
						return;
					}
				}
				
				//COUNTERS PARAMETERS
				if(myLine.indexOf("<counter_activate>") >= 0){
					// Counter and Modbus tags are tested once each, not per index. toBool accepts
					// "true" in any letter case with surrounding spaces.
					counter_activate = toBool(FileString);
				}
				else if(myLine.indexOf("<counter_name>") >= 0){
					counter_name = FileString;
				}
				else if(myLine.indexOf("<counter_unit>") >= 0){
					counter_unit = FileString;
				}
				else if(myLine.indexOf("<counter_devider>") >= 0){
					counter_devider = Integer.parseInt(FileString);
				}
				else if(myLine.indexOf("<counter_ppu>") >= 0){
					counter_ppu = Double.parseDouble(FileString);
				}
				else if(myLine.indexOf("<counter_message>") >= 0){
					counter_message = FileString;
				}
				else if(myLine.indexOf("<counter_only_message>") >= 0){
					counter_onlymessage = toBool(FileString);
				}
				else if(myLine.indexOf("<counter_users>") >= 0){
					nrCounterUsers = Integer.parseInt(FileString);
				}
				else if(myLine.indexOf("<counter_users_") >= 0){
					int index = Integer.parseInt(myLine.substring(nth(myLine,"_",2)+1,myLine.indexOf(">")-1+1));
					ar_counterUserName[index] = FileString.substring(0,FileString.indexOf(" - "));
					ar_counterUser[index] = FileString.substring(FileString.indexOf(" - ")+3);
				}
				else if(myLine.indexOf("<counter_threshold>") >= 0){
					counter_threshold = Integer.parseInt(FileString);
					if(counter_threshold <= 0){
						counter_threshold = 1;
					}
				}
				else if(myLine.indexOf("<counter_clear_after_send>") >= 0){
					counter_clear_after_send = toBool(FileString);
				}
				else if(myLine.indexOf("<counter_log>") >= 0){
					counter_log = toBool(FileString);
				}
				else if(myLine.indexOf("<counter_clear_after_log>") >= 0){
					counter_clear_after_log = toBool(FileString);
				}
				
				//MODBUS PARAMETERS
				else if(myLine.indexOf("<modbus_address>") >= 0){
					modbus_address = Integer.parseInt(FileString);
				}
				else if(myLine.indexOf("<modbus_baudrate>") >= 0){
					modbus_baudrate = FileString;
				}
				else if(myLine.indexOf("<modbus_stopbits>") >= 0){
					modbus_stopbits = FileString;
				}
				else if(myLine.indexOf("<modbus_parity>") >= 0){
					modbus_parity = FileString;
				}
				
				//MODBUS SLAVE
				else if(myLine.indexOf("<mbslave_msg_") >= 0){
					// "<mbslave_msg_3>" stores into slot 2, because register numbers in tags start
					// at 1. A 0, or a number above nr_modbus_registers, throws and is reported.
					int index = Integer.parseInt(myLine.substring(nth(myLine,"_",2)+1,myLine.indexOf(">")));
					mbslave_message[index-1] = FileString;
				}
				else if(myLine.indexOf("<mbslave_message_user_") >= 0){
					// Eight underscores in the whole line, value included, mark the count form.
					// Otherwise the register number follows the fourth underscore and the user
					// slot follows the fifth.
					String[] paras = split(myLine,"_");
					int paras_length = paras.length-1;
					if(paras_length == 8){
						int index = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,">",1)));
						ar_nrMbslaveUsers[index-1] = Integer.parseInt(FileString);
					}
					else{
						int index = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,nth(myLine,"_",5)));
						int index1 = Integer.parseInt(myLine.substring(nth(myLine,"_",5)+1,nth(myLine,">",1)));
						ar_mbslave_message_user_name[index-1][index1] = FileString.substring(0,FileString.indexOf(" - "));
						ar_mbslave_message_user[index-1][index1] = FileString.substring(FileString.indexOf(" - ")+3);
					}
				}
				else if(myLine.indexOf("<mbslave_on_instruction_") >= 0){
					// The register number follows the third underscore here, and the fourth for
					// the ai value instruction.
					int index = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,myLine.indexOf(">")));
					ar_mbslave_on_instruction[index-1] = FileString;
				}
				else if(myLine.indexOf("<mbslave_off_instruction_") >= 0){
					int index = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,myLine.indexOf(">")));
					ar_mbslave_off_instruction[index-1] = FileString;
				}
				else if(myLine.indexOf("<mbslave_ai_instruction_") >= 0){
					int index = Integer.parseInt(myLine.substring(nth(myLine,"_",3)+1,myLine.indexOf(">")));
					ar_mbslave_ai_instruction[index-1] = FileString;
				}
				else if(myLine.indexOf("<mbslave_ai_val_instruction_") >= 0){
					int index = Integer.parseInt(myLine.substring(nth(myLine,"_",4)+1,myLine.indexOf(">")));
					ar_mbslave_ai_instruction_val[index-1] = FileString;
				}
				//no known parameter found
				else{
					// Unrecognised lines end here. The only action is a garbage-collection
					// request, and nothing is stored.
					System.gc();
				}
		}
		}catch(Exception e){System.out.println("Exception found in GV put_global_variables, "+myLine+" - "+FileString+": "+e.toString()+"\r");}
		
	}
	
	/**
	 * Allocates the user, input and output arrays from nr_Users, nr_ui and nr_do and gives them
	 * defaults. It then asks the modem for the IMEI through GlobalAtc, derives fw, firmwareV and
	 * imei, and creates the Modbus slave arrays last. GlobalAtc must already be set: a null there
	 * throws before the digit parsing and before create_mbslave_arrays, and the catch only prints,
	 * so those stay unset.
	 */
	public static void create_arrays(){
		try{
			//create arrays for string arrays
			adminUser = new String[nr_Users];
			adminUserName = new String[nr_Users];
			generalMessageUserName = new String[nr_Users];
			generalMessageUser = new String[nr_Users];
			
			// Output phonebooks are [nr_do][nr_Users] and are filled with "null" text further
			// down.
			ar_doUser = new String[nr_do][nr_Users];
			ar_doUserName = new String[nr_do][nr_Users];
			
			ar_counterUser = new String[nr_Users];
			ar_counterUserName = new String[nr_Users];
			
			//create array for ui and ai input values
			ar_uiVal = new double[nr_ui];
			ar_uiStat = new String[nr_ui];
			ar_aiVal = new double[nr_ui];
			img_ar_aiStatus = new int[nr_ui]; //DEBUG STATUS
			ar_uiChangeAccepted = new boolean[nr_ui];
			ar_uiDelay = new boolean[nr_ui];
			ar_uiDelayTimestamp = new long[nr_ui];
			ar_uiDelayTime = new long[nr_ui];
			uiLedStatus = new int[nr_ui];
			img_uiLedStatus = new int[nr_ui];
			ar_img_Ailed = new int[nr_ui];
			ar_aiStartPos = new int[nr_ui];
			ar_uiDelayCounting = new boolean[nr_ui];
			ar_aiStatus = new int[nr_ui];
			ar_diStatus = new int[nr_ui];
			img_ar_diStatus = new int[nr_ui];
			ar_startupChangeFound = new boolean[nr_ui];
			
			//create array for 4do extensions
			ar_doStatus = new int[nr_do];
			img_ar_doStatus = new int[nr_do];
			
			
			// Resets the live input state. Values held before this call are dropped, because the
			// arrays are new.
			for(int i = 0; i < nr_ui; i++){
				ar_uiVal[i] = 0.0;
				ar_uiStat[i] = "9";
				ar_aiVal[i] = 0.0;
				img_ar_aiStatus[i] = 0; //DEBUG STATUS
				ar_uiChangeAccepted[i] = false;
				ar_uiDelay[i] = false;
				ar_uiDelayTimestamp[i] = 0;
				ar_uiDelayTime[i] = 0;
				uiLedStatus[i] = 0;
				img_uiLedStatus[i] = 0;
				ar_img_Ailed[i] = 0;
				ar_aiStartPos[i] = 4;
				ar_uiDelayCounting[i] = false;
				ar_aiStatus[i] = 0;
				ar_diStatus[i] = 0;
				img_ar_diStatus[i] = 0;
				ar_startupChangeFound[i] = false;
			}
			
			for(int i = 0; i < nr_do; i++){
				ar_doStatus[i] = 0;
				img_ar_doStatus[i] = 0;
			}
			
			//user vars need to be init'd
			for(int i = 0; i < nr_do; i++){
				for(int u = 0; u < nr_Users; u++){
					ar_doUser[i][u] = "null";
					ar_doUserName[i][u] = "null";
				}
			}
			// The AT+CGSN reply is fetched before the version digits are parsed, so a failing send
			// also leaves firmwareV unset.
			String imeistr = GlobalAtc.send("AT+CGSN\r");
			//keep only the digits of the firmware version and the modem response
			for(int i = 0; i < firmwareVersion.length(); i++){
				// Tests one character at a time with Functions.isInteger and keeps those it
				// accepts, which drops the dots of the version.
				if(Functions.isInteger(firmwareVersion.substring(i,i+1))){
					fw += firmwareVersion.substring(i,i+1);
				}
			}
			
			firmwareV = Integer.parseInt(fw);
			
			
			imei = "";
			for(int i = 0; i < imeistr.length(); i++){
				if(Functions.isInteger(imeistr.substring(i,i+1))){
					imei += imeistr.substring(i,i+1);
				}
			}
			
			
			// Runs last inside the try, so any exception above leaves the mbslave arrays null, and
			// later <mbslave_...> lines then fail.
			create_mbslave_arrays();
			
			
			
		}catch(Exception e){System.out.println("Exception found in GV create arrays: "+e.toString()+"\r");}
		
		
		
	}
	
	/**
	 * Returns the text between the first '>' and the first '<' after it, or an empty string when
	 * either is missing. "<smtp_port>587<" gives "587", "<csv><" gives "", and a value containing
	 * '<' is cut at that character.
	 */
	private static String stripValue(String FileString)
	{
		String myReturn="";
		try{

			String mytempString = FileString;
			int x1=mytempString.indexOf(">");
			int x2=mytempString.indexOf("<",x1);

			// x1 < x2 holds whenever both characters are found, because x2 is searched from x1.
			// The other two checks reject -1 results.
			if (x1 < x2 && x1 >= 0 && x2 >= 0)
			{
				myReturn = new String(mytempString.substring(x1+1,x2));
			}

			return myReturn;
		}catch(Exception e){System.out.println("Exception found in GV strip: "+e.toString()+"\r");return myReturn;}
	}
	
	/**
	 * Converts each input's min, max, lower, upper and minimal-change strings into positions on a
	 * 0 to 1000 scale of its min-to-max span. With the defaults min 0, max 10, lower 2, upper 8
	 * and change 0.5, it stores 200, 800 and 50. It needs create_ui_arrays first when nr_ui
	 * exceeds two. A non-numeric string stops the loop with a printed error and leaves later
	 * inputs unchanged.
	 */
	public static void calculate_ai_values(){
		try{
			for (int i = 0; i < nr_ui; i++){
			
				ar_aiMinVal[i] = Double.parseDouble(ar_aiMin[i]);
				ar_aiMaxVal[i] = Double.parseDouble(ar_aiMax[i]);
				// Double division does not throw when max equals min; the border values become
				// infinite, or NaN when the numerator is also zero.
				ar_aiLowerBorderVal[i] = ((Double.parseDouble(ar_aiLower[i]) - ar_aiMinVal[i])/(ar_aiMaxVal[i] - ar_aiMinVal[i])) * 1000;
				ar_aiUpperBorderVal[i] = ((Double.parseDouble(ar_aiUpper[i]) - ar_aiMinVal[i])/(ar_aiMaxVal[i] - ar_aiMinVal[i])) * 1000;
				// The minimal change is divided by the span without subtracting min, because it is
				// a distance: 0.5 on a 0 to 10 span gives 50.
				ar_aiMinChangeVal[i] = (Double.parseDouble(ar_aiMinChange[i])/(ar_aiMaxVal[i] - ar_aiMinVal[i])) * 1000;
			
			}
		}catch(Exception e){System.out.println("Exception found in GV calculate_ai_values: "+e.toString()+"\r");}
		
	}
	
	/**
	 * Returns the index in str of the nth occurrence of ch, counting from 1, or -1 when there are
	 * fewer occurrences or nth is 0. For example, nth("<a_b_c>", "_", 2) is 4: the first pass
	 * finds index 2 and count becomes 3, the second finds index 1 in "b_c>" and count becomes 5,
	 * and the method returns 5-1. Every caller here passes a single character.
	 */
	public static int nth(String str, String ch, int nth){
			int count= 0;
				int index= 0, x = 0;
				for (x= 0; x< nth; x++){
					index= str.indexOf(ch);
					if (index < 0){
						return -1;
					}
					else {
						// Cutting str just past the hit means the next search starts after it, and
						// count keeps the offset back to the original string.
						str= str.substring(index +1);
						count+=index +1;
					}
				}
		return count-1;
	}
		
		
	//function for splitting a string based on seperator
	public synchronized static String[] split(String input_string, String seperator){
		String split_string = null;
		String[] parts = null;
		Vector split_vector = new Vector();
		
		try
		{
			// For a non-empty seperator, the result has one more piece than there are separators:
			// "a_b_" gives "a", "b" and "". An empty input gives one empty piece. A null input
			// throws inside the try, is printed, and null is returned. An empty seperator would be
			// found at position 0 forever, so callers pass a real one.
			int seperator_pos = input_string.indexOf(seperator);
			while (seperator_pos >= 0){
			
				split_string = input_string.substring(0, seperator_pos);
				split_vector.addElement(split_string);
				// Dropping the matched separator by its length lets multi-character separators
				// such as " - " work, unlike nth.
				input_string = input_string.substring(seperator_pos+seperator.length());
				
				seperator_pos = input_string.indexOf(seperator);
			}
			split_vector.addElement(input_string);
				
			parts = new String[split_vector.size()];
			if(split_vector.size() > 0){
				for(int i = 0; i < split_vector.size(); i++){
				parts[i] = (String)split_vector.elementAt(i);
				}
			}
		}
		catch(Exception e){System.out.println("Exception found in FileHandler split: "+e.toString()+"\r");}
		
		return parts;
	}
	
	/**
	 * Compares the trimmed text case-insensitively: " TRUE " gives true, and "yes" or "1" gives
	 * false. A null argument throws to the caller's catch.
	 */
	private static boolean toBool(String boolval){
		boolean return_val = false;
		if (boolval.trim().equalsIgnoreCase("true")){
			return_val = true;
		}
		return return_val;
	}
	
	
}
