/*
 * Runs the game as a MIDlet and manages a licence kept as one record in the record store
 * "license", using shared static fields: loadLicence reads it at startup, validateLicence checks
 * and consumes it, and saveLicence writes it back. startLicenceCheck and startPurchase switch to
 * screen 31 and start a thread that, depending on action, either posts a price-advice request or
 * posts an activation request whose key becomes a units or time licence. sendRequest performs the
 * HTTP POST for both, leaving the reply's message in lastResponse. The lifecycle methods create,
 * show, pause and stop the game screen and release sounds on exit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FIFA2007 extends MIDlet {

    /**
     * Holds the text between the message tags of the latest server reply, or a save exception's
     * message; sendRequest, saveLicence and validateLicence reset it to null first.
     */
    private static String       lastResponse = null;

    private static final byte   STATE_UNITS       = '1';   // Licence based on a number of units
    private static final byte   STATE_TIME        = '2';   // Licence based on a time period

    /**
     * The initial '0' matches neither STATE_UNITS nor STATE_TIME, so validateLicence returns 5
     * until loadLicence or activateLicence sets a real type.
     */
    private static byte licenceType = '0';        // Type of licence. See STATE_XXX definitions
    private static long unitsRemaining;           // How many units remaining
    private static long licenceEndTime;           // When the time-based licence ends
    private static long licenceStartTime;         // When the time-based licence starts
    /**
     * Set from the Date header of each response in sendRequest; activateLicence subtracts it from
     * a time key's period when the period is larger.
     */
    private static long serverDate;               // The date on the web server

    /**
     * Chooses the branch that the worker thread in startLicenceCheck and startPurchase runs;
     * setAction stores 2 after a failed fetch and 3 after a failed purchase, and neither value
     * matches a branch of that switch.
     */
    private static byte action;                   
    private static byte stateCode;
    
    public static String       licenceFilePath;          // URL of the licence server

// OTA SERVER PARAMS
    private static String priceAdvice;

    /**
     * Compared with action in the worker thread's switch; startPurchase assigns the literal 1,
     * which equals MODE_PURCHASE.
     */
    private static final byte   MODE_FETCH        = 0;
    private static final byte   MODE_PURCHASE     = 1;

// APPLICATION

    public static boolean       started = false;
    public static boolean       flagC = false;
    public static boolean       flagD = false;
    /**
     * Set when loadLicence cannot open or read the stored record, for example when nothing has
     * been saved yet; a successful purchase clears it.
     */
    public static boolean readError = false;
    public static long          unusedTime = 0;
    
    public static GameScreen    gameScreen;

    public static Display       display;

////////////////////////////////////////////////
//
//  Methods
//
////////////////////////////////////////////////

    public static void loadLicence() {
        RecordStore rs = null;
        try {
            // With createIfNecessary false, opening throws when no licence was ever saved; the
            // catch then sets readError and the licence fields keep their defaults.
            rs = RecordStore.openRecordStore("license", false);
            if (rs != null) {
                // Only the first enumerated record is read, laid out as one type byte and three
                // longs (25 bytes) in the same order saveLicence writes them.
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                licenceType = dis.readByte();
                unitsRemaining = dis.readLong();
                licenceStartTime = dis.readLong();
                licenceEndTime = dis.readLong();

                System.out.println("Licence Type = " + licenceType);
                System.out.println("Units Remaining = " + unitsRemaining);
                System.out.println("Licence Start Time = " + licenceStartTime);
                System.out.println("Licence End Time = " + licenceEndTime);
                System.out.println("End Period = " + (licenceEndTime - licenceStartTime));

            }
        } catch (Exception e) {
            System.out.println("Exception caught while reading record store: " + e);
            readError = true;
        }

        // Closing sits in its own try after the read, so the store is closed even when reading
        // failed.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Goes through validateLicence, so each true result for a units licence also spends a unit and
     * rewrites the stored record.
     */
    public static boolean isLicensed() {
        return (validateLicence() == HttpConnection.HTTP_OK);
    }

    /**
     * POSTs params to url, appends the response body to result and returns either the HTTP status
     * or, on 200, an integer taken from an extra response header. A 400 means an IOException
     * occurred anywhere in the exchange; 590 means some other Throwable stopped it before a status
     * was read. The reply's message element ends up in lastResponse.
     */
    private static int sendRequest(String url, byte[] params, StringBuffer result) {
        OutputStream os = null;
        InputStream  is = null;
        HttpConnection hc = null;
        int n;
        int len;
        int response_code = 590;
        // The locale is queried, but the default language is the one sent
        System.getProperty("microedition.locale");
        String contentLanguage = "en-GB"; // the default

        System.out.println(" ------------------------------     Sending request to: "+url);
        System.out.println(" ------------------------------     Sending params    : "+ new String(params) );

        // Cleared first, so a failed request never leaves a message from an earlier call.
        FIFA2007.lastResponse = null;

        try   {
            hc = (HttpConnection) Connector.open(url,
                                                 Connector.READ_WRITE,
                                                 true);
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("User-Agent",
                                  "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            hc.setRequestProperty("Content-Language", contentLanguage);
            hc.setRequestProperty("Accept", "*/*");
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            hc.setRequestProperty("Connection", "close");
            hc.setRequestProperty("Content-Length",
                                  Integer.toString(params.length));
            // get the output stream to POST our data
            os = hc.openOutputStream();
            // then write it
            os.write(params);
            os.flush();
            response_code = hc.getResponseCode();
            // Store the server date
            serverDate = hc.getDate();
            is = hc.openInputStream();
            n = -1;
            // When Content-Length is known, exactly that many bytes are read; otherwise the stream
            // is read until read returns -1. Each byte becomes one char, so multibyte characters
            // are not decoded.
            len = (int) hc.getLength();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    result.append((char) is.read());
                }
            }
            else {
                while ((n = is.read()) != -1) {
                    result.append((char) n);
                }
            }
            if (result.toString() != null) {
                FIFA2007.lastResponse = extractBetween(result.
                        toString(), "<message>", "</message>");
            }

            if (response_code == HttpConnection.HTTP_OK) {
                // The header's value replaces the 200; when the header is absent the default keeps
                // the 200.
                response_code = hc.getHeaderFieldInt(
                      "X-H3G-PROD-RESPONSE-CODE", response_code);
            }
        }
        catch (IOException ioe) {
        	
            response_code = HttpConnection.HTTP_BAD_REQUEST;
        }
        catch (Throwable t) {}
        // The input stream is closed first, then the output stream, then the connection; because
        // they share one try, a failing close skips the ones after it.
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (hc != null) {
                hc.close();
            }
        }
        catch (IOException ioe) {}
   
        return response_code;
    }

    /**
     * Uses the first occurrence of each tag and returns null unless at least one character lies
     * between them. Example: "<message>Hi</message>" has start 0 and end 11, which exceeds 0 + 9,
     * so "Hi" is returned; "<message></message>" has end 9, not greater than 9, so null.
     */
    private static String extractBetween(String value, String startTag,
                                         String endTag) {
        String result = null;
        int startIndex = value.indexOf(startTag);
        int endIndex = value.indexOf(endTag);
        if (startIndex > -1 && endIndex > (startIndex + startTag.length())) { // both tags found, take the text between them
            result = value.substring(startIndex + startTag.length(), endIndex);
        }
        return result;
    }

    /**
     * Writes the current licence fields as the single record of the "license" store, creating the
     * store if needed. Returns 200, or 6 with the exception's message in lastResponse if any store
     * step fails. Because the method is synchronized, two threads cannot write the record at the
     * same time.
     */
    public static synchronized int saveLicence() {
        RecordStore rs = null;
        RecordEnumeration re;
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        int result = HttpConnection.HTTP_OK;
        FIFA2007.lastResponse = null;

        long currentTime;

        rs = null;

        try {
            rs = RecordStore.openRecordStore("license", true);
            re = rs.enumerateRecords(null, null, false);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            currentTime = System.currentTimeMillis();
            // For a time licence whose start is not in the future, the start moves to the save
            // time; validateLicence then rejects any later clock reading earlier than this save.
            // Example: start 1000 saved at 5000 stores 5000, and a check at 4000 returns 5.
            if (licenceType == STATE_TIME && licenceStartTime <= currentTime)  {
                licenceStartTime = currentTime;    
            }

            System.out.println("Saving Licence with values:");
            System.out.println("Current Time = " + licenceStartTime);
            System.out.println("Licence Type = " + licenceType);
            System.out.println("Units Remaining = " + unitsRemaining);
            System.out.println("Licence Start Time = " + licenceStartTime);
            System.out.println("Licence End Time = " + licenceEndTime);
            System.out.println("End Period = " + (licenceEndTime - licenceStartTime));

            dos.writeByte(licenceType);
            dos.writeLong(unitsRemaining);
            dos.writeLong(licenceStartTime);
            dos.writeLong(licenceEndTime);

            // The store keeps one record: the first save adds it, and later saves overwrite the id
            // that the enumeration yields first.
            if (rs.getNumRecords() == 0) {
                
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            }
            else {
                rs.setRecord(re.nextRecordId(),
                             baos.toByteArray(),
                             0,
                             baos.size());
            }

        }
        catch (Exception e) {
            result = 6;
            FIFA2007.lastResponse = e.getMessage();
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e) {}

        return result;
    }

    /**
     * Returns 5 when there is no licence type, no units left or the clock is outside the time
     * window; otherwise it saves and returns saveLicence's 200 or 6.
     */
    public static int validateLicence() {

        long currentTime = System.currentTimeMillis(); 

        lastResponse = null;

        switch (licenceType) {
            // Check for a units type licence
            case STATE_UNITS:
                // Each successful check spends one unit. Example: with 1 unit left, the check
                // saves 0 and returns 200, and the next check returns 5.
                if (unitsRemaining > 0) {
                     unitsRemaining--;
                }
                else {
                    return 5;
                }
                break;
            
            case STATE_TIME:
                // The window includes its start time and excludes its end time.
                if (currentTime < licenceStartTime || currentTime >= licenceEndTime) {
                    return 5;
                }
                break;
            
            default:
                // Licence check failed,
                return 5;
        }

        // Save the licence
        return saveLicence();
    }

    public static void setStateCode(byte _code) {
        stateCode = _code;
    }

    public static byte getStateCode() {
        return stateCode;
    }
 
    public static byte getAction() {
        return action;
    }

    public static String getPriceAdvice() {
        return priceAdvice;
    }

    /* Get the price advice */
    public static void startLicenceCheck() {
        
        // Screen 31 and the action are set before the thread starts, so the thread reads
        // MODE_FETCH unless action changes first; the network work runs on the new thread and this
        // method returns at once.
        ScreenController.setScreen(31);
        action = MODE_FETCH;     
        
        new Thread() {
            public void run() {
                byte mode = getMode();

                switch (mode) {
                    case FIFA2007.MODE_FETCH:

                        if (fetchPriceAdvice(FIFA2007.licenceFilePath) == HttpConnection.HTTP_OK) {

                            // The price advice becomes the reply's message, or "N/A" when there
                            // was none; when stateCode is 0, only the text before its first space
                            // is kept, so "abc def" becomes "abc".
                            setPriceAdvice(getLastResponse());

                            if (getLastResponse() == null) {
                                    setPriceAdvice("N/A");
                            }
                            else {
                                if (getStateCode() == 0) {
                                    setPriceAdvice(getAdviceText().substring(0, getAdviceText().indexOf(' ')));
                                }
                            }

                            ScreenController.transitionDelay = 10;
                            ScreenController.setScreen(30);
                        } else {
                        	// Any failing code, including 400 and 590 from sendRequest, leads to
                        	// screen 32 with action 2.
                        	setAction((byte) 2);

                            ScreenController.setScreen(32);
                        }
                        break;
                    case FIFA2007.MODE_PURCHASE:
                        // After activateLicence has saved a licence, readError is cleared and the
                        // game screen is set to menu state 4 and game mode 1 before showing menu
                        // 3.
                        if (activateLicence(FIFA2007.licenceFilePath) == HttpConnection.HTTP_OK) {
                            FIFA2007.readError = false;
                            ScreenController.transitionDelay = 10;
                            FIFA2007.gameScreen.menuState = 4;
                            FIFA2007.gameScreen.gameMode = 1;
                            FIFA2007.gameScreen.showMenu(3);
                        } else {
                            // Action 3 distinguishes a failed purchase from a failed fetch on
                            // screen 32.
                            setAction((byte) 3);

                            ScreenController.setScreen(32);
                        }
                        break;
                    default:
                        break;

                }
            }
        }.start();

    }


    /**
     * Moves any query string of URL into the POST body, posts to the base URL plus "/login", and
     * returns sendRequest's code; the body is discarded and only its message survives in
     * lastResponse. Example: "base?a=1" posts
     * "a=1&clientversion=4&clienttype=licensed&getpriceadvice=true" to "base/login". Without '?',
     * the URL is used unchanged and the body starts at clientversion.
     */
    public static int fetchPriceAdvice(String URL) {
        // Send off the post
        StringBuffer content;
        StringBuffer postVars;

        postVars = new StringBuffer();

        int queryStart = URL.indexOf('?');

        String currentLicenceStatus = URL.substring(queryStart+1);

        if (queryStart > -1) {
            // Strip off the '?' and keep the parameter values
            postVars.append(currentLicenceStatus);
            postVars.append('&');

            // Use the base URL (i.e. without the query string)
            URL = URL.substring(0, queryStart);
            URL = URL + "/login";
        }

        // Prepare any app params here
        postVars.append("clientversion=4&clienttype=licensed");
        postVars.append("&getpriceadvice=true");

        byte[] postData = postVars.toString().getBytes();

        // Send the post
        content = new StringBuffer();

        return sendRequest(URL, postData, content);    
    }

    
 //Start to purchase
    public static void startPurchase() {
        // Uses the same worker as startLicenceCheck, but action is set to 1 first, so the thread
        // normally takes the MODE_PURCHASE branch and calls activateLicence.
        ScreenController.setScreen(31);
        action = 1;

        new Thread() {
            public void run() {
                byte mode = getMode();
                switch (mode) {
                    case FIFA2007.MODE_FETCH:

                        if (fetchPriceAdvice(FIFA2007.licenceFilePath) == HttpConnection.HTTP_OK) {

                            setPriceAdvice(getLastResponse());

                            if (getLastResponse() == null) {
                                    setPriceAdvice("N/A");
                            }
                            else {
                                if (getStateCode() == 0) {
                                    setPriceAdvice(getAdviceText().substring(0, getAdviceText().indexOf(' ')));
                                }
                            }

                            ScreenController.transitionDelay = 10;
                            ScreenController.setScreen(30);
                        } else {
                            setAction((byte) 2);

                            ScreenController.setScreen(32);
                        }
                        break;
                    case FIFA2007.MODE_PURCHASE:
                        if (activateLicence(FIFA2007.licenceFilePath) == HttpConnection.HTTP_OK) {
                            FIFA2007.readError = false;
                            ScreenController.transitionDelay = 10;
                            FIFA2007.gameScreen.menuState = 4;
                            FIFA2007.gameScreen.gameMode = 1;
                            FIFA2007.gameScreen.showMenu(3);
                           
                        } else {
                            setAction((byte) 3);

                            ScreenController.setScreen(32);
                        }
                        break;
                    default:
                        break;
                }
            }
        }.start();
    }

    /**
     * Builds the URL and body as fetchPriceAdvice does, but without the getpriceadvice field. It
     * retries once on 400, then reads a fixed-layout key from the reply, updates the licence
     * fields and saves them. Returns saveLicence's result, 590 when a 200 reply has no key, or the
     * failing request code.
     */
    public static int activateLicence(String URL) {
        // Send off the post
        int response_code = -1;

        StringBuffer content;
        StringBuffer postVars;

        postVars = new StringBuffer();

        int queryStart = URL.indexOf('?');

        if (queryStart > -1) {
            // Strip off the '?' and keep the parameter values
            postVars.append(URL.substring(queryStart+1));
            postVars.append('&');

            // Use the base URL (i.e. without the query string)
            URL = URL.substring(0, queryStart);
            URL = URL + "/login";
        }

        // Prepare any app params here
        postVars.append("clientversion=4&clienttype=licensed");
        byte[] postData = postVars.toString().getBytes();

        // Send the post
        content = new StringBuffer();

        response_code = sendRequest(URL, postData, content);
        // Retry once if the connection failed
        if (response_code == HttpConnection.HTTP_BAD_REQUEST) {
            // Only 400, the code sendRequest gives after an IOException, is retried, and only
            // once, reusing the same body and result buffer.
            response_code = sendRequest(URL, postData, content);
        }

        // Did this succeed
        if (response_code == HttpConnection.HTTP_OK) {

            String key = extractBetween(content.toString(), "<key>", "</key>");

            // The digits are read at fixed offsets, so a key shorter than 55 characters or with
            // non-numeric text throws from substring or parseLong, and that exception is not
            // caught here.
            if (key != null) {
                // Key layout: period length at 13-32, unit type at 34-43,
                // number of units at 45-54

                long unitType = Long.parseLong(key.substring(34,34+10));
                long currentTime = System.currentTimeMillis();

                // Unit type 0 adds the key's count to any units already held; any other value
                // makes a time licence and zeroes the units.
                if (unitType == 0){ // Check to see if it is UNITS
                    // Licence Type 
                    licenceType = STATE_UNITS;

                    // Number of Units Remaining
                    unitsRemaining += Long.parseLong(key.substring(45,45+10));
                }
                else {
                    // Get the period length in milliseconds
                    long time = Long.parseLong(key.substring(13,13+20));
                    // Compensate for the server date
                    if (time > serverDate) {
                        // A period larger than serverDate is read as a time on the server clock
                        // and turned into a duration. Example: serverDate 1000 and a key value of
                        // 5000 give 4000 ms.
                        time -= serverDate; 
                    }
                    // If the current time falls inside the current period add time to the 
                    // end of the current period
                    if (currentTime >= licenceStartTime && currentTime <= licenceEndTime) {
                        // Time bought while the window is open extends it. Example: at now 2000,
                        // inside 1000 to 3000, a period of 500 gives end 3500; at now 4000 the
                        // else branch gives 4500.
                        licenceEndTime += time;
                    }
                
                    // If the current time is outside the time period set accordingly
                    else {
                        licenceEndTime = currentTime + time;
                    }
    
                    licenceStartTime = currentTime;

                    // Licence Type 
                    licenceType = STATE_TIME;
                    
                    unitsRemaining = 0;
                }

                // The save result replaces the 200, so a failed save reports 6 even after a
                // successful server reply.
                response_code = saveLicence();
            } 
            else { // if the license key is missing
                response_code = 590;
            }
        }
        
        postData = null;
        content = null;
        return response_code;
    }




    /**
     * Reads licenceFilePath from the application properties and builds the game screen, which is
     * handed this MIDlet.
     */
    public FIFA2007() {
        started = true;
        licenceFilePath = getAppProperty("licenceFilePath");
        System.gc();
        
        gameScreen = new GameScreen(this);
    }
    

    public void startApp() {

        display = Display.getDisplay(this);

        if (gameScreen != null) {
            display.setCurrent(gameScreen);
            gameScreen.start();
        }
       
        // The licence record is loaded only after the game screen has been shown and started.
        loadLicence();
        
    }


    public void pauseApp() {
        if (gameScreen != null) {
            // Pausing only sets flags on the game screen; nothing is stopped here.
            gameScreen.paused = true;
            gameScreen.resumePending = true;
        }
        
    }

    public void exit() {
        // Resources are released through destroyApp before the platform is told the MIDlet has
        // finished.
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean forced) {
        if (gameScreen != null) {
            gameScreen.stop();
        }
       
        SoundManager.releaseAll();
        
        // With gameScreen null, a later startApp skips showing and starting it.
        gameScreen = null;
    }
    
    /**
     * Reads the same action field as getAction.
     */
    public static byte getMode() {
        return action;
    }
    
    public static byte setAction(byte _action) {
    	return action = _action;
    }

    public static String setPriceAdvice(String PriceAdvice) {
        return priceAdvice = PriceAdvice;
    }

    public static String getLastResponse() {
        return lastResponse;
    }
 
    
    /**
     * Returns the same field as getPriceAdvice.
     */
    public static String getAdviceText() {
        return priceAdvice;
    }
}
