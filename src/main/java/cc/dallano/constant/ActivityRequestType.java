/*
 * Integer codes for activity requests, grouped by tens: start and end date and time take 1000 to
 * 1003, photos 1010 and 1011, position 1020, person info 1030, and joiner and POI edit 1040 and
 * 1041.
 */
package cc.dallano.constant;

public interface ActivityRequestType {
	static final int REQCODE_SET_START_DATE = 1000;
	static final int REQCODE_SET_END_DATE = 1002;
	static final int REQCODE_SET_END_TIME = 1003;
	static final int REQCODE_SET_START_TIME = 1001;
	static final int REQCODE_TAKE_PHOTO = 1010;
	static final int REQCODE_SELECT_PHOTO = 1011;
	static final int REQCODE_SET_POSITION = 1020;
    static final int REQCODE_SET_PERSONINFO = 1030;
    static final int REQCODE_ACTIVITY_JOINER = 1040;
    static final int REQCODE_POI_EDIT = 1041;
}
