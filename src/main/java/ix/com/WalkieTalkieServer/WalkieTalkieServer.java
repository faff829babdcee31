/*
 * main reads an optional port from the first argument, keeps the default 8575 when that argument
 * is not a number, logs the port, and starts a WalkieTalkieServerThread on it.
 */
package ix.com.WalkieTalkieServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WalkieTalkieServer {
    
    private static int mPort = 8575;

    public static void main(String[] args) {
        // read port param
        if ((args.length > 0) && (args[0].length() > 0)) {
           try {
               // Only parsing is checked. Any integer that parses, for example "9000", is used as
               // given, and an empty first argument skips this block and keeps the default.
               int port = Integer.parseInt(args[0]);
               mPort = port;
           } catch (Exception e) {
        	   Date datenow = Calendar.getInstance().getTime();
               SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
               String timenow = formatter.format(datenow);            	   
        	   System.out.println (timenow + " ERROR: wrong port format, only numbers allowed");
        	   System.out.println (timenow + " Using default port: " + String.valueOf(mPort));
           };        
        };
        // start server
    	Date datenow = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        String timenow = formatter.format(datenow);            
    	System.out.println (timenow + " Starting server on port: " + String.valueOf(mPort));
        WalkieTalkieServerThread server = new WalkieTalkieServerThread();
        server.setPort(mPort);
        // main returns right after start, and the server keeps running on its own thread.
        server.start();
    }


}
