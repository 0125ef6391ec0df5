/*
 * Two-call contract: publish takes user and comment fields, onPublishFinish takes a result string.
 */
package cc.dallano.core;

public interface PublishComment {
    void publish(int userId, String userName, String comment, String rollId, String action);
    void onPublishFinish(String result);
}
