/*
 * Three distinct integer request codes, 1000 to 1002, shared by the package.
 */
package qa.ctrl.sms;

public class AppConstants {

    public static final int LOCATION_REQUEST = 1000;
    public static final int GPS_REQUEST = 1001;
    public static final int SEND_SMS_REQUEST = 1002;

}
