/*
 * Key under which an error reply carries its message text.
 */
package cc.dallano.constant.jsonformat;

public interface ErrorMessage
{
    String ErrMsg="errMsg";
}
