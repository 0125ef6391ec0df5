/*
 * Key for the id given to a newly registered user.
 */
package cc.dallano.constant.jsonformat;

public interface RegisterSuc
{
    String NEW_USER_ID="newUserId";
}
