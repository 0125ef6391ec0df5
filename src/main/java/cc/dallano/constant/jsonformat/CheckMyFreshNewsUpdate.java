/*
 * Keys for the reply that tells whether there is new fresh news, with its text, a link and the
 * request time.
 */
package cc.dallano.constant.jsonformat;

public class CheckMyFreshNewsUpdate
{
    public static final String HAS_NEW="hasNew";
    public static final String TITLE="title";
    public static final String DESCRIPTION="description";
    public static final String URL="url";
    public static final String REQ_TIME="reqTime";
}
